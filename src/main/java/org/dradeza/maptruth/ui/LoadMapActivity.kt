/*
 * Lists the map files from SessionState, labelling each by reading its first CITY line, and on a
 * tap passes the chosen file to SessionState.loadMap. On success the activity closes; on failure
 * it stays open. The labels and files lists share indexes.
 */
package org.dradeza.maptruth.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.dradeza.maptruth.databinding.ActivityListBinding
import org.dradeza.maptruth.engine.SessionState

/** Load Map from File: lists the .dat files in the map directory and loads the chosen one. */
class LoadMapActivity : AppCompatActivity() {
    private lateinit var binding: ActivityListBinding
    /**
     * Filled once in onCreate and read by the click listener, so its order must match the
     * adapter's labels.
     */
    private var files: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = " Load Map from File (${SessionState.mapDir.absolutePath})"
        binding.btnBack.setOnClickListener { finish() }

        // If the list is empty, the hint is appended and the list view shows no rows.
        files = SessionState.listDatFiles()
        if (files.isEmpty())
            binding.title.append("\n No .dat files. Download or load demo first.")

        // Each entry shows its index, file name and the text of the file's first CITY line.
        val labels = files.mapIndexed { i, f ->
            val city = f.bufferedReader().useLines { it.firstOrNull { l -> l.startsWith("CITY") }?.removePrefix("CITY")?.trim() ?: "?" }
            // Index 0 of a.dat with city X gives " 1  a.dat" padded to 32 characters, then X; a
            // file with no CITY line shows "?".
            String.format(" %2d  %-32s %s", i + 1, f.name, city)
        }
        binding.listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        binding.listView.setOnItemClickListener { _, _, pos, _ ->
            val f = files[pos]
            // When loadMap returns false, the activity stays open so another file can be chosen.
            if (SessionState.loadMap(f)) {
                Toast.makeText(this, "Loaded ${SessionState.map.nodeCount} nodes, ${SessionState.map.edgeCount} edges.", Toast.LENGTH_SHORT).show()
                finish()
            } else Toast.makeText(this, "Cannot open ${f.name}", Toast.LENGTH_SHORT).show()
        }
    }
}
