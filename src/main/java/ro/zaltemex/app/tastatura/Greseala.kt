package ro.zaltemex.app.tastatura

/**
 * De ce nu merge ceva, în cuvinte de om.
 */
sealed class Greseala(val mesajPentruOm: String) {

    /**
     * Every case has a fixed message except Server. There a blank server text, including one of
     * only whitespace, falls back to a general message.
     */
    object FaraInternet : Greseala("Nu am semnal. Mai încearcă o dată.")

    object FaraLicenta : Greseala("Licenţa nu e bună. Verific-o în aplicaţia ContulMeu.")

    object Neplatit : Greseala("Abonamentul nu e activ. Deschide aplicaţia ContulMeu.")

    object PachetTerminat : Greseala(
        "Ai folosit mesajele de probă. Deschide aplicaţia ContulMeu."
    )

    /** Mesajul venit de la server; dacă e gol, unul general. */
    class Server(m: String) : Greseala(m.ifBlank { "N-a mers. Mai apasă o dată." })
}
