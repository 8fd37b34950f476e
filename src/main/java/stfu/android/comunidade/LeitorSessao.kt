package stfu.android.comunidade

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Lê a resposta da página da Comunidade (o valor do `localStorage`) e tira
 * dali a sessão — só texto em, `Sessao` ou null fora.
 */
object LeitorSessao {

    /** A partir do valor bruto devolvido por `evaluateJavascript`. */
    fun daPagina(valorJs: String?): Sessao? {
        // The text "null" is what the script returns when the key is absent.
        if (valorJs == null || valorJs == "null") return null
        return try {
            // evaluateJavascript devolve o valor como JSON: uma string
            // acompanha as aspas; null literal já foi pego acima.
            val bruto = JSONTokener(valorJs).nextValue() as? String ?: return null
            val o = JSONObject(bruto)
            val token = o.optString("token")
            val u = o.optJSONObject("usuario") ?: return null
            val nome = u.optString("nome")
            // optString gives an empty string for missing keys, so both must be present and
            // non-blank.
            if (token.isBlank() || nome.isBlank()) return null
            val avatar = u.optString("avatar").takeIf { it.startsWith("https://") }
            Sessao(token, nome, avatar)
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Resumo do perfil a partir da resposta da API. Null se o JSON não
     * pôde ser lido.
     */
    fun resumo(json: String): ResumoPerfil? {
        return try {
            val o = JSONObject(json)
            // Without "usuario" this throws and the whole summary is null; missing counters
            // instead default to 0.
            val u = o.getJSONObject("usuario")
            ResumoPerfil(
                reputacao = u.optInt("reputacao"),
                negociacoes = o.optInt("negociacoes"),
                emAndamento = o.optInt("emAndamento"),
                amigos = o.optInt("amigos"),
                criadoEm = u.optLong("criado_em").takeIf { it > 0 },
                apoio = u.isNull("apoio").let { if (it) null else u.optString("apoio").takeIf { s -> s.isNotBlank() } },
                papel = u.optString("papel").takeIf { it.isNotBlank() },
            )
        } catch (_: JSONException) {
            null
        }
    }
}
