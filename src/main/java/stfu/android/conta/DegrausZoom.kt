package stfu.android.conta

import kotlin.math.abs
import kotlin.math.roundToInt

// Zoom da página do servidor: o app injeta CSS `zoom` no documento, a partir
// de um percentual do mostrador.
// Cada degrau corresponde a um px CSS inteiro (px ÷ densidade), entre o piso de
// 25% e o teto de 150%; o 100% entra sempre.
object DegrausZoom {
    private const val MIN = 25
    private const val MAX = 150

    /** Degraus do mostrador, em ordem crescente. */
    fun degraus(densidade: Float): List<Int> {
        val degraus = mutableSetOf(100)  // o 100% real entra sempre
        var css = 1
        while (true) {
            // With density 2.75: css 1→36, 2→73, 3→109, 4→145, 5→182 stops the loop. Together with
            // 100 the steps are 36, 73, 100, 109, 145.
            val pct = (css * 100.0 / densidade).roundToInt()
            if (pct > MAX) break
            if (pct >= MIN) degraus.add(pct)
            css++
        }
        return degraus.sorted()
    }

    /** Escala do CSS `zoom` pra um percentual do mostrador: px CSS inteiro
     * (valor ÷ densidade), no mínimo 1. No 100% a escala vira exatamente 1.0. */
    fun escala(zoom: Int, densidade: Float): Double {
        // 100 skips rounding, so it is never moved to the nearest whole-px step.
        if (zoom == 100) return 1.0
        // For 73% at density 2.75: 2.0075 rounds to 2 px, giving a scale of 2/2.75 ≈ 0.727.
        val css = maxOf(1, (zoom * densidade / 100.0).roundToInt())
        return css.toDouble() / densidade
    }

    /** O degrau mais próximo do pedido (pode diferir um pouco dele). */
    fun ajustar(zoom: Int, densidade: Float): Int =
        degraus(densidade).minByOrNull { abs(it - zoom) }!!

    /** Anda [passo] degraus a partir do degrau ajustado, sem sair da grade. */
    fun proximo(zoom: Int, densidade: Float, passo: Int): Int {
        val escala = degraus(densidade)
        val atual = ajustar(zoom, densidade)
        // A step past either end stays on the first or last step.
        return escala[(escala.indexOf(atual) + passo).coerceIn(0, escala.lastIndex)]
    }
}
