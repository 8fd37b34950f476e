/*
 * Builds the settings dialog as one vertical column with three sections in fixed order: battery
 * exemption, leftover WebView profiles, and version with an update check. The private LinearLayout
 * helpers append a bold heading, a muted note or a full-width button, so views appear in the order
 * they are called. Leftover profiles are found once, when the dialog opens, by turning every game
 * account into its expected profile name and subtracting those from the names on disk. The delete
 * button hands that same list to a confirmation dialog, which deletes each profile and reports how
 * many went.
 */
package stfu.android.principal

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.webkit.ProfileStore
import stfu.android.BuildConfig
import stfu.android.R
import stfu.android.atualizacao.Atualizador
import stfu.android.perfis.CofrePerfis
import stfu.android.perfis.NomePerfil
import stfu.android.perfis.PerfisOrfaos
import stfu.android.ui.Chapa
import stfu.android.ui.Cor
import stfu.android.ui.MATCH
import stfu.android.ui.WRAP
import stfu.android.ui.botao
import stfu.android.ui.dp

/** Diálogo de configurações: economia de bateria, logins sobrando e versão. */
fun PrincipalActivity.abrirConfiguracoes() {
    // One value is used so both side paddings stay equal.
    val largura = dp(20)
    val corpo = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(largura, dp(12), largura, dp(8))
    }

    corpo.tituloSecao(getString(R.string.config_bateria_titulo))
    corpo.nota(getString(R.string.config_bateria_texto))
    corpo.acao(botao(getString(R.string.config_bateria_botao), Chapa.PRIMARIO) { abrirEconomiaDeBateria() }.esquerda())

    corpo.tituloSecao(getString(R.string.config_logins_titulo))
    // When profiles are unsupported this is an empty list, so the section shows only the
    // empty-case note and no delete button.
    val sobrando = perfisOrfaos()
    corpo.nota(
        if (sobrando.isEmpty()) getString(R.string.config_logins_limpo)
        else getString(R.string.config_logins_sobrando, sobrando.size),
    )
    if (sobrando.isNotEmpty()) {
        corpo.acao(
            botao(getString(R.string.config_logins_apagar, sobrando.size), Chapa.PERIGO) {
                // The list is the one captured when this dialog was built; it is not recomputed on
                // tap.
                confirmarApagarOrfaos(sobrando)
            }.esquerda(),
        )
    }

    corpo.tituloSecao(getString(R.string.config_versao_titulo))
    // The version text is the build's constant and is not read from the package.
    corpo.nota(getString(R.string.config_versao, BuildConfig.VERSION_NAME))
    corpo.acao(
        botao(getString(R.string.config_procurar)) {
            Atualizador(this).conferir(fundo, true)
        }.esquerda(),
    )

    // The ScrollView lets a long column scroll, and the null listener makes the close button only
    // dismiss the dialog.
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.config_titulo))
        .setView(ScrollView(this).apply { addView(corpo) })
        .setPositiveButton(getString(R.string.config_fechar), null)
        .show()
}

private fun LinearLayout.tituloSecao(texto: String) {
    addView(TextView(context).apply {
        text = texto
        setTextColor(Cor.TEXTO)
        typeface = Typeface.DEFAULT_BOLD
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setPadding(0, context.dp(14), 0, context.dp(4))
    })
}

/**
 * also adds the view and still returns it; callers here ignore the result.
 */
private fun LinearLayout.nota(texto: String) = TextView(context).apply {
    text = texto
    setTextColor(Cor.FRACO)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
}.also { addView(it, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = context.dp(8) }) }

private fun LinearLayout.acao(view: View) {
    addView(view, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = context.dp(4) })
}

/**
 * apply returns the same view, so the alignment can be chained straight onto a botao result.
 */
private fun TextView.esquerda() = apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }

/** Perfis que existem no aparelho mas que nenhum par jogo+conta reclama. */
private fun PrincipalActivity.perfisOrfaos(): List<String> {
    // Returning early means ProfileStore is never touched when CofrePerfis.suporta is false, which
    // includes fingirSemSuporte.
    if (!CofrePerfis.suporta()) return emptyList()
    // Example: game "xadrez" with accounts 1 and 2 expects "xadrez-1" and "xadrez-2";
    // NomePerfil.de throws on an invalid id or number, and nothing here catches it.
    val esperados = repo.ler().jogos.flatMap { jogo ->
        jogo.contas.map { NomePerfil.de(jogo.id, it.numero) }
    }
    // Example: on disk "Default", "xadrez-1" and "xadrez-3" give ["xadrez-3"], since "Default" is
    // always excluded.
    return PerfisOrfaos.sobrando(ProfileStore.getInstance().getAllProfileNames(), esperados)
}

private fun PrincipalActivity.confirmarApagarOrfaos(sobrando: List<String>) {
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.config_apagar_titulo, sobrando.size))
        .setMessage(getString(R.string.config_apagar_texto))
        .setNegativeButton(getString(R.string.cancelar), null)
        .setPositiveButton(getString(R.string.apagar)) { _, _ ->
            val cofre = ProfileStore.getInstance()
            // runCatching turns a thrown exception into false, so one failure does not stop the
            // rest; with 3 names and one throwing, apagados is 2.
            val apagados = sobrando.count { runCatching { cofre.deleteProfile(it) }.getOrDefault(false) }
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.config_apagou, apagados, sobrando.size))
                .setPositiveButton(getString(R.string.ok), null)
                .show()
        }
        .show()
}

/**
 * Abre a lista de isenções da economia de bateria; se o aparelho não tiver
 * essa tela, abre os detalhes do app.
 */
private fun PrincipalActivity.abrirEconomiaDeBateria() {
    // The battery exemption list is tried first and the app details page second.
    for (intent in listOf(
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName"),
        ),
    )) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A missing screen moves on to the next intent; if neither exists, nothing opens and
            // nothing is shown.
            continue
        }
        break
    }
}
