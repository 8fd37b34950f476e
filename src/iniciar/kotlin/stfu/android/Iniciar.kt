package stfu.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stfu.falso.SiteFalso

/**
 * Starts the app as the device's launcher would, under Robolectric, with the site's stand-in
 * (stubs/site) serving it: the manifest's launcher activity, let settle; then the screen goes to
 * target/inicio.png and its texts to the output, and likewise after a tap on the Biblioteca tab
 * (target/biblioteca.png). Not one of the tests: mvn -q test-compile exec:exec@iniciar
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "pt-rBR-w400dp-h820dp-xhdpi")
class Iniciar {

    @Test
    fun iniciar() {
        val site = SiteFalso(File("stubs/site/arquivos"), File("stubs/site/contas.properties")).iniciar()
        try {
            // Native graphics set up their JNI references on the first file decode; done here, on
            // this thread, so that the app's covers, decoded on four threads at once, find them ready.
            BitmapFactory.decodeFile("stubs/site/arquivos/capas/xadrez.png")
            val app = RuntimeEnvironment.getApplication()
            val lancador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val classe = Class.forName(lancador.component!!.className).asSubclass(Activity::class.java)
            val atividade = Robolectric.buildActivity(classe, lancador).setup().get()
            assentar()
            mostrar(atividade, "inicio")
            tocar(atividade.window.decorView, "Biblioteca")
            assentar()
            mostrar(atividade, "biblioteca")
        } finally {
            site.parar()
        }
    }

    /** Deixa as tarefas de fundo (rede, imagens) terminarem e a tela as mostrar. */
    private fun assentar() = repeat(30) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun mostrar(atividade: Activity, nome: String) {
        val tela = atividade.window.decorView
        val imagem = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        tela.draw(Canvas(imagem))
        val arquivo = File("target/$nome.png")
        arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${arquivo.path}")
        textos(tela).filter { it.isNotBlank() }.forEach(::println)
    }
}

fun main() {
    val resultado = JUnitCore.runClasses(Iniciar::class.java)
    resultado.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (resultado.wasSuccessful()) 0 else 1)
}
