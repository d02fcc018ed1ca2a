/*
 * Robolectric tests for the TraduSelectia activity, launched the way another app would launch it:
 * a PROCESS_TEXT or SEND intent is resolved through the manifest filter. Before each launch, the
 * ServerDeTest rule queues the HTTP reply for the request the activity sends. Afterwards,
 * traducere() returns the request's fields (target, source, fel), which the tests check. The tests
 * cover four paths: an editable selection comes back as the activity result, read-only text is
 * shown with a copy button, a server error is displayed, and blank text closes with a toast.
 */
package ro.zaltemex.app.tastatura

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TraduSelectiaTest {
    /**
     * The rule serves the replies queued with raspunde and records each translation request for
     * traducere().
     */
    @get:Rule
    val srv = ServerDeTest()

    private val app = RuntimeEnvironment.getApplication()

    /** Cum o porneşte altă aplicaţie: prin filtrul din manifest. */
    private fun porneste(i: Intent): TraduSelectia {
        // single() fails unless exactly one activity of this package matches the intent, so a
        // missing or duplicated filter breaks every test.
        val gasita = app.packageManager.queryIntentActivities(i, 0).single { it.activityInfo.packageName == app.packageName }
        assertEquals("Traduce SmartBiz", gasita.loadLabel(app.packageManager).toString())
        // The resolved class name is set on the intent, so the launched component is the one the
        // filter matched; setup() drives it through create, start and resume.
        return Robolectric.buildActivity(TraduSelectia::class.java, i.setClassName(app, gasita.activityInfo.name)).setup().get()
    }

    /**
     * The text may be null, and doarCitit fills EXTRA_PROCESS_TEXT_READONLY.
     */
    private fun selectia(text: String?, doarCitit: Boolean = false) = Intent(Intent.ACTION_PROCESS_TEXT)
        .setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, doarCitit)

    /**
     * This is the root view set by the activity; the tests read its children by position (0 title,
     * 2 text, 3 button row).
     */
    private fun cutia(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    @Test
    fun selectiaEditabilaPrimesteTraducereaInLoc() {
        // The reply is queued before launch because the request goes out as soon as the activity
        // starts.
        srv.raspunde(200, """{"translated":"Mulțumesc pentru mesaj"}""")
        val a = porneste(selectia("Thank you for the message and the help"))
        asteapta { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("Mulțumesc pentru mesaj", shadowOf(a).resultIntent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT))
        srv.traducere().let {
            assertEquals("RO", it["target"]); assertEquals("", it["source"]); assertEquals("citit", it["fel"])
        }

        srv.raspunde(200, """{"translated":"Morgen komme ich"}""")
        // Romanian text reverses the direction: the source becomes RO and fel becomes "scris".
        val b = porneste(selectia("Mâine este ziua mea și vin la tine"))
        asteapta { b.isFinishing }
        srv.traducere().let {
            assertEquals("DE", it["target"]); assertEquals("RO", it["source"]); assertEquals("scris", it["fel"])
        }
    }

    @Test
    fun textulStrainSeCiteste() {
        // „team”, „waiting”, „outside”, „Siamo” au în ele „am”, „ai”, „si”, dar nu sunt româneşti;
        // ę din „będę” e o literă poloneză şi în mijlocul cuvântului.
        for (text in listOf("The team is waiting outside", "Siamo in ritardo per il treno delle nove", "Nie wiem, czy będę jutro w pracy")) {
            srv.raspunde(200, """{"translated":"Echipa aşteaptă"}""")
            val a = porneste(selectia(text))
            asteapta { a.isFinishing }
            assertEquals("citit", srv.traducere()["fel"])
        }
    }

    @Test
    fun limbaMeaPeUnTelefonInFilipineza() {
        // „fil” nu e „fi” (finlandeza): limba mea rămâne engleza, aşa că textul englez se scrie.
        Locale.setDefault(Locale("fil", "PH"))
        // The stored language is cleared so it is derived from the Filipino default locale set
        // just above.
        Depozit.limbaMea = ""
        srv.raspunde(200, """{"translated":"Die Mannschaft wartet"}""")
        val a = porneste(selectia("The team is waiting outside"))
        asteapta { a.isFinishing }
        assertEquals("EN", srv.traducere()["source"])
    }

    @Test
    fun textulDoarCititSeArataSiSeCopiaza() {
        srv.raspunde(200, """{"translated":"Mulțumesc"}""")
        val a = porneste(selectia("Thank you for the message and the help", doarCitit = true))
        val cutie = cutia(a)
        // This waits until the translation from the queued reply fills child 2.
        asteapta { (cutie.getChildAt(2) as TextView).text.toString() == "Mulțumesc" }
        assertEquals("în română", (cutie.getChildAt(0) as TextView).text)
        (cutie.getChildAt(3) as ViewGroup).getChildAt(0).performClick()
        val cm = app.getSystemService(ClipboardManager::class.java)
        assertEquals("Mulțumesc", cm!!.primaryClip!!.getItemAt(0).text)
        assertTrue(a.isFinishing)
    }

    @Test
    fun textulTrimisCuShareArataGreseala() {
        // A 429 reply is expected to surface as Greseala.PachetTerminat.
        srv.raspunde(429, "{}")
        val a = porneste(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Salut"))
        val cutie = cutia(a)
        asteapta { (cutie.getChildAt(0) as TextView).text == "N-a mers" }
        assertEquals(Greseala.PachetTerminat.mesajPentruOm, (cutie.getChildAt(2) as TextView).text.toString())
    }

    @Test
    fun faraTextSeInchide() {
        // A selection that is only a space counts as no text at all.
        val a = porneste(selectia(" "))
        assertEquals("N-am primit niciun text.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
