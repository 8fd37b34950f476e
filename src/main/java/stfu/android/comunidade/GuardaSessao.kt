package stfu.android.comunidade

import android.content.Context
import android.content.SharedPreferences

/**
 * Guarda a sessão da Comunidade no aparelho.
 */
class GuardaSessao(contexto: Context) {

    private val prefs = contexto.getSharedPreferences("comunidade", Context.MODE_PRIVATE)

    /** A sessão guardada, ou null se não há conta neste aparelho. */
    fun ler(): Sessao? {
        val token = prefs.getString("token", null) ?: return null
        // A token without a name counts as no session.
        val nome = prefs.getString("nome", null) ?: return null
        return Sessao(token, nome, prefs.getString("avatar", null))
    }

    fun gravar(s: Sessao?) {
        prefs.edit().apply {
            // Null clears the whole file, not just these three keys.
            if (s == null) clear()
            else putString("token", s.token).putString("nome", s.nome).putString("avatar", s.avatar)
        }.apply()
    }
}
