package stfu.android.comunidade

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Estado do plano + limite de cadeiras.
//
// Gratuito fecha em 4 cadeiras; com o plano ilimitado o limite sobe para 8.
// Plano aplica a regra de ilimitado (apoio preenchido, ou papel admin/fundador)
// sobre o perfil devolvido pelo servidor.
object Plano {
    const val LIMITE_FREE = 4

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("comunidade", Context.MODE_PRIVATE)

    /** Ilimitado quando há apoio ou o papel é admin/fundador. */
    fun ehIlimitado(apoio: String?, papel: String?): Boolean =
        !apoio.isNullOrBlank() || papel == "admin" || papel == "fundador"

    /** 8 com o plano, 4 sem. */
    fun limite(ctx: Context): Int = if (prefs(ctx).getBoolean("ilimitado", false)) 8 else LIMITE_FREE

    private var ultimaConsulta = 0L
    private const val INTERVALO_MS = 60_000L  // no máximo uma consulta por minuto

    /**
     * Consulta o plano no servidor (em segundo plano, best-effort — sem rede o
     * último estado conhecido vale) e chama [mudou] quando ele virou.
     */
    fun atualizar(ctx: Context, site: String, token: String, mudou: () -> Unit) {
        val agora = System.currentTimeMillis()
        // Stamped before the request runs, so a failed or refused lookup also waits a full minute
        // before another try.
        if (agora - ultimaConsulta < INTERVALO_MS) return
        ultimaConsulta = agora
        // The thread only keeps the application context, not the caller's.
        val appCtx = ctx.applicationContext
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = URL("$site/eu").openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000; conn.readTimeout = 15_000
                conn.setRequestProperty("Authorization", "Bearer $token")
                // Any status other than 200 leaves the stored flag untouched.
                if (conn.responseCode != 200) return@Thread
                val perfil = LeitorSessao.resumo(
                    conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)) ?: return@Thread
                val novo = ehIlimitado(perfil.apoio, perfil.papel)
                val p = prefs(appCtx)
                // mudou runs only when the flag actually flips, and it runs on this background
                // thread, not the caller's.
                if (p.getBoolean("ilimitado", false) != novo) {
                    // A profile that cannot be read returns earlier, so it never clears an
                    // existing unlimited flag.
                    p.edit().putBoolean("ilimitado", novo).apply()
                    mudou()
                }
            } catch (_: IOException) { /* segue com o último estado conhecido */ }
            finally { conn?.disconnect() }
        }.start()
    }
}
