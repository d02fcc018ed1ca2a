/*
 * Runs an input method whose view puts a top bar (target-language label, status line, translate
 * button) over a FrameLayout that holds three panes: the key grid, the translation screen and the
 * language list. onCreateInputView builds every view and wires the Taste and EcranTraducere
 * callbacks. onStartInputView reads the lateinit views, so it can only run after
 * onCreateInputView; on each opening it applies the night theme, clears the status line, goes back
 * to the keys and asks ApararaRetea for the licence state. arata is the single switch between
 * panes. tradu takes one of two paths: text in the field is translated into Depozit.limba and
 * replaces the field; with an empty field, the clipboard is translated into Depozit.limbaMea and
 * shown, and its guessed language is kept in ghicita for a later reply.
 */
package ro.zaltemex.app.tastatura

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * Tastatura SmartBiz: o bară (limba celeilalte părţi, un rând de stare şi „Tradu”) peste o zonă
 * care ţine tastele, traducerea unui mesaj primit sau lista limbilor.
 *  - „Tradu” cu text în câmp: îl traduce în limba celeilalte părţi şi îl pune în locul lui;
 *  - „Tradu” cu câmpul gol: traduce mesajul copiat în limba ta şi îl arată;
 *  - globul: apăsat scurt alegi limba celeilalte părţi, ţinut apăsat alegi altă tastatură.
 */
class TastaturaService : InputMethodService() {

    /**
     * Created in onCreateInputView; every later method reads them, so nothing that touches them
     * may run before the input view exists.
     */
    private lateinit var bara: LinearLayout
    private lateinit var limba: TextView
    private lateinit var mesaj: TextView
    private lateinit var taste: Taste
    private lateinit var ecran: EcranTraducere
    private lateinit var limbi: ListView

    /** Limba ghicită a ultimului mesaj primit; la „Răspunde” devine limba celeilalte părţi. */
    private var ghicita = ""

    /** Tema nopţii a sistemului, luată la fiecare deschidere a tastaturii. */
    private var noapte = false

    override fun onCreate() {
        super.onCreate()
        // Done in onCreate so Depozit.limba and Depozit.limbaMea are ready before any view or
        // translation reads them.
        Depozit.porneste(this)
    }

