/*
 * Binds a real TastaturaService to an EditText in a bare Activity, as the system would, and drives
 * it through views found by child index. The bar is at 0, with the status text at 1 and the
 * translate button at 2; the zone holds the keys, the translation screen and the language list.
 * leaga builds the input view and lays it out 1080 px wide, queues a stiu false status reply and
 * opens input. porneste repeats what the system does on each opening, so calling it again
 * refreshes the bar.
 */
package ro.zaltemex.app.tastatura

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Tastatura legată de sistem la un câmp adevărat. */
@RunWith(RobolectricTestRunner::class)
class TastaturaServiceTest {
    @get:Rule
    val srv = ServerDeTest()

    private lateinit var camp: EditText
    private lateinit var ime: TastaturaService
    private lateinit var vedere: ViewGroup

    /**
     * The getters read the children again on every use, so they always reflect the current view
     * tree.
     */
    private val bara get() = vedere.getChildAt(0) as ViewGroup
    private val mesaj get() = (bara.getChildAt(1) as TextView).text.toString()
    private val zona get() = vedere.getChildAt(1) as ViewGroup
    private val taste get() = zona.getChildAt(0) as Taste
    private val ecran get() = zona.getChildAt(1) as EcranTraducere

    @Before
    fun leaga() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        // CAP_SENTENCES makes the field ask for a capital at the start of a sentence, which drives
        // the shift state.
        camp = EditText(act).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES }
        act.setContentView(camp)
        camp.requestFocus()
        ime = Robolectric.buildService(TastaturaService::class.java).create().get()
        vedere = ime.onCreateInputView() as ViewGroup
        vedere.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        vedere.layout(0, 0, 1080, vedere.measuredHeight)
        // Queued because onStartInputView always asks ApararaRetea for the licence state.
        srv.raspunde(200, """{"stiu":false}""")
        porneste()
    }

    /** Ce face sistemul când tastatura se deschide pe câmp. */
    private fun porneste() {
        val ei = EditorInfo()
        val ic = camp.onCreateInputConnection(ei)
        // doStartInput is called through reflection so that currentInputConnection and
        // currentInputEditorInfo point at the field before onStartInputView runs.
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput",
            ClassParameter.from(InputConnection::class.java, ic), ClassParameter.from(EditorInfo::class.java, ei),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        ime.onStartInputView(ei, false)
        // Drains the main looper so posted callbacks, such as the state reply, reach the bar.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tradu() = bara.getChildAt(2).performClick()

    @Test
    fun tasteleScriuInCamp() {
        // Trace: h is capitalised at the sentence start, o is typed and then deleted, so a follows
        // the space; shift once gives A, and shift twice locks C and D.
        for (s in listOf("h", "i", "spa\u0163iu", "o", "⌫", "⇧", "a", "b", "⇧", "⇧", "c", "d")) taste.apasa(s)
        // Câmpul cere majusculă la început de frază; MAJ o dată dă una, de două ori le blochează.
        assertEquals("Hi AbCD", camp.text.toString())
    }

    @Test
    fun tradusulIaLoculTextuluiScris() {
        // The target comes from Depozit.limba and the source from Depozit.limbaMea, which
        // ServerDeTest sets to RO.
        Depozit.limba = "EN"
        camp.setText("Mâine vin")
        srv.raspunde(200, """{"translated":"Tomorrow I come","ramas_texte":2,"proba":true}""")
        tradu()
        asteapta { camp.text.toString() == "Tomorrow I come" }
        // srv.traducere skips non-POST requests such as the status check.
        srv.traducere().let {
            assertEquals(listOf("Mâine vin", "EN", "RO", "scris"), listOf(it["text"], it["target"], it["source"], it["fel"]))
        }
        assertEquals("Texte de probă rămase: 2.", mesaj)

        // A 429 leaves the field text untouched and shows the PachetTerminat message.
        srv.raspunde(429, "{}")
        tradu()
        asteapta { mesaj == Greseala.PachetTerminat.mesajPentruOm }
        assertEquals("Tomorrow I come", camp.text.toString())
    }

    @Test
    fun mesajulCopiatSeCitesteInLimbaMea() {
        val cm = ime.getSystemService(ClipboardManager::class.java)!!
        // An empty field with an empty clipboard only shows the hint and sends no request.
        tradu()
        assertEquals("Scrie un mesaj sau copiază-l pe cel primit.", mesaj)

        cm.setPrimaryClip(ClipData.newPlainText("", "Thank you for the message and the help"))
        srv.raspunde(200, """{"translated":"Mulțumesc pentru mesaj"}""")
        tradu()
        asteapta { ecran.visibility == View.VISIBLE }
        // Prima traducere cerută e a mesajului copiat: apăsarea cu totul gol n-a trimis nimic.
        srv.traducere().let {
            // A copied message is translated into limbaMea with an empty source and the "citit"
            // kind.
            assertEquals(listOf("Thank you for the message and the help", "RO", "", "citit"), listOf(it["text"], it["target"], it["source"], it["fel"]))
        }
        val interior = (ecran.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        // The header shows the language guessed from the copied English text.
        assertEquals("engleză · mesajul primit", (interior.getChildAt(0) as TextView).text.toString())
        assertEquals("Mulțumesc pentru mesaj", (interior.getChildAt(6) as TextView).text.toString())

        val butoane = ecran.getChildAt(2) as ViewGroup
        // The third button copies the translation to the clipboard; the first returns to the keys
        // and makes the guessed EN the target in place of DE.
        butoane.getChildAt(2).performClick()
        assertEquals("Mulțumesc pentru mesaj", cm.primaryClip!!.getItemAt(0).text)
        butoane.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, taste.visibility)
        assertEquals("EN", Depozit.limba)
    }

    @Test
    fun globulAlegeLimbaCeleilaltePArti() {
        // A short tap on the globe shows the language list; choosing the IT row sets both the
        // target and the bar label.
        taste.apasa("🌐")
        val limbi = zona.getChildAt(2) as ListView
        assertEquals(View.VISIBLE, limbi.visibility)
        val i = Limba.TOATE.indexOfFirst { it.first == "IT" }
        limbi.performItemClick(null, i, i.toLong())
        assertEquals("IT", Depozit.limba)
        assertEquals("italiană", (bara.getChildAt(0) as TextView).text.toString())
        assertEquals(View.VISIBLE, taste.visibility)
    }

    @Test
    fun baraArataStareaLicentei() {
        // Each reply goes through porneste. The order shows the priority: a wrong code wins, then
        // an inactive licence even with a count, then a zero trial count, and otherwise the count
        // itself.
        for ((corp, rand) in listOf(
            """{"stiu":true,"cod_gresit":true,"activ":false}""" to Greseala.FaraLicenta.mesajPentruOm,
            """{"stiu":true,"activ":false,"proba":true,"ramas_texte":2}""" to Greseala.Neplatit.mesajPentruOm,
            """{"stiu":true,"proba":true,"ramas_texte":0}""" to Greseala.PachetTerminat.mesajPentruOm,
            """{"stiu":true,"proba":true,"ramas_texte":2}""" to "Texte de probă rămase: 2."
        )) {
            srv.raspunde(200, corp)
            porneste()
            asteapta { mesaj == rand }
        }
    }
}
