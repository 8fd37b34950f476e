/*
 * Robolectric tests of the Início tab. With no games, the tab offers a button to the library. Each
 * configured game becomes a button labelled with its account count that opens the game. News cards
 * come from novidades.json on SiteFalso, and a later launch without the server shows the saved
 * copy. Without both network and a saved copy, the tab says there is no news.
 */
package stfu.android.principal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stfu.android.abrirApp
import stfu.android.comJogos
import stfu.android.config.Config
import stfu.android.conta.ContaWebView
import stfu.android.iniciarSite
import stfu.android.textos
import stfu.android.tocar
import stfu.android.visiveis

@RunWith(RobolectricTestRunner::class)
class TelaInicioTest {

    @get:Rule val pasta = TemporaryFolder()

    /**
     * Each item exercises one rule: an ISO date, a date that does not parse, and a title made only
     * of spaces.
     */
    private val novidades = """{"itens": [
        {"data": "2024-03-05", "tipo": "patch", "titulo": "Zoom guardado", "texto": "Por conta."},
        {"data": "ontem", "tipo": "evento", "titulo": "Torneio", "texto": "Sábado."},
        {"data": "2024-03-01", "tipo": "aviso", "titulo": "  ", "texto": "sem título"}]}"""

    @Test
    fun semJogosOBotaoLevaABiblioteca() {
        val app = abrirApp()
        assertTrue("Você ainda não adicionou nenhum jogo." in app.textos())
        app.tocar("Escolher na Biblioteca")
        // "BIBLIOTECA" is the library tab's heading, so the button switched tabs.
        assertTrue("BIBLIOTECA" in app.textos())
    }

    @Test
    fun cadaJogoAdicionadoEUmBotaoQueOAbre() {
        comJogos(Config().adicionarJogo("xadrez", "Xadrez", "https://xadrez.example/", 2)
            .adicionarJogo("fazenda", "Fazenda", "https://fazenda.example/", 1))
        val app = abrirApp()
        // The label joins name and count with " · ", even for 1 ("1 contas").
        assertTrue(app.textos().containsAll(listOf("Xadrez · 2 contas", "Fazenda · 1 contas")))
        app.tocar("Fazenda · 1 contas")
        // Opening a game from its button creates one WebView.
        assertEquals(1, visiveis(app.window.decorView).count { it is ContaWebView })
    }

    @Test
    fun noticiasDoSiteEACopiaGuardadaSemInternet() {
        val site = iniciarSite(pasta.root, mapOf("novidades.json" to novidades.toByteArray()))
        // The finally block stops the server even when an assertion fails, so the launch below
        // runs with no network.
        try {
            val textos = abrirApp().textos()
            // label by tipo, the date in the short local form (or as it came), no card without a title
            assertTrue(textos.containsAll(listOf("CORREÇÃO · 05/03/2024", "Zoom guardado", "NOVIDADE · ontem", "Torneio")))
            assertFalse("sem título" in textos)
            assertFalse("Sem internet: mostrando as últimas notícias guardadas." in textos)
        } finally {
            site.parar()
        }
        val offline = abrirApp().textos()
        // The offline banner shows alongside the cards saved by the first launch.
        assertTrue(offline.containsAll(listOf("Sem internet: mostrando as últimas notícias guardadas.", "Zoom guardado")))
    }

    @Test
    fun semRedeESemCopiaAvisaQueNaoHaNoticias() {
        assertTrue("Nenhuma notícia por enquanto." in abrirApp().textos())
    }
}
