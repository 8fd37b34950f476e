package stfu.android.manter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import stfu.android.R

/**
 * O KEEPER: servico em primeiro plano (notificacao permanente) com um
 * wakelock parcial, que grava um batimento por minuto enquanto roda.
 */
class ManterAtivoService : Service() {

    private var trava: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    private val bater = object : Runnable {
        override fun run() {
            EstadoManter(this@ManterAtivoService).ultimoBatimento = System.currentTimeMillis()
            handler.postDelayed(this, Batimento.INTERVALO_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ativos = intent?.getIntExtra(EXTRA_QUANTAS, 0) ?: 0

        val canal = NotificationChannel(
            CANAL, getString(R.string.manter_canal), NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
        val aviso = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.manter_aviso_titulo, ativos))
            .setContentText(getString(R.string.manter_aviso_texto))
            .setOngoing(true)
            .build()

        val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        // Must be called soon after startForegroundService on every start, or the system stops the
        // app.
        ServiceCompat.startForeground(this, ID, aviso, tipo)

        //CPU acordada, SO ela: a tela apaga do jeito que o aparelho quiser.
        //Doze horas: depois disso o SO solta a trava sozinho.
        if (trava == null) {
            trava = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "stfu:manter-ativo").apply {
                    // Not reference counted, so one release frees it no matter how many acquires.
                    setReferenceCounted(false)
                    acquire(12 * 60 * 60 * 1000L)
                }
        }

        //marca que o keeper deveria estar ligado
        EstadoManter(this).deveriaEstarLigado = true

        //o batimento recomeca aqui
        handler.removeCallbacks(bater)
        handler.post(bater)

        // Sticky: if killed, the system restarts it with a null intent, so ativos becomes 0.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(bater)
        trava?.let { if (it.isHeld) it.release() }
        trava = null
        super.onDestroy()
    }

    companion object {
        private const val CANAL = "manter-ativo"
        private const val ID = 7
        private const val EXTRA_QUANTAS = "quantas"

        /** Sobe o keeper em primeiro plano com a quantidade de contas ligadas. */
        fun ligar(ctx: Context, quantas: Int) {
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, ManterAtivoService::class.java)
                    .putExtra(EXTRA_QUANTAS, quantas)
            )
        }

        /** Desliga o keeper e marca que ele nao deveria estar ligado. */
        fun desligar(ctx: Context) {
            // Marked before stopping, so Batimento.parado does not report the expected stop as a
            // halt.
            EstadoManter(ctx).deveriaEstarLigado = false
            ctx.stopService(Intent(ctx, ManterAtivoService::class.java))
        }
    }
}
