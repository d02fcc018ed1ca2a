package ro.zaltemex.app

import android.content.Intent
import android.os.Looper
import com.getcapacitor.BridgeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Pornirea aplicației sub Robolectric, ca din lansator (nu e un test: README o cheamă cu
 * -Dtest=Porneste). Ia activitatea MAIN/LAUNCHER din manifest, o pornește, spune ce ține și se
 * oprește singură.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class Porneste {
    @Test
    fun porneste() {
        Gazda.webView()
        val app = RuntimeEnvironment.getApplication()
        val lansator = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(lansator, 0)!!.activityInfo
        println("Lansatorul pornește ${info.name}")
        @Suppress("UNCHECKED_CAST")
        val clasa = Class.forName(info.name) as Class<BridgeActivity>
        val act = Robolectric.buildActivity(clasa, lansator.setClassName(app, info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val web = act.bridge.webView
        println("Puntea Capacitor ține ${web.javaClass.name}, la adresa ${web.url ?: act.bridge.appUrl}")
        println("Pluginul „Tastatura”: ${act.bridge.getPlugin("Tastatura")?.instance?.javaClass?.name ?: "lipsește"}")
        act.finish()
    }
}
