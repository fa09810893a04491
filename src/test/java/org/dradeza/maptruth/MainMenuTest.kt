package org.dradeza.maptruth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    @Test
    fun appStartsOnTheMenuBanner() {
        assertTrue(RuntimeEnvironment.getApplication() is MapTruthApp)
        val app = AppDriver().start()
        val screen = app.screen()
        assertEquals("MainActivity", app.top!!.javaClass.simpleName)
        assertTrue(screen, screen.contains("MapTruth 2.2.3-android  -  Android edition"))
        assertTrue(screen, screen.contains("No map loaded. Use [A] download or [J] demo."))
        assertTrue(screen, screen.contains("  Q. Quit"))
    }
}
