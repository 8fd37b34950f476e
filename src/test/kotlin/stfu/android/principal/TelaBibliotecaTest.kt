/*
 * Robolectric tests of the Biblioteca tab fed by SiteFalso. biblioteca.json lists the games and
 * parceiros.json the banners. Games served over http are left out, partner games are tagged, and
 * "Adicionar" asks for an account count before saving the game and opening it. A banner whose jogo
 * is in the list opens that game's add dialog, and any other banner opens its URL. Search filters
 * by name and category, and without a server the tab falls back to the last saved list.
 */
package stfu.android.principal

import android.content.Intent
import android.widget.EditText
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stfu.android.abrirApp
import stfu.android.botao
import stfu.android.conta.ContaWebView
import stfu.android.esperar
import stfu.android.iniciarSite
import stfu.android.perfis.CofrePerfis
import stfu.android.textos
import stfu.android.tocar
import stfu.android.tocarFlutuante
import stfu.android.ultimoDialogo
import stfu.android.visiveis
import stfu.falso.SiteFalso

@RunWith(RobolectricTestRunner::class)
class TelaBibliotecaTest {

    @get:Rule val pasta = TemporaryFolder()
    private var site: SiteFalso? = null

    /**
     * The http entry must not be listed; "parceiro": true yields the "PARCEIRO" tag.
     */
    private val biblioteca = """{"jogos": [
        {"id": "xadrez", "nome": "Xadrez", "url": "https://xadrez.example/", "categoria": "Tabuleiro", "descricao": "Rápido."},
        {"id": "fazenda", "nome": "Fazendinha", "url": "https://fazenda.example/", "categoria": "Simulação", "parceiro": true},
        {"id": "inseguro", "nome": "Inseguro", "url": "http://inseguro.example/"}]}"""
    /**
     * The first banner points to a listed game; "outro" is not in the list, so its banner falls
     * back to its URL.
     */
    private val parceiros = """{"banners": [
        {"jogo": "fazenda", "url": "https://fazenda.example/", "titulo": "Colheita", "imagem": "b.png"},
        {"jogo": "outro", "url": "https://outro.example/", "titulo": "Outro jogo", "imagem": "b.png"}]}"""

    private fun abrirBiblioteca(): PrincipalActivity {
        // Both files are served before the app opens, so the tab loads them on its first visit.
        site = iniciarSite(pasta.root, mapOf("biblioteca.json" to biblioteca.toByteArray(),
            "parceiros.json" to parceiros.toByteArray()))
        return abrirApp().also { it.tocar("Biblioteca") }
    }

    @After
    fun parar() {
        site?.parar()
        // Both the server and the static profile flag are reset, since either would leak into the
        // next test.
        CofrePerfis.fingirSemSuporte = false
    }

    @Test
    fun adicionarPerguntaQuantasContasGuardaEAbreOJogo() {
        val app = abrirBiblioteca()
        val textos = app.textos()
        assertTrue(textos.containsAll(listOf("Xadrez", "Tabuleiro", "Rápido.", "Fazendinha", "PARCEIRO", "Colheita")))
        assertFalse("Inseguro" in textos)
        app.tocar("Adicionar")
        val dialogo = ultimoDialogo()
        assertEquals("Adicionar Xadrez", dialogo.textos().first())
        val seletor = visiveis(dialogo.window!!.decorView).filterIsInstance<NumberPicker>().single()
        // The picker runs from 1 to 8 accounts and starts at 4.
        assertEquals(listOf(1, 8, 4), listOf(seletor.minValue, seletor.maxValue, seletor.value))
        seletor.value = 3
        dialogo.botao(AlertDialog.BUTTON_POSITIVE)
        assertEquals(3, app.repo.ler().jogo("xadrez")!!.contas.size)
        // After saving 3 accounts the game opens with a single WebView, for the current account
        // only.
        assertEquals(1, visiveis(app.window.decorView).count { it is ContaWebView })

        app.tocarFlutuante()
        app.tocar("Biblioteca")
        // Back in the list, the added game shows "Abrir" while the others keep "Adicionar", in
        // list order.
        assertEquals(listOf("Abrir", "Adicionar"), app.textos().filter { it == "Abrir" || it == "Adicionar" })
    }

    @Test
    fun umBannerAbreSeuJogoOuSeuEndereco() {
        val app = abrirBiblioteca()
        app.tocar("Colheita")
        assertEquals("Adicionar Fazendinha", ultimoDialogo().textos().first())
        app.tocar("Outro jogo")
        val fora = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://outro.example/", fora.action to fora.dataString)
    }

    @Test
    fun aBuscaFiltraPorNomeECategoria() {
        val app = abrirBiblioteca()
        val busca = visiveis(app.window.decorView).filterIsInstance<EditText>().single()
        // "simula" matches only Fazendinha's category "Simulação", so the search checks categories
        // and ignores case.
        busca.setText("simula")
        assertTrue("Fazendinha" in app.textos() && "Xadrez" !in app.textos())
        busca.setText("golfe")
        assertTrue("Nenhum jogo encontrado." in app.textos())
    }

    @Test
    fun semInternetACopiaGuardadaSemCopiaONadaESemPerfisOAviso() {
        abrirBiblioteca()
        site!!.parar()
        CofrePerfis.fingirSemSuporte = true
        // The first launch saved the list; with the site stopped, the second launch shows that
        // copy along with both warnings.
        val offline = abrirApp().apply { tocar("Biblioteca"); esperar() }.textos()
        assertTrue(offline.containsAll(listOf("Sem internet: mostrando a última lista guardada.", "Xadrez",
            "Este aparelho não separa as sessões do WebView: atualize o WebView para abrir jogos.")))
    }

    @Test
    fun semInternetESemCopiaNaoHaLista() {
        // No site was started and nothing was saved earlier, so only the offline message appears.
        val app = abrirApp().apply { tocar("Biblioteca") }
        assertTrue("Sem internet e sem lista guardada. Tente de novo quando estiver on-line." in app.textos())
    }
}
