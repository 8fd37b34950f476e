package stfu.android

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stfu.android.config.Config
import stfu.android.config.ConfigRepo
import stfu.android.principal.PrincipalActivity
import stfu.falso.SiteFalso

// Ajuda dos testes: o app como o lançador o abre, a espera pelas tarefas de fundo, os textos da
// tela e o site falso (stubs/site) com arquivos escritos pelo próprio teste.

private var aberto: PrincipalActivity? = null

fun abrirApp(): PrincipalActivity =
    Robolectric.buildActivity(PrincipalActivity::class.java).setup().get().also { aberto = it; esperar() }

/** Grava a config antes de o app abrir, como se os jogos já tivessem sido adicionados. */
fun comJogos(config: Config) = ConfigRepo(RuntimeEnvironment.getApplication().filesDir).gravar(config)

/** Roda a fila da tela até as tarefas de fundo do app acabarem e [pronto] valer (até 5 s). */
fun esperar(pronto: () -> Boolean = { true }) {
    val fundo = aberto?.fundo as? ThreadPoolExecutor
    val limite = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < limite) {
        shadowOf(Looper.getMainLooper()).idle()
        val ocupado = fundo != null && (fundo.activeCount > 0 || fundo.queue.isNotEmpty())
        if (!ocupado && pronto()) break
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** As views à vista sob [v] (ela inclusive), em ordem. */
fun visiveis(v: View): List<View> = if (!v.isShown) emptyList()
    else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visiveis(g.getChildAt(it)) } } ?: emptyList())

fun textos(v: View): List<String> = visiveis(v).filterIsInstance<TextView>().map { it.text.toString() }

fun PrincipalActivity.textos() = textos(window.decorView)

/** Toca o texto: a própria view ou a primeira de fora que recebe toques. */
fun tocar(raiz: View, texto: String) {
    var v: View = visiveis(raiz).filterIsInstance<TextView>().first { it.text.toString() == texto }
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    esperar()
}

fun PrincipalActivity.tocar(texto: String) = tocar(window.decorView, texto)

fun PrincipalActivity.flutuante() = visiveis(window.decorView).filter {
    it is ImageView && it.contentDescription in listOf(getString(R.string.flutuante_abrir), getString(R.string.flutuante_fechar))
}

/** O botão flutuante: um toque, ou um arrasto de [dx], [dy]. */
fun PrincipalActivity.tocarFlutuante(dx: Float = 0f, dy: Float = 0f) {
    val botao = flutuante().single()
    for ((acao, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 0f, 0f), Triple(MotionEvent.ACTION_MOVE, dx, dy),
        Triple(MotionEvent.ACTION_UP, dx, dy))) {
        botao.dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, 100f + x, 100f + y, 0))
    }
    esperar()
}

fun ultimoDialogo(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.textos() = textos(window!!.decorView)

fun AlertDialog.botao(qual: Int) {
    getButton(qual).performClick()
    esperar()
}

/** O site falso, servindo os [arquivos] (caminho em /app/ → conteúdo) e as [contas] de /eu. */
fun iniciarSite(pasta: File, arquivos: Map<String, ByteArray>, contas: String = ""): SiteFalso {
    arquivos.forEach { (nome, conteudo) -> File(pasta, nome).apply { parentFile!!.mkdirs() }.writeBytes(conteudo) }
    val arquivoContas = File(pasta, "contas.properties").apply { writeText(contas) }
    return SiteFalso(pasta, arquivoContas).iniciar()
}
