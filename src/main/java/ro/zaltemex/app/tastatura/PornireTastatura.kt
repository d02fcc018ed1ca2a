/*
 * Shows a two-step setup screen for turning on this app's input method and making it the default
 * one. onCreate builds the whole layout in code once and keeps the step rows, buttons and closing
 * line in fields. onResume calls improspateaza, which asks the system whether a keyboard from this
 * package is enabled and whether the default input method belongs to it, then updates those views
 * to match. Because the check runs on every resume, coming back from system settings or the picker
 * redraws the state with no extra wiring.
 */
package ro.zaltemex.app.tastatura

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Doi pași: pornește tastatura în Setări și o alege.
 * Ecranul se reîmprospătează la fiecare întoarcere (onResume),
 * ca să arate bifele pașilor deja făcuți.
 */
class PornireTastatura : Activity() {

    /**
     * Assigned in onCreate and read in improspateaza; onResume always runs after onCreate, so
     * these lateinit fields are set before first use.
     */
    private lateinit var randPornit: TextView
    private lateinit var randAles: TextView
    private lateinit var butonPornit: Button
    private lateinit var butonAles: Button
    private lateinit var incheiere: TextView

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Depozit.porneste(this)
        // Pixel density that turns dp sizes into pixels, e.g. at density 3 a 24 dp padding becomes
        // 72 px.
        val dp = resources.displayMetrics.density

        val titlu = TextView(this).apply {
            text = "Pune tastatura SmartBiz"; textSize = 24f
            setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
        }
        val sub = TextView(this).apply {
            text = "Doi pa\u015fi, o singur\u0103 dat\u0103."
            textSize = 15f; setTextColor(Color.parseColor("#8E8E93"))
        }

        randPornit = pas("1. Porne\u015fte tastatura \u00een telefon")
        butonPornit = buton("Deschide set\u0103rile") {
            // If the input-method settings screen cannot be started, the general settings screen
            // opens instead; only the first start is guarded by the catch.
            try { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
            catch (e: Exception) { startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }
        randAles = pas("2. Alege SmartBiz ca tastatur\u0103")
        // The system picker lists only enabled keyboards, so improspateaza keeps this button
        // disabled until step one is done.
        butonAles = buton("Alege tastatura") {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }

        // Starts empty; improspateaza fills it only once both steps are done.
        incheiere = TextView(this).apply {
            text = ""; textSize = 14f; setTextColor(Color.parseColor("#22C55E"))
        }
        val nota = TextView(this).apply {
            text = "Merge deja, f\u0103r\u0103 niciun pas: selecteaz\u0103 un text \u00een orice aplica\u0163ie, " +
                "apas\u0103 pe cele trei puncte din meniul care apare, \u015fi alege \u201eTraduce SmartBiz\u201d."
            textSize = 14f; setTextColor(Color.parseColor("#8E8E93"))
        }

        val rad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0B1220"))
            setPadding((24 * dp).toInt(), (48 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())
            addView(titlu); addView(gol(6 * dp)); addView(sub)
            addView(gol(32 * dp))
            addView(randPornit); addView(gol(8 * dp)); addView(butonPornit, latime(dp))
            addView(gol(24 * dp))
            addView(randAles); addView(gol(8 * dp)); addView(butonAles, latime(dp))
            addView(gol(18 * dp)); addView(incheiere)
            addView(gol(28 * dp)); addView(nota)
        }
        setContentView(rad)
    }

    override fun onResume() {
        super.onResume()
        improspateaza()
    }

    private fun improspateaza() {
        val mgr = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Step one counts as done when any enabled input method has this app's package name.
        val pornita = mgr.enabledInputMethodList.any { it.packageName == packageName }
        // The default input method setting is a component id that starts with the package name; a
        // null setting compares as false.
        val aleasa = Settings.Secure.getString(
            contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD
        )?.startsWith(packageName) == true

        randPornit.text = (if (pornita) "\u2713 " else "1. ") + "Porne\u015fte tastatura \u00een telefon"
        randPornit.setTextColor(if (pornita) Color.parseColor("#22C55E") else Color.WHITE)
        butonPornit.visibility = if (pornita) View.GONE else View.VISIBLE

        randAles.text = (if (aleasa) "\u2713 " else "2. ") + "Alege SmartBiz ca tastatur\u0103"
        randAles.setTextColor(if (aleasa) Color.parseColor("#22C55E") else Color.WHITE)
        // Step two can be tapped only after step one is done and while step two is still pending;
        // at 0.4 alpha it looks inactive, and once chosen it is hidden.
        butonAles.isEnabled = pornita && !aleasa
        butonAles.alpha = if (pornita && !aleasa) 1f else 0.4f
        butonAles.visibility = if (aleasa) View.GONE else View.VISIBLE

        incheiere.text = if (pornita && aleasa)
            "Gata. Deschide WhatsApp \u015fi scrie \u2014 apas\u0103 \u201eTradu\u201d." else ""
    }

    private fun pas(text: String) = TextView(this).apply {
        this.text = text; textSize = 17f; setTextColor(Color.WHITE)
    }

    /**
     * Builds a styled button that runs la on each click.
     */
    private fun buton(titlu: String, la: () -> Unit) = Button(this).apply {
        text = titlu; textSize = 16f; isAllCaps = false; gravity = Gravity.CENTER
        setBackgroundColor(Color.parseColor("#1E3A8A"))
        setTextColor(Color.WHITE)
        setOnClickListener { la() }
    }

    /**
     * Empty full-width view h pixels tall, used as vertical spacing; callers pass dp values
     * already multiplied by density.
     */
    private fun gol(h: Float) = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, h.toInt()
        )
    }

    /**
     * Full-width layout params 50 dp tall, shared by both step buttons.
     */
    private fun latime(dp: Float) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, (50 * dp).toInt()
    )
}
