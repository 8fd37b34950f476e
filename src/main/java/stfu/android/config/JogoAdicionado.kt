package stfu.android.config

/**
 * Tudo sobre um jogo adicionado: nome, URL do web client, as instâncias (contas) e os zooms de
 * cada uma. [ultimoNumero] só cresce, pra um número removido nunca ser reutilizado.
 * [manterAtivo] e [deitado] são preferências por jogo; começam false, salvo [manterAtivo] nos
 * jogos de [Config.MANTER_ATIVO_DE_FABRICA].
 * Pura estrutura imutável.
 */
data class JogoAdicionado(
    val id: String,            // identificador interno do jogo
    val nome: String,          // o que a pessoa digitou
    val url: String,           // URL do web client
    val contas: List<Conta>,
    val ultimoNumero: Int,
    val manterAtivo: Boolean,
    val deitado: Boolean = false,
)
