package stfu.android.conta

import android.content.Context
import android.webkit.WebView

/**
 * WebView subclass whose visibility override lets pages keep running while its window is hidden.
 */
class ContaWebView(contexto: Context) : WebView(contexto) {
	var manterVisivel = false
	/**
	 * Zoom level stored here only; nothing in this class applies it.
	 */
	var zoom = 100
	
	// While manterVisivel is set, the view is reported as visible even when its window is hidden
	override fun onWindowVisibilityChanged(visibility: Int) {
		super.onWindowVisibilityChanged(if (manterVisivel) VISIBLE else visibility)
	}
}
