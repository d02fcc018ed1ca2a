package ro.zaltemex.app.tastatura

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.telephony.TelephonyManager
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Setarile tastaturii, stocate local.
 *  - licenta: cheia de licenta.
 *  - limba: limba celeilalte parti.
 *  - limbaMea: limba ta (preset RO pentru utilizatorul din Romania, altfel limba
 *    aparatului).
 *  - dispozitiv: id stabil al telefonului (derivat din android_id cand exista,
 *    altfel un UUID generat).
 */
object Depozit {

    /**
     * Preferences file name; changing it loses the stored key, languages and device id.
     */
    private const val CUTIA = "smartbiz"

    private lateinit var p: SharedPreferences
    private var app: Context? = null

    /**
     * Must run before any property is read, because p is lateinit. Repeat calls keep the first
     * application context.
     */
    fun porneste(ctx: Context) {
        if (app == null) app = ctx.applicationContext
        if (!::p.isInitialized) {
            p = ctx.applicationContext.getSharedPreferences(CUTIA, Context.MODE_PRIVATE)
        }
    }

    var licenta: String
        get() = p.getString("licenta", "") ?: ""
        set(v) { p.edit().putString("licenta", v.trim()).apply() }

    /** Limba celeilalte parti. */
    var limba: String
        get() = p.getString("limba", "EN") ?: "EN"
        set(v) { p.edit().putString("limba", v).apply() }

    /** Limba ta; gol -> preset (RO in Romania, altfel limba aparatului). */
    var limbaMea: String
        get() {
            val v = p.getString("limbaMea", "") ?: ""
            if (v.isNotEmpty()) return v
            // The preset is not persisted, so it is recomputed on each read.
            return if (inRomania()) "RO" else Limba.aAparatului()
        }
        set(v) { p.edit().putString("limbaMea", v.uppercase(Locale.ROOT)).apply() }

    /** Id-ul telefonului: SHA-256 al android_id, cu prefixul „an-". null daca nu
     *  se poate lua — atunci dispozitiv foloseste un UUID generat si pastrat. */
    @SuppressLint("HardwareIds")
    private fun dinTelefon(): String? = try {
        val android = Settings.Secure.getString(app?.contentResolver, Settings.Secure.ANDROID_ID)
        // A blank value or this specific value counts as unavailable, so dispozitiv falls back to
        // a UUID.
        if (android.isNullOrBlank() || android == "9774d56d682e549c") null
        else "an-" + MessageDigest.getInstance("SHA-256")
            .digest("smartbiz|$android".toByteArray(Charsets.UTF_8))
            .take(16).joinToString("") { "%02x".format(it) }
    } catch (_: Exception) {
        null
    }

    /** Indiciu de localizare pentru presetul limbii: tara sim / reteaua / regiunea / fusul. */
    private fun inRomania(): Boolean {
        // Telephony lookups may throw; the locale and time-zone checks still run.
        try {
            val tm = app?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm != null) {
                if ((tm.simCountryIso ?: "").equals("ro", true)) return true
                if ((tm.networkCountryIso ?: "").equals("ro", true)) return true
            }
        } catch (_: Exception) {
        }
        if (Locale.getDefault().country.equals("RO", true)) return true
        if (TimeZone.getDefault().id == "Europe/Bucharest") return true
        return false
    }

    val dispozitiv: String
        get() {
            // Generated once and saved; later reads return the saved id unchanged.
            var id = p.getString("dispozitiv", "") ?: ""
            if (id.isEmpty()) {
                id = dinTelefon() ?: UUID.randomUUID().toString()
                p.edit().putString("dispozitiv", id).apply()
            }
            return id
        }
}
