/*
 * Immutable partner banner built by Leitores.parceiros from site JSON.
 */
package stfu.android.site

data class Banner(
    val jogo: String,
    val url: String,
    val selo: String,
    val titulo: String,
    val imagem: String,
)
