package stfu.android.principal

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import stfu.android.R
import stfu.android.config.JogoAdicionado
import stfu.android.config.MAX_CONTAS
import stfu.android.conta.ContaWebView
import stfu.android.conta.EventosConta
import stfu.android.conta.FabricaConta
import stfu.android.perfis.NomePerfil
import stfu.android.ui.Chapa
import stfu.android.ui.Cor
import stfu.android.ui.MATCH
import stfu.android.ui.WRAP
import stfu.android.ui.botao
import stfu.android.ui.dp
import stfu.android.ui.dpf

/** Prazo em milissegundos (12 segundos). */
private const val PRAZO_MS = 12_000L

/**
 * Uma tela para um jogo que já foi adicionado: suas contas, suas ferramentas.
 */
class TelaJogo(
    private val app: PrincipalActivity,
    private val jogoId: String,
) : Tela, EventosConta {

    /**
     * The game must already exist in the stored config when this screen is built, or this throws.
     */
    private var jogo: JogoAdicionado = app.repo.ler().jogo(jogoId)!!

    /** As WebView de cada conta, por número; nula enquanto a conta não tem WebView. */
    private val contas = LinkedHashMap<Int, ContaWebView?>()

    private var destruida = false

    /** A conta cuja página está em voo agora, e a fila de quem espera a vez. Uma por vez. */
    private var carregandoAgora: Int? = null
    private var emGrade = false
    private var atual: Int

    /**
     * A cor do estado de cada conta, por número: carregando, carregada ou falhou. É a bolinha
     * da faixa, para o jogador enxergar de relance onde cada conta está.
     */
    private val estados = HashMap<Int, Int>()

    /** Marca o prazo de cada carregamento. */
    private val relogio = Handler(Looper.getMainLooper())

    private val fila = ArrayDeque<Int>()
    private val caixas = HashMap<Int, FrameLayout>()

    /** Até onde esperamos a página terminar antes de dar a vez a quem espera. */
    private val prazo = Runnable { liberarFila(carregandoAgora) }

    private val coluna = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }
    private val ferramentas = LinearLayout(app).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(app.dp(8), app.dp(4), app.dp(8), app.dp(4))
    }
    private val faixaContas = LinearLayout(app).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(app.dp(6), 0, app.dp(6), app.dp(3))
    }
    private val palco = FrameLayout(app).apply { setBackgroundColor(Cor.FUNDO) }
    private val camadaJanela = LinearLayout(app).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.BLACK)
        visibility = View.GONE
    }

    override val raiz: View = FrameLayout(app).apply {
        coluna.addView(HorizontalScrollView(app).apply {
            isHorizontalScrollBarEnabled = false; addView(ferramentas)
        })
        coluna.addView(HorizontalScrollView(app).apply {
            isHorizontalScrollBarEnabled = false; addView(faixaContas)
        })
        coluna.addView(palco, LinearLayout.LayoutParams(MATCH, 0, 1f))
        addView(coluna)
        addView(camadaJanela)
    }

    init {
        jogo.contas.forEach { contas[it.numero] = null }
        // Requires the game to have at least one account; first() throws on an empty list.
        atual = jogo.contas.first().numero
        mostrarAbas()
        if (jogo.manterAtivo) pedirNotificacaoEAtualizar()
    }

    /** Se esta tela pede que as contas fiquem ativas. */
    val mantendo: Boolean
        get() = !destruida && jogo.manterAtivo

    val quantasContas: Int
        get() = contas.size

    private fun pintarFerramentas() {
        ferramentas.removeAllViews()
        val params = { LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = app.dp(6) } }

        ferramentas.addView(app.botao(
            app.getString(if (emGrade) R.string.jogo_abas else R.string.jogo_grade),
            if (emGrade) Chapa.PRIMARIO else Chapa.NORMAL, compacto = true) {
            if (emGrade) mostrarAbas() else mostrarGrade()
        }, params())

        ferramentas.addView(app.botao(
            app.getString(if (jogo.deitado) R.string.jogo_levantar else R.string.jogo_deitar),
            if (jogo.deitado) Chapa.PRIMARIO else Chapa.NORMAL, compacto = true) {
            alternarDeitado()
        }, params())

        ferramentas.addView(app.botao(app.getString(R.string.jogo_mais_conta), Chapa.PRIMARIO,
            compacto = true) { acrescentarConta() }, params())
        ferramentas.addView(app.botao(app.getString(R.string.jogo_zoom_menos),
            compacto = true) { mudarZoom(-10) }, params())
        ferramentas.addView(app.botao(app.getString(R.string.jogo_zoom_mais),
            compacto = true) { mudarZoom(10) }, params())
        ferramentas.addView(app.botao(app.getString(R.string.jogo_recarregar),
            compacto = true) { contas[atual]?.reload() }, params())
        ferramentas.addView(app.botao(app.getString(R.string.jogo_matar),
            compacto = true) { matarProcessoAtual() }, params())
        ferramentas.addView(app.botao(
            app.getString(if (jogo.manterAtivo) R.string.jogo_manter_ligado
                else R.string.jogo_manter_desligado),
            if (jogo.manterAtivo) Chapa.PRIMARIO else Chapa.NORMAL, compacto = true) {
            alternarManter()
        }, params())
        ferramentas.addView(app.botao(app.getString(R.string.jogo_remover), Chapa.PERIGO,
            compacto = true) { app.removerJogo(jogoId) }, params())
    }

    /** A faixa das contas; some enquanto a tela está em grade. */
    private fun pintarContas() {
        faixaContas.removeAllViews()
        if (emGrade) {
            faixaContas.visibility = View.GONE
            return
        }
        faixaContas.visibility = View.VISIBLE
        contas.keys.forEach { n ->
            val etiqueta = rotuloConta(n, selecionada = n == atual).apply {
                // Tapping a label makes that account current and rebuilds the tabs around it.
                setOnClickListener { atual = n; mostrarAbas() }
                setOnLongClickListener { perguntarRemover(n); true }
            }
            faixaContas.addView(etiqueta,
                LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = app.dp(4) })
        }
    }

    private fun rotuloConta(n: Int, selecionada: Boolean): LinearLayout =
        LinearLayout(app).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(app.dp(9), app.dp(4), app.dp(9), app.dp(4))
            background = GradientDrawable().apply {
                cornerRadius = app.dpf(6f)
                setColor(if (selecionada) Cor.PAINEL else 0xFF14161C.toInt())
                setStroke(app.dp(1),
                    if (selecionada) Cor.ACENTO else Cor.BORDA)
            }
            val pontinho = View(app).apply {
                val cor = estados[n] ?: Cor.FRACO
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(cor) }
                tag = "bolinha"
            }
            addView(pontinho, LinearLayout.LayoutParams(app.dp(7), app.dp(7)).apply {
                rightMargin = app.dp(6)
            })
            addView(TextView(app).apply {
                text = app.getString(R.string.conta_numero, n)
                setTextColor(if (selecionada) Cor.TEXTO else Cor.FRACO)
                textSize = 13f
                if (selecionada) setTypeface(typeface, Typeface.BOLD)
            })
        }

    /** Mostra ou esconde juntas as ferramentas e a faixa das contas. */
    fun mostrarControles(aVista: Boolean) {
        // The scroll views that wrap the tool row and the account strip are hidden, so they stop
        // taking space.
        val estado = if (aVista) View.VISIBLE else View.GONE
        (ferramentas.parent as? View)?.visibility = estado
        (faixaContas.parent as? View)?.visibility = estado
    }

    // --- O palco: onde cada conta fica de pé. ---

    /** Uma caixinha vazia no palco para uma conta morar. */
    private fun caixa(): FrameLayout = FrameLayout(app)

    /**
     * Põe a conta para viver dentro desta caixa. Se ela já tem WebView, a WebView é movida
     * para cá; se não tem, a conta entra na fila para ser criada.
     */
    private fun pedir(numero: Int, ondeFica: FrameLayout) {
        caixas[numero] = ondeFica
        val wv = contas[numero]
        if (wv != null) {
            (wv.parent as? ViewGroup)?.removeView(wv)
            ondeFica.addView(wv, FrameLayout.LayoutParams(MATCH, MATCH))
            return
        }
        // An account already waiting is not queued twice, so repeated layouts cannot create two
        // WebViews for it.
        if (numero in fila) return
        // A conta visível fura a fila: é ela que o jogador está olhando.
        if (numero == atual) fila.addFirst(numero) else fila.addLast(numero)
        // Fica para depois do desenho atual.
        palco.post { proximaDaFila() }
    }

    /** Dá a vez à próxima conta que espera, uma por vez. */
    private fun proximaDaFila() {
        // Only one page loads at a time; while carregandoAgora is set, new requests just wait in
        // the queue.
        if (destruida || carregandoAgora != null) return
        val numero = fila.removeFirstOrNull() ?: return
        // An account removed while it waited is skipped, and the next one in the queue is tried.
        val conta = jogo.contas.firstOrNull { it.numero == numero } ?: return proximaDaFila()
        // With no box (the layout was cleared since the request), the account is dropped from the
        // queue rather than created off screen.
        val onde = caixas[numero] ?: return proximaDaFila()
        val perfil = NomePerfil.de(jogo.id, numero)
        val wv = FabricaConta.criar(app, perfil, conta.zoom, this)
        wv.manterVisivel = jogo.manterAtivo
        wv.setBackgroundColor(Cor.FUNDO)
        // Registered before loading, so a later pedir for this number moves this WebView instead
        // of queuing a new one.
        contas[numero] = wv
        // Put under what the box already holds, so a grid cell's tap layer stays on top.
        onde.addView(wv, 0, FrameLayout.LayoutParams(MATCH, MATCH))
        carregandoAgora = numero
        wv.loadUrl(jogo.url)
        // The page starts loading first and is then paused when the account is out of sight and
        // not meant to stay active.
        if (!jogo.manterAtivo && numero != atual && !emGrade) wv.onPause()
        // If neither paginaTerminou nor a final paginaFalhou arrives within 12 s, the turn passes
        // on anyway so the queue does not stall.
        relogio.postDelayed(prazo, PRAZO_MS)
    }

    /** Uma conta terminou (ou desistiu): a próxima pode subir. */
    private fun liberarFila(numero: Int?) {
        // A late signal from an account that is no longer the one loading (for example, after the
        // timeout) is ignored.
        if (numero == null || carregandoAgora != numero) return
        relogio.removeCallbacks(prazo)
        carregandoAgora = null
        proximaDaFila()
    }

    /** Pausa as contas de trás quando não é para mantê-las ativas; as demais seguem rodando. */
    private fun dormirAsDeTras() {
        contas.forEach { (n, wv) ->
            if (wv == null) return@forEach
            // With manterAtivo on, every account resumes; otherwise only the current one does.
            if (!jogo.manterAtivo && n != atual) wv.onPause() else wv.onResume()
        }
    }

    /** Tira as WebView do palco sem destruir nenhuma. */
    private fun desanexarTodas() {
        // Detaching before caixas is rebuilt lets pedir add each WebView to its new box without a
        // "child already has a parent" error.
        contas.values.filterNotNull()
            .forEach { (it.parent as? ViewGroup)?.removeView(it) }
    }

    private fun mostrarAbas() {
        emGrade = false
        palco.removeAllViews()
        desanexarTodas()
        caixas.clear()
        val montar = mutableListOf<Pair<Int, FrameLayout>>()
        // Mantendo ativas, as outras contas ficam empilhadas no palco por baixo da atual.
        for (n in contas.keys) {
            // Without manterAtivo, only the current account gets a box; the others keep their
            // WebView but stay detached.
            if (!jogo.manterAtivo) break
            if (n == atual) continue
            val ondeFica = caixa()
            palco.addView(ondeFica, FrameLayout.LayoutParams(MATCH, MATCH))
            montar += n to ondeFica
        }
        // The current account's box is added last, so it is drawn on top of the stacked ones in
        // the FrameLayout.
        val partida = caixa()
        palco.addView(partida, FrameLayout.LayoutParams(MATCH, MATCH))
        // Put first in the list so its pedir runs first and it takes the head of the load queue.
        montar.add(0, atual to partida)
        montar.forEach { (n, ondeFica) -> pedir(n, ondeFica) }
        dormirAsDeTras()

        pintarFerramentas()
        pintarContas()
    }

    /**
     * Todas as contas lado a lado, em duas colunas; um toque numa delas abre a aba dela.
     */
    private fun mostrarGrade() {
        emGrade = true
        palco.removeAllViews()
        desanexarTodas()
        caixas.clear()
        val grade = GridLayout(app).apply {
            columnCount = 2
            setPadding(app.dp(3), app.dp(3), app.dp(3), app.dp(3))
        }
        for (n in contas.keys) {
            val celula = LinearLayout(app).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    setColor(Cor.PAINEL)
                    setStroke(app.dp(1), Cor.BORDA)
                    cornerRadius = app.dpf(8f)
                }
                setPadding(app.dp(1), app.dp(1), app.dp(1), app.dp(1))
                val etiqueta = rotuloConta(n, selecionada = false).apply { background = null }
                addView(etiqueta)
                val telaConta = caixa()
                pedir(n, telaConta)
                // This overlay takes the tap for the cell. It is drawn above any WebView that
                // pedir has already placed in the box, and a WebView that the queue creates later
                // goes under it.
                val parar = View(app).apply { setOnClickListener { atual = n; mostrarAbas() } }
                telaConta.addView(parar, FrameLayout.LayoutParams(MATCH, MATCH))
                addView(telaConta, LinearLayout.LayoutParams(MATCH, 0, 1f))
            }
            grade.addView(celula, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply {
                // Zero size with weight 1 makes the two columns and all rows share the stage
                // equally.
                width = 0; height = 0
                setMargins(app.dp(3), app.dp(3), app.dp(3), app.dp(3))
            })
        }
        palco.addView(grade, FrameLayout.LayoutParams(MATCH, MATCH))
        // Todas visíveis, todas trabalhando: é o que se quer da grade.
        contas.values.filterNotNull().forEach { it.onResume() }
        pintarFerramentas()
        pintarContas()
    }

    private fun acrescentarConta() {
        val atualConfig = app.repo.ler()
        val com = atualConfig.acrescentarConta(jogoId)
        // An unchanged config means the game is already at its limit of 8 accounts.
        if (com == atualConfig) {
            Toast.makeText(app, app.getString(R.string.conta_teto, MAX_CONTAS),
                Toast.LENGTH_LONG).show()
            return
        }
        app.repo.gravar(com)
        jogo = com.jogo(jogoId)!!
        val novo = jogo.ultimoNumero
        contas[novo] = null
        atual = novo
        mostrarAbas()
        app.atualizarManterAtivo()
    }

    private fun perguntarRemover(n: Int) {
        // The last account cannot be removed; the screen needs at least one.
        if (contas.size == 1) {
            Toast.makeText(app, app.getString(R.string.conta_uma_no_minimo),
                Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(app)
            .setTitle(app.getString(R.string.conta_remover_titulo, n))
            .setMessage(app.getString(R.string.conta_remover_texto, n))
            .setNegativeButton(app.getString(R.string.cancelar), null)
            .setPositiveButton(app.getString(R.string.remover)) { _, _ ->
                contas.remove(n)?.let { wv ->
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    wv.destroy()
                }
                app.repo.gravar(app.repo.ler().removerConta(jogoId, n))
                jogo = app.repo.ler().jogo(jogoId)!!
                // When the removed account was the one in view, the first remaining account takes
                // its place.
                if (atual == n) atual = contas.keys.first()
                if (emGrade) mostrarGrade() else mostrarAbas()
                app.atualizarManterAtivo()
            }
            .show()
    }

    private fun mudarZoom(delta: Int) {
        val conta = jogo.contas.firstOrNull { it.numero == atual } ?: return
        // The stored zoom is read back rather than using conta.zoom + delta, because definirZoom
        // may adjust the value.
        app.repo.gravar(app.repo.ler().definirZoom(jogoId, atual, conta.zoom + delta))
        jogo = app.repo.ler().jogo(jogoId)!!
        val z = jogo.contas.first { it.numero == atual }.zoom
        contas[atual]?.let { it.zoom = z; FabricaConta.aplicarZoom(it) }
        Toast.makeText(app, app.getString(R.string.conta_zoom, atual, z), Toast.LENGTH_SHORT).show()
    }

    private fun alternarDeitado() {
        val novo = !jogo.deitado
        app.repo.gravar(app.repo.ler().definirDeitado(jogoId, novo))
        jogo = app.repo.ler().jogo(jogoId)!!
        app.deitar(novo)
        pintarFerramentas()
    }

    private fun alternarManter() {
        app.repo.gravar(app.repo.ler().definirManterAtivo(jogoId, !jogo.manterAtivo))
        jogo = app.repo.ler().jogo(jogoId)!!
        contas.values.filterNotNull().forEach { it.manterVisivel = jogo.manterAtivo }
        if (jogo.manterAtivo) pedirNotificacaoEAtualizar() else app.atualizarManterAtivo()
        if (emGrade) mostrarGrade() else mostrarAbas()
    }

    private fun pedirNotificacaoEAtualizar() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The keep-alive update runs
        // whether or not it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            app.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        app.atualizarManterAtivo()
    }

    // --- Tela, ciclo de vida, memória. ---

    override fun voltar(): Boolean {
        // Back closes an extra window first, then leaves the grid, then goes back in the current
        // account's history. It returns false only when none of these applies.
        janela?.let { fecharJanela(it); return true }
        if (emGrade) { mostrarAbas(); return true }
        val wv = contas[atual]
        return if (wv != null && wv.canGoBack()) { wv.goBack(); true } else false
    }

    override fun aoMostrar() {
        app.deitar(jogo.deitado)
        // A config pode ter mudado enquanto a tela estava escondida: reler evita mostrar dados velhos.
        jogo = app.repo.ler().jogo(jogoId) ?: jogo
        if (emGrade) mostrarGrade() else mostrarAbas()
    }

    override fun aliviarMemoria(nivel: Int) {
        // Só sob pressão, e só as contas que ninguém está olhando.
        if (nivel < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return
        // Accounts meant to stay active, or visible in the grid, are never destroyed here.
        if (jogo.manterAtivo || emGrade) return
        contas.toList().forEach { (n, wv) ->
            if (n != atual && wv != null) {
                (wv.parent as? ViewGroup)?.removeView(wv)
                wv.destroy()
                // The account stays in the map as null, so showing it again queues a fresh
                // WebView.
                contas[n] = null
            }
        }
    }

    override fun destruir() {
        destruida = true
        // The timer and queue are cleared first, so no pending callback creates a WebView after
        // destruction.
        relogio.removeCallbacks(prazo)
        fila.clear()
        carregandoAgora = null
        janela?.destroy()
        janela = null
        contas.values.filterNotNull().forEach {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        // Every account entry is dropped, so quantasContas reads 0 afterwards.
        contas.clear()
    }

    /** Encerra o processo de renderização da conta vista agora, quando o aparelho permite. */
    private fun matarProcessoAtual() {
        val wv = contas[atual] ?: return
        if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_RENDERER)) {
            WebViewCompat.getWebViewRenderProcess(wv)?.terminate()
        }
    }

    // --- Eventos da conta. ---

    private fun String.numeroDe(): Int? = substringAfterLast('-').toIntOrNull()

    private fun pintarBolinha(perfil: String, cor: Int) {
        val n = perfil.numeroDe() ?: return
        estados[n] = cor
        // Account events may arrive off the main thread. The strip is redrawn on the UI thread,
        // and only when it is visible and the screen is alive.
        app.runOnUiThread { if (!destruida && !emGrade) pintarContas() }
    }

    override fun paginaComecou(perfil: String) =
        pintarBolinha(perfil, Cor.ACENTO)   // a página está carregando

    override fun paginaTerminou(perfil: String) {
        pintarBolinha(perfil, Cor.OK)   // verde: a página terminou
        // A finished page frees the load turn for the next account.
        app.runOnUiThread { liberarFila(perfil.numeroDe()) }
    }

    override fun paginaFalhou(perfil: String, desistiu: Boolean) {
        pintarBolinha(perfil, Cor.PERIGO)   // vermelho: não conseguiu carregar
        // Só libera a vez quando a conta desistiu de tentar.
        if (desistiu) app.runOnUiThread { liberarFila(perfil.numeroDe()) }
        // The toast shows 0 when the number cannot be read from the profile name.
        if (desistiu) app.runOnUiThread {
            if (!destruida) Toast.makeText(app,
                app.getString(R.string.conta_nao_carregou, perfil.numeroDe() ?: 0),
                Toast.LENGTH_LONG).show()
        }
    }

    override fun processoMorreu(perfil: String) {
        val n = perfil.numeroDe() ?: return
        app.runOnUiThread {
            if (destruida) return@runOnUiThread
            // Recria só a conta cujo processo morreu.
            contas[n]?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
            contas[n] = null
            // The layout is rebuilt, so pedir queues a new WebView for the null entry.
            if (emGrade) mostrarGrade() else mostrarAbas()
            Toast.makeText(app, app.getString(R.string.conta_recarregada, n), Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun janelaAberta(perfil: String, janela: WebView) {
        // A newly opened window replaces and destroys the previous one.
        this.janela?.let { fecharJanela(it) }   // no máximo uma janela
        this.janela = janela
        camadaJanela.removeAllViews()
        camadaJanela.addView(app.botao(app.getString(R.string.janela_fechar)) { fecharJanela(janela) })
        camadaJanela.addView(janela, LinearLayout.LayoutParams(MATCH, 0, 1f))
        camadaJanela.visibility = View.VISIBLE
    }

    override fun janelaFechada(perfil: String, janela: WebView) {
        fecharJanela(janela)
    }

    private fun fecharJanela(j: WebView) {
        camadaJanela.removeAllViews()
        camadaJanela.visibility = View.GONE
        j.destroy()
        // Identity check, because a replaced window can still report its own close after a newer
        // one is showing.
        if (janela === j) janela = null
    }

    /** A janela extra aberta por uma conta, se houver uma. */
    private var janela: WebView? = null
}
