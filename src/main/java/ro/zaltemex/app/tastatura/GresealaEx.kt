package ro.zaltemex.app.tastatura

/** Greşeala pusă într-o excepţie, ca s-o putem arunca. */
class GresealaEx(val greseala: Greseala) : Exception(greseala.mesajPentruOm)
