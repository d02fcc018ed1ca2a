/*
 * Drives the Tastatura plugin the way the web page would. cheama posts a JSON message to the
 * androidBridge JavaScript interface, waits until the reply for that callback id has been
 * evaluated, then parses its argument. Each test starts a new MainActivity, binds Depozit to it
 * and clears the licence, so a stored code cannot leak between tests.
 */
package ro.zaltemex.app

import android.content.Intent
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ro.zaltemex.app.tastatura.Depozit
import ro.zaltemex.app.tastatura.PornireTastatura
import ro.zaltemex.app.tastatura.asteapta
import ro.zaltemex.app.tastatura.pornesteTastatura

/** Apelurile paginii web către pluginul „Tastatura”, pe canalul lui Capacitor (androidBridge). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class PuntePluginTest {
    private lateinit var act: MainActivity
    /**
     * Gives every call its own callbackId, so asteapta matches this call's reply rather than an
     * earlier one still held as the last script.
     */
    private var nr = 0

    @Before
    fun porneste() {
        Gazda.webView()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Depozit.porneste(act)
        Depozit.licenta = ""
    }

    /** Ce primeşte pagina înapoi, prin window.Capacitor.fromNative(…). */
    private fun cheama(metoda: String, optiuni: String = "{}"): JSONObject {
        val id = "apel${++nr}"
        val web = shadowOf(act.bridge.webView)
        (web.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"callbackId":"$id","pluginId":"Tastatura","methodName":"$metoda","options":$optiuni}"""
        )
        asteapta { web.lastEvaluatedJavascript?.contains("\"$id\"") == true }
        // Strips the fromNative( … ) wrapper around the reply to get the bare JSON object.
        return JSONObject(web.lastEvaluatedJavascript.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
    }

    @Test
    fun punePastreazaCodulCuratSauRefuza() {
        // The code is trimmed and upper-cased: " ab12 " is stored and returned as "AB12".
        val r = cheama("pune", """{"cod":" ab12 "}""")
        assertTrue(r.getBoolean("success"))
        assertEquals(true, r.getJSONObject("data")["pus"])
        assertEquals("AB12", r.getJSONObject("data")["cod"])
        assertEquals("AB12", Depozit.licenta)
        // A blank code and a missing cod are both rejected with the same message, and the stored
        // licence stays "AB12".
        for (gol in listOf("""{"cod":"   "}""", "{}")) {
            val n = cheama("pune", gol)
            assertFalse(n.getBoolean("success"))
            assertEquals("Nu mi-ai dat niciun cod", n.getJSONObject("error")["message"])
        }
        assertEquals("AB12", Depozit.licenta)
    }

    @Test
    fun stareSpuneCeAlesSistemul() {
        Depozit.licenta = "AB12"
        var d = cheama("stare").getJSONObject("data")
        assertEquals(listOf(false, false, "AB12"), listOf(d["pusa"], d["aleasa"], d["cod"]))
        // pusa and aleasa follow the system: both are false until the keyboard is enabled and
        // chosen as default, then both are true, while cod keeps the stored licence.
        pornesteTastatura(act, aleasa = true)
        d = cheama("stare").getJSONObject("data")
        assertEquals(listOf(true, true, "AB12"), listOf(d["pusa"], d["aleasa"], d["cod"]))
    }

    @Test
    fun alegeTastaturaRaspunde() {
        assertTrue(cheama("alegeTastatura").getBoolean("success"))
    }

    @Test
    fun deschidePasiiPornesteEcranulPasilor() {
        assertTrue(cheama("deschidePasii").getBoolean("success"))
        val i = shadowOf(act.application).nextStartedActivity
        assertEquals(PornireTastatura::class.java.name, i.component!!.className)
        // The settings-steps screen must be started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
