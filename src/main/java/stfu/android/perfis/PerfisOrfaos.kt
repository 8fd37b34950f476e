package stfu.android.perfis

object PerfisOrfaos {

    /**
     * Perfis que existem no disco mas que nenhuma conta configurada reclama,
     * em ordem alfabética. O perfil "Default" nunca entra na lista.
     */
    fun sobrando(noDisco: Collection<String>, emUso: Collection<String>): List<String> {
        // Example: disk has ["b-1", "Default", "a-1"] and in use is ["b-1"], so the result is
        // ["a-1"]. Empty input gives an empty list.
        return noDisco.filter { it !in emUso && it != "Default" }.sorted()
    }
}
