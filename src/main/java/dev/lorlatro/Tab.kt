package dev.lorlatro

/** Abas do launcher, cada uma com ícone e rótulo. */
enum class Tab(val icon: Int, val label: String) {
    /**
     * Labels are English keys rather than resources; the nav bar localizes them through tr().
     */
    INICIO(R.drawable.ic_tab_inicio, "Home"),
    EXPLORAR(R.drawable.ic_tab_explorar, "Explore"),
    PACOTES(R.drawable.ic_tab_pacotes, "Packages"),
    CONFIG(R.drawable.ic_config, "Settings"),
}
