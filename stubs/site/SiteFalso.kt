/*
 * STAND-IN for the project's servers, which these machines cannot reach: a plain HTTPS server from
 * the JDK on 127.0.0.1:443 that serves
 *  - https://site.example/app/<caminho>: the files of one folder (novidades.json, biblioteca.json,
 *    parceiros.json, versao.json, images, the APK), as ArquivoDoSite and Atualizador read them;
 *  - https://projeto.example/eu: the profile summary of the account whose bearer token the request
 *    carries, from an accounts file (token = JSON of the answer, one a line), 401 for any other.
 * The app reaches it through the JVM's settings (pom.xml: jdk.net.hosts.file=stubs/site/hosts and a
 * trust store with this server's certificate). See README.md.
 * On its own: java -cp <the test classpath> stfu.falso.SiteFalsoKt [pasta] [contas]
 */
package stfu.falso

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SiteFalso(
    private val pasta: File,
    private val contas: File,
    private val chave: File = File("stubs/site/servidor.p12"),
) {
    private var servidor: HttpsServer? = null

    fun iniciar(): SiteFalso {
        val senha = "stfu-falso".toCharArray()
        val chaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { chave.inputStream().use { load(it, senha) } }, senha)
        }
        val tls = SSLContext.getInstance("TLS").apply { init(chaves.keyManagers, null, null) }
        servidor = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { responder(it) }
            start()
        }
        return this
    }

    fun parar() {
        servidor?.stop(0)
        servidor = null
    }

    private fun responder(troca: HttpExchange) {
        val host = troca.requestHeaders.getFirst("Host")?.substringBefore(':')
        val caminho = troca.requestURI.path
        val arquivo = File(pasta, caminho.removePrefix("/app/"))
        when {
            host == "site.example" && caminho.startsWith("/app/") && arquivo.isFile ->
                enviar(troca, 200, tipo(arquivo.name), arquivo.readBytes())
            host == "projeto.example" && caminho == "/eu" -> {
                val token = troca.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val resposta = Properties().apply { contas.reader().use { load(it) } }
                    .getProperty(token ?: "")
                if (resposta == null) enviar(troca, 401, "application/json", "{\"erro\":\"token\"}".toByteArray())
                else enviar(troca, 200, "application/json", resposta.toByteArray())
            }
            else -> enviar(troca, 404, "text/plain", "nada aqui".toByteArray())
        }
    }

    private fun tipo(nome: String) = when (nome.substringAfterLast('.')) {
        "json" -> "application/json; charset=utf-8"
        "png" -> "image/png"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    private fun enviar(troca: HttpExchange, codigo: Int, tipo: String, corpo: ByteArray) {
        troca.responseHeaders.add("Content-Type", tipo)
        troca.sendResponseHeaders(codigo, corpo.size.toLong())
        troca.responseBody.use { it.write(corpo) }
    }
}

fun main(args: Array<String>) {
    val pasta = File(args.getOrElse(0) { "stubs/site/arquivos" })
    val contas = File(args.getOrElse(1) { "stubs/site/contas.properties" })
    SiteFalso(pasta, contas).iniciar()
    println("site falso: https://site.example/app/ (${pasta.path}) e https://projeto.example/eu (${contas.path}), em 127.0.0.1:443")
}
