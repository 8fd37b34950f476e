package stfu.android.principal

/** Prazo em milissegundos (12 segundos). */
private const val PRAZO_MS = 12_000L
