package stfu.android.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ConfigTest {

    @get:Rule val pasta = TemporaryFolder()

    private fun contas(c: Config, id: String = "xadrez") = c.jogo(id)!!.contas.map { it.numero }

    @Test
    fun contasEntreUmaEOitoNumeradasSemReusar() {
        assertEquals(listOf(1), contas(Config().adicionarJogo("xadrez", "X", "https://x/", 0)))
        var c = Config().adicionarJogo("xadrez", "X", "https://x/", 20)
        assertEquals((1..8).toList(), contas(c))
        assertSame(c, c.acrescentarConta("xadrez"))
        assertSame(c, c.adicionarJogo("xadrez", "Outro", "https://y/", 2))

        c = c.removerConta("xadrez", 8).removerConta("xadrez", 3).acrescentarConta("xadrez")
        assertEquals(listOf(1, 2, 4, 5, 6, 7, 9), contas(c))
        assertEquals(9, c.jogo("xadrez")!!.ultimoNumero)
        assertFalse(c.jogo("xadrez")!!.manterAtivo)
        assertTrue(Config().adicionarJogo("dbidle", "DB", "https://d/", 1).jogo("dbidle")!!.manterAtivo)
    }

    @Test
    fun zoomPresoEntre25E150SoNaConta() {
        val c = Config().adicionarJogo("xadrez", "X", "https://x/", 2)
        assertEquals(listOf(25, 100), c.definirZoom("xadrez", 1, 10).jogo("xadrez")!!.contas.map { it.zoom })
        assertEquals(150, c.definirZoom("xadrez", 2, 300).jogo("xadrez")!!.contas[1].zoom)
    }

    @Test
    fun gravadaInteiraPorTemporarioELidaDeVolta() {
        val repo = ConfigRepo(pasta.root)
        assertEquals(Config(), repo.ler())
        val c = Config().adicionarJogo("xadrez", "Xadrez", "https://x/", 3).removerConta("xadrez", 2)
            .definirZoom("xadrez", 3, 80).definirDeitado("xadrez", true).definirManterAtivo("xadrez", true)
            .adicionarJogo("fazenda", "Fazenda", "https://f/", 1)
        repo.gravar(c)
        repo.gravar(c)
        assertEquals(c, repo.ler())
        assertEquals(listOf("config.json"), pasta.root.list()!!.toList())
    }

    @Test
    fun jsonIlegivelComecaVazio() {
        val arquivo = File(pasta.root, "config.json")
        for (texto in listOf("{não é json", """{"jogos":[{"id":"x"}]}""", "")) {
            arquivo.writeText(texto)
            assertEquals(Config(), ConfigRepo(pasta.root).ler())
        }
    }
}
