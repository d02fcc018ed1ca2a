/*
 * Takes the shared text from the intent, shows it while ApararaRetea.tradu works, then either
 * hands the translation back to the calling app or displays it. onCreate builds the view tree in
 * code before it starts the translation, because the callback writes to the lateinit views that
 * construieste assigns. The callback stores a successful translation in textulTradus, which the
 * Copy button later reads.
 */
package ro.zaltemex.app.tastatura

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

/**
 * Traducerea din orice aplicație.
 *
 * Primește textul prin PROCESS_TEXT sau SEND, îl traduce și, când se poate, îl trimite înapoi
 * în locul selecției; altfel arată traducerea cu butoanele „Copiază" și „Închide".
 */
class TraduSelectia : Activity() {

    /**
     * These views are assigned only in construieste, so any read before
     * setContentView(construieste()) throws UninitializedPropertyAccessException.
     */
    private lateinit var cutie: LinearLayout
    private lateinit var titlu: TextView
    private lateinit var continut: TextView
    private lateinit var rotita: ProgressBar
    private lateinit var butoane: LinearLayout

    /**
     * Stays empty until a translation succeeds.
     */
    private var textulTradus = ""
    /**
     * When true, the translation is shown on screen instead of being returned with setResult.
     */
    private var doarCitit = false

    override fun onCreate(salvat: Bundle?) {
        super.onCreate(salvat)
        // Runs before the reads of Depozit.limbaMea and Depozit.limba further down.
        Depozit.porneste(this)

        val textul = citesteIntrarea()
        // Missing or blank input ends the activity before any layout exists, so no lateinit view
        // is touched.
        if (textul.isNullOrBlank()) {
            Toast.makeText(this, "N-am primit niciun text.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // PROCESS_TEXT_READONLY înseamnă că celălalt app n-ar prelua rezultatul oricum.
        doarCitit = intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false) ||
            intent.action == Intent.ACTION_SEND

        setContentView(construieste())
        titlu.text = "Traduc…"
        continut.text = textul

        val ghicit = Limba.ghiceste(textul)
        // Un text într-o limbă cunoscută, alta decât a ta, e de citit și se traduce în limba ta;
        // altfel e de scris și se traduce din limba ta.
        val deCitit = ghicit.isNotEmpty() && ghicit != Depozit.limbaMea

        // The arguments come in two sets. When deCitit is true they are limbaMea, "" and "citit";
        // otherwise they are limba, limbaMea and "scris". For example, if ghicit returns "" or
        // equals limbaMea, deCitit is false and the second set is used.
        ApararaRetea.tradu(
            textul.trim(),
            if (deCitit) Depozit.limbaMea else Depozit.limba,
            if (deCitit) "" else Depozit.limbaMea,
            if (deCitit) "citit" else "scris",
        ) { rezultat ->
            rotita.visibility = View.GONE
            if (rezultat.isSuccess) {
                val v = rezultat.getOrThrow()
                textulTradus = v.text
                // For an editable PROCESS_TEXT caller, the translation goes back in
                // EXTRA_PROCESS_TEXT and the activity closes without showing it.
                if (!doarCitit) {
                    setResult(Activity.RESULT_OK, Intent().apply { putExtra(Intent.EXTRA_PROCESS_TEXT, v.text) })
                    finish()
                    return@tradu
                }
                // The title names the same language that was passed as the first tradu argument.
                titlu.text = "în ${Limba.nume(if (deCitit) Depozit.limbaMea else Depozit.limba)}"
                continut.text = v.text
                butoane.visibility = View.VISIBLE
            }
            rezultat.onFailure { e ->
                titlu.text = "N-a mers"
                // Only a GresealaEx carries a user-facing message; any other throwable shows the
                // generic retry text.
                continut.text = (e as? GresealaEx)?.greseala?.mesajPentruOm ?: "Mai încearcă o dată."
                butoane.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Any other action yields null, which onCreate treats like blank input.
     */
    private fun citesteIntrarea(): String? = when (intent.action) {
        Intent.ACTION_PROCESS_TEXT -> intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
        Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
        else -> null
    }

    private fun construieste(): ViewGroup {
        // The density scales dp values to pixels, so the 20 dp padding becomes 40 px at density
        // 2.0.
        val dp = resources.displayMetrics.density

        titlu = TextView(this).apply { textSize = 12f; setTextColor(Color.parseColor("#8E8E93")) }
        continut = TextView(this).apply {
            textSize = 18f; setTextColor(Color.WHITE); setLineSpacing(0f, 1.15f)
            setTextIsSelectable(true)
        }
        rotita = ProgressBar(this)

        val copiaza = Button(this).apply {
            text = "Copiază"; isAllCaps = false
            setOnClickListener {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("SmartBiz", textulTradus))
                Toast.makeText(this@TraduSelectia, "Copiat.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        val inchide = Button(this).apply {
            text = "Închide"; isAllCaps = false
            setOnClickListener { finish() }
        }
        butoane = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; visibility = View.GONE
            // A zero width with weight 1 on both buttons splits the row into equal halves.
            addView(copiaza, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(inchide, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        cutie = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.parseColor("#1C1C1E"))
            val p = (20 * dp).toInt()
            setPadding(p, p, p, (16 * dp).toInt())
            addView(titlu)
            // The spinner sits between the title and the content, and the callback hides it
            // whether the translation succeeds or fails.
            addView(rotita)
            addView(continut)
            addView(butoane)
        }
        return cutie
    }
}
