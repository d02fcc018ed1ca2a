package ro.zaltemex.app.tastatura

/**
 * Adresa serverului.
 */
object Adresa {
    /**
     * Base for every request path; each path starts with a slash.
     */
    const val BAZA = "https://backend.example"
}
