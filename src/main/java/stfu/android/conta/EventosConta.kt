package stfu.android.conta

import android.webkit.WebView

/**
 * O que a fabrica comunica de volta a quem criou a webview da conta.
 */
interface EventosConta {
    /** O perfil mandou abrir uma janela nova */
    fun janelaAberta(perfil: String, janela: WebView)

    /** A pagina fechou a janela (window.close) */
    fun janelaFechada(perfil: String, janela: WebView)

    /** Uma pagina comecou a carregar. Roda em cada pagina. */
    fun paginaComecou(perfil: String) {}

    /** A pagina principal nao carregou; desistiu = passou do limite de tentativas */
    fun paginaFalhou(perfil: String, desistiu: Boolean) {}

    /** A pagina carregou direito. */
    fun paginaTerminou(perfil: String) {}

    /** O processo de renderizacao desta webview morreu. */
    fun processoMorreu(perfil: String)
}
