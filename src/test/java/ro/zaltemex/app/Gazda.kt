package ro.zaltemex.app

import android.content.pm.PackageInfo
import org.robolectric.shadows.ShadowWebView

/** Ce-i lipsește gazdei (Robolectric) ca să ruleze puntea lui Capacitor. */
object Gazda {
    /** Capacitor citește versiunea pachetului WebView înainte să încarce pagina. */
    fun webView() = ShadowWebView.setCurrentWebViewPackage(
        PackageInfo().apply { packageName = "com.android.webview"; versionName = "135.0.0.0" }
    )
}
