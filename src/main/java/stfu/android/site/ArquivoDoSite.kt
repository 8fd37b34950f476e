/*
 * Downloads text files and images from one fixed site and keeps a copy of each in cacheDir. texto
 * tries the network first, overwrites the saved copy on success and falls back to it when the
 * request fails. imagem downloads only when no saved file exists, then always decodes from that
 * file. Both open requests through conectar and name saved files through guardado, so a text and
 * an image with the same path share one file.
 */
package stfu.android.site

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ArquivoDoSite(private val cacheDir: File) {

    data class Resultado(val texto: String, val daRede: Boolean)

    private val BASE = base(cacheDir)

    /**
     * Slashes become underscores, so "img/a.png" is stored as site-img_a.png directly inside
     * cacheDir.
     */
    private fun guardado(nome: String) = File(cacheDir, "site-${nome.replace('/', '_')}")

    internal fun conectar(caminho: String): HttpURLConnection {
        val url = URL(BASE + caminho)
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 20000
        }
    }

    /** Lê um arquivo de texto; aceita o cache se não houver rede. */
    @Throws(IOException::class)
    fun texto(nome: String): Resultado {
        val cache = guardado(nome)
        return try {
            val bytes = conectar(nome).inputStream.use { it.readBytes() }
            cache.writeBytes(bytes)
            Resultado(bytes.toString(Charsets.UTF_8), true)
        } catch (e: IOException) {
            // Any IOException, including a connect or read timeout, returns the last saved copy
            // with daRede false; the error propagates only when no copy exists.
            if (cache.exists()) Resultado(cache.readText(), false)
            else throw IOException("sem internet e sem copia guardada de $nome", e)
        }
    }

    /** Imagem baixada uma vez e guardada no aparelho, reduzida até perto de larguraMax. */
    fun imagem(caminho: String, larguraMax: Int): Bitmap? {
        val cache = guardado(caminho)
        if (!cache.exists()) {
            try {
                val bytes = conectar(caminho).inputStream.use { it.readBytes() }
                cache.writeBytes(bytes)
            } catch (e: IOException) {
                return null   // sem rede e sem cópia guardada
            }
        }
        val limites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(cache.path, limites)
        var amostra = 1
        // Doubles the sample size while one more halving would still reach larguraMax: 2000 px
        // with larguraMax 300 gives 1000, 500, then 250, so amostra stays 4 and the image decodes
        // near 500 px wide.
        while (limites.outWidth / (amostra * 2) >= larguraMax) amostra *= 2
        return BitmapFactory.decodeFile(cache.path,
            BitmapFactory.Options().apply { inSampleSize = amostra })
    }

    companion object {
        const val SITE = "https://site.example/app/"
        fun base(cacheDir: File) = SITE
    }
}
