package stfu.android.principal

import android.view.View

/** Uma das telas do Principal. */
interface Tela {
    /**
     * The root view the activity shows for this screen.
     */
    val raiz: View

    fun aoEsconder() {}
    fun aoMostrar() {}

    /**
     * true = a tela tratou o voltar por conta própria,
     * a activity não mexe em mais nada.
     */
    fun voltar() = false

    /** Libera o que der quando o sistema pede memória. */
    fun aliviarMemoria(nivel: Int) {}

    /**
     * Default does nothing. Screens that hold resources override it to free them.
     */
    fun destruir() {}
}
