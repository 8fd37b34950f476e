/*
 * Robolectric tests of how the main screen opens. The start tab shows the bar and tabs with no
 * floating button. Inside a game, the floating button toggles the bar, and dragging it stores the
 * horizontal position as a fraction in the "flutuante" preferences, which the next activity reads
 * back. When CofrePerfis claims no profile support, a game does not open and the app offers a
 * WebView update instead. CofrePerfis.fingirSemSuporte is a static flag shared by all tests, so
 * @After puts it back.
 */
package stfu.android.principal

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stfu.android.abrirApp
import stfu.android.botao
import stfu.android.comJogos
import stfu.android.config.Config
import stfu.android.conta.ContaWebView
import stfu.android.esperar
import stfu.android.flutuante
import stfu.android.perfis.CofrePerfis
import stfu.android.textos
import stfu.android.tocar
import stfu.android.tocarFlutuante
import stfu.android.ultimoDialogo
import stfu.android.visiveis

@RunWith(RobolectricTestRunner::class)
class AberturaTest {

    @After
    fun voltarOsPerfis() {
        // The flag outlives the test, so without this reset later tests in the same run would see
        // no profile support.
        CofrePerfis.fingirSemSuporte = false
    }

    @Test
    fun abreNoInicioComABarraEAsAbas() {
        val app = abrirApp()
        assertTrue(app.textos().containsAll(listOf("Doe", "Chat", "?", "Início", "Biblioteca", "SEUS JOGOS", "NOTÍCIAS")))
        // The start tab has no floating button.
        assertTrue(app.flutuante().isEmpty())
    }

    @Test
    fun oFlutuanteMostraEEscondeABarraEOArrastoGuardaOLugar() {
        comJogos(Config().adicionarJogo("xadrez", "Xadrez", "https://xadrez.example/", 1))
        val app = abrirApp()
        app.tocar("Xadrez")
        // Opening a game hides the bar until the floating button is tapped.
        assertFalse("Início" in app.textos())
        app.tocarFlutuante()
        assertTrue(app.textos().containsAll(listOf("Início", "Grade")))
        app.tocarFlutuante()
        assertFalse("Início" in app.textos() || "Grade" in app.textos())

        val botao = app.flutuante().single()
        val pai = botao.parent as android.view.View
        // Given an offset, tocarFlutuante drags the button instead of tapping it, so the bar stays
        // hidden.
        app.tocarFlutuante(-150f, -200f)
        assertFalse("Início" in app.textos())
        val prefs = app.getSharedPreferences("flutuante", 0)
        val fx = prefs.getFloat("fx", -1f)
        // The stored value is the button's x over the free width: x 300 in a 1080-wide parent with
        // a 120-wide button gives 300 / 960 = 0.3125.
        assertEquals(botao.x / (pai.width - botao.width), fx, 0.001f)
        assertTrue(fx in 0f..0.99f)

        val outro = abrirApp()
        outro.tocar("Xadrez")
        val novo = outro.flutuante().single()
        // The new activity multiplies the same fraction by its own free width, so the position
        // survives a different layout, to within 1 px.
        assertEquals(fx * ((novo.parent as android.view.View).width - novo.width), novo.x, 1f)
    }

    @Test
    fun semPerfisOJogoNaoAbreEOferecemAtualizarOWebView() {
        comJogos(Config().adicionarJogo("xadrez", "Xadrez", "https://xadrez.example/", 1))
        CofrePerfis.fingirSemSuporte = true
        val app = abrirApp()
        // The start-tab button label combines the game name with its account count.
        app.tocar("Xadrez · 1 contas")
        // No ContaWebView is created when profiles are unsupported.
        assertTrue(visiveis(app.window.decorView).none { it is ContaWebView })
        assertEquals("WebView desatualizado", ultimoDialogo().textos().first())
        ultimoDialogo().botao(AlertDialog.BUTTON_POSITIVE)
        val loja = shadowOf(app).nextStartedActivity
        // The positive button opens the Play Store page of the system WebView package.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.google.android.webview", loja.action to loja.dataString)
        esperar()
    }
}
