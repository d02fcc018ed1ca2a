/*
 * Draws a three-layer on-screen keyboard on a plain View and turns touches into callbacks for
 * characters, space, enter, delete and the globe key. Each onDraw rebuilds the key rectangles for
 * the current layer into tasteDesenate, and touch handling hit-tests against that list, so keys
 * can be pressed only after a first draw. A press is recorded when the finger goes down and acted
 * on at release. Timers on a main-thread Handler drive backspace repeat, the globe long press and
 * the diacritic panel, and every release cancels all of them. Shift state is shared by drawing,
 * sending and majusculaAcum.
 */
package ro.zaltemex.app.tastatura

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

/**
 * Tastatura desenata direct pe View.
 * Trei straturi: litere (apasare lunga pe unele litere scoate variantele diacritice),
 * cifre si semne. MAJ apasat a doua oara blocheaza majusculele. Backspace
 * tinut apasat sterge continuu.
 */
class Taste(ctx: Context) : View(ctx) {

    var laLitera: ((String) -> Unit)? = null      // apel pentru orice caracter apasat
    var laSpatiu: (() -> Unit)? = null
    var laEnter: (() -> Unit)? = null
    var laStergere: (() -> Unit)? = null
    var laGlob: (() -> Unit)? = null               // apasare scurta pe glob
    var laGlobLung: (() -> Unit)? = null           // apasare lunga pe glob

    private enum class Strat { LITERE, CIFRE, SEMNE }
    private var strat = Strat.LITERE
    private var majuscule = false          // pentru urmatoarea litera
    private var majusculeFixe = false      // blocare (a doua apasare pe MAJ)
    /**
     * Set when the globe's 400 ms long-press timer fires, so the release that follows does not
     * also call laGlob.
     */
    private var globLungFacut = false

    /**
     * Each string is one row, split into one key per character; the third row is shorter and gets
     * shift and backspace placed around it in onDraw.
     */
    private val RANDURI_LITERE = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    private val RANDURI_CIFRE = listOf("1234567890", "-/:;()€&@\"", ".,?!'")
    private val RANDURI_SEMNE = listOf("[]{}#%^*+=", "_\\|~<>\$£¥•", ".,?!'")

    // Varianta lunga: apasand tinta lunga pe o litera, glisezi peste optiunile diacritice.
    private val LUNGI = mapOf(
        "a" to listOf("ă", "â", "à", "á"),
        "i" to listOf("î", "ì", "í"),
        "s" to listOf("ș", "ß", "ś"),
        "t" to listOf("ț"),
        "e" to listOf("é", "è", "ê", "ë"),
        "o" to listOf("ö", "ó", "ò", "ô"),
        "u" to listOf("ü", "ú", "ù", "û"),
        "c" to listOf("ç"),
        "n" to listOf("ñ")
    )

    // "Popup"-ul lung (o bulba desenata deasupra tastei)
    private class PanouLung(
        val optiuni: List<String>, val sub: RectF, val d: Float, val latime: Float
    ) {
        // Index of the highlighted option; it starts at 0, so releasing without moving sends the
        // first variant.
        private var ales = 0
        // Centres the panel over the key but keeps it at least 4dp from either edge. For
        // example, a key centred at 20dp with four 38dp options gives 20 - 76 = -56dp, which is
        // clamped to 4dp.
        private val stanga get() = (sub.centerX() - optiuni.size * latOptiune / 2f)
            .coerceAtMost(latime - optiuni.size * latOptiune - 4f * d).coerceAtLeast(4f * d)
        // Above the key; on the top row there is no room above, so it covers the key's top.
        private val sus get() = (sub.top - inalt - 6f * d).coerceAtLeast(0f)
        // stanga and sus are getters without backing fields, so they read latOptiune and inalt
        // only when called, after these are set; if the panel is wider than the view,
        // coerceAtLeast runs last and the 4dp left margin wins.
        private val latOptiune = 38f * d
        private val inalt = 46f * d

        // Only the horizontal position picks an option and y is ignored; the index is clamped, so
        // sliding past either end keeps the outermost variant. With d = 1, stanga = 4 and x = 100,
        // (100 - 4) / 38 = 2.5, which truncates to option 2.
        fun mutaDegetul(x: Float, y: Float) {
            ales = ((x - stanga) / latOptiune).toInt().coerceIn(0, optiuni.size - 1)
        }

        fun alesul(): String? = optiuni.getOrNull(ales)

        // Reuses the view's paints and overwrites their colour and text size; onDraw sets both
        // again for every key, so the next frame is unaffected. The baseline is lowered by a third
        // of the text size to roughly centre the glyph, the same offset onDraw uses.
        fun deseneaza(c: Canvas, p: Paint, t: Paint, fundal: Int, text: Int) {
            val r = RectF(stanga, sus, stanga + optiuni.size * latOptiune, sus + inalt)
            p.color = fundal
            c.drawRoundRect(r, 8f * d, 8f * d, p)
            optiuni.forEachIndexed { i, s ->
                val x = stanga + i * latOptiune
                if (i == ales) {
                    p.color = Color.parseColor("#1E3A8A")
                    c.drawRoundRect(
                        RectF(x + 2f * d, sus + 2f * d, x + latOptiune - 2f * d, sus + inalt - 2f * d),
                        6f * d, 6f * d, p
                    )
                }
                t.color = if (i == ales) Color.WHITE else text
                t.textSize = 21f * d
                c.drawText(s, x + latOptiune / 2f, sus + inalt / 2f + t.textSize / 3f, t)
            }
        }
    }

