/*
 * Exposes the keyboard setup to the web page through a Capacitor plugin named Tastatura. Each
 * method receives a PluginCall and ends it with resolve or reject. pune normalizes a code and
 * stores it in Depozit.licenta. stare runs the same enabled and default checks as PornireTastatura
 * and returns them with the stored code. The other two methods open the system picker or the setup
 * screen.
 */
package ro.zaltemex.app.tastatura

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Puntea dintre pagina web a SmartBiz și tastatura nativă:
 *   - pune(cod) — codul primit ajunge în magazinul din aplicație;
 *   - stare() — răspunde dacă tastatura e pornită și aleasă;
 *   - alegeTastatura() — cheamă alegătorul nativ al sistemului;
 *   - deschidePasii() — deschide ecranul cu cei doi pași.
 */
@CapacitorPlugin(name = "Tastatura")
class PuntePlugin : Plugin() {

    @PluginMethod
    fun pune(call: PluginCall) {
        // Trims and uppercases the code, e.g. " ab12 " becomes "AB12"; a missing or blank value
        // ends up empty and is rejected.
        val cod = call.getString("cod")?.trim()?.uppercase() ?: ""
        if (cod.isEmpty()) {
            call.reject("Nu mi-ai dat niciun cod")
            return
        }
        // Depozit.porneste gets the context before licenta is written here or read in stare.
        Depozit.porneste(context)
        Depozit.licenta = cod
        call.resolve(JSObject().put("pus", true).put("cod", cod))
    }

    @PluginMethod
    fun stare(call: PluginCall) {
        Depozit.porneste(context)
        val mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val pachet = context.packageName
        // Same two checks as improspateaza; the result keys are pusa, aleasa and cod.
        val pornita = mgr.enabledInputMethodList.any { it.packageName == pachet }
        val aleasa = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD
        )?.startsWith(pachet) == true
        call.resolve(
            JSObject()
                .put("pusa", pornita)
                .put("aleasa", aleasa)
                .put("cod", Depozit.licenta)
        )
    }

    @PluginMethod
    fun alegeTastatura(call: PluginCall) {
        // If the picker fails to open, the call is rejected with the exception message rather than
        // left unanswered.
        try {
            val mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr.showInputMethodPicker()
            call.resolve()
        } catch (e: Exception) {
            call.reject("Nu am putut ridica lista: ${e.message}")
        }
    }

    @PluginMethod
    fun deschidePasii(call: PluginCall) {
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity.
        context.startActivity(
            Intent(context, PornireTastatura::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // Resolves right after the start request, without waiting for the setup screen.
        call.resolve()
    }
}
