/*
 * Builds a vertical panel that shows a received message, its translation and two buttons below
 * them. The init block sizes all padding, gaps and buttons from the screen density. It puts the
 * header, the original, a 1 dp divider and the translation inside a scroll view that takes the
 * spare height, and fixes the button row at 46 dp. arata fills the texts and stores the
 * translation, which the copy button later passes to laCopiaza. temaIntunecata recolours only the
 * background and the translation, so the header and the original stay grey in both themes.
 */
package ro.zaltemex.app.tastatura

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Ecranul de traducere: antetul cu limba, originalul, traducerea
 * şi butoanele „Răspunde" şi „Copiază".
 */
class EcranTraducere(ctx: Context) : LinearLayout(ctx) {

    /** Apelat când se apasă „Răspunde". */
    var laRaspunde: (() -> Unit)? = null

    /** Apelat când se apasă „Copiază", cu textul tradus. */
    var laCopiaza: ((String) -> Unit)? = null

    private val capul = TextView(ctx)
    private val originalul = TextView(ctx)
    private val traducerea = TextView(ctx)
    /**
     * Holds the last translation given to arata, so the copy callback can send it. It stays empty
     * until arata is first called.
     */
    private var textulTradus = ""

    init {
        orientation = VERTICAL
        // Density turns dp into pixels. At density 2.0, for example, the 12 dp side padding
        // becomes 24 px.
        val d = resources.displayMetrics.density
        setPadding(
            (12 * d).toInt(),
            (8 * d).toInt(),
            (12 * d).toInt(),
            (10 * d).toInt()
        )

        capul.run {
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextColor(Color.parseColor("#8E8E93"))
        }

        // Originalul încape în două rânduri.
        originalul.run {
            textSize = 12.5f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Color.parseColor("#AEAEB2"))
        }

        // Traducerea e cu mult mai mare decât tot restul.
        traducerea.run {
            textSize = 18f
            setLineSpacing(0f, 1.15f)
        }

        val corp = ScrollView(ctx).apply {
            val interior = LinearLayout(ctx).apply {
                orientation = VERTICAL
                addView(capul)
                addView(spatiu(6 * d))
                addView(originalul)
                addView(spatiu(8 * d))
                addView(View(ctx).apply {
                    setBackgroundColor(Color.parseColor("#3A3A3C"))
                    layoutParams = LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        (1 * d).toInt()
                    )
                })
                addView(spatiu(10 * d))
                addView(traducerea)
            }
            addView(interior)
        }

        // A height of 0 with weight 1 lets the scroll view take whatever the button row leaves, so
        // a long translation scrolls instead of pushing the buttons off the panel.
        addView(
            corp, LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f
            )
        )

        val raspunde = buton("Răspunde", plin = true).apply {
            // The call is null-safe, so a tap does nothing while no callback is set.
            setOnClickListener { laRaspunde?.invoke() }
        }

        val copiaza = buton("Copiază", plin = false).apply {
            // textulTradus is read when the button is tapped, not when it is built, so the latest
            // translation is sent.
            setOnClickListener { laCopiaza?.invoke(textulTradus) }
        }

        // Both buttons have width 0 and weight 1, so they split the row equally after the 10 dp
        // gap.
        val rand = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            addView(
                raspunde, LayoutParams(0, (46 * d).toInt(), 1f)
            )
            addView(spatiuLat(10 * d))
            addView(copiaza, LayoutParams(0, (46 * d).toInt(), 1f))
        }

        addView(spatiu(10 * d))
        addView(rand, LayoutParams(LayoutParams.MATCH_PARENT, (46 * d).toInt()))
    }

    /** Arată o traducere. `limba` apare în antet, dacă nu e goală. */
    fun arata(original: String, tradus: String, limba: String) {
        textulTradus = tradus
        // An empty limba gives just "mesajul primit". Otherwise "EN", for example, shows as "en ·
        // mesajul primit".
        capul.text = if (limba.isEmpty()) "mesajul primit"
        else "${limba.lowercase()} · mesajul primit"
        originalul.text = original
        traducerea.text = tradus
    }

    fun temaIntunecata(intunecat: Boolean) {
        setBackgroundColor(Color.parseColor(if (intunecat) "#1C1C1E" else "#D1D5DB"))
        traducerea.setTextColor(if (intunecat) Color.WHITE else Color.BLACK)
    }

    private fun spatiu(px: Float) = View(context).apply {
        // toInt drops the fraction, so 6 dp at density 2.625 gives 15.75, which becomes a 15 px
        // gap.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, px.toInt())
    }

    private fun spatiuLat(px: Float) = View(context).apply {
        layoutParams = LayoutParams(px.toInt(), LayoutParams.MATCH_PARENT)
    }

    private fun buton(titlu: String, plin: Boolean) = Button(context).apply {
        text = titlu
        textSize = 16f
        isAllCaps = false
        gravity = Gravity.CENTER
        // The two styles differ only in background colour. The text is white in both.
        if (plin) {
            setBackgroundColor(Color.parseColor("#1E3A8A"))
            setTextColor(Color.WHITE)
        } else {
            setBackgroundColor(Color.parseColor("#3A3A3C"))
            setTextColor(Color.WHITE)
        }
    }
}
