package stfu.android.config

import org.json.JSONArray
import org.json.JSONObject

const val MAX_CONTAS = 8

/** Limites do zoom por conta, em percentual. */
private const val ZOOM_MIN = 25
private const val ZOOM_MAX = 150

/**
 * Lista imutável dos jogos adicionados; cada alteração devolve uma nova Config.
 */
data class Config(val jogos: List<JogoAdicionado> = emptyList()) {

    fun jogo(id: String): JogoAdicionado? = jogos.firstOrNull { it.id == id }

    /** Adiciona um jogo com [quantas] contas (limitado a 1..[MAX_CONTAS]) numeradas do 1. */
    fun adicionarJogo(id: String, nome: String, url: String, quantas: Int): Config {
        // A duplicate id returns the same Config, so an existing game's accounts and preferences
        // are never reset.
        if (jogo(id) != null) return this               // id já existe: nada muda
        // Out-of-range requests are clamped, not rejected: 0 gives one account and 20 gives
        // MAX_CONTAS.
        val qtd = quantas.coerceIn(1, MAX_CONTAS)
        val contas = (1..qtd).map { Conta(it) }
        val manterAtivo = id in MANTER_ATIVO_DE_FABRICA
        return copy(jogos = jogos + JogoAdicionado(id, nome, url, contas, qtd, manterAtivo, deitado = false))
    }

    /** Remove o jogo inteiro, com todas as contas. */
    fun removerJogo(id: String): Config = copy(jogos = jogos.filterNot { it.id == id })

    /** Abre mais uma instância (até [MAX_CONTAS]), com o número MAIOR que o último (nunca reutiliza). */
    fun acrescentarConta(id: String): Config {
        val j = jogo(id) ?: return this
        // The cap counts live accounts, so removing one always frees a slot even though numbers
        // keep rising.
        if (j.contas.size >= MAX_CONTAS) return this
        // Numbering continues from ultimoNumero rather than contas.size, so after removing account
        // 2 of [1,2,3] the next one is 4, not 3.
        val novo = j.ultimoNumero + 1
        return trocar(j.copy(contas = j.contas + Conta(novo), ultimoNumero = novo))
    }

    /** Remove a conta [numero] do jogo; [JogoAdicionado.ultimoNumero] não muda. */
    fun removerConta(id: String, numero: Int): Config {
        val j = jogo(id) ?: return this
        // ultimoNumero stays as it was, so a removed number is never handed out again; an unknown
        // numero leaves the list unchanged.
        return trocar(j.copy(contas = j.contas.filterNot { it.numero == numero }))
    }

    fun definirManterAtivo(id: String, ligado: Boolean): Config {
        val j = jogo(id) ?: return this
        return trocar(j.copy(manterAtivo = ligado))
    }

    fun definirDeitado(id: String, deitado: Boolean): Config {
        val j = jogo(id) ?: return this
        return trocar(j.copy(deitado = deitado))
    }

    fun definirZoom(id: String, numero: Int, zoom: Int): Config {
        val j = jogo(id) ?: return this
        // Clamped to 25..150, so 10 is stored as 25 and 300 as 150.
        val z = zoom.coerceIn(ZOOM_MIN, ZOOM_MAX)
        return trocar(j.copy(contas = j.contas.map { if (it.numero == numero) it.copy(zoom = z) else it }))
    }

    /**
     * Replaces by id in place, keeping the game's position in the list.
     */
    private fun trocar(j: JogoAdicionado): Config =
        copy(jogos = jogos.map { if (it.id == j.id) j else it })

    fun paraJson(): String = JSONObject().apply {
        put("jogos", JSONArray().apply {
            for (j in jogos) put(JSONObject().apply {
                put("id", j.id); put("nome", j.nome); put("url", j.url)
                put("contas", JSONArray().apply {
                    for (c in j.contas) put(JSONObject().put("numero", c.numero).put("zoom", c.zoom))
                })
                put("ultimoNumero", j.ultimoNumero)
                put("manterAtivo", j.manterAtivo)
                put("deitado", j.deitado)
            })
        })
    }.toString()

    companion object {
        /** Jogos que já nascem com [JogoAdicionado.manterAtivo] ligado. */
        val MANTER_ATIVO_DE_FABRICA = setOf("dbidle")

        fun deJson(texto: String?): Config {
            if (texto.isNullOrBlank()) return Config()           // sem texto: nenhum jogo
            return try {
                val root = JSONObject(texto)
                // Missing required keys throw and fall into the catch, so one malformed game
                // discards every game.
                val arr = root.getJSONArray("jogos")
                val jogos = (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    val contasArr = o.getJSONArray("contas")
                    JogoAdicionado(
                        id = o.getString("id"),
                        nome = o.getString("nome"),
                        url = o.getString("url"),
                        contas = (0 until contasArr.length()).map { i ->
                            contasArr.getJSONObject(i).let { c -> Conta(c.getInt("numero"), c.optInt("zoom", 100)) }
                        },
                        ultimoNumero = o.getInt("ultimoNumero"),
                        manterAtivo = o.optBoolean("manterAtivo", false),
                        deitado = o.optBoolean("deitado", false),
                    )
                }
                Config(jogos)
            } catch (e: Exception) {
                // Any parse failure yields an empty Config, and the next save overwrites the file
                // with it.
                Config()       // JSON inválido: começa vazio
            }
        }
    }
}
