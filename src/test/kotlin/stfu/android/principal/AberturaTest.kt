package stfu.android.principal

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class AberturaTest {
    @Test
    fun abreComAsAbasInicioEBiblioteca() {
        val atividade = Robolectric.buildActivity(PrincipalActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val textos = mutableListOf<String>()
        fun varrer(v: android.view.View) {
            if (v is TextView) textos += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) varrer(v.getChildAt(i))
        }
        varrer(atividade.window.decorView)
        println(textos)
        assertTrue("Início" in textos)
        assertTrue("Biblioteca" in textos)
    }
}
