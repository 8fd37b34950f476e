package stfu.android.config

/** Uma instância (= uma sessão independente) dentro de um jogo. */
data class Conta(
    val numero: Int,
    val zoom: Int = 100,       // percentual, por conta
)
