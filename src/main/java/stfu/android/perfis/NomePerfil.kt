package stfu.android.perfis

object NomePerfil {

    private val ID = Regex("^[a-z0-9_-]{1,64}$")

    /**
     * Nome do perfil isolado de um par jogo+conta.
     *
     * O id do jogo precisa ter de 1 a 64 caracteres em [a-z0-9_-] e o número da
     * conta começa em 1; fora disso lança IllegalArgumentException.
     */
    fun de(jogoId: String, numero: Int): String {
        require(ID.matches(jogoId)) { "id de jogo invalido para perfil: $jogoId" }
        require(numero >= 1) { "numero de conta invalido: $numero" }
        // Example: game "xadrez" with account 2 gives "xadrez-2". The id check keeps the name
        // inside [a-z0-9_-].
        return "$jogoId-$numero"
    }
}
