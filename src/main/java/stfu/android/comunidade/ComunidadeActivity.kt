package stfu.android.comunidade

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import stfu.android.R
import stfu.android.ui.Cor
import stfu.android.ui.MATCH
import stfu.android.ui.TITULO
import stfu.android.ui.botao
import stfu.android.ui.dp
import stfu.android.ui.respeitarBarrasDoSistema

/**
 * A Comunidade embutida num WebView.
 *
 * O token mora no localStorage da página; a cada carregamento ele é lido de
 * volta e guardado. "Sair" limpa o token da página e do aparelho.
 */
class ComunidadeActivity : AppCompatActivity() {

    companion object {
        /** Endereço base da Comunidade. */
        private const val SITE = "https://site.example"

        /** Para onde abrir quando chegarem por um botão (apoiar/entrar/sair). */
        const val DESTINO = "destino"
        const val APOIAR = "apoiar"
        const val ENTRAR = "entrar"
        const val SAIR = "sair"
    }

    private lateinit var web: WebView

    /** Depois que a página cair, tirar a sessão do aparelho. */
    private var sairPendente = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(Cor.FUNDO)

        val ctx = this
        val raiz = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        raiz.setBackgroundColor(Cor.BARRA)

        // Uma linha de topo: voltar ao app + título.
        raiz.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(6), dp(8), dp(6))
            addView(botao(getString(R.string.comunidade_voltar)) { finish() })
            addView(TextView(context).apply {
                text = getString(R.string.comunidade_titulo)
                typeface = TITULO
                setTextColor(Cor.TEXTO)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                letterSpacing = .08f
                setPadding(dp(12), 0, 0, 0)
            })
        })
        raiz.addView(View(ctx).apply { setBackgroundColor(Cor.BORDA) },
            LinearLayout.LayoutParams(MATCH, dp(1)))

        web = WebView(ctx).apply {
            setBackgroundColor(Cor.FUNDO)
            settings.javaScriptEnabled = true   // a página precisa
            settings.domStorageEnabled = true   // onde o token mora
            webViewClient = object : WebViewClient() {
                // Esquemas que não são http/https saem para o app que os
                // trata; páginas web ficam no WebView.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    req: WebResourceRequest,
                ): Boolean {
                    // A URL without a scheme is left to the WebView.
                    val scheme = req.url.scheme ?: return false
                    if (scheme != "http" && scheme != "https") {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, req.url))
                        } catch (_: ActivityNotFoundException) {
                            // Sem app para esse link: nada a fazer.
                        }
                        // Consumed even when no app took it, so the WebView never tries to load a
                        // non-web scheme.
                        return true
                    }
                    return false
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // Only pages on the Comunidade's own host are read or cleared; other sites
                    // opened in the WebView never touch the stored session.
                    if (url == null || Uri.parse(url).host != "site.example") return
                    // A página guarda o token mais novo; lê-lo de volta a cada
                    // carga mantém o aparelho em dia.
                    if (sairPendente) {
                        // Cleared before the script runs, so the reload below takes the reading
                        // branch instead of logging out again.
                        sairPendente = false
                        view.evaluateJavascript("localStorage.removeItem('stfu:sessao')") {
                            // The device copy is dropped only after the page's copy is gone, then
                            // the app page reloads signed out.
                            GuardaSessao(this@ComunidadeActivity).gravar(null)
                            view.loadUrl("$SITE/app/")
                        }
                    } else {
                        // Every finished load overwrites the device session; a page with no token
                        // yields null and clears it.
                        view.evaluateJavascript("localStorage.getItem('stfu:sessao')") { v ->
                            GuardaSessao(this@ComunidadeActivity).gravar(LeitorSessao.daPagina(v))
                        }
                    }
                }
            }
        }
        // Zero height with weight 1 lets the WebView fill what the top bar leaves.
        raiz.addView(web, LinearLayout.LayoutParams(MATCH, 0, 1f))
        raiz.respeitarBarrasDoSistema()
        setContentView(raiz)

        // Girou: o restore devolve a última página aberta. Vindo por um
        // botão, manda para a aba pedida.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
            // Restored so a rotation before the first load finished still carries out the logout.
            sairPendente = savedInstanceState.getBoolean("sairPendente")
        } else {
            // The button destination applies only on a fresh start; after rotation the restored
            // page wins.
            when (intent.getStringExtra(DESTINO)) {
                APOIAR -> web.loadUrl("$SITE/app/#apoiar")
                ENTRAR -> web.loadUrl("$SITE/entrar")
                SAIR -> {
                    sairPendente = true
                    web.loadUrl("$SITE/app/")
                }
                else -> web.loadUrl("$SITE/app/")
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first and closes the screen only when it is
                // empty.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
        outState.putBoolean("sairPendente", sairPendente)
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }
}
