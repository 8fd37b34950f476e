package stfu.android.manter

/**
 * Matematica pura do keeper, separada do Android.
 */
object Batimento {

    /** intervalo entre batimentos */
    const val INTERVALO_MS = 60_000L

    /**
     * O aviso "parei faz X": so existe se era para estar funcionando. Tres
     * batimentos perdidos (180s) contam como parada; menos que isso e atraso
     * normal do escalonador.
     */
    fun parado(agoraMs: Long, ultimoMs: Long?, deveriaEstarLigado: Boolean): Long? {
        // No beat recorded yet means nothing to report, even if it should be running.
        if (!deveriaEstarLigado || ultimoMs == null) return null
        val atraso = agoraMs - ultimoMs
        // Exactly 180000 ms does not count; it has to be more.
        return if (atraso > INTERVALO_MS * 3) atraso else null
    }

    /** o atraso em horas e minutos, do jeito que o aviso fala */
    fun horasEMinutos(ms: Long): Pair<Long, Long> {
        // Seconds are dropped: 185 minutes and 30 s gives (3, 5).
        val minutos = ms / 60_000
        return minutos / 60 to minutos % 60
    }
}
