package stfu.android.comunidade

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stfu.android.abrirApp
import stfu.android.tocar
import stfu.android.visiveis

@RunWith(RobolectricTestRunner::class)
class ComunidadeTest {

    private fun abrir(intent: Intent): Pair<ComunidadeActivity, WebView> {
        val atividade = Robolectric.buildActivity(ComunidadeActivity::class.java, intent).setup().get()
        return atividade to visiveis(atividade.window.decorView).filterIsInstance<WebView>().single()
    }

    private fun WebView.terminou(url: String, valorDoLocalStorage: String?): String? {
        shadowOf(this).webViewClient.onPageFinished(this, url)
        val script = shadowOf(this).lastEvaluatedJavascript
        shadowOf(this).lastEvaluatedJavascriptCallback?.onReceiveValue(valorDoLocalStorage)
        return script
    }

    @Test
    fun chatEDoeAbremAComunidade() {
        val app = abrirApp()
        app.tocar("Chat")
        val chat = shadowOf(app).nextStartedActivity
        assertNull(chat.getStringExtra(ComunidadeActivity.DESTINO))
        assertEquals("https://site.example/app/", shadowOf(abrir(chat).second).lastLoadedUrl)
        app.tocar("Doe")
        val doe = shadowOf(app).nextStartedActivity
        assertEquals("https://site.example/app/#apoiar", shadowOf(abrir(doe).second).lastLoadedUrl)
    }

    @Test
    fun cadaPaginaDoSiteEntregaASessaoEVoltarVoltaNaPagina() {
        val (atividade, web) = abrir(Intent(RuntimeEnvironment.getApplication(), ComunidadeActivity::class.java))
        val pagina = "\"{\\\"token\\\":\\\"tok-ana\\\",\\\"usuario\\\":{\\\"nome\\\":\\\"Ana\\\",\\\"avatar\\\":\\\"http://x/a.png\\\"}}\""
        assertEquals("localStorage.getItem('stfu:sessao')", web.terminou("https://site.example/app/", pagina))
        assertEquals(Sessao("tok-ana", "Ana", null), GuardaSessao(atividade).ler())
        // a page that is not the site's is not read
        val antes = shadowOf(web).lastEvaluatedJavascriptCallback
        shadowOf(web).webViewClient.onPageFinished(web, "https://outro.example/")
        assertSame(antes, shadowOf(web).lastEvaluatedJavascriptCallback)
        web.terminou("https://site.example/app/", "null")
        assertNull(GuardaSessao(atividade).ler())

        shadowOf(web).setCanGoBack(true)
        atividade.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        atividade.onBackPressedDispatcher.onBackPressed()
        assertTrue(atividade.isFinishing)
    }

    @Test
    fun sairLimpaAPaginaEOAparelho() {
        GuardaSessao(RuntimeEnvironment.getApplication()).gravar(Sessao("tok-ana", "Ana", null))
        val (atividade, web) = abrir(Intent(RuntimeEnvironment.getApplication(), ComunidadeActivity::class.java)
            .putExtra(ComunidadeActivity.DESTINO, ComunidadeActivity.SAIR))
        assertEquals("localStorage.removeItem('stfu:sessao')", web.terminou("https://site.example/app/", null))
        assertNull(GuardaSessao(atividade).ler())
        assertEquals("https://site.example/app/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun linksDeOutrosEsquemasVaoParaOutrosApps() {
        val (atividade, web) = abrir(Intent(RuntimeEnvironment.getApplication(), ComunidadeActivity::class.java))
        val pedido = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("mailto:oi@site.example")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, pedido))
        assertEquals("mailto:oi@site.example", shadowOf(atividade).nextStartedActivity.dataString)
    }
}
