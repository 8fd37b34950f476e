/*
 * Robolectric tests of the game screen. Each account gets a tab, only the current account's
 * WebView is shown, and the grid shows every account with pages loading one at a time. Accounts
 * can be added up to 8 with numbers never reused, and the last account cannot be removed.
 * Per-account zoom is clamped to 25..150, the landscape choice is saved, and the game can be
 * removed. A failed page is reloaded after 5, 10 and 15 s and then given up. The screen also
 * covers the process-kill recovery, the back-button order through popup, grid, page history and
 * start tab, and trimming hidden WebViews under memory pressure. The helpers seed one game, open
 * it and tap the floating button so the toolbar is visible.
 */
package stfu.android.principal

import android.content.ComponentCallbacks2
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stfu.android.abrirApp
import stfu.android.botao
import stfu.android.comJogos
import stfu.android.config.Config
import stfu.android.conta.ContaWebView
import stfu.android.esperar
import stfu.android.textos
import stfu.android.tocarFlutuante
import stfu.android.tocar
import stfu.android.ultimoDialogo
import stfu.android.visiveis

@RunWith(RobolectricTestRunner::class)
class TelaJogoTest {

    private fun abrirJogo(contas: Int, url: String = "https://xadrez.example/"): PrincipalActivity {
        // Each call replaces the configuration with this single game.
        comJogos(Config().adicionarJogo("xadrez", "Xadrez", url, contas))
        return abrirApp().also {
            assertTrue(it.abrirJogo("xadrez"))
            esperar()
            it.tocarFlutuante()   // in a game the bar and the tools show on the floating button's tap
        }
    }

    /**
     * Only visible WebViews count, so hidden accounts' views are left out.
     */
    private fun PrincipalActivity.webviews() = visiveis(window.decorView).filterIsInstance<ContaWebView>()
    /**
     * The saved configuration is read on each call, so assertions see what was persisted, not what
     * is on screen.
     */
    private fun PrincipalActivity.jogo() = repo.ler().jogo("xadrez")!!

    /** A long press on an account's label. */
    private fun PrincipalActivity.pressionar(conta: String) = (visiveis(window.decorView)
        .filterIsInstance<android.widget.TextView>().first { it.text == conta }.parent as android.view.View)
        .performLongClick()

    private fun terminou(wv: WebView) {
        // Robolectric loads nothing, so the test calls the client's onPageFinished with the last
        // requested URL to mark the page as done.
        shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
        esperar()
    }

    private fun erroPrincipal(wv: WebView) = shadowOf(wv).webViewClient.onReceivedError(wv,
        object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://xadrez.example/")
            // The request is marked as the main frame, so the error counts as a failure of the
            // page itself.
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
        object : WebResourceError() {
            // ERROR_HOST_LOOKUP stands for a missing network.
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sem rede"
        })

    @Test
    fun abreUmaAbaPorContaEOJogoNaContaAtual() {
        val app = abrirJogo(3)
        assertTrue(app.textos().containsAll(listOf("Xadrez", "Conta 1", "Conta 2", "Conta 3", "Grade")))
        val wv = app.webviews().single()
        assertEquals("https://xadrez.example/", shadowOf(wv).lastLoadedUrl)
        terminou(wv)
        app.tocar("Conta 2")
        // Switching to Conta 2 still leaves one WebView on screen, but a different instance.
        assertEquals(1, app.webviews().size)
        assertNotSame(wv, app.webviews().single())
    }

    @Test
    fun aGradeMostraTodasEUmToqueAbreAConta() {
        val app = abrirJogo(3)
        app.tocar("Grade")
        assertTrue(app.textos().containsAll(listOf("Abas", "Conta 1", "Conta 2", "Conta 3")))
        // one page at a time: the others wait for the first to finish or for the deadline
        val carregadas = { app.webviews().count { shadowOf(it).lastLoadedUrl != null } }
        assertEquals(1, carregadas())
        terminou(app.webviews().first())
        // Finishing the first page starts the second right away.
        assertEquals(2, carregadas())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(2, carregadas())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The third starts 12 s after the second, at the deadline and not at 11 s, since the
        // second never finished.
        assertEquals(3, carregadas())

        // a tap on a cell reaches its tap layer first, above the WebView the queue created later,
        // and opens that account's tab
        val terceira = app.webviews()[2]
        val celula = terceira.parent as android.view.ViewGroup
        // The last child is drawn on top, so the tap layer sits over the WebView that was added to
        // the cell later.
        val noTopo = celula.getChildAt(celula.childCount - 1)
        assertFalse(noTopo is WebView)
        noTopo.performClick()
        esperar()
        assertTrue("Grade" in app.textos())
        // Tapping the cell returns to the tab view and shows the same WebView instance rather than
        // a new one.
        assertSame(terceira, app.webviews().single())
    }

