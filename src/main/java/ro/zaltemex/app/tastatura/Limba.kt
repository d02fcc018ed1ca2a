package ro.zaltemex.app.tastatura

/**
 * Ghiceşte limba unui text şi dă numele limbilor, pe româneşte.
 */
object Limba {

    // Cuvinte şi litere frecvente pentru fiecare limbă pe care o ghicim.
    private val SEMNE = mapOf(
        "RO" to listOf(" si ", " să ", " este ", " nu ", " care ", " pentru ", " cu ", " de la ",
            " am ", " ai ", " mâine ", " azi ", "ă", "ș", "ț", "î", "â"),
        "EN" to listOf("the ", " is ", " and ", " you ", " for ", " with ", " we ",
            " to ", " of ", " that "),
        "DE" to listOf(" der ", " die ", " das ", " und ", " ist ", " nicht ", " wir ",
            " Sie ", " für ", " mit ", "ß"),
        "IT" to listOf(" che ", " non ", " per ", " con ", " sono ", " della ", " il ",
            " le ", " di "),
        "FR" to listOf(" les ", " est ", " pour ", " avec ", " nous ", " vous ", " une ",
            " dans "),
        "ES" to listOf(" que ", " los ", " para ", " con ", " una ", " está ", " por ",
            " del "),
        "PL" to listOf(" jest ", " nie ", " dla ", " sie ", "ą", "ę", "ł", "ż"),
        "HU" to listOf(" nem ", " hogy ", " egy ", " van ", "ő", "ű")
    )

    // Numele limbilor, pe româneşte.
    private val NUME = mapOf(
        "RO" to "română", "EN" to "engleză", "DE" to "germană", "IT" to "italiană",
        "FR" to "franceză", "ES" to "spaniolă", "PT" to "portugheză", "NL" to "olandeză",
        "PL" to "poloneză", "HU" to "maghiară", "CS" to "cehă", "SK" to "slovacă",
        "BG" to "bulgară", "EL" to "greacă", "TR" to "turcă", "UK" to "ucraineană",
        "RU" to "rusă", "HR" to "croată", "SR" to "sârbă", "SL" to "slovenă",
        "SQ" to "albaneză", "MK" to "macedoneană", "BS" to "bosniacă", "LT" to "lituaniană",
        "LV" to "letonă", "ET" to "estonă", "FI" to "finlandeză", "SV" to "suedeză",
        "NO" to "norvegiană", "DA" to "daneză", "IS" to "islandeză", "GA" to "irlandeză",
        "MT" to "malteză", "CA" to "catalană", "SW" to "swahili", "AR" to "arabă",
        "HE" to "ebraică", "FA" to "persană", "UR" to "urdu", "HI" to "hindi",
        "BN" to "bengaleză", "TA" to "tamilă", "TH" to "thailandeză", "VI" to "vietnameză",
        "ID" to "indoneziană", "MS" to "malaeză", "ZH" to "chineză", "JA" to "japoneză",
        "KO" to "coreeană", "AZ" to "azeră", "BE" to "belarusă", "HY" to "armeană",
        "KA" to "georgiană", "KK" to "kazahă", "UZ" to "uzbecă"
    )

    /** Toate limbile, ca perechi cod – nume. */
    val TOATE = listOf(
        "RO", "EN", "DE", "IT", "FR", "ES", "PL", "HU", "NL", "PT", "CS", "SK", "BG", "EL",
        "TR", "UK", "RU", "HR", "SR", "SL", "SQ", "MK", "BS", "LT", "LV", "ET", "FI", "SV",
        "NO", "DA", "IS", "GA", "MT", "CA", "SW", "AR", "HE", "FA", "UR", "HI", "BN", "TA",
        "TH", "VI", "ID", "MS", "ZH", "JA", "KO", "AZ", "BE", "HY", "KA", "KK", "UZ"
    ).map { it to (NUME[it] ?: it) }

    /** Codurile acceptate pentru limba aparatului. */
    val PERMISE = setOf(
        "AR", "AZ", "BE", "BG", "BN", "BS", "CA", "CS", "DA", "DE", "EL", "EN", "ES", "ET", "FA",
        "FI", "FR", "GA", "HE", "HI", "HR", "HU", "HY", "ID", "IS", "IT", "JA", "KA", "KK", "KO",
        "LT", "LV", "MK", "MS", "MT", "NL", "NO", "PL", "PT", "RO", "RU", "SK", "SL", "SQ", "SR",
        "SV", "SW", "TA", "TH", "TR", "UK", "UR", "UZ", "VI", "ZH"
    )

    /** Limba aparatului, dacă e printre cele permise; altfel engleza. */
    fun aAparatului(): String {
        // A three-letter code (Filipino "fil") is kept whole: cut to two it would name another
        // language ("FI", Finnish).
        var cod = java.util.Locale.getDefault().language.uppercase()
        // Codurile vechi de limbă, trecute la cele de acum.
        cod = when (cod) { "IN" -> "ID"; "IW" -> "HE"; "JI" -> "YI"; "MO" -> "RO"; "NB", "NN" -> "NO"; else -> cod }
        // Older codes such as IW or IN are mapped to current ones first. YI, an empty code, a
        // three-letter code and any code outside PERMISE end as EN.
        return if (cod in PERMISE) cod else "EN"
    }

    /** Cum scriem o limbă, pe româneşte. */
    fun nume(cod: String) = NUME[cod.uppercase()] ?: cod.uppercase()

    /**
     * Ghiceşte codul limbii, sau "" dacă n-o ştie.
     */
    fun ghiceste(text: String): String {
        // The spaces around the text let markers such as " the " match the first and last word, so
        // "The cat" becomes " the cat ". Those two spaces count toward the minimum of 22, so the
        // trimmed text needs at least 20 characters.
        val lc = " ${text.trim().lowercase()} "
        // Un text prea scurt nu se ghiceşte.
        if (lc.length < 22) return ""

        var best = ""
        // A language needs at least two distinct markers. Each marker counts once, however often
        // it appears.
        var bestScor = 0
        for ((cod, semne) in SEMNE) {
            // Markers are lowercased before matching, so " Sie " can match. Only the single letters
            // (RO ă ș ț î â, DE ß, PL ą ę ł ż, HU ő ű) have no spaces, so they match inside words.
            val scor = semne.count { lc.contains(it.lowercase()) }
            // Strictly greater keeps the earlier language on a tie. mapOf keeps insertion order,
            // so RO wins a tie with EN.
            if (scor > bestScor) { bestScor = scor; best = cod }
        }
        // Două semne găsite, minim.
        return if (bestScor >= 2) best else ""
    }
}
