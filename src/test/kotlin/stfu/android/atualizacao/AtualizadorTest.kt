package stfu.android.atualizacao

import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stfu.android.abrirApp
import stfu.android.botao
import stfu.android.iniciarSite
import stfu.android.principal.PrincipalActivity
import stfu.android.principal.abrirConfiguracoes
import stfu.android.textos

import stfu.android.ultimoDialogo
import stfu.falso.SiteFalso

@RunWith(RobolectricTestRunner::class)
class AtualizadorTest {

    @get:Rule val pasta = TemporaryFolder()
    private var site: SiteFalso? = null
    private val apk = "um apk".toByteArray()

    private fun oferecer(codigo: Int, sha256: ByteArray = apk) {
        val hash = MessageDigest.getInstance("SHA-256").digest(sha256).joinToString("") { "%02x".format(it) }
        site = iniciarSite(pasta.root, mapOf("stfu.apk" to apk, "versao.json" to
            """{"codigo": $codigo, "nome": "1.0.$codigo", "apk": "stfu.apk", "sha256": "$hash"}""".toByteArray()))
    }

    @After
    fun parar() {
        site?.parar()
    }

    private fun procurarNasConfiguracoes(app: PrincipalActivity) {
        app.abrirConfiguracoes()
        stfu.android.tocar(ultimoDialogo().window!!.decorView, "Procurar atualização")
    }

    @Test
    fun versaoNovaBaixaConfereEEntregaAoInstalador() {
        oferecer(13)
        val app = abrirApp()
        assertEquals(listOf("Nova versão", "A versão 1.0.13 está disponível. Quer atualizar agora?"),
            ultimoDialogo().textos().take(2))

        // without the permission to install, its dialog leads to the system's screen for it
        ultimoDialogo().botao(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Permissão necessária", ultimoDialogo().textos().first())
        ultimoDialogo().botao(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        procurarNasConfiguracoes(app)
        ultimoDialogo().botao(AlertDialog.BUTTON_POSITIVE)
        val instalador = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", instalador.action to instalador.type)
        assertEquals("content://fun.stfu.app.arquivos/atualizacao/atualizacao.apk", instalador.dataString)
        assertArrayEquals(apk, File(app.cacheDir, "atualizacao.apk").readBytes())
    }

    @Test
    fun arquivoQueNaoConfereNaoEInstalado() {
        oferecer(13, sha256 = "outro".toByteArray())
        val app = abrirApp()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ultimoDialogo().botao(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Arquivo não confere", ultimoDialogo().textos().first())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(app.cacheDir, "atualizacao.apk").exists())
    }

    @Test
    fun downloadQueFalhaAvisa() {
        oferecer(13)
        File(pasta.root, "stfu.apk").delete()
        val app = abrirApp()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ultimoDialogo().botao(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Falha no download", ultimoDialogo().textos().first())
    }

    @Test
    fun naAberturaNadaNovoNaoDizNadaEPedidoDizEmDia() {
        oferecer(12)
        val app = abrirApp()
        assertNull(ShadowDialog.getLatestDialog())
        procurarNasConfiguracoes(app)
        assertEquals(listOf("Tudo em dia", "Você já tem a versão mais nova (1.0.11)."), ultimoDialogo().textos().take(2))
    }

    @Test
    fun semServidorSoAvisaQuandoPedido() {
        val app = abrirApp()
        assertNull(ShadowDialog.getLatestDialog())
        procurarNasConfiguracoes(app)
        assertEquals("Sem resposta", ultimoDialogo().textos().first())
    }
}
