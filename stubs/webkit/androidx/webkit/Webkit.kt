/*
 * STAND-IN for androidx.webkit and the device's WebView provider behind it: the members of
 * ProfileStore, Profile, WebViewCompat, WebViewFeature, WebViewRenderProcess and
 * WebViewAssetLoader that the app calls, and no others. The registry serves androidx.webkit only
 * as 1.4.0, which has no WebView profiles, and no renderer or provider runs here. Built with the
 * app (pom.xml); see README.md.
 *
 * What it does for real: it keeps named profiles in this process (created on demand, listed with
 * "Default", deleted) and reports MULTI_PROFILE as supported. A profile's cookies are the
 * WebView's own CookieManager. It also plays the renderer's part: GET_WEB_VIEW_RENDERER is
 * supported, and terminating a WebView's render process reports onRenderProcessGone (no crash) to
 * that WebView's own client on the main thread, as a device does.
 */
package androidx.webkit

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebView

/** One WebView profile: its own cookies and storage. */
interface Profile {
    val cookieManager: CookieManager
}

/** The profiles on the device. */
class ProfileStore private constructor() {

    private val perfis = LinkedHashMap<String, Profile>()

    init {
        getOrCreateProfile(DEFAULT)
    }

    @Synchronized
    fun getOrCreateProfile(name: String): Profile = perfis.getOrPut(name) {
        object : Profile {
            /**
             * Every profile here returns the same process-wide CookieManager; in androidx.webkit
             * each profile has its own.
             */
            override val cookieManager: CookieManager get() = CookieManager.getInstance()
        }
    }

    @Synchronized
    fun getProfile(name: String): Profile? = perfis[name]

    @Synchronized
    fun getAllProfileNames(): List<String> = perfis.keys.toList()

    /** false for a profile that does not exist; the default profile cannot be deleted. */
    @Synchronized
    fun deleteProfile(name: String): Boolean {
        require(name != DEFAULT) { "o perfil $DEFAULT nao pode ser apagado" }
        return perfis.remove(name) != null
    }

    companion object {
        private const val DEFAULT = "Default"
        private val instancia by lazy { ProfileStore() }

        @JvmStatic
        fun getInstance(): ProfileStore = instancia
    }
}

object WebViewCompat {
    /** Puts the WebView in the named profile, which is created if it does not exist yet. */
    @JvmStatic
    fun setProfile(webView: WebView, profileName: String) {
        // Here the WebView is ignored and stays in its profile; androidx.webkit moves it into the
        // named one.
        ProfileStore.getInstance().getOrCreateProfile(profileName)
    }

    /** The WebView's renderer: terminating it tells the WebView's client that it is gone. */
    @JvmStatic
    fun getWebViewRenderProcess(webView: WebView): WebViewRenderProcess? =
        object : WebViewRenderProcess() {
            override fun terminate(): Boolean {
                val detalhe = object : RenderProcessGoneDetail() {
                    override fun didCrash() = false
                    override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
                }
                Handler(Looper.getMainLooper()).post {
                    webView.webViewClient.onRenderProcessGone(webView, detalhe)
                }
                return true
            }
        }
}

object WebViewFeature {
    const val MULTI_PROFILE = "MULTI_PROFILE"
    const val GET_WEB_VIEW_RENDERER = "GET_WEB_VIEW_RENDERER"

    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean =
        feature == MULTI_PROFILE || feature == GET_WEB_VIEW_RENDERER
}

/** The renderer process of a WebView. */
abstract class WebViewRenderProcess {
    abstract fun terminate(): Boolean
}

/** Serves local files to a WebView in place of network requests. */
abstract class WebViewAssetLoader {
    abstract fun shouldInterceptRequest(url: Uri): WebResourceResponse?
}
