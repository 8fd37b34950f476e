package stfu.android.conta

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.ProfileStore
import androidx.webkit.WebViewAssetLoader

import stfu.android.perfis.CofrePerfis

//quantas falhas seguidas da mesma pagina antes de desistir
private const val TENTATIVAS = 3

/** espera entre tentativas: multiplicada por quantas ja houve */
private const val PAUSA_MS = 5_000L

object FabricaConta {

    const val TAG_JS = "STFU-JS"

    /**
     * Cria a webview de uma conta no perfil dado, com os clientes de pagina,
     * de janelas e o zoom.
     */
    fun criar(
        contexto: Context,
        perfil: String,
        zoom: Int,
        eventos: EventosConta
    ): ContaWebView {
        val conta = ContaWebView(contexto)
        // The profile is applied before any setting or loading, since a webview's profile can only
        // be set before it is used.
        CofrePerfis.aplicar(conta, perfil)

        conta.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // permite janelas novas (window.open)
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
        }
        conta.zoom = zoom

        // aceita cookies de terceiros, so neste profile
        ProfileStore.getInstance().getProfile(perfil)
            ?.cookieManager
            ?.setAcceptThirdPartyCookies(conta, true)

        val paginasDeTeste: WebViewAssetLoader? = null

        conta.webViewClient = object : WebViewClient() {

            //falhas seguidas da pagina principal
            private var falhas = 0
            //a tentativa que FALHOU ainda passa pelo onPageFinished (pagina de
            //erro): sem isso ela zeraria as falhas
            private var falhouAgora = false

            override fun shouldInterceptRequest(
                view: WebView,
                req: WebResourceRequest
            ): WebResourceResponse? {
                // With no loader every request returns null and goes to the network as usual.
                return paginasDeTeste?.shouldInterceptRequest(req.url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                req: WebResourceRequest
            ): Boolean {
                // A URL with no scheme is left for the WebView to load itself.
                val scheme = req.url.scheme ?: return false
                if (scheme == "http" || scheme == "https" || scheme == "about" || scheme == "data") return false
                // outros esquemas: entregar para o app do sistema que os conhece
                try {
                    view.context.startActivity(
                        Intent(Intent.ACTION_VIEW, req.url)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: ActivityNotFoundException) {
                    // sem app para receber: ignora
                }
                // True even when no app took the URL, so the WebView never tries to load a scheme
                // it cannot handle.
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                eventos.paginaComecou(perfil)
            }

            override fun onReceivedError(
                view: WebView,
                req: WebResourceRequest,
                erro: WebResourceError
            ) {
                // Errors in subresources (images, scripts) are ignored; only the main page counts
                // toward retries.
                if (!req.isForMainFrame) return
                // Set before onPageFinished runs for the error page, so that page does not reset
                // falhas or report success.
                falhouAgora = true
                falhas++
                val desistiu = falhas > TENTATIVAS
                Log.w(
                    TAG_JS,
                    "[$perfil] pagina nao carregou: ${erro.description} " +
                        "(tentativa $falhas)"
                )
                eventos.paginaFalhou(perfil, desistiu)
                // The wait grows with each failure: 5s after the first, 10s after the second, 15s
                // after the third.
                if (!desistiu) view.postDelayed(
                    { view.reload() }, PAUSA_MS * falhas
                )
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Runs on every finished page, error pages included, because the new page brings
                // its own viewport meta.
                aplicarZoom(view as ContaWebView)
                //pagina de erro nao conta como terminou (o onPageFinished
                //dispara ate na pagina de erro)
                if (falhouAgora) {
                    falhouAgora = false
                    return
                }
                // Only a page that loaded without a main-frame error clears the streak of
                // failures.
                falhas = 0
                eventos.paginaTerminou(perfil)
            }

            // retornar true evita que o app caia junto com o renderer
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                Log.w(TAG_JS, "[$perfil] processo morreu (crash=${detail.didCrash()})")
                eventos.processoMorreu(perfil)
                // Returning false would let the app process be killed along with the renderer;
                // after this the webview is dead and must not be used again.
                return true
            }
        }

        conta.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // a janela nova nasce no MESMO profile: cookies compartilhados
                val janela = criar(view.context, perfil, zoom, eventos)
                eventos.janelaAberta(perfil, janela)
                (resultMsg.obj as WebView.WebViewTransport).webView = janela
                resultMsg.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView) {
                eventos.janelaFechada(perfil, window)
            }

            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.d(TAG_JS, "[$perfil] ${m.message()}")
                // True marks the message as handled, so only this log line reports it.
                return true
            }
        }

        return conta
    }

    /**
     * Aplica o zoom pelo viewport da pagina: guarda no window a largura da
     * primeira vez e ajusta a largura e a escala inicial do meta viewport.
     */
    fun aplicarZoom(w: ContaWebView) {
        // Example: zoom 125 on a window 400 wide gives width=320, initial-scale=1.25.
        val z = w.zoom
        w.evaluateJavascript(
            "(function(){var z=$z;" +
                "var b=window.__stfuLargura||(window.__stfuLargura=window.innerWidth);" +
                "var m=document.querySelector('meta[name=viewport]');" +
                "if(!m){m=document.createElement('meta');" +
                "m.setAttribute('name','viewport');" +
                "(document.head||document.documentElement).appendChild(m);}" +
                "m.setAttribute('content'," +
                "'width='+Math.round(b*100/z)+', initial-scale='+(z/100));" +
                //dispara resize para a pagina refazer o layout
                "window.dispatchEvent(new Event('resize'));})()",
            null
        )
    }
}
