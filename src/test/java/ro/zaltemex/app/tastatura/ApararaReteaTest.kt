/*
 * Checks ApararaRetea against the ServerDeTest mock backend: the request headers, how translation
 * and state replies are parsed, and which message each failure becomes. tradu and stare turn the
 * callback calls into blocking ones by draining the main looper through asteapta. stare uses a
 * separate gata flag because a null Stare is itself a valid result.
 */
package ro.zaltemex.app.tastatura

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApararaReteaTest {
    @get:Rule
    val srv = ServerDeTest()

    private fun tradu(): Result<RaspunsTraducere> {
        var rez: Result<RaspunsTraducere>? = null
        ApararaRetea.tradu("Salut", "EN", "RO") { rez = it }
        asteapta { rez != null }
        return rez!!
    }

    private fun mesaj(r: Result<*>) = (r.exceptionOrNull() as GresealaEx).greseala.mesajPentruOm

    private fun stare(): Stare? {
        var gata = false
        var st: Stare? = null
        ApararaRetea.stare { st = it; gata = true }
        asteapta { gata }
        return st
    }

    @Test
    fun anteteleSiRaspunsul() {
        srv.raspunde(200, """{"translated":"Hello","ramas_texte":2,"proba":true}""")
        assertEquals(RaspunsTraducere("Hello", 2, true), tradu().getOrThrow())
        // With an empty licence, no X-Licenta header is sent; X-Dispozitiv carries
        // Depozit.dispozitiv and X-De-Unde is "telefon".
        val c = srv.server.takeRequest()
        assertNull(c.getHeader("X-Licenta"))
        assertEquals(Depozit.dispozitiv, c.getHeader("X-Dispozitiv"))
        assertEquals("telefon", c.getHeader("X-De-Unde"))

        Depozit.licenta = " ab12 "
        srv.raspunde(200, """{"translated":"Hi"}""")
        assertEquals(RaspunsTraducere("Hi", null, false), tradu().getOrThrow())
        // The licence is sent trimmed but with its case kept: " ab12 " goes out as "ab12".
        assertEquals("ab12", srv.server.takeRequest().getHeader("X-Licenta"))
    }

    @Test
    fun refuzurileDauMesajulLorSauPeAlServerului() {
        // 401, 402 and 429 each map to their own Greseala message, unless the body has a detail
        // field; that detail is trimmed and shown instead.
        for ((cod, g) in listOf(401 to Greseala.FaraLicenta, 402 to Greseala.Neplatit, 429 to Greseala.PachetTerminat)) {
            srv.raspunde(cod, "{}")
            assertEquals(g.mesajPentruOm, mesaj(tradu()))
            srv.raspunde(cod, """{"detail":" Cod expirat "}""")
            assertEquals("Cod expirat", mesaj(tradu()))
        }
    }

    @Test
    fun raspunsuriStricateSiLipsaServerului() {
        srv.raspunde(200, """{"proba":true}""")
        // A 200 reply without translated is a failure with the generic retry text.
        assertEquals("N-a mers. Mai apasă o dată.", mesaj(tradu()))
        srv.raspunde(500, """{"detail":"Serverul doarme"}""")
        assertEquals("Serverul doarme", mesaj(tradu()))
        srv.raspunde(200, "nu e JSON")
        // A body that is not JSON is reported like a missing network, as is the unreachable port 1
        // below.
        assertEquals(Greseala.FaraInternet.mesajPentruOm, mesaj(tradu()))
        System.setProperty("smartbiz.adresa", "http://127.0.0.1:1")
        assertEquals(Greseala.FaraInternet.mesajPentruOm, mesaj(tradu()))
        // When the server cannot be reached, the state is null.
        assertNull(stare())
    }

    @Test
    fun stareaNecunoscutaSauFaraNumar() {
        srv.raspunde(200, """{"stiu":false,"proba":true}""")
        // stiu false or a 500 status both give a null state; with stiu true, a missing ramas_texte
        // stays null.
        assertNull(stare())
        srv.raspunde(500, """{"stiu":true}""")
        assertNull(stare())
        srv.raspunde(200, """{"stiu":true,"proba":true}""")
        assertEquals(Stare(null, true, true, false), stare())
        srv.raspunde(200, """{"stiu":true,"ramas_texte":0,"proba":true,"activ":false,"cod_gresit":true}""")
        assertEquals(Stare(0, true, false, true), stare())
    }
}
