/*
 * Immutable news item built by Leitores.novidades from site JSON.
 */
package stfu.android.site

data class Novidade(
    val data: String,
    val tipo: String,
    val titulo: String,
    val texto: String,
)
