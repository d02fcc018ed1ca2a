/*
 * Walks the PornireTastatura setup screen through its two steps, reading views by child index in
 * the root layout: 4 and 8 are the step labels, 6 opens input method settings, 10 is the second
 * step's control and 12 is the closing line. Each pause and resume re-reads the system state set
 * by pornesteTastatura.
 */
package ro.zaltemex.app.tastatura

import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PornireTastaturaTest {
    @Test
    fun pasiiSeBifeazaLaIntoarcere() {
        val c = Robolectric.buildActivity(PornireTastatura::class.java).setup()
        val a = c.get()
        val rad = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        fun text(i: Int) = (rad.getChildAt(i) as TextView).text.toString()

        assertEquals("1. Porneşte tastatura în telefon", text(4))
        // The second step stays disabled until the keyboard is enabled.
        assertFalse(rad.getChildAt(10).isEnabled)
        rad.getChildAt(6).performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).nextStartedActivity.action)

        pornesteTastatura(a, aleasa = false)
        c.pause().resume()
        assertEquals("✓ Porneşte tastatura în telefon", text(4))
        assertTrue(rad.getChildAt(10).isEnabled)
        // The closing line stays empty until the keyboard is also chosen as default.
        assertEquals("", text(12))

        pornesteTastatura(a, aleasa = true)
        c.pause().resume()
        assertEquals("✓ Alege SmartBiz ca tastatură", text(8))
        assertEquals("Gata. Deschide WhatsApp şi scrie — apasă „Tradu”.", text(12))
    }
}
