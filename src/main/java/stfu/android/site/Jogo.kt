/*
 * Immutable game entry built by Leitores.biblioteca from validated JSON.
 */
package stfu.android.site

data class Jogo(
    val id: String,
    val nome: String,
    val url: String,
    val categoria: String,
    val descricao: String,
    val capa: String,
    val parceiro: Boolean,
)