    override fun onCreateInputView(): View {
        // Turns dp into pixels: p is 8 dp and the button is 40 dp high, so at density 2.0 these
        // come to 16 px and 80 px.
        val d = resources.displayMetrics.density
        taste = Taste(this).apply {
            // After every committed character, space, enter or delete, shift is re-evaluated
            // against the field's caps mode at the cursor.
            laLitera = { currentInputConnection?.commitText(it, 1); majusculaDupaCamp() }
            laSpatiu = { currentInputConnection?.commitText(" ", 1); majusculaDupaCamp() }
            // Unde câmpul are o acţiune (Trimite, Caută…), sendKeyChar o face pe ea.
            laEnter = { sendKeyChar('\n'); majusculaDupaCamp() }
            // Sent as a down/up KEYCODE_DEL pair, so the editor handles it as a hardware
            // backspace.
            laStergere = { sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL); majusculaDupaCamp() }
            laGlob = { arata(limbi) }
            // A long press on the globe opens the system input method picker instead of the
            // language list.
            laGlobLung = { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() }
        }
        ecran = EcranTraducere(this).apply {
            visibility = View.GONE
            // The guessed language replaces the target only when it is non-empty, so a message
            // whose language could not be guessed keeps the previous target.
            laRaspunde = {
                if (ghicita.isNotEmpty()) Depozit.limba = ghicita
                arata(taste)
            }
            laCopiaza = { tradus ->
                clipboard().setPrimaryClip(ClipData.newPlainText("SmartBiz", tradus))
                mesaj.text = "Copiat."
            }
        }
        limbi = ListView(this).apply {
            visibility = View.GONE
            // Each row shows the second element of a Limba.TOATE pair, and the click handler maps
            // position i back to the first element of the same pair, so the order of TOATE ties
            // rows to language codes.
            adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, Limba.TOATE.map { it.second }) {
                // Rows are recoloured on every getView because noapte can change between openings
                // while the adapter stays the same.
                override fun getView(i: Int, v: View?, parinte: ViewGroup): View =
                    (super.getView(i, v, parinte) as TextView).apply { setTextColor(if (noapte) Color.WHITE else Color.BLACK) }
            }
            setOnItemClickListener { _, _, i, _ ->
                Depozit.limba = Limba.TOATE[i].first
                arata(taste)
            }
        }

        limba = TextView(this).apply { textSize = 13f; gravity = Gravity.CENTER_VERTICAL }
        mesaj = TextView(this).apply { textSize = 12f; maxLines = 2; gravity = Gravity.CENTER_VERTICAL }
        val tradu = Button(this).apply {
            text = "Tradu"; isAllCaps = false; textSize = 15f
            setBackgroundColor(Color.parseColor("#1E3A8A")); setTextColor(Color.WHITE)
            setOnClickListener { tradu() }
        }
        val p = (8 * d).toInt()
        bara = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(p, p / 2, p, p / 2)
            addView(limba, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
            // Zero width with weight 1 gives the status text all the space that the label and the
            // button leave free.
            addView(mesaj, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { marginStart = p })
            addView(tradu, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (40 * d).toInt()))
        }
        // The panes are stacked in the order keys, translation, list; arata picks which one is
        // shown.
        val zona = FrameLayout(this).apply {
            addView(taste)
            addView(ecran, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(limbi, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bara)
            addView(zona)
        }
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Only the night bit of uiMode is compared, so every other mode flag is ignored.
        noapte = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        taste.temaIntunecata(noapte)
        ecran.temaIntunecata(noapte)
        val fond = Color.parseColor(if (noapte) "#1C1C1E" else "#D1D5DB")
        bara.setBackgroundColor(fond)
        limbi.setBackgroundColor(fond)
        limba.setTextColor(if (noapte) Color.WHITE else Color.BLACK)
        mesaj.setTextColor(Color.parseColor(if (noapte) "#AEAEB2" else "#3A3A3C"))
        // The status line is cleared before the asynchronous state request; the callback writes
        // only a non-null Stare, so an unknown state leaves the bar empty.
        mesaj.text = ""
        arata(taste)
        majusculaDupaCamp()
        ApararaRetea.stare { st -> if (st != null) mesaj.text = despreStare(st) }
    }

    /** Ce spune bara despre licenţă. */
    private fun despreStare(st: Stare) = when {
        // The checks run in order: a wrong code wins over an inactive licence, which wins over a
        // used-up trial. For example, codGresit true with activ false shows the FaraLicenta
        // message.
        st.codGresit -> Greseala.FaraLicenta.mesajPentruOm
        !st.activ -> Greseala.Neplatit.mesajPentruOm
        // A zero count counts only in trial mode; a null ramas falls through to ramase, which then
        // returns an empty string.
        st.proba && st.ramas == 0 -> Greseala.PachetTerminat.mesajPentruOm
        else -> ramase(st.proba, st.ramas)
    }

    /** Câte texte de probă au rămas, când e probă şi serverul le-a numărat. */
    private fun ramase(proba: Boolean, ramas: Int?) = if (proba && ramas != null) "Texte de probă rămase: $ramas." else ""

    /** Majuscula urmează ce cere câmpul în dreptul cursorului. */
    private fun majusculaDupaCamp() {
        // TYPE_NULL means there is no text field, so shift stays off. Otherwise a non-zero
        // getCursorCapsMode means the field wants a capital at the cursor.
        val tip = currentInputEditorInfo?.inputType ?: InputType.TYPE_NULL
        val ic = currentInputConnection
        taste.majusculaAcum(tip != InputType.TYPE_NULL && ic != null && ic.getCursorCapsMode(tip) != 0)
    }

    /** Arată în zonă tastele, traducerea sau limbile; bara arată limba celeilalte părţi. */
    private fun arata(v: View) {
        // Traducerea şi lista limbilor iau înălţimea tastelor, ca tastatura să nu-şi schimbe mărimea.
        if (v !== taste && taste.height > 0) v.layoutParams.height = taste.height
        // The keys become INVISIBLE rather than GONE, so they stay laid out and taste.height stays
        // above zero for the next switch; the other panes are GONE when hidden.
        taste.visibility = if (v === taste) View.VISIBLE else View.INVISIBLE
        ecran.visibility = if (v === ecran) View.VISIBLE else View.GONE
        limbi.visibility = if (v === limbi) View.VISIBLE else View.GONE
        // The label is refreshed on every switch, so a language picked from the list or set by the
        // reply button shows at once.
        limba.text = Limba.nume(Depozit.limba)
    }

    private fun clipboard() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun tradu() {
        // With no input connection, the button does nothing.
        val ic = currentInputConnection ?: return
        // The extracted text is the whole field, not just the text around the cursor; if it is
        // missing, this becomes an empty string.
        val scris = ic.getExtractedText(ExtractedTextRequest(), 0)?.text?.toString() ?: ""
        // A field holding only spaces counts as empty and falls through to the clipboard path.
        if (scris.isNotBlank()) {
            mesaj.text = "Traduc…"
            ApararaRetea.tradu(scris.trim(), Depozit.limba, Depozit.limbaMea, "scris") { rez ->
                rez.onSuccess { r ->
                    currentInputConnection?.run {
                        // The connection is read again in the callback; select-all and commit are
                        // batched so the whole field is replaced by the translation in one edit.
                        beginBatchEdit()
                        performContextMenuAction(android.R.id.selectAll)
                        commitText(r.text, 1)
                        endBatchEdit()
                    }
                    // The status line shows the remaining trial count or is cleared.
                    mesaj.text = ramase(r.proba, r.ramas)
                }.onFailure { mesaj.text = greseala(it) }
            }
            return
        }
        // Only the first clip item is used; coerceToText turns non-text clips into text, and an
        // empty clipboard gives an empty string.
        val primit = clipboard().primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""
        if (primit.isBlank()) {
            mesaj.text = "Scrie un mesaj sau copiază-l pe cel primit."
            return
        }
        mesaj.text = "Traduc…"
        // This path sends an empty source and the "citit" kind; the local guess of the source
        // language is made only after a successful reply.
        ApararaRetea.tradu(primit.trim(), Depozit.limbaMea, "", "citit") { rez ->
            rez.onSuccess { r ->
                ghicita = Limba.ghiceste(primit)
                // When the guess is empty, no language name is passed to the translation screen.
                ecran.arata(primit, r.text, if (ghicita.isEmpty()) "" else Limba.nume(ghicita))
                arata(ecran)
                mesaj.text = ramase(r.proba, r.ramas)
            }.onFailure { mesaj.text = greseala(it) }
        }
    }

    /**
     * A GresealaEx carries its own message; any other failure shows a generic retry text.
     */
    private fun greseala(e: Throwable) = (e as? GresealaEx)?.greseala?.mesajPentruOm ?: "Mai încearcă o dată."
}
