package stfu.android.manter

import android.content.Context

/**
 * O estado do keeper, guardado em SharedPreferences para sobreviver ao
 * processo.
 */
class EstadoManter(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("manter-ativo", Context.MODE_PRIVATE)

    /** quando foi o ultimo batimento */
    var ultimoBatimento: Long?
        get() = if (prefs.contains("ultimo")) prefs.getLong("ultimo", 0) else null
        set(v) {
            // With null the key is removed, so the getter returns null again.
            prefs.edit().let { if (v == null) it.remove("ultimo") else it.putLong("ultimo", v) }.apply()
        }

    /** Se o keeper deveria estar ligado neste momento. */
    var deveriaEstarLigado: Boolean
        get() = prefs.getBoolean("ligado", false)
        set(v) = prefs.edit().putBoolean("ligado", v).apply()
}