    /**
     * A data class, so two keys are equal when symbol, rectangle and kind match; onDraw creates
     * fresh instances each frame and still highlights the pressed key by comparing with apasata.
     */
    private data class Tasta(val semn: String, val cadru: RectF, val fel: Fel)
    private enum class Fel { LITERA, STERGE, MAJ, STRAT, SPATIU, ENTER, GLOB, VIRGULA, PUNCT }

    private val cerneala = Paint(Paint.ANTI_ALIAS_FLAG)
    private val litera = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var culoareTasta = Color.WHITE
    private var culoareTastaSpec = Color.parseColor("#ADB3BB")
    private var culoareText = Color.BLACK
    private var culoareFundal = Color.parseColor("#D1D5DB")

    /**
     * Only swaps the four colours and redraws; the pressed-key and dot colours in onDraw are
     * chosen by whether culoareText is black, so they follow this theme too.
     */
    fun temaIntunecata(intunecat: Boolean) {
        if (intunecat) {
            culoareTasta = Color.parseColor("#4B4B4E")
            culoareTastaSpec = Color.parseColor("#2C2C2E")
            culoareText = Color.WHITE
            culoareFundal = Color.parseColor("#1C1C1E")
        } else {
            culoareTasta = Color.WHITE
            culoareTastaSpec = Color.parseColor("#ADB3BB")
            culoareText = Color.BLACK
            culoareFundal = Color.parseColor("#D1D5DB")
        }
        invalidate()
    }

    /**
     * Takes the full offered width and derives the height from four key rows plus padding. With
     * width 1080 and density 3: 1080 / 10 × 1.35 = 145.8, capped at 68, times 3 gives 204 per row,
     * so the height is 204 × 4 + 24 = 840.
     */
    override fun onMeasure(w: Int, h: Int) {
        val lat = View.MeasureSpec.getSize(w)
        val d = resources.displayMetrics.density
        val cheieInalt = maxOf(46f, (lat / 10f * 1.35f).coerceAtMost(68f) * d)
        setMeasuredDimension(lat, (cheieInalt * 4 + 8 * d).toInt())
    }

    private var tasteDesenate: List<Tasta> = emptyList()

