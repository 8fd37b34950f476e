package stfu.android.principal

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import stfu.android.R
import stfu.android.comunidade.ComunidadeActivity
import stfu.android.ui.dp
import stfu.android.ui.dpf

private const val SITE = "https://projeto.example"

/**
 * A null destination sends no extra, so the community screen opens with no page chosen.
 */
internal fun Context.abrirComunidade(destino: String?) {
    val intent = Intent(this, ComunidadeActivity::class.java)
    if (destino != null) intent.putExtra("destino", destino)
    startActivity(intent)
}

/**
 * Botão de apoio da barra: um coração de pixels que bate de tempos em tempos
 * ao lado do texto; o toque abre a comunidade na página de apoio.
 */
fun Context.botaoDoe(): View {

    // Degradê por baixo e um miolo escuro semitransparente por cima, recuado 2dp:
    // o degradê só aparece como borda.
    val corpo = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF7BFFC0.toInt(), 0xFF16A35D.toInt(), 0xFF0B5C34.toInt())).apply {
        cornerRadius = dpf(8f)
    }
    val brilho = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x99062E1B.toInt(), 0xD903180E.toInt())).apply {
        cornerRadius = dpf(6f)
    }
    // Layer 1 is the dark center. Insetting it 2dp on every side leaves the gradient showing only
    // as a border ring.
    val anel = LayerDrawable(arrayOf(corpo, brilho)).apply { setLayerInset(1, dp(2), dp(2), dp(2), dp(2)) }

    val coracao = ImageView(this).apply { setImageDrawable(CoracaoDePixel(0xFFFF2D3F.toInt())) }

    val botao = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = anel
        setPadding(dp(12), dp(7), dp(13), dp(7))
        contentDescription = getString(R.string.barra_doe_descricao)
        isClickable = true
        isFocusable = true
        addView(coracao, LinearLayout.LayoutParams(dp(15), dp(13)).apply { rightMargin = dp(7) })
        addView(TextView(context).apply {
            text = getString(R.string.barra_doe)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.04f
            // Brilho difuso em volta do texto.
            setShadowLayer(dpf(6f), 0f, 0f, 0xB378FFBE.toInt())
        })
        setOnClickListener { abrirComunidade("apoiar") }
    }

    // Uma batida a cada 2,6 s, só enquanto o botão está visível e a janela em
    // foco; a primeira vem 1,6 s depois de a janela ganhar o foco.
    val batida = ObjectAnimator.ofPropertyValuesHolder(
        coracao,
        PropertyValuesHolder.ofKeyframe(View.SCALE_X, *batida()),
        PropertyValuesHolder.ofKeyframe(View.SCALE_Y, *batida()),
    ).apply {
        // 624 ms is 24% of the 2600 ms interval, so the heart rests for most of each cycle.
        duration = 624
    }
    val proxima = object : Runnable {
        override fun run() {
            // The loop stops by not reposting once the button is hidden or loses focus. A focus
            // change restarts it.
            if (botao.isShown && botao.hasWindowFocus()) {
                batida.start()
                botao.postDelayed(this, 2600)
            }
        }
    }
    botao.viewTreeObserver.addOnWindowFocusChangeListener { emFoco ->
        botao.removeCallbacks(proxima)
        // The animator is cancelled on focus loss so the heart does not stay scaled mid-beat.
        if (emFoco) botao.postDelayed(proxima, 1600) else batida.cancel()
    }
    return botao
}

/**
 * Each PropertyValuesHolder gets a fresh array because Keyframe objects are mutable and should not
 * be shared. The beat grows to 1.22, returns to 1, then ends at 1.14.
 */
private fun batida() = arrayOf(
    Keyframe.ofFloat(0f, 1f),
    Keyframe.ofFloat(0.333f, 1.22f),
    Keyframe.ofFloat(0.667f, 1f),
    Keyframe.ofFloat(1f, 1.14f),
)
