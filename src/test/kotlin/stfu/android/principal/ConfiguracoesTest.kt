/*
 * Robolectric test of the settings dialog. It counts WebView profiles that no configured account
 * uses, deletes them after a confirmation, then reports the result and the empty case. It also
 * checks that the battery button opens the system's battery-optimization settings. The
 * ProfileStore instance is the one the app reads, so @Before trims it to "Default" and every test
 * starts from a known set.
 */
package stfu.android.principal

import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.webkit.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stfu.android.abrirApp
import stfu.android.botao
import stfu.android.comJogos
import stfu.android.config.Config
import stfu.android.textos
import stfu.android.tocar
import stfu.android.ultimoDialogo

@RunWith(RobolectricTestRunner::class)
class ConfiguracoesTest {

    private val perfis = ProfileStore.getInstance()

    @Before
    fun soOPadrao() {
        // Leaving only "Default" keeps profiles from other tests out of the count.
        perfis.getAllProfileNames().filter { it != "Default" }.forEach { perfis.deleteProfile(it) }
    }

    @Test
    fun loginsQueNenhumaContaReclamaSaoContadosEApagados() {
        comJogos(Config().adicionarJogo("xadrez", "Xadrez", "https://xadrez.example/", 1))
        // According to the expected list below, "xadrez-1" belongs to the configured account,
        // while "velho-1" and "velho-2" are the 2 orphans.
        listOf("xadrez-1", "velho-1", "velho-2").forEach { perfis.getOrCreateProfile(it) }
        val app = abrirApp()
        app.abrirConfiguracoes()
        val textos = ultimoDialogo().textos()
        // The version label is pinned too, so a version bump needs this string changed.
        assertTrue(textos.containsAll(listOf("2 logins de contas que já não existem.", "Versão 1.0.11")))
        tocar(ultimoDialogo().window!!.decorView, "Apagar 2 logins")
        assertEquals("Apagar 2 logins?", ultimoDialogo().textos().first())
        ultimoDialogo().botao(AlertDialog.BUTTON_POSITIVE)
        assertEquals("2 de 2 logins apagados.", ultimoDialogo().textos().first())
        // Only the default profile and the one belonging to an account survive.
        assertEquals(listOf("Default", "xadrez-1"), perfis.getAllProfileNames())

        app.abrirConfiguracoes()
        assertTrue("Nenhum login sobrando." in ultimoDialogo().textos())
        tocar(ultimoDialogo().window!!.decorView, "Abrir economia de bateria")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
