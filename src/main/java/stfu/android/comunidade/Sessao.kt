package stfu.android.comunidade

/** Sessão salva no aparelho: o token, o nome e o avatar. */
data class Sessao(val token: String, val nome: String, val avatar: String?)
