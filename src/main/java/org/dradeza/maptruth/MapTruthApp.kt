package org.dradeza.maptruth

import android.app.Application
import org.dradeza.maptruth.engine.SessionState

/** Application class — initializes the global SessionState. */
class MapTruthApp : Application() {
    override fun onCreate() {
        // Called before any activity is created, so SessionState is ready first.
        super.onCreate()
        SessionState.init(this)
    }
}
