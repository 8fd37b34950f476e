/*
 * Builds and runs the app's only screen: a root column of top bar, one-pixel divider and a content
 * stage, with a draggable floating button layered above it. Tabs are keyed by string, either the
 * two fixed keys or a game id. abaAtual names the visible tab and telaAtual resolves it, falling
 * back to the home screen. All navigation goes through mostrar, which hides the current screen,
 * destroys or keeps a game screen depending on its stored keep-alive flag, restacks the stage,
 * then repaints the tabs and control visibility. Opening or removing game screens is followed by
 * atualizarManterAtivo, which turns the keep-alive service on or off from the account total.
 */
package stfu.android.principal

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import stfu.android.R
import stfu.android.atualizacao.Atualizador
import stfu.android.comunidade.ComunidadeActivity
import stfu.android.config.ConfigRepo
import stfu.android.config.MAX_CONTAS
import stfu.android.manter.Batimento
import stfu.android.manter.EstadoManter
import stfu.android.manter.ManterAtivoService
import stfu.android.perfis.CofrePerfis
import stfu.android.site.Jogo
import stfu.android.ui.Cor
import stfu.android.ui.MATCH
import stfu.android.ui.WRAP
import stfu.android.ui.botao
import stfu.android.ui.dp
import stfu.android.ui.dpf
import stfu.android.ui.respeitarBarrasDoSistema

/**
 * A tela única do app. Estrutura:
 *  - Barra superior: logo, botão Doe, botão do Chat e botão de perfil.
 *  - Abas: Início, Biblioteca e uma por jogo adicionado.
 *  - Área do conteúdo: a tela da aba atual. Jogos com "manter ativo" ficam
 *    no palco por baixo, mesmo fora da aba, só invisíveis.
 *  - Botão flutuante do logo de sangue: arrastável, aparece nas telas de
 *    jogo e alterna a barra e os controles do jogo. Posição guardada.
 */
class PrincipalActivity : AppCompatActivity() {

    /**
     * Created in onCreate from filesDir and read again on each use, so every tab repaint or
     * navigation sees the latest stored config; the getter is public but only this class can
     * assign it.
     */
    lateinit var repo: ConfigRepo
        private set
    /**
     * Four-thread pool shared with BotaoPerfil and Atualizador; onDestroy stops it with
     * shutdownNow, so any work still queued then is dropped.
     */
    val fundo: ExecutorService = Executors.newFixedThreadPool(4)

    private lateinit var abas: LinearLayout
    private lateinit var barra: View
    private lateinit var risco: View
    private lateinit var palco: FrameLayout
    private lateinit var botaoPerfil: BotaoPerfil
    private lateinit var telaInicio: TelaInicio
    private lateinit var telaBiblioteca: TelaBiblioteca
    /**
     * Holds only game screens currently open or kept alive, keyed by game id; an entry is removed
     * whenever its screen is destroyed.
     */
    private val telasDeJogo = LinkedHashMap<String, TelaJogo>()
    private var abaAtual = INICIO
    private lateinit var botaoFlutuante: View
    /**
     * Last value given to mostrarControles; a plain tap on the floating button flips it.
     */
    private var controlesAVista = false   // estado do flutuante (alternar)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Must exist before mostrar(INICIO) below, because pintarAbas reads the game list from it.
        repo = ConfigRepo(filesDir)

