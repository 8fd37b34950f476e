/*
 * Paints a heart from six strings of seven characters, filling one square cell for each 'X' with a
 * single paint. Cells stay square at the smaller fitting size, and leftover space is split evenly
 * on both sides.
 */
package stfu.android.principal

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Coração de pixels numa grade de 7x6, centrado nos limites do drawable. */
internal class CoracaoDePixel(private val cor: Int) : Drawable() {

    private val pincel = Paint().apply { color = cor }
    private val linhas = arrayOf(".XX.XX.", "XXXXXXX", "XXXXXXX", ".XXXXX.", "..XXX..", "...X...")

    override fun draw(c: Canvas) {
        // Example: bounds 15x13 give min(2.14, 2.17), so a cell is 2.14, the grid is 15 by 12.86,
        // and it is offset down about 0.07.
        val celula = minOf(bounds.width() / 7f, bounds.height() / 6f)
        val x = bounds.left + (bounds.width() - 7 * celula) / 2f
        val y = bounds.top + (bounds.height() - 6 * celula) / 2f
        // +0.5f fecha a emenda entre células vizinhas.
        linhas.forEachIndexed { lin, s ->
            s.forEachIndexed { col, p ->
                if (p == 'X') c.drawRect(
                    x + col * celula, y + lin * celula,
                    x + (col + 1) * celula + 0.5f, y + (lin + 1) * celula + 0.5f,
                    pincel,
                )
            }
        }
    }

    /**
     * Both go to pincel, so they apply to every cell drawn.
     */
    override fun setAlpha(alpha: Int) { pincel.alpha = alpha }
    override fun setColorFilter(filter: ColorFilter?) { pincel.colorFilter = filter }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
