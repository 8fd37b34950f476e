package stfu.android.perfis

import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

object CofrePerfis {

    /** Para testes: faz o app agir como se o aparelho não tivesse suporte a perfis. */
    @Volatile
    var fingirSemSuporte = false

    /**
     * The test flag is checked first, so setting it hides profile support even on devices whose
     * WebView has MULTI_PROFILE.
     */
    fun suporta(): Boolean =
        !fingirSemSuporte && WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)

    /**
     * Coloca o WebView num perfil próprio, criando o perfil se ainda não existir.
     * Lança PerfilIndisponivel em aparelho sem suporte.
     */
    fun aplicar(webView: WebView, nome: String) {
        if (!suporta()) throw PerfilIndisponivel()
        // The profile must exist in the ProfileStore before setProfile can point the WebView at it
        // by name.
        ProfileStore.getInstance().getOrCreateProfile(nome)
        WebViewCompat.setProfile(webView, nome)
    }
}
