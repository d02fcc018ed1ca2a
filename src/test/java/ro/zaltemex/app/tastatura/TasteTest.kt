package ro.zaltemex.app.tastatura

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Regulile tastelor, pe care stau scrisul şi globul tastaturii. */
@RunWith(RobolectricTestRunner::class)
class TasteTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val primite = mutableListOf<String>()
    private val taste = Taste(ctx).apply {
        laLitera = { primite += it }
        laStergere = { primite += "⌫" }
        laGlob = { primite += "limbi" }
        laGlobLung = { primite += "tastaturi" }
    }

    @Test
    fun straturileSeRotesc() {
        for (s in listOf("123", "1", "⌫", "#+=", "[", "⌫", "ABC", "q")) taste.apasa(s)
        assertEquals(listOf("1", "⌫", "[", "⌫", "q"), primite)
    }

    @Test
    fun apasareaLungaDaDiacritice() {
        // Panoul lui „a” are ă â à á, de câte 38dp; degetul mutat cu jumătate de opţiune la stânga
        // de mijlocul tastei cade pe a doua.
        taste.apasa("a", tineMs = 400, glisezaDx = -19f * ctx.resources.displayMetrics.density)
        taste.apasa("a", tineMs = 400, anuleaza = true)
        taste.apasa("a", tineMs = 100)
        assertEquals(listOf("â", "a"), primite)
    }

    @Test
    fun panoulLiterelorDeSusIntraInTaste() {
        // Pe un ecran îngust, panoul lui „o” (rândul de sus, spre dreapta) se vede întreg.
        taste.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        taste.layout(0, 0, taste.measuredWidth, taste.measuredHeight)
        val desenate = mutableListOf<RectF>()
        val panza = object : Canvas() {
            override fun drawRoundRect(r: RectF, rx: Float, ry: Float, p: Paint) { desenate += RectF(r) }
        }
        taste.apasa("o", tineMs = 400, cuDegetulJos = { taste.draw(panza) })
        val vedere = RectF(0f, 0f, taste.width.toFloat(), taste.height.toFloat())
        assertTrue(desenate.size > 30 && desenate.all { vedere.contains(it) })
        assertEquals(listOf("ö"), primite)
    }

    @Test
    fun globulScurtSauLungSiStergereaTinuta() {
        taste.apasa("🌐")
        taste.apasa("🌐", tineMs = 500)
        assertEquals(listOf("limbi", "tastaturi"), primite)
        primite.clear()
        // Ţinută, şterge după 420 ms şi apoi la fiecare 55 ms; ridicarea mai şterge o dată.
        taste.apasa("⌫", tineMs = 420 + 2 * 55 + 5)
        assertEquals(List(4) { "⌫" }, primite)
    }
}