    override fun onDraw(c: Canvas) {
        c.drawColor(culoareFundal)
        val d = resources.displayMetrics.density
        val randuri = when (strat) {
            Strat.LITERE -> RANDURI_LITERE; Strat.CIFRE -> RANDURI_CIFRE; Strat.SEMNE -> RANDURI_SEMNE
        }
        val chei = (height - 8 * d) / 4f    // 4 randuri (3 + jos)
        val gol = 3f * d
        val tasteNoi = mutableListOf<Tasta>()

        litera.apply { textSize = 20f * d; color = culoareText }
        for ((r, rand) in randuri.withIndex()) {
            val lista = rand.map { it.toString() }
            val top = 4 * d + r * chei
            // Ten key widths plus nine gaps fill the width. With width 1080 and d = 3, gol is 9
            // and latCheie = 1071 / 10 - 9 = 98.1; a ten-key row spans 1062 and starts at 9. The
            // seven-letter row spans 740.7 and starts at 169.65, next to the 137.3-wide shift key.
            val latCheie = (width - gol) / 10f - gol   // zece pozitii de baza pe rand
            val latRand = lista.size * latCheie + (lista.size - 1) * gol
            var x = (width - latRand) / 2f
            if (r == 2) {
                // MAJ (doar la litere) si backspace, mai late pe randul de jos
                val lat = latCheie * 1.4f
                if (strat == Strat.LITERE) tasteNoi += Tasta("⇧", RectF(gol, top + gol, gol + lat, top + chei - gol), Fel.MAJ)
                val xStg = width - gol - lat
                tasteNoi += Tasta("⌫", RectF(xStg, top + gol, width - gol, top + chei - gol), Fel.STERGE)
            }
            for (s in lista) {
                tasteNoi += Tasta(s, RectF(x, top + gol, x + latCheie, top + chei - gol), Fel.LITERA)
                x += latCheie + gol
            }
        }

        // Randul de jos: [strat][globe][spatiu][.][enter]
        val topJos = 4 * d + 3 * chei
        val latCheie = (width - gol) / 10f - gol
        var x = gol
        val latS = latCheie * 1.4f
        // The label names the layer that a tap switches to, matching the cycle in apasa.
        val etS = when (strat) { Strat.LITERE -> "123"; Strat.CIFRE -> "#+="; Strat.SEMNE -> "ABC" }
        tasteNoi += Tasta(etS, RectF(x, topJos + gol, x + latS, topJos + chei - gol), Fel.STRAT); x += latS + gol
        tasteNoi += Tasta("🌐", RectF(x, topJos + gol, x + latCheie, topJos + chei - gol), Fel.GLOB); x += latCheie + gol
        val xEnter = width - gol - latS
        tasteNoi += Tasta("⏎", RectF(xEnter, topJos + gol, width - gol, topJos + chei - gol), Fel.ENTER)
        // spatiu = ce ramane intre strat, glob, . si enter
        val xPunct = xEnter - gol - latCheie
        tasteNoi += Tasta(".", RectF(xPunct, topJos + gol, xPunct + latCheie, topJos + chei - gol), Fel.PUNCT)
        tasteNoi += Tasta("spa\u0163iu", RectF(x, topJos + gol, xPunct - gol, topJos + chei - gol), Fel.SPATIU)

        // Stored before painting, so hit-testing in gaseste uses exactly the geometry of this
        // frame.
        tasteDesenate = tasteNoi
        for (t in tasteNoi) {
            cerneala.color = when {
                t == apasata -> Color.parseColor(if (culoareText == Color.BLACK) "#B8BDC4" else "#6B6B70")
                t.fel == Fel.LITERA || t.fel == Fel.SPATIU || t.fel == Fel.PUNCT -> culoareTasta
                else -> culoareTastaSpec
            }
            c.drawRoundRect(t.cadru, 6f * d, 6f * d, cerneala)
            // Only letters are uppercased and digits and symbols are shown as they are; apasa
            // applies the same rule when the character is sent.
            val semn = if (t.fel == Fel.LITERA && (majuscule || majusculeFixe)) t.semn.uppercase() else t.semn
            litera.textSize = if (t.fel == Fel.SPATIU) 14f * d else 20f * d
            litera.color = culoareText
            c.drawText(semn, t.cadru.centerX(), t.cadru.centerY() + litera.textSize / 3f, litera)
            // indiciu de variante diacritice: o bulina pe litera
            if (t.fel == Fel.LITERA && strat == Strat.LITERE && LUNGI.containsKey(t.semn)) {
                cerneala.color = Color.parseColor(if (culoareText == Color.BLACK) "#9AA0A6" else "#8E8E93")
                c.drawCircle(t.cadru.right - 7f * d, t.cadru.top + 7f * d, 2f * d, cerneala)
            }
        }
    }

    private var apasata: Tasta? = null
    private var degetulUrmarit = -1

    /**
     * Returns true for every event, so the view keeps receiving the gesture. Only one finger is
     * tracked: a second finger finishes the first as a completed press, and ACTION_MOVE feeds the
     * panel the coordinates of pointer index 0.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> apasaJos(e, e.actionIndex)
            MotionEvent.ACTION_POINTER_DOWN -> {
                // un deget nou incheie apasarea precedenta
                incheieDegetul(true)
                apasaJos(e, e.actionIndex)
            }
            MotionEvent.ACTION_MOVE -> panouLung?.mutaDegetul(e.x, e.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                incheieDegetul(e.actionMasked == MotionEvent.ACTION_UP)
            MotionEvent.ACTION_POINTER_UP -> {
                // A lifted finger other than the tracked one is ignored.
                if (e.getPointerId(e.actionIndex) == degetulUrmarit) incheieDegetul(true)
            }
        }
        return true
    }

    /**
     * If the point falls in a gap between keys, nothing is recorded and no timer starts.
     */
    private fun apasaJos(e: MotionEvent, k: Int) {
        val t = gaseste(e.getX(k), e.getY(k)) ?: return
        degetulUrmarit = e.getPointerId(k)
        apasata = t
        invalidate()
        // The deletion itself happens at release through apasa, so a tap deletes once; holding
        // adds repeats starting after 420 ms.
        if (t.fel == Fel.STERGE) pornesteRepetarea()
        if (t.fel == Fel.LITERA && strat == Strat.LITERE && LUNGI.containsKey(t.semn)) {
            // After 320 ms the diacritic panel takes over from the normal press; releasing earlier
            // cancels this post in incheieDegetul.
            ceas.postDelayed({ deschideLungul(t) }, 320)
        }
        if (t.fel == Fel.GLOB) {
            globLungFacut = false
            ceas.postDelayed({ globLungFacut = true; laGlobLung?.invoke() }, 400)
        }
    }

