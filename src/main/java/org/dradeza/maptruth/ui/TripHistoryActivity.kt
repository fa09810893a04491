/*
 * Shows the saved trips from SessionState.readTrips as a read-only list, one line per trip with
 * date, city, endpoints and segment count. If there are no trips, a single "(empty)" row is shown
 * instead.
 */
package org.dradeza.maptruth.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import org.dradeza.maptruth.databinding.ActivityListBinding
import org.dradeza.maptruth.engine.SessionState

class TripHistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityListBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = " Trip History"
        b.btnBack.setOnClickListener { finish() }

        val trips = SessionState.readTrips()
        val lines = if (trips.isEmpty()) listOf(" (empty)") else trips.map { r ->
            "${r.date} | ${r.city} | ${r.startName} → ${r.endName} (${r.segments} segs)"
        }
        b.listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
    }
}
