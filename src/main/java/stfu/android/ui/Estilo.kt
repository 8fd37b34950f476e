package stfu.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale

val TITULO: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

fun Context.dp(valor: Int): Int                = (valor * resources.displayMetrics.density).toInt()
fun Context.dpf(valor: Float): Float           = valor * resources.displayMetrics.density

val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
val WRAP  = LinearLayout.LayoutParams.WRAP_CONTENT

// cache: o bitmap é lido uma vez e reaproveitado por todos os botões
private val cacheTextura = HashMap<Int, Bitmap>()

/**
 * The map is keyed by resource id and never evicted, so every texture decoded stays in memory for
 * the whole process.
 */
private fun Context.textura(id: Int): Bitmap =
  cacheTextura.getOrPut(id) { BitmapFactory.decodeResource(resources, id) }

/** Recorta a view em bordas arredondadas — nas crianças também. */
fun View.cantos(raioPx: Float) {
  outlineProvider = object : ViewOutlineProvider() {
    override fun getOutline(view: View, out: Outline) {
      out.setRoundRect(0, 0, view.width, view.height, raioPx)
    }
  }
  clipToOutline = true
}

/**
 * Botão de texto sobre a própria textura: a imagem ocupa o lugar do fundo, o
 * texto entra por cima, com brilho quando a chapa tem um.
 */
fun Context.botao(
  texto: String,
  chapa: Chapa = Chapa.NORMAL,
  compacto: Boolean = false,
  aoTocar: () -> Unit,
) = TextView(this).apply {
  text = texto
  gravity = Gravity.CENTER
  // Only the plain chapa gets slightly off-white text; the others use pure white.
  setTextColor(if (chapa == Chapa.NORMAL) 0xFFE8E6DF.toInt() else Color.WHITE)
  setTextSize(TypedValue.COMPLEX_UNIT_SP, if (compacto) 13f else 14f)
  typeface = Typeface.DEFAULT_BOLD
  letterSpacing = if (chapa == Chapa.PRIMARIO) 0.06f else 0.02f

  // respiro para o texto não encostar na borda
  val h = if (compacto) 11 else 14
  setPadding(dp(h), dp(if (compacto) 5 else 9), dp(h), dp(if (compacto) 5 else 9))

  // The veil colour uses the chapa's escurecer as alpha over a near-black tone.
  background = ChapaDrawable(textura(chapa.textura), Color.argb(chapa.escurecer, 6, 8, 4))
  // A shadow with zero offset acts as a glow around the text.
  chapa.brilho?.let { setShadowLayer(dpf(5f), 0f, 0f, it) }
  cantos(dpf(6f))

  isClickable = true
  isFocusable = true
  setOnClickListener { aoTocar() }
}

/** Tarja de seção sem fundo: barra marcante + título em caixa-alta. */
fun Context.tituloSecao(texto: String): View = LinearLayout(this).apply {
  gravity = Gravity.CENTER_VERTICAL
  setPadding(dp(16), dp(22), dp(16), dp(10))
  addView(View(context).apply { setBackgroundColor(Cor.ACENTO) }, LinearLayout.LayoutParams(dp(3), dp(18)))
  addView(TextView(context).apply {
    text = texto.uppercase()
    typeface = TITULO
    setTextColor(Cor.TEXTO)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
    letterSpacing = 0.08f
    setPadding(dp(10), 0, 0, 0)
  })
}

/** Cápsula: texto em caixa-alta com contorno, sobre fundo escuro translúcido. */
fun Context.pilula(texto: String) = TextView(this).apply {
  text = texto.uppercase()
  setTextColor(Cor.TEXTO)
  setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
  letterSpacing = 0.08f
  setPadding(dp(7), dp(2), dp(7), dp(2))
  background = GradientDrawable().apply {
    setColor(Color.argb(170, 10, 11, 15))
    cornerRadius = dpf(9f)
    setStroke(dp(1), Cor.BORDA)
  }
}

/** Uma linha de aviso em cinza, no lugar de uma lista que não veio (Início e Biblioteca). */
fun Context.aviso(t: String) = TextView(this).apply {
  text = t
  setTextColor(Cor.FRACO)
  textSize = 13f
  setPadding(dp(4), 0, 0, dp(10))
}

/** Superfície de painel: fundo liso com borda sutil, quase plana. */
fun Context.painel() = GradientDrawable().apply {
  setColor(Cor.PAINEL)
  cornerRadius = dpf(10f)
  setStroke(dp(1), Cor.BORDA)
}

/**
 * The original padding is captured once, before any insets, so repeated inset passes add to it
 * instead of piling up.
 */
fun View.respeitarBarrasDoSistema() {
  val topo     = paddingTop
  val fundo    = paddingBottom
  val esquerda = paddingLeft
  val direita  = paddingRight
  ViewCompat.setOnApplyWindowInsetsListener(this) { view, inset ->
    val areas = inset.getInsets(
      WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
    )
    view.setPadding(
      esquerda + areas.left, topo + areas.top, direita + areas.right, fundo + areas.bottom
    )
    // Returning the insets unconsumed lets child views still receive them.
    inset
  }
  // Forces an inset pass in case the view is already attached and missed the first one.
  ViewCompat.requestApplyInsets(this)
}

/** Idioma do conteúdo; cai no português quando o do aparelho não é inglês nem espanhol. */
val IDIOMA_DO_CONTEUDO: String
  get() = when (Locale.getDefault().language) {
    "en" -> "en"
    "es" -> "es"
    else -> "pt"
  }
