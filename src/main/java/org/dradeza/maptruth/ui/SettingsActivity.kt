/*
 * Edits the unit system, the input mode and the off-route distance threshold. The two toggles
 * start from SessionState, and the threshold starts from the "maptruth" preferences. Nothing is
 * stored until Save is pressed, and leaving the screen any other way discards the edits.
 */
package org.dradeza.maptruth.ui

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.dradeza.maptruth.databinding.ActivitySettingsBinding
import org.dradeza.maptruth.engine.SessionState

class SettingsActivity : AppCompatActivity() {

    private lateinit var b: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)

        if (SessionState.useMetric) b.unitsToggle.check(b.btnMetric.id)
        else                        b.unitsToggle.check(b.btnImperial.id)

        if (SessionState.isTouch) b.inputToggle.check(b.btnTouch.id)
        else                       b.inputToggle.check(b.btnKeyboard.id)

        val pref = getSharedPreferences("maptruth", Context.MODE_PRIVATE)
        // If no value has been saved yet, the field shows the default of 60.
        b.editOffRoute.setText(pref.getInt("off_route_m", 60).toString())

        b.btnSave.setOnClickListener {
            val checkedUnit = b.unitsToggle.checkedButtonId
            SessionState.setMetric(checkedUnit == b.btnMetric.id)

            val checkedMode = b.inputToggle.checkedButtonId
            SessionState.setInputMode(if (checkedMode == b.btnTouch.id)
                SessionState.InputMode.TOUCH else SessionState.InputMode.KEYBOARD)

            // Text that is not a number falls back to 60. The stored value is clamped to 20..300,
            // so an entry of 500 is saved as 300 and 5 is saved as 20.
            val thr = b.editOffRoute.text.toString().toIntOrNull() ?: 60
            pref.edit().putInt("off_route_m", thr.coerceIn(20, 300)).apply()
            finish()
        }
    }
}
