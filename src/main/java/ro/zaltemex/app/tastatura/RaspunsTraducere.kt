package ro.zaltemex.app.tastatura

/** Textul tradus, cu câte traduceri au rămas și dacă e perioadă de probă. */
data class RaspunsTraducere(val text: String, val ramas: Int?, val proba: Boolean)
