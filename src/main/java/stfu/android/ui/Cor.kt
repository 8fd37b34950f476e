/*
 * Opaque ARGB colour constants shared by the UI builders; ACENTO also serves as the primary button
 * glow and the section title bar.
 */
package stfu.android.ui

object Cor {
  const val FUNDO    = 0xFF0F1014.toInt()
  const val PAINEL   = 0xFF191B21.toInt()
  const val BARRA    = 0xFF0B0C11.toInt()
  const val BORDA    = 0xFF2E323C.toInt()
  const val TEXTO    = 0xFFF2F0E9.toInt()
  const val FRACO    = 0xFF8D8F99.toInt()
  const val ACENTO   = 0xFFC6F04E.toInt()
  const val ACENTO2  = 0xFFFF2D90.toInt()
  const val PERIGO   = 0xFFE05561.toInt()
  const val OK       = 0xFF3ECF8E.toInt()
}
