package ro.zaltemex.app.tastatura

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Backend-ul scris de test: setarea „smartbiz.adresa” trimite ApararaRetea la el. */
class ServerDeTest : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        server.start()
        System.setProperty("smartbiz.adresa", server.url("/").toString().trimEnd('/'))
        // Depozit ţine preferinţele primei aplicaţii pornite; fiecare test îşi pune valorile.
        Depozit.porneste(RuntimeEnvironment.getApplication())
        Depozit.licenta = ""
        Depozit.limba = "DE"
        Depozit.limbaMea = "RO"
    }

    override fun after() {
        System.clearProperty("smartbiz.adresa")
        server.shutdown()
    }

    fun raspunde(cod: Int, corp: String) = server.enqueue(MockResponse().setResponseCode(cod).setBody(corp))

    /** Corpul următoarei cereri de traducere. */
    fun traducere(): JSONObject {
        while (true) {
            val c = server.takeRequest(5, TimeUnit.SECONDS) ?: error("nicio cerere de traducere")
            if (c.method == "POST") return JSONObject(c.body.readUtf8())
        }
    }
}

/** Lasă firul principal să primească ce îi trimite ApararaRetea, până e gata. */
fun asteapta(gata: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (gata()) return
        Thread.sleep(10)
    }
    fail("n-a venit răspunsul")
}

/** Tastatura aplicaţiei, aşa cum o citeşte sistemul din manifest: pornită şi, la cerere, aleasă. */
fun pornesteTastatura(ctx: Context, aleasa: Boolean) {
    val ri = ctx.packageManager.queryIntentServices(
        Intent("android.view.InputMethod").setPackage(ctx.packageName), PackageManager.GET_META_DATA
    ).single()
    val imi = InputMethodInfo(ctx, ri)
    shadowOf(ctx.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(imi))
    if (aleasa) Settings.Secure.putString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, imi.id)
}

/**
 * Apasă tasta cu semnul dat: Taste îşi află locurile tastelor abia când se desenează. Cu tineMs,
 * degetul stă apăsat atât; cu glisezaDx, se mută înainte să se ridice; cu anuleaza, atingerea e anulată;
 * cuDegetulJos rulează cât degetul e încă pe tastă.
 */
fun Taste.apasa(semn: String, tineMs: Long = 0, glisezaDx: Float = 0f, anuleaza: Boolean = false, cuDegetulJos: () -> Unit = {}) {
    if (width == 0) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        layout(0, 0, measuredWidth, measuredHeight)
    }
    draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
    val tasta = (Taste::class.java.getDeclaredField("tasteDesenate").apply { isAccessible = true }.get(this) as List<*>)
        .first { it.toString().startsWith("Tasta(semn=$semn,") }!!
    val r = tasta.javaClass.getDeclaredMethod("getCadru").apply { isAccessible = true }.invoke(tasta) as RectF
    val t = SystemClock.uptimeMillis()
    val looper = shadowOf(Looper.getMainLooper())
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0))
    looper.idleFor(Duration.ofMillis(tineMs))
    cuDegetulJos()
    if (glisezaDx != 0f) dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, r.centerX() + glisezaDx, r.centerY(), 0))
    dispatchTouchEvent(MotionEvent.obtain(t, t, if (anuleaza) MotionEvent.ACTION_CANCEL else MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0))
    looper.idle()
}
