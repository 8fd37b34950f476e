/*
 * Button styles, each pairing a texture drawable with the alpha of its dark veil and an optional
 * text glow colour.
 */
package stfu.android.ui

import stfu.android.R

enum class Chapa     (val textura: Int, val escurecer: Int, val brilho: Int?) {
  PRIMARIO(R.drawable.btn_verde,    escurecer = 150, brilho = Cor.ACENTO),
  NORMAL  (R.drawable.btn_cinza,    escurecer = 110, brilho = null),
  PERIGO  (R.drawable.btn_vermelho, escurecer = 120, brilho = 0xFFFF3B30.toInt()),
}
