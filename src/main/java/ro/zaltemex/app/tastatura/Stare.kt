package ro.zaltemex.app.tastatura

/** Starea licenței: câte au rămas, probă, activă și dacă codul e greșit. */
data class Stare(val ramas: Int?, val proba: Boolean, val activ: Boolean, val codGresit: Boolean)
