/*
 * Runs the two backend calls, translation and licence status, on one background thread and hands
 * each outcome back on the main thread. Both read the base address from Adresa.baza and the
 * licence key and device id from Depozit at call time. If Depozit.porneste has not run, its
 * preferences throw inside the try blocks, and the call reports an unknown status or no internet.
 * Translation yields a Result whose failures carry a Greseala, while status yields a nullable
 * Stare.
 */
package ro.zaltemex.app.tastatura

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Apelurile catre backend (POST /api/text/translate, GET /api/text/stare) cu X-Licenta +
 * X-Dispozitiv (+ X-De-Unde=telefon la traducere), rulate pe un fir de fundal.
 * `target` = limba celeilalte parti; `fel` implicit "scris".
 */
object ApararaRetea {

    /**
     * Because there is only one worker thread, a status query and a translation queued together
     * run one after the other, never in parallel.
     */
    private val fir = Executors.newSingleThreadExecutor()
    /**
     * Callbacks are posted here so callers receive results on the main thread and can update the
     * UI directly.
     */
    private val acasa = Handler(Looper.getMainLooper())

    /** Traduce. Rezultatul ajunge pe fir-ul principal. */
    fun tradu(
        text: String,
        spre: String,
        dinLimba: String,
        fel: String = "scris",
        gata: (Result<RaspunsTraducere>) -> Unit
    ) {
        fir.execute {
            val rez = cere(text, spre, dinLimba, fel)
            acasa.post { gata(rez) }
        }
    }

    /** Interoghează starea licentei. */
    fun stare(gata: (Stare?) -> Unit) {
        fir.execute {
            var st: Stare? = null
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("${Adresa.baza}/api/text/stare")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                    val lic = Depozit.licenta
                    if (lic.isNotEmpty()) setRequestProperty("X-Licenta", lic)
                    setRequestProperty("X-Dispozitiv", Depozit.dispozitiv)
                }
                // A non-2xx status leaves st null, the same as having no network.
                if (conn.responseCode in 200..299) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val o = JSONObject(body)
                    // A Stare is built only when the server sets "stiu". A missing "ramas_texte"
                    // becomes null rather than 0.
                    if (o.optBoolean("stiu", false)) {
                        st = Stare(
                            if (o.has("ramas_texte")) o.optInt("ramas_texte") else null,
                            o.optBoolean("proba", false),
                            o.optBoolean("activ", true),
                            o.optBoolean("cod_gresit", false)
                        )
                    }
                }
            } catch (_: Exception) {
                // fara retea: starea ramane necunoscuta (null)
            } finally {
                conn?.disconnect()
            }
            acasa.post { gata(st) }
        }
    }

    private fun cere(text: String, spre: String, sursa: String, fel: String):
            Result<RaspunsTraducere> {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("${Adresa.baza}/api/text/translate")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 30000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // An empty licence sends no X-Licenta header at all, rather than an empty value.
                Depozit.licenta.takeIf { it.isNotEmpty() }?.let { setRequestProperty("X-Licenta", it) }
                setRequestProperty("X-Dispozitiv", Depozit.dispozitiv)
                setRequestProperty("X-De-Unde", "telefon")
            }
            conn.outputStream.use {
                it.write(JSONObject().apply {
                    put("text", text)
                    put("target", spre)
                    put("source", sursa)
                    put("fel", fel)
                }.toString().toByteArray(Charsets.UTF_8))
            }

            val cod = conn.responseCode
            // For error codes the body comes from errorStream so the server's detail can be read.
            // A null stream gives an empty body.
            val body = (if (cod in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""

            // A body that is empty or not JSON yields an empty detail.
            val detaliu = try {
                JSONObject(body).optString("detail", "").trim()
            } catch (_: Exception) {
                ""
            }

            when {
                // For 401, 402 and 429, a non-empty server detail wins over the fixed error. For
                // example, 402 with {"detail":"x"} gives Server("x"), while 402 with an empty body
                // gives Neplatit.
                cod == 401 -> Result.failure(
                    GresealaEx(if (detaliu.isEmpty()) Greseala.FaraLicenta else Greseala.Server(detaliu))
                )
                cod == 402 -> Result.failure(
                    GresealaEx(if (detaliu.isEmpty()) Greseala.Neplatit else Greseala.Server(detaliu))
                )
                cod == 429 -> Result.failure(
                    GresealaEx(if (detaliu.isEmpty()) Greseala.PachetTerminat else Greseala.Server(detaliu))
                )
                cod in 200..299 -> {
                    val o = JSONObject(body)
                    val tradus = o.optString("translated", "")
                    // A success response without "translated" still counts as a server failure
                    // with an empty message.
                    if (tradus.isEmpty()) {
                        Result.failure(GresealaEx(Greseala.Server("")))
                    } else {
                        Result.success(
                            RaspunsTraducere(
                                tradus,
                                if (o.has("ramas_texte")) o.optInt("ramas_texte") else null,
                                o.optBoolean("proba", false)
                            )
                        )
                    }
                }
                else -> Result.failure(GresealaEx(Greseala.Server(detaliu)))
            }
        } catch (e: Exception) {
            // Every exception becomes FaraInternet, including malformed JSON in a 2xx body at the
            // parse above.
            Result.failure(GresealaEx(Greseala.FaraInternet))
        } finally {
            // Runs after the Result has been computed, on success and on failure alike.
            conn?.disconnect()
        }
    }
}
