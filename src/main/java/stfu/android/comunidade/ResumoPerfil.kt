package stfu.android.comunidade

/**
 * O resumo da conta, tirado da resposta da API. `criadoEm` é nulo se não
 * veio um valor positivo.
 */
data class ResumoPerfil(
    val reputacao: Int,
    val negociacoes: Int,
    val emAndamento: Int,
    val amigos: Int,
    val criadoEm: Long?,
    val apoio: String?,
    val papel: String?,
)
