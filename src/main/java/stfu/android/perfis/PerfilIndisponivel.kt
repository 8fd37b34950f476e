/*
 * Thrown by CofrePerfis.aplicar when profile support is missing or faked off.
 */
package stfu.android.perfis

class PerfilIndisponivel : IllegalStateException(
    "este aparelho nao separa sessoes de WebView (MULTI_PROFILE ausente)",
)
