/*
 * Turns the site's JSON documents into lists of Jogo, Novidade and Banner, taking per-language
 * text from an "idiomas" object when present. Each reader walks its array by index and drops
 * entries that break its own rule rather than failing the whole parse. Malformed JSON, a
 * non-object entry, or a missing "jogos" array in biblioteca throws a JSONException.
 */
package stfu.android.site

import org.json.JSONObject

object Leitores {

    /**
     * Allows only lowercase letters, digits, underscore and hyphen, 1 to 64 characters, so a
     * missing id never matches.
     */
    private val ID = Regex("^[a-z0-9_-]{1,64}$")

    private fun JSONObject.traduzido(idioma: String, campo: String): String {
        val traducao = optJSONObject("idiomas")?.optJSONObject(idioma)?.optString(campo)
        // A missing or blank translation falls back to the top-level field: with idioma "en" and
        // an empty idiomas.en.descricao, the plain descricao is used.
        return traducao?.takeIf { it.isNotBlank() } ?: optString(campo)
    }

    fun biblioteca(json: String, idioma: String): List<Jogo> {
        val saida = mutableListOf<Jogo>()
        val jogos = JSONObject(json).getJSONArray("jogos")
        for (i in 0 until jogos.length()) {
            val raw = jogos.getJSONObject(i)
            val id = raw.optString("id")
            val url = raw.optString("url")
            // Entries with a bad id or a non-https url are skipped without error, so the list can
            // be shorter than the array.
            if (!ID.matches(id) || !url.startsWith("https://")) continue
            saida += Jogo(
                id = id,
                nome = raw.optString("nome", id),
                url = url,
                categoria = raw.optString("categoria"),
                descricao = raw.traduzido(idioma, "descricao"),
                capa = raw.optString("capa"),
                parceiro = raw.optBoolean("parceiro", false),
            )
        }
        return saida
    }

    fun novidades(json: String, idioma: String): List<Novidade> {
        val itens = JSONObject(json).optJSONArray("itens") ?: return emptyList()
        return (0 until itens.length()).mapNotNull { i ->
            val raw = itens.getJSONObject(i)
            val titulo = raw.traduzido(idioma, "titulo")
            // An item with no title in either the translation or the top level is dropped.
            if (titulo.isBlank()) null
            else Novidade(
                data = raw.optString("data"),
                tipo = raw.optString("tipo"),
                titulo = titulo,
                texto = raw.traduzido(idioma, "texto"),
            )
        }
    }

    fun parceiros(json: String): List<Banner> {
        val lista = JSONObject(json).optJSONArray("banners") ?: return emptyList()
        return (0 until lista.length()).mapNotNull { i ->
            val raw = lista.getJSONObject(i)
            val imagem = raw.optString("imagem")
            // A banner with no image is dropped; selo defaults to "parceiro".
            if (imagem.isBlank()) null
            else Banner(
                jogo = raw.optString("jogo"),
                url = raw.optString("url"),
                selo = raw.optString("selo", "parceiro"),
                titulo = raw.optString("titulo"),
                imagem = imagem,
            )
        }
    }
}
