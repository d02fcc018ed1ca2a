package ro.zaltemex.app.tastatura

/**
 * Adresa serverului.
 */
object Adresa {
    /**
     * Base for every request path; each path starts with a slash.
     */
    const val BAZA = "https://backend.example"

    /** Baza cererilor, citită la fiecare cerere: setarea „smartbiz.adresa” (de pildă un port local), altfel BAZA. */
    val baza: String get() = System.getProperty("smartbiz.adresa") ?: BAZA
}
