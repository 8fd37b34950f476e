/*
 * Paints a bitmap cover-style into its bounds, cropping the centred excess so the image keeps its
 * aspect ratio, then covers the canvas with the veil colour. The source rectangle is recomputed on
 * each draw into one reused Rect. Alpha and colour filter reach only the bitmap through the single
 * Paint, not the veil.
 */
package stfu.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class ChapaDrawable(
  private val bitmap: Bitmap,
  private val veu: Int,
) : Drawable() {
  private val pincel = Paint(Paint.FILTER_BITMAP_FLAG)
  private val origem = Rect()

  override fun draw(canvas: Canvas) {
    val destino = bounds
    if (destino.isEmpty) return

    // encaixa sem deformar: recorta a fonte no excedente, no mesmo centro
    val fator = maxOf(
      destino.width() / bitmap.width.toFloat(),
      destino.height() / bitmap.height.toFloat(),
    )
    // Example: with 200x100 bounds and a 100x100 bitmap, fator is 2, so w=100, h=50, y=25, and the
    // middle band is drawn.
    val w = (destino.width()  / fator).toInt().coerceAtMost(bitmap.width)
    val h = (destino.height() / fator).toInt().coerceAtMost(bitmap.height)
    val x = (bitmap.width  - w) / 2
    val y = (bitmap.height - h) / 2
    origem.set(x, y, x + w, y + h)

    canvas.drawBitmap(bitmap, origem, destino, pincel)
    canvas.drawColor(veu)
  }

  override fun setAlpha(alpha: Int)               { pincel.alpha = alpha }
  override fun setColorFilter(filtro: ColorFilter?) { pincel.colorFilter = filtro }
  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int                  = PixelFormat.OPAQUE
  override fun getIntrinsicWidth(): Int           = -1
  override fun getIntrinsicHeight(): Int          = -1
}
