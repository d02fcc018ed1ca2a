package ro.zaltemex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class MainActivityTest {
    @Before
    fun gazda() = Gazda.webView()

    @Test
    fun pornestePunteaCuPluginul() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(act.bridge.webView)
        // Înregistrat după ce s-a construit puntea, pluginul n-ar fi în ea.
        assertNotNull(act.bridge.getPlugin("Tastatura"))
    }

    @Test
    fun intoarcereaDeLaPlataReincarcaMesajele() {
        // The manifest must send this link, query included, to MainActivity inside the app's own
        // package.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("smartbiz://platit?sesiune=1"))
        val gasit = org.robolectric.RuntimeEnvironment.getApplication()
            .packageManager.resolveActivity(link.setPackage("ro.zaltemex.app"), 0)
        assertEquals(MainActivity::class.java.name, gasit!!.activityInfo.name)

        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = shadowOf(c.get().bridge.webView)
        // Delivers the URI as a new intent, drains the main looper so any posted JavaScript runs,
        // and returns the last evaluated script; an unchanged value means nothing ran.
        fun primeste(uri: String): String? {
            c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            shadowOf(Looper.getMainLooper()).idle()
            return web.lastEvaluatedJavascript
        }
        val inainte = web.lastEvaluatedJavascript
        // A cancelled payment, another host and the https scheme all leave the last script
        // unchanged.
        assertEquals(inainte, primeste("smartbiz://platit?anulat=1"))
        assertEquals(inainte, primeste("smartbiz://altceva"))
        assertEquals(inainte, primeste("https://platit"))
        assertEquals("location.hash='#/mesaje/mesaje?platit=1';location.reload();", primeste("smartbiz://platit"))
    }
}