    @Test
    fun maisContaAteOitoSemReusarNumeros() {
        val app = abrirJogo(2)
        // a long press removes an account, after the confirmation
        app.pressionar("Conta 2")
        ultimoDialogo().botao(AlertDialog.BUTTON_POSITIVE)
        // Once confirmed, the long press removes Conta 2 and only number 1 is left.
        assertEquals(listOf(1), app.jogo().contas.map { it.numero })

        app.tocar("+ Conta")
        // The new account gets 3, not 2, so numbers are never reused.
        assertEquals(listOf(1, 3), app.jogo().contas.map { it.numero })
        assertTrue("Conta 3" in app.textos())
        repeat(6) { app.tocar("+ Conta") }
        assertEquals(8, app.jogo().contas.size)
        app.tocar("+ Conta")
        // Six more taps reach 8 accounts; the ninth tap is refused with a toast.
        assertEquals(8, app.jogo().contas.size)
        assertEquals("No máximo 8 contas por jogo.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aUltimaContaFica() {
        val app = abrirJogo(1)
        app.pressionar("Conta 1")
        // Removing the only account is refused before any confirmation.
        assertEquals("O jogo precisa de pelo menos uma conta.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, app.jogo().contas.size)
    }

    @Test
    fun zoomGuardadoPorContaEntre25E150() {
        val app = abrirJogo(2)
        repeat(7) { app.tocar("Zoom +") }
        // Seven taps from 100 stop at 150; only the current account (Conta 1) changes, and Conta 2
        // stays at 100.
        assertEquals(listOf(150, 100), app.jogo().contas.map { it.zoom })
        assertEquals(150, app.webviews().single().zoom)
        assertEquals("Conta 1: zoom 150%", ShadowToast.getTextOfLatestToast())
        repeat(13) { app.tocar("Zoom −") }
        // Thirteen taps down stop at the minimum of 25.
        assertEquals(25, app.jogo().contas.first().zoom)
    }

    @Test
    fun deitarFicaGuardado() {
        val app = abrirJogo(1)
        app.tocar("Deitar")
        assertTrue(app.jogo().deitado)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.requestedOrientation)
        app.tocar("Início")
        // Returning to Início resets the orientation, and reopening the game applies the saved
        // landscape again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.requestedOrientation)
        app.tocar("Xadrez")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.requestedOrientation)
        app.tocarFlutuante()
        // While the game is in landscape, the same button reads "Levantar".
        app.tocar("Levantar")
        assertFalse(app.jogo().deitado)
    }

    @Test
    fun removerOJogoDepoisDeConfirmar() {
        val app = abrirJogo(2)
        app.tocar("Remover jogo")
        ultimoDialogo().botao(AlertDialog.BUTTON_POSITIVE)
        assertNull(app.repo.ler().jogo("xadrez"))
        assertFalse("Xadrez" in app.textos())
        // Once the game is removed, the screen goes to the library.
        assertTrue("BIBLIOTECA" in app.textos())
    }

    @Test
    fun falhaDaPaginaTentaDeNovoTresVezesEDesiste() {
        val app = abrirJogo(1)
        val wv = app.webviews().single()
        for (espera in listOf(5L, 10L, 15L)) {
            val antes = shadowOf(wv).reloadInvocations
            erroPrincipal(wv)
            // For each delay, nothing happens one second before it and exactly one reload happens
            // at it: 5 s, then 10 s, then 15 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(espera - 1))
            assertEquals(antes, shadowOf(wv).reloadInvocations)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(antes + 1, shadowOf(wv).reloadInvocations)
        }
        erroPrincipal(wv)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // A fourth error causes no reload even after 30 s; the count stays at 3 and a toast
        // reports the failure.
        assertEquals(3, shadowOf(wv).reloadInvocations)
        assertEquals("A conta 1 não carregou.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun encerrarProcessoRecriaSoAContaVista() {
        val app = abrirJogo(2)
        val primeira = app.webviews().single()
        terminou(primeira)
        app.tocar("Conta 2")
        val segunda = app.webviews().single()
        terminou(segunda)
        app.tocar("Encerrar processo")
        esperar()
        // Only the visible account's WebView is destroyed and rebuilt; the hidden first one
        // survives.
        assertTrue(shadowOf(segunda).wasDestroyCalled())
        assertFalse(shadowOf(primeira).wasDestroyCalled())
        val nova = app.webviews().single()
        assertNotSame(segunda, nova)
        assertNotSame(primeira, nova)
        assertEquals("A conta 2 foi recarregada.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun janelaNovaPorCimaEVoltarFechaGradePaginaEInicio() {
        val app = abrirJogo(2)
        val wv = app.webviews().single()
        val msg = Message.obtain(Handler(Looper.getMainLooper()))
        // onCreateWindow receives the new view through a WebViewTransport carried in the message's
        // obj.
        msg.obj = wv.WebViewTransport()
        shadowOf(wv).webChromeClient.onCreateWindow(wv, false, true, msg)
        esperar()
        assertTrue("Fechar janela" in app.textos())
        app.onBackPressedDispatcher.onBackPressed()
        esperar()
        // Back closes the popup window first.
        assertFalse("Fechar janela" in app.textos())

        app.tocar("Grade")
        app.onBackPressedDispatcher.onBackPressed()
        esperar()
        // Next, back closes the grid while staying in the game.
        assertTrue("Grade" in app.textos())

        shadowOf(wv).setCanGoBack(true)
        app.onBackPressedDispatcher.onBackPressed()
        // With history available, back goes back inside the page.
        assertEquals(1, shadowOf(wv).goBackInvocations)
        shadowOf(wv).setCanGoBack(false)
        app.onBackPressedDispatcher.onBackPressed()
        esperar()
        // Without history, back leaves for the start tab, and one more back finishes the activity.
        assertTrue("SEUS JOGOS" in app.textos())
        app.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.isFinishing)
    }

    @Test
    fun memoriaApertadaSoltaAsContasEscondidas() {
        val app = abrirJogo(2)
        val primeira = app.webviews().single()
        terminou(primeira)
        app.tocar("Conta 2")
        val segunda = app.webviews().single()
        // TRIM_MEMORY_RUNNING_LOW destroys the hidden account's WebView and keeps the visible one.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertTrue(shadowOf(primeira).wasDestroyCalled())
        assertFalse(shadowOf(segunda).wasDestroyCalled())
    }
}
