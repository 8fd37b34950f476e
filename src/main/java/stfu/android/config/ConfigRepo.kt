package stfu.android.config

import java.io.File

/**
 * Lê e grava a [Config] em config.json; a escrita vai por arquivo temporário + rename.
 */
class ConfigRepo(dir: File) {
    private val arquivo = File(dir, "config.json")
    private val temporario = File(dir, "config.json.tmp")

    /** Lê a réplica ATUAL. Qualquer coisa que não seja um JSON íntegro vira réplica vazia. */
    fun ler(): Config = Config.deJson(if (arquivo.exists()) arquivo.readText() else null)

    /** Escreve o temporário inteiro, depois renomeia por cima. */
    fun gravar(c: Config) {
        // The full JSON goes to the temporary file first, so an interrupted write leaves the
        // previous config.json intact.
        temporario.writeText(c.paraJson())
        // If the retry also fails, the new data stays only in the temporary file and ler() keeps
        // reading the old file.
        if (!temporario.renameTo(arquivo)) {
            // o rename falhou: apaga o destino e tenta de novo
            arquivo.delete()
            temporario.renameTo(arquivo)
        }
    }
}