    private fun incheieDegetul(reusit: Boolean) {
        // Clears every pending post on ceas, including the panel and globe timers and the repeat
        // runnable.
        ceas.removeCallbacksAndMessages(null)
        opresteRepetarea()
        val lung = panouLung
        if (lung != null) {
            // While the panel is open the key itself is not pressed; only the highlighted variant
            // is sent, and nothing is sent on cancel.
            if (reusit) lung.alesul()?.let { trimite(it) }
            inchideLungul()
        } else if (reusit) {
            apasata?.let { apasa(it) }
        }
        apasata = null
        degetulUrmarit = -1
        invalidate()
    }

    /**
     * Returns null for points in gaps or outside all keys; when several rectangles contain the
     * point, the first in list order wins.
     */
    private fun gaseste(x: Float, y: Float): Tasta? = tasteDesenate.firstOrNull { it.cadru.contains(x, y) }

    /**
     * Posts to the main looper, so all timers run on the UI thread alongside touch handling and
     * drawing.
     */
    private val ceas = Handler(Looper.getMainLooper())
    private var repeta: Runnable? = null
    private var panouLung: PanouLung? = null

    private fun apasa(t: Tasta) {
        when (t.fel) {
            Fel.LITERA, Fel.PUNCT, Fel.VIRGULA -> trimite(
                if (t.fel == Fel.LITERA && (majuscule || majusculeFixe)) t.semn.uppercase() else t.semn
            )
            Fel.STERGE -> laStergere?.invoke()
            Fel.SPATIU -> laSpatiu?.invoke()
            Fel.ENTER -> laEnter?.invoke()
            // Suppressed when the long-press callback already fired during this press.
            Fel.GLOB -> if (!globLungFacut) laGlob?.invoke()
            Fel.MAJ -> {
                // Shift cycles off, one-shot, locked, off: (majuscule, majusculeFixe) goes from
                // (false, false) to (true, false) to (true, true) and back to (false, false).
                if (majuscule) { majusculeFixe = !majusculeFixe; majuscule = majusculeFixe }
                else majuscule = true
                invalidate()
            }
            Fel.STRAT -> {
                // Each tap moves one layer on and wraps from symbols back to letters.
                strat = when (strat) { Strat.LITERE -> Strat.CIFRE; Strat.CIFRE -> Strat.SEMNE; Strat.SEMNE -> Strat.LITERE }
                invalidate()
            }
        }
    }

    private fun trimite(s: String) {
        laLitera?.invoke(s)
        // dupa o majuscula, revine la minuscula (daca nu e blocata)
        if (majuscule && !majusculeFixe) { majuscule = false; invalidate() }
    }

    /** Seteaza majuscula pentru urmatoarea litera, daca majusculele nu sunt blocate. */
    fun majusculaAcum(pornit: Boolean) {
        if (majusculeFixe) return
        // Redraws only when the state actually changes.
        if (majuscule != pornit) { majuscule = pornit; invalidate() }
    }

    private fun pornesteRepetarea() {
        val r = object : Runnable {
            // Reposts itself, so after the first 420 ms delay laStergere fires every 55 ms until
            // opresteRepetarea or incheieDegetul removes it.
            override fun run() { laStergere?.invoke(); ceas.postDelayed(this, 55) }
        }
        repeta = r
        ceas.postDelayed(r, 420)
    }
    private fun opresteRepetarea() { repeta?.let { ceas.removeCallbacks(it) }; repeta = null }

    private fun deschideLungul(t: Tasta) {
        val optiuni = LUNGI[t.semn] ?: return
        val caps = majuscule || majusculeFixe
        // Case is fixed when the panel opens, so changing shift while it is open does not alter
        // the options; trimite still clears a one-shot shift after the variant is sent.
        val gata = if (caps) optiuni.map { it.uppercase() } else optiuni
        panouLung = PanouLung(gata, t.cadru, resources.displayMetrics.density, width.toFloat())
        invalidate()
    }
    private fun inchideLungul() { panouLung = null; invalidate() }

    /**
     * View.draw calls dispatchDraw after onDraw, so the panel is painted over the keys.
     */
    override fun dispatchDraw(c: Canvas) {
        super.dispatchDraw(c)
        panouLung?.deseneaza(c, cerneala, litera, culoareTasta, culoareText)
    }
}
