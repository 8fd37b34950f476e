/*
 * Robolectric tests of the keep-alive service and the state it shares with the app. The in-game
 * toggle starts ManterAtivoService with the game's account count in the "quantas" extra. The
 * service posts an ongoing notification, holds a wake lock and stamps a heartbeat into
 * EstadoManter. Destroying the service releases the lock, and both switching the toggle off and
 * finishing the activity produce a stop request. On launch, the app reads the same EstadoManter
 * and warns once when the service was meant to run but its last heartbeat is old.
 */
package stfu.android.manter

import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import stfu.android.abrirApp
import stfu.android.comJogos
import stfu.android.config.Config
import stfu.android.esperar
import stfu.android.tocar
import stfu.android.tocarFlutuante
import stfu.android.ultimoDialogo
import stfu.android.textos

@RunWith(RobolectricTestRunner::class)
class ManterAtivoTest {

    @Test
    fun ligadoNumJogoOServicoSegueComAsContasAvisoTravaEBatimento() {
        // The 3 accounts seeded here must come back as the "quantas" extra and in the notification
        // title.
        comJogos(Config().adicionarJogo("xadrez", "Xadrez", "https://xadrez.example/", 3))
        val app = abrirApp()
        app.abrirJogo("xadrez")
        esperar()
        // The toolbar holding the toggle only shows after a tap on the floating button; the
        // toggle's label reads "desligado" while off.
        app.tocarFlutuante()
        app.tocar("Manter ativo: desligado")
        // The intent the activity started is handed to buildService below, so the service receives
        // exactly those extras.
        val pedido = shadowOf(app).nextStartedService
        assertEquals(3, pedido.getIntExtra("quantas", 0))

        // create() then startCommand(0, 1) run the same calls the system makes when it starts the
        // service.
        val servico = Robolectric.buildService(ManterAtivoService::class.java, pedido).create().startCommand(0, 1)
        // single() fails if the service posted no notification or more than one.
        val aviso = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Mantendo 3 contas ativas", aviso.extras.getString("android.title"))
        assertTrue(aviso.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // This returns the most recent wake lock created by any code, here the one the service
        // just acquired.
        val trava = ShadowPowerManager.getLatestWakeLock()
        assertTrue(trava.isHeld)
        // A new EstadoManter over the app context sees what the service wrote, so the state does
        // not live in the service object.
        val estado = EstadoManter(app)
        assertTrue(estado.deveriaEstarLigado)
        val primeiro = estado.ultimoBatimento!!
        // The heartbeat is a wall-clock value while idleFor only moves the looper; the sleep keeps
        // the next stamp from landing in the same millisecond.
        Thread.sleep(5)
        // At 59 s of looper time no beat has run yet; the extra second below reaches 60 s and
        // triggers one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(primeiro, estado.ultimoBatimento)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(estado.ultimoBatimento!! > primeiro)
        servico.destroy()
        assertFalse(trava.isHeld)

        // Now labelled "ligado", the same toggle asks to stop the service and clears
        // deveriaEstarLigado.
        app.tocar("Manter ativo: ligado")
        assertEquals(ManterAtivoService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(estado.deveriaEstarLigado)
    }

    @Test
    fun fecharOAppDeVezDesligaOServico() {
        comJogos(Config().adicionarJogo("dbidle", "DB Idle", "https://dbidle.example/", 2))
        // The activity is built by hand instead of abrirApp so the test keeps the controller that
        // drives pause, stop and destroy.
        val controle = Robolectric.buildActivity(stfu.android.principal.PrincipalActivity::class.java).setup()
        controle.get().abrirJogo("dbidle")   // dbidle keeps alive from the start
        assertEquals(2, shadowOf(controle.get()).nextStartedService.getIntExtra("quantas", 0))
        // finish() runs before the lifecycle winds down, as when the user closes the app; the stop
        // request is then read from the application's shadow.
        controle.get().finish()
        controle.pause().stop().destroy()
        assertEquals(ManterAtivoService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
    }

    @Test
    fun paradoHaMaisDeTresMinutosAvisaUmaVez() {
        val estado = EstadoManter(RuntimeEnvironment.getApplication())
        estado.deveriaEstarLigado = true
        // The last heartbeat is set (2 * 60 + 5) minutes ago, which is 125 min or 7,500,000 ms,
        // and the dialog shows it as "2 h 5 min".
        estado.ultimoBatimento = System.currentTimeMillis() - (2 * 60 + 5) * 60_000L
        val app = abrirApp()
        assertEquals(listOf("O manter ativo parou", "O sistema parou o manter ativo há 2 h 5 min."),
            ultimoDialogo().textos().take(2))
        // Clearing the recorded dialog makes the null check below see only what the next launch
        // shows; none appears, so the warning is shown once.
        ShadowDialog.reset()
        abrirApp()
        assertNull(ShadowDialog.getLatestDialog())

        estado.deveriaEstarLigado = true
        // A gap of 2 min (120,000 ms) produces no dialog, even with deveriaEstarLigado set again.
        estado.ultimoBatimento = System.currentTimeMillis() - 2 * 60_000L
        abrirApp()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(app.textos().isNotEmpty())
    }
}
