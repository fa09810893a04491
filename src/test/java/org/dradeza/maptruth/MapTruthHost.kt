package org.dradeza.maptruth

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.OsmStandIn

/**
 * The start command's host: runs MapTruth in Robolectric as Android would and gives it the user's
 * lines from standard input, printing the screen on top after each (see README).
 */
@RunWith(RobolectricTestRunner::class)
class MapTruthHost {
    @Test
    fun session() {
        val driver = AppDriver().start()
        print(driver.screen())
        while (driver.isOpen) {
            val line = readLine() ?: break
            print(driver.line(line).screen())
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The geocoder and Overpass settings point at the OpenStreetMap stand-in on this machine.
            val osm = OsmStandIn.start(0, File("stubs/standin/fernvale.osm"))
            System.setProperty("maptruth.nominatim", osm.baseUrl() + "/search")
            System.setProperty("maptruth.overpass", osm.baseUrl() + "/api/interpreter")
            val result = JUnitCore.runClasses(MapTruthHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