        window.decorView.setBackgroundColor(Cor.FUNDO)

        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Cor.BARRA)
        }
        barra = montarBarra()
        raiz.addView(barra)
        risco = View(this).apply { setBackgroundColor(Cor.BORDA) }
        raiz.addView(risco, LinearLayout.LayoutParams(MATCH, dp(1)))
        palco = FrameLayout(this).apply { setBackgroundColor(Cor.FUNDO) }
        // Height 0 with weight 1 makes the stage fill whatever the bar and divider leave, so it
        // grows when they are set to GONE.
        raiz.addView(palco, LinearLayout.LayoutParams(MATCH, 0, 1f))

        // Camada: o conteúdo + o botão flutuante por cima.
        val camada = FrameLayout(this)
        camada.addView(raiz, FrameLayout.LayoutParams(MATCH, MATCH))
        // Added after raiz so it draws above the content; the bottom-right margins are only the
        // default until a saved position is applied.
        botaoFlutuante = montarBotaoFlutuante()
        camada.addView(
            botaoFlutuante,
            FrameLayout.LayoutParams(dp(46), dp(46), Gravity.END or Gravity.BOTTOM).apply {
                rightMargin = dp(14); bottomMargin = dp(18)
            },
        )
        camada.respeitarBarrasDoSistema()
        setContentView(camada)

        // Created only after the bar, tabs and floating button exist, since mostrar touches abas,
        // barra, risco and botaoFlutuante, and lateinit fields would throw if unset.
        telaInicio = TelaInicio(this)
        telaBiblioteca = TelaBiblioteca(this)
        mostrar(INICIO)

        // confere atualização em segundo plano
        Atualizador(this).conferir(fundo)

        // voltar navega entre as telas antes de sair do app
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The current screen gets the first chance to consume back; if it does not, any
                // tab other than home returns to home, and back on home closes the activity.
                if (telaAtual().voltar()) return
                if (abaAtual != INICIO) mostrar(INICIO) else finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Everything is repainted from stored state on each resume, so changes made while the
        // activity was away show up.
        pintarAbas()
        botaoPerfil.pintar()
        telaAtual().aoMostrar()
        avisarSeManterParou()
    }

    // ---------- barra superior e abas ----------

    private fun montarBarra(): View {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // linha principal da barra
        val linha = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(3), dp(8), dp(1))
        }
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.logo_sangue)
            adjustViewBounds = true
            contentDescription = "STFU"
            setOnClickListener { mostrar(INICIO) }
        }
        linha.addView(logo, LinearLayout.LayoutParams(WRAP, dp(26)))
        // The weighted empty view takes the free width, pushing the following buttons to the right
        // edge.
        linha.addView(View(this), LinearLayout.LayoutParams(0, dp(1), 1f))

        linha.addView(botaoDoe(), LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = dp(6) })

        linha.addView(
            botao(getString(R.string.barra_chat)) {
                startActivity(Intent(this, ComunidadeActivity::class.java))
            },
            LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = dp(6) },
        )

        botaoPerfil = BotaoPerfil(this, fundo).also {
            linha.addView(it, LinearLayout.LayoutParams(dp(29), dp(29)))
        }
        col.addView(linha, LinearLayout.LayoutParams(MATCH, WRAP))

        // fileira de abas
        abas = LinearLayout(this).apply {
            gravity = Gravity.BOTTOM
            setPadding(dp(8), 0, dp(8), dp(3))
        }
        // The tab row scrolls sideways, so many added games do not squeeze the tabs.
        col.addView(
            HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(abas) },
            LinearLayout.LayoutParams(MATCH, WRAP),
        )
        return col
    }

    // ---------- botão flutuante (logo de sangue) ----------

    private fun montarBotaoFlutuante(): View = ImageView(this).apply {
        setImageResource(R.drawable.logo_sangue)
        adjustViewBounds = false
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setPadding(dp(7), dp(7), dp(7), dp(7))
        contentDescription = getString(R.string.flutuante_abrir)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.argb(232, 11, 12, 17))
            setStroke(dp(1), Cor.BORDA)
        }
        elevation = dpf(8f)
        alpha = 0.92f
        // Visibility is set afterwards only by mostrarControles.
        visibility = View.GONE   // só aparece nas telas de jogo
        arrastavel(this)
    }

    /** Arrasta o botão; um toque (sem arrastar) alterna os controles. */
    @SuppressLint("ClickableViewAccessibility")
    private fun arrastavel(botao: View) {
        // Position is stored as fractions fx and fy of the free space in the parent, so it
        // survives size and rotation changes.
        val prefs = getSharedPreferences("flutuante", MODE_PRIVATE)
        // Finger movement up to this many pixels still counts as a tap.
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        var arrastou = false
        // ex and ey are the raw screen coordinates at touch down; ox and oy are the button's
        // position at that moment.
        var ex = 0f; var ey = 0f; var ox = 0f; var oy = 0f

        fun aplicarGuardado() {
            val pai = botao.parent as? View ?: return
            val fx = prefs.getFloat("fx", -1f); val fy = prefs.getFloat("fy", -1f)
            if (fx < 0 || fy < 0) return   // sem posição guardada → fica no canto padrão
            // Worked example: fx 0.5, parent width 1080 and button width 138 give x = 0.5 × 942 =
            // 471; coerceAtLeast(0) keeps the range from going negative in a narrow parent.
            botao.x = fx.coerceIn(0f, 1f) * (pai.width - botao.width).coerceAtLeast(0)
            botao.y = fy.coerceIn(0f, 1f) * (pai.height - botao.height).coerceAtLeast(0)
        }
        // reaplica a posição guardada a cada mudança de layout, exceto logo
        // depois de um arrasto.
        botao.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            botao.post { if (!arrastou) aplicarGuardado() }
        }
        // The persistent listener above reapplies the position on later layouts; this covers the
        // first placement, applying now if layout is already done, or else through a listener that
        // removes itself after one call.
        if (botao.isLaidOut && !botao.isLayoutRequested) aplicarGuardado()
        else botao.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, orr: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this); aplicarGuardado()
            }
        })

        // Returning true for down, move and up keeps the rest of the gesture coming to this
        // listener; other actions return false.
        botao.setOnTouchListener { v, ev ->
            val pai = v.parent as View
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { arrastou = false; ex = ev.rawX; ey = ev.rawY; ox = v.x; oy = v.y }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - ex; val dy = ev.rawY - ey
                    // Example with slop 24: dx 15 and dy 20 give a distance of 25, so dragging
                    // starts; it then stays on until the next touch down.
                    if (!arrastou && Math.hypot(dx.toDouble(), dy.toDouble()) > slop) arrastou = true
                    if (arrastou) {
                        // Moving relative to the touch-down position avoids a jump under the
                        // finger; clamping keeps the button inside the parent.
                        v.x = (ox + dx).coerceIn(0f, (pai.width - v.width).toFloat())
                        v.y = (oy + dy).coerceIn(0f, (pai.height - v.height).toFloat())
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (arrastou) {
                        // Example: x 471 with 942 free pixels stores 0.5; coerceAtLeast(1) avoids
                        // dividing by zero when the button is as wide as its parent.
                        val fx = v.x / (pai.width - v.width).coerceAtLeast(1)
                        val fy = v.y / (pai.height - v.height).coerceAtLeast(1)
                        // guarda a posição como fração do pai e apaga as chaves antigas x/y
                        prefs.edit().putFloat("fx", fx).putFloat("fy", fy).remove("x").remove("y").apply()
                    } else {
                        // Only reached when movement stayed within slop.
                        mostrarControles(!controlesAVista)   // toque simples alterna
                    }
                }
                else -> return@setOnTouchListener false
            }
            true
        }
    }

    /**
     * true locks to landscape while still following the sensor; false frees the orientation again.
     */
    fun deitar(deitado: Boolean) {
        requestedOrientation = if (deitado) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /** Mostra/oculta os controles da tela de jogo atual (e a barra de navegação). */
    fun mostrarControles(aVista: Boolean) {
        controlesAVista = aVista
        // Any key other than the two fixed ones counts as a game tab.
        val emJogo = abaAtual != INICIO && abaAtual != BIBLIOTECA
        // em jogo, a barra só aparece com os controles à vista
        barra.visibility = if (emJogo && !aVista) View.GONE else View.VISIBLE
        // The divider always follows the bar.
        risco.visibility = barra.visibility
        // gatilhos da TelaJogo: aparecem quando a barra aparece
        (telaAtual() as? TelaJogo)?.mostrarControles(!emJogo || aVista)
        // The floating button exists only on game tabs and is the way to bring the hidden bar
        // back.
        botaoFlutuante.visibility = if (emJogo) View.VISIBLE else View.GONE
        botaoFlutuante.contentDescription = getString(
            if (aVista) R.string.flutuante_fechar else R.string.flutuante_abrir
        )
    }

    fun pintarAbas() {
        // The whole row is rebuilt on each call, so the highlighted tab and the live dots follow
        // abaAtual and telasDeJogo.
        abas.removeAllViews()
        // A lambda, so each tab gets its own LayoutParams instance.
        val margem = { LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = dp(3) } }
        abas.addView(aba(getString(R.string.aba_inicio), INICIO, null), margem())
        abas.addView(aba(getString(R.string.aba_biblioteca), BIBLIOTECA, null), margem())
        // vivo is true while a screen exists for that game; the fixed tabs pass null and get no
        // dot.
        repo.ler().jogos.forEach { j ->
            abas.addView(
                aba(j.nome, j.id, vivo = telasDeJogo.containsKey(j.id)),
                margem(),
            )
        }
    }

    private fun aba(texto: String, chave: String, vivo: Boolean?): View {
        val ativa = chave == abaAtual
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(11), dp(5), dp(11), dp(5))
            background = GradientDrawable().apply {
                cornerRadius = dpf(7f)
                if (ativa) {
                    setColor(Cor.PAINEL); setStroke(dp(1), Cor.ACENTO)
                } else {
                    setColor(Color.TRANSPARENT)
                }
            }
            // bolinha das abas de jogo: acesa quando a tela do jogo está aberta
            if (vivo != null) {
                addView(View(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(if (vivo) Cor.OK else 0xFF3A3F4F.toInt())
                    }
                }, LinearLayout.LayoutParams(dp(7), dp(7)).apply { rightMargin = dp(6) })
            }
            addView(TextView(context).apply {
                // Example: a 25-character name shows its first 20 characters plus an ellipsis; a
                // name of up to 22 characters is left whole.
                text = if (texto.length > 22) texto.take(20) + "…" else texto
                setTextColor(if (ativa) Cor.TEXTO else Cor.FRACO)
                textSize = 12.5f
                if (ativa) setTypeface(typeface, Typeface.BOLD)
            })
            setOnClickListener {
                // Game tabs go through abrirJogo so the support check and screen creation run.
                if (chave == INICIO || chave == BIBLIOTECA) mostrar(chave)
                else abrirJogo(chave)
            }
        }
    }

    // ---------- navegação entre telas ----------

    private fun telaAtual(): Tela = when (abaAtual) {
        // Also reached when abaAtual is a game id without a screen, as right after removerJogo.
        INICIO -> telaInicio
        BIBLIOTECA -> telaBiblioteca
        else -> telasDeJogo[abaAtual] ?: telaInicio
    }

    fun mostrar(chave: String) {
        val visivelAntes = telaAtual()
        // Hidden before being detached from the stage.
        visivelAntes.aoEsconder()
        palco.removeAllViews()

        // Sair de um jogo SEM "manter ativo" destrói a tela dele. Com
        // "manter ativo" ela segue viva, em segundo plano.
        if (visivelAntes is TelaJogo && abaAtual != chave) {
            // A null config means the game was removed; when chave equals abaAtual, the same game
            // is shown again and nothing is destroyed.
            val conf = repo.ler().jogo(abaAtual)
            if (conf == null || !conf.manterAtivo) {
                visivelAntes.destruir()
                telasDeJogo.remove(abaAtual)
                atualizarManterAtivo()
            }
        }
        abaAtual = chave
        val tela = telaAtual()

        // telas de jogo com manter ativo ficam por baixo no palco, invisíveis
        telasDeJogo.forEach { (_, tj) ->
            if (tj !== tela && tj.mantendo) {
                (tj.raiz.parent as? ViewGroup)?.removeView(tj.raiz)
                // Detached from any earlier parent, then added before the visible screen, so it
                // stays underneath; INVISIBLE keeps it laid out, unlike GONE.
                tj.raiz.visibility = View.INVISIBLE
                palco.addView(tj.raiz, FrameLayout.LayoutParams(MATCH, MATCH))
            }
        }
        (tela.raiz.parent as? ViewGroup)?.removeView(tela.raiz)
        tela.raiz.visibility = View.VISIBLE
        // Added last, so it sits on top of the kept-alive screens.
        palco.addView(tela.raiz, FrameLayout.LayoutParams(MATCH, MATCH))
        // fora do jogo, a orientação volta a ser livre
        val ehJogo = tela is TelaJogo
        if (!ehJogo) deitar(false)
        tela.aoMostrar()
        // Runs after abaAtual changes so the highlight moves; on a game tab the next call hides
        // the bar until the floating button is tapped.
        pintarAbas()
        // fora do jogo os controles ficam à vista
        mostrarControles(!ehJogo)
    }

    // ---------- mutations (notificam as telas depois) ----------

    fun abrirJogo(id: String): Boolean {
        // Without support, a dialog offers to open the WebView store page and nothing opens.
        if (!CofrePerfis.suporta()) { mostrarRecusa(); return false }
        // An id missing from config returns false without changing the screen.
        val conf = repo.ler().jogo(id) ?: return false
        // An existing screen is reused, so a kept-alive game keeps its state.
        if (id !in telasDeJogo) telasDeJogo[id] = TelaJogo(this, conf.id)
        mostrar(id)
        // Runs after mostrar, because the new screen may now be keeping its game alive.
        atualizarManterAtivo()
        return true
    }

    fun adicionarEAbrir(j: Jogo) {
        // A game already in config opens directly, without asking for an account count.
        if (repo.ler().jogo(j.id) != null) {
            abrirJogo(j.id)
            return
        }
        // The account count is limited to 1 through MAX_CONTAS and starts at 4.
        val seletor = NumberPicker(this).apply {
            minValue = 1
            maxValue = MAX_CONTAS
            value = 4
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.quantas_contas_titulo, j.nome))
            .setMessage(getString(R.string.quantas_contas_texto))
            .setView(seletor)
            .setNegativeButton(getString(R.string.cancelar), null)
            .setPositiveButton(getString(R.string.adicionar)) { _, _ ->
                repo.gravar(repo.ler().adicionarJogo(j.id, j.nome, j.url, seletor.value))
                // The game is saved and its tab painted before abrirJogo, so the tab remains even
                // if opening is refused.
                pintarAbas()
                abrirJogo(j.id)
            }.show()
    }

    fun removerJogo(id: String) {
        val j = repo.ler().jogo(id) ?: return
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.remover_jogo_titulo, j.nome))
            .setMessage(getString(R.string.remover_jogo_texto))
            .setNegativeButton(getString(R.string.cancelar), null)
            .setPositiveButton(getString(R.string.remover)) { _, _ ->
                telasDeJogo.remove(id)?.destruir()
                // The screen is destroyed before the config entry is removed.
                repo.gravar(repo.ler().removerJogo(id))
                atualizarManterAtivo()
                // abaAtual may still be the removed id here; since its screen is gone, telaAtual
                // returns home, so mostrar does not try to destroy it again.
                mostrar(BIBLIOTECA)
            }.show()
    }

    fun mostrarRecusa() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.recusa_titulo))
            .setMessage(getString(R.string.recusa_texto))
            .setNegativeButton(getString(R.string.recusa_agora_nao), null)
            .setPositiveButton(getString(R.string.recusa_atualizar)) { _, _ -> abrirLojaDoWebView() }
            .show()
    }

    private fun abrirLojaDoWebView() {
        try {
            // The market: scheme needs a store app; if none handles it, the web page is opened
            // instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")))
        }
    }

    // ---------- perfis com manter ativo ----------

    /** Soma as contas das telas de jogo que estão mantendo e liga ou
     *  desliga o serviço. */
    fun atualizarManterAtivo() {
        // Example: kept-alive screens with 3 and 4 accounts give 7, so the service is started with
        // 7; a total of 0 stops it.
        val quantas = telasDeJogo.values.filter { it.mantendo }.sumOf { it.quantasContas }
        if (quantas > 0) ManterAtivoService.ligar(this, quantas)
        else ManterAtivoService.desligar(this)
    }

    /** Se o "manter ativo" deveria estar ligado e o serviço parou, avisa há
     *  quanto tempo ele está parado. */
    private fun avisarSeManterParou() {
        val estado = EstadoManter(this)
        val agora = System.currentTimeMillis()
        // A null result means there is nothing to warn about.
        val paradoHa = Batimento
            .parado(agora, estado.ultimoBatimento, estado.deveriaEstarLigado)
            ?: return
        // Não avisa se já tem jogo mantendo.
        if (telasDeJogo.values.any { it.mantendo }) return
        // Clearing the flag means this warning shows once until the flag is set again.
        estado.deveriaEstarLigado = false   // reconhecido: avisa uma vez só
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.parou_titulo))
            .setMessage(getString(R.string.parou_texto, tempoParado(paradoHa)))
            .setPositiveButton(getString(R.string.parou_entendi), null)
            .show()
    }

    private fun tempoParado(ms: Long): String {
        val (h, m) = Batimento.horasEMinutos(ms)
        // Under one hour, only minutes are shown.
        return if (h == 0L) getString(R.string.tempo_min, m)
        else getString(R.string.tempo_h_min, h, m)
    }

    /** Repassa o aviso de memória apertada às telas de jogo. */
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Every game screen, visible or kept alive, receives the level.
        telasDeJogo.values.forEach { it.aliviarMemoria(level) }
    }

    override fun onDestroy() {
        // Kept-alive screens are destroyed too; the service is stopped only when the activity is
        // finishing.
        telasDeJogo.values.forEach { it.destruir() }
        telasDeJogo.clear()
        // fechando o app de vez, desliga o serviço
        if (isFinishing) ManterAtivoService.desligar(this)
        // shutdownNow also interrupts tasks that are still running.
        fundo.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Keys of the fixed tabs; game tabs use the game id instead.
         */
        const val INICIO = "#inicio"
        const val BIBLIOTECA = "#biblioteca"
    }
}
