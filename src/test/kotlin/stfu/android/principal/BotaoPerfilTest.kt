/*
 * Robolectric tests of the profile button's panel against SiteFalso. A guest gets an invitation to
 * sign in plus links, and the buttons open ComunidadeActivity with a "destino" extra. With a
 * stored Sessao, the panel fetches the summary from /eu using the session token. A token the
 * server rejects erases the stored session. Each test seeds the session first, starts the fake
 * site over a temporary folder, then opens the app; @After stops the site.
 */
package stfu.android.principal

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stfu.android.abrirApp
import stfu.android.comunidade.ComunidadeActivity
import stfu.android.comunidade.GuardaSessao
import stfu.android.comunidade.Sessao
import stfu.android.esperar
import stfu.android.iniciarSite
import stfu.android.textos
import stfu.android.tocar
import stfu.android.ultimoDialogo
import stfu.android.visiveis
import stfu.falso.SiteFalso

@RunWith(RobolectricTestRunner::class)
class BotaoPerfilTest {

    @get:Rule val pasta = TemporaryFolder()
    /**
     * This stays null in tests that never start the site, hence the safe call in parar.
     */
    private var site: SiteFalso? = null

    @After
    fun parar() {
        site?.parar()
    }

    private fun entrarCom(token: String) {
        // The session is stored before the app opens, so the first screen already reflects it.
        GuardaSessao(RuntimeEnvironment.getApplication()).gravar(Sessao(token, "Ana", null))
        // The accounts file holds a single line keyed by "tok-ana"; SiteFalso answers 401 for any
        // other token.
        site = iniciarSite(pasta.root, emptyMap(), contas = "tok-ana=" +
            """{"usuario":{"nome":"Ana","reputacao":42,"criado_em":1717200000},"negociacoes":7,"emAndamento":2,"amigos":13}""")
    }

    private fun abrirPainel(app: PrincipalActivity): List<String> {
        // The button is found by its content description, and the test waits until the loading
        // text leaves the dialog, that is, until the request has finished.
        visiveis(app.window.decorView).first { it.contentDescription == "Perfil" }.performClick()
        esperar { "Carregando o perfil…" !in ultimoDialogo().textos() }
        return ultimoDialogo().textos()
    }

    /**
     * This pops the next started activity, checks that it is ComunidadeActivity and returns its
     * "destino" extra.
     */
    private fun PrincipalActivity.destino() = shadowOf(this).nextStartedActivity.let {
        assertEquals(ComunidadeActivity::class.java.name, it.component!!.className)
        it.getStringExtra("destino")
    }

    @Test
    fun visitanteEntraOuVaiAsConfiguracoes() {
        val app = abrirApp()
        // Without a session the button shows "?".
        assertTrue("?" in app.textos())
        val painel = abrirPainel(app)
        assertEquals(listOf("Visitante", "Entre na Comunidade para ver o seu perfil.", "Entrar", "Comunidade",
            "Configurações"), painel)
        // The panel's buttons live in the dialog's window, not the activity's, so the search
        // starts from the dialog's decor view.
        tocar(ultimoDialogo().window!!.decorView, "Entrar")
        assertEquals("entrar", app.destino())
        abrirPainel(app)
        tocar(ultimoDialogo().window!!.decorView, "Configurações")
        assertTrue("Economia de bateria" in ultimoDialogo().textos())
    }

    @Test
    fun comSessaoMostraOResumoDoServidorESai() {
        entrarCom("tok-ana")
        val app = abrirApp()
        // With a session, the button shows the initial of the stored name.
        assertTrue("A" in app.textos())
        val painel = abrirPainel(app)
        assertEquals("Ana", painel.first())
        val resumo = painel[1].lines()
        assertEquals(listOf("Reputação: 42", "Negociações: 7", "Em andamento: 2", "Amigos: 13"), resumo.take(4))
        // Only the prefix and the year are pinned; the day and month of criado_em (seconds since
        // the epoch) are left unchecked.
        assertTrue(resumo.last().startsWith("Membro desde ") && resumo.last().endsWith("/2024"))
        tocar(ultimoDialogo().window!!.decorView, "Sair")
        assertEquals("sair", app.destino())
    }

    @Test
    fun tokenRecusadoTiraASessao() {
        // "tok-vencido" is absent from the accounts file, so /eu answers 401.
        entrarCom("tok-vencido")
        val app = abrirApp()
        assertEquals("A sua sessão venceu. Entre de novo.", abrirPainel(app)[1])
        // The 401 also deletes the stored session, and the button goes back to "?".
        assertNull(GuardaSessao(app).ler())
        assertTrue("?" in app.textos())
    }
}
