package stfu.android.principal

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import stfu.android.R
import stfu.android.comunidade.ComunidadeActivity
import stfu.android.comunidade.GuardaSessao
import stfu.android.comunidade.LeitorSessao
import stfu.android.comunidade.ResumoPerfil
import stfu.android.comunidade.Sessao
import stfu.android.ui.Chapa
import stfu.android.ui.Cor
import stfu.android.ui.MATCH
import stfu.android.ui.WRAP
import stfu.android.ui.botao
import stfu.android.ui.cantos
import stfu.android.ui.dp
import stfu.android.ui.dpf

private const val SITE = "https://projeto.example"

/**
 * O botão de perfil da barra: a foto (ou a inicial) de quem entrou na Comunidade, ou a marca de
 * visitante. O toque abre o painel do perfil, com entrar/sair, a Comunidade e as configurações.
 */
class BotaoPerfil(private val app: PrincipalActivity, private val fundo: ExecutorService) : FrameLayout(app) {

    private val letra = TextView(app).apply {
        gravity = Gravity.CENTER
        typeface = Typeface.DEFAULT_BOLD
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
    }
    private val foto = ImageView(app).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    /** O endereço do avatar pintado (ou pedido) agora. */
    private var avatar: String? = null

    init {
        addView(letra, LayoutParams(MATCH, MATCH))
        addView(foto, LayoutParams(MATCH, MATCH))
        cantos(app.dpf(14.5f))
        contentDescription = app.getString(R.string.barra_perfil)
        setOnClickListener { abrirPainel() }
    }

    fun pintar() {
        val sessao = GuardaSessao(app).ler()
        val entrou = sessao != null
        letra.text = sessao?.nome?.take(1)?.uppercase() ?: "?"
        letra.setTextColor(if (entrou) Cor.BARRA else Cor.FRACO)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (entrou) Cor.ACENTO else Cor.PAINEL)
            setStroke(app.dp(1), Cor.BORDA)
        }
        if (sessao?.avatar == avatar) return
        // The initial shows until the avatar arrives.
        avatar = sessao?.avatar
        foto.setImageDrawable(null)
        val endereco = avatar ?: return
        fundo.execute {
            val bitmap: Bitmap? = try {
                URL(endereco).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
            app.runOnUiThread { if (avatar == endereco) foto.setImageBitmap(bitmap) }
        }
    }

    private fun abrirPainel() {
        val sessao = GuardaSessao(app).ler()
        val corpo = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(app.dp(20), app.dp(12), app.dp(20), app.dp(8))
        }
        val dialogo = AlertDialog.Builder(app)
            .setTitle(sessao?.nome ?: app.getString(R.string.perfil_visitante))
            .setView(corpo)
            .show()
        fun acao(texto: Int, chapa: Chapa = Chapa.NORMAL, aoTocar: () -> Unit) = corpo.addView(
            app.botao(app.getString(texto), chapa) { dialogo.dismiss(); aoTocar() },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = app.dp(6) },
        )
        if (sessao == null) {
            corpo.addView(linha(app.getString(R.string.perfil_sem_login)))
            acao(R.string.perfil_entrar, Chapa.PRIMARIO) { app.abrirComunidade(ComunidadeActivity.ENTRAR) }
        } else {
            val resumo = linha(app.getString(R.string.perfil_carregando))
            corpo.addView(resumo)
            fundo.execute { lerResumo(sessao, resumo) }
            acao(R.string.perfil_sair) { app.abrirComunidade(ComunidadeActivity.SAIR) }
        }
        acao(R.string.perfil_comunidade) { app.abrirComunidade(null) }
        acao(R.string.perfil_configuracoes) { app.abrirConfiguracoes() }
    }

    /** Pede o resumo ao servidor com o token da sessão; um token recusado tira a sessão do aparelho. */
    private fun lerResumo(sessao: Sessao, onde: TextView) {
        val texto = try {
            val conexao = (URL("$SITE/eu").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer ${sessao.token}")
            }
            when (conexao.responseCode) {
                200 -> LeitorSessao.resumo(conexao.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8))
                    ?.let { descrever(it) } ?: app.getString(R.string.perfil_servidor_fora)
                401, 403 -> {
                    GuardaSessao(app).gravar(null)
                    app.getString(R.string.perfil_venceu)
                }
                else -> app.getString(R.string.perfil_servidor_fora)
            }
        } catch (e: IOException) {
            app.getString(R.string.perfil_servidor_fora)
        }
        app.runOnUiThread {
            onde.text = texto
            pintar()
        }
    }

    private fun descrever(r: ResumoPerfil) = listOfNotNull(
        app.getString(R.string.perfil_reputacao, r.reputacao),
        app.getString(R.string.perfil_negociacoes, r.negociacoes),
        if (r.emAndamento > 0) app.getString(R.string.perfil_em_andamento, r.emAndamento)
        else app.getString(R.string.perfil_sem_negocio),
        app.getString(R.string.perfil_amigos, r.amigos),
        // criado_em vem em segundos (Unix).
        r.criadoEm?.let {
            app.getString(R.string.perfil_desde,
                SimpleDateFormat(app.getString(R.string.data_curta), Locale.getDefault()).format(Date(it * 1000)))
        },
    ).joinToString("\n")

    private fun linha(t: String) = TextView(app).apply {
        text = t
        setTextColor(Cor.FRACO)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setPadding(0, 0, 0, app.dp(6))
    }
}

/**
 * A null destination sends no extra, so the community screen opens with no page chosen.
 */
internal fun Context.abrirComunidade(destino: String?) {
    val intent = Intent(this, ComunidadeActivity::class.java)
    if (destino != null) intent.putExtra(ComunidadeActivity.DESTINO, destino)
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
        setOnClickListener { abrirComunidade(ComunidadeActivity.APOIAR) }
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
 * be shared. The beat grows to 1.22, returns to 1, pulses to 1.14, then ends at rest at 1.
 */
private fun batida() = arrayOf(
    Keyframe.ofFloat(0f, 1f),
    Keyframe.ofFloat(0.333f, 1.22f),
    Keyframe.ofFloat(0.667f, 1f),
    Keyframe.ofFloat(0.833f, 1.14f),
    Keyframe.ofFloat(1f, 1f),
)
