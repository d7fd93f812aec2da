package dev.lorlatro.game

import dev.lorlatro.mods.ModManifest
import dev.lorlatro.mods.PackType
import dev.lorlatro.mods.RemoteMod

/**
 * Calcula como deixar a biblioteca de mods do jogador igual à lista que o servidor
 * exige. O servidor é a única fonte de verdade: cada mod obrigatório precisa estar
 * instalado na versão exata dele, e os mods ativos que ele não pede são desativados.
 *
 * Tudo aqui é puro (sem Android); quem executa o [Plan] montado por [plan] fica fora
 * deste objeto.
 */
object ServerModSync {

    /** Plano de sincronização: o que baixar, o que ativar e o que desativar. */
    data class Plan(
        /** Mods ausentes (ou em outra versão) a instalar, baixados da loja na versão exata. */
        val download: List<Pair<ServerSync.HostMod, RemoteMod>>,
        /** Mods já instalados na versão certa, mas ainda não habilitados. */
        val enable: List<ServerSync.HostMod>,
        /** Mods ativos que o servidor NÃO pede — devem ser desativados para não interferir. */
        val disable: List<ModManifest>,
        /** Mods necessários que não podem ser obtidos, já como texto legível. */
        val missing: List<String>,
    )

    /** Rótulo legível de um mod do servidor (nome + versão). */
    fun label(mod: ServerSync.HostMod): String {
        /**
         * Falls back from name to id to uid, so the label is never empty while uid is set.
         */
        val name = mod.name.ifEmpty { mod.id.ifEmpty { mod.uid } }
        /**
         * The version suffix is omitted when empty, e.g. "Foo" instead of "Foo v".
         */
        return name + if (mod.version.isNotEmpty()) " v${mod.version}" else ""
    }

    /**
     * `true` se o pacote instalado é, de fato, a versão que o servidor exige: mesmo uid e
     * mesma versão, do tipo [PackType.MOD] e no formato 2. Texturas e fontes nunca casam
     * (são `TEXTURE`/`FONT`), e um formato diferente não é tratado como compatível.
     */
    private fun matches(mod: ServerSync.HostMod, manifest: ModManifest): Boolean =
        mod.version.isNotBlank() &&
            manifest.uid == mod.uid &&
            manifest.version == mod.version &&
            manifest.packType == PackType.MOD &&
            manifest.blVersion in 2 until 3

    /**
     * Confirmação final: o pacote efetivamente instalado é a versão exigida pelo servidor?
     * Lança [IllegalArgumentException] com a descrição do pacote encontrado se não for.
     */
    fun requireMatch(mod: ServerSync.HostMod, manifest: ModManifest) {
        require(matches(mod, manifest)) {
            "${label(mod)}: o pacote encontrado é ${manifest.name} v${manifest.version} " +
                "(uid ${manifest.uid}, tipo ${manifest.packType.label}, formato ${manifest.blVersion}); " +
                "é necessária a versão exata do servidor"
        }
    }

    /**
     * Calcula o plano que torna a biblioteca local compatível com [required].
     *
     * @param installed mods já baixados (biblioteca local)
     * @param shop      catálogo atual da loja
     * @param enabled   conjunto de uids atualmente habilitados
     */
    fun plan(
        required: List<ServerSync.HostMod>,
        installed: List<ModManifest>,
        shop: List<RemoteMod>,
        enabled: Set<String>,
    ): Plan {
        // Validation throws IllegalArgumentException before any work, so the caller never gets a
        // partial plan.
        require(required.all { ModManifest.isValidUid(it.uid) }) { "o servidor informou um uid inválido" }
        val hostUids = required.map { it.uid }.toSet()
        // A duplicated uid would queue the same download or enable twice, so the list is rejected
        // when the set is smaller, e.g. [a, b, a] gives 2 against 3.
        require(hostUids.size == required.size) {
            "o servidor repetiu um mod na lista"
        }
        // When uids repeat in the library, the last manifest wins.
        val installedById = installed.associateBy { it.uid }
        val shopById = shop.associateBy { it.uid }

        val download = mutableListOf<Pair<ServerSync.HostMod, RemoteMod>>()
        val enable = mutableListOf<ServerSync.HostMod>()
        val missing = mutableListOf<String>()

        for (mod in required) {
            val local = installedById[mod.uid]
            val remote = shopById[mod.uid]
            // Branch order matters: a blank version is reported first, and an exact local copy
            // wins over the shop, which is not consulted then.
            when {
                // Sem a versão exigida, o cliente não adivinha qual instalar.
                mod.version.isBlank() -> missing += "${label(mod)} (o servidor não informou a versão)"
                // Já temos a versão exata instalada: só habilita.
                local != null && matches(mod, local) -> {
                    // Already enabled mods are left out, so the plan lists only changes.
                    if (mod.uid !in enabled) enable += mod
                }
                // Ausente ou versão diferente: baixa exatamente a versão pedida se a loja a
                // conhece e publica metadados compatíveis (ou nenhum metadado).
                remote != null &&
                    remote.version == mod.version &&
                    (remote.manifest == null || matches(mod, remote.manifest)) -> {
                    download += mod to remote
                }
                // Não há cópia confiável da versão exigida: registra o que existe de cada lado.
                else -> {
                    val details = buildList {
                        if (local != null) add("você tem a ${local.version}")
                        if (remote != null) add("a loja tem a ${remote.version}")
                    }
                    // With neither a local copy nor a shop entry, only the label is reported, e.g.
                    // "Foo v1.2".
                    missing += label(mod) + if (details.isEmpty()) "" else " (${details.joinToString("; ")})"
                }
            }
        }

        // Desativa todo mod ativo cujo uid o servidor não declarou. Temas e fontes são
        // escolha do jogador e ficam fora disto, assim como mods marcados `isOutdated`.
        val disable = installed.filter {
            // Only MOD packs can be disabled; textures, fonts and outdated mods are never touched,
            // even when enabled and not requested.
            it.packType == PackType.MOD &&
                it.uid !in hostUids &&
                it.uid in enabled &&
                !it.isOutdated
        }

        return Plan(download, enable, disable, missing)
    }

    /**
     * Especificações `uid=entry` para os mods da lista do servidor, mais as texturas
     * `uid=@texture` e as fontes `uid=@font` da seleção local.
     */
    fun sessionSpecs(
        required: List<ServerSync.HostMod>,
        installed: List<ModManifest>,
        textures: List<String>,
        fonts: List<String> = emptyList(),
    ): List<String> {
        val byId = installed.associateBy { it.uid }
        // Throws IllegalStateException on the first required mod missing from the library; mod
        // specs keep the server's order.
        val modSpecs = required.map { mod ->
            val manifest = byId[mod.uid]
                ?: error("${label(mod)} não ficou instalado")
            // A especificação passada à sessão sempre tem a última verificação de
            // compatibilidade. Assim, mesmo que uma divergência seja criada depois do plano,
            // o launch aborta com instruções em vez de carregar silenciosamente outra versão.
            requireMatch(mod, manifest)
            "${mod.uid}=${manifest.entry}"
        }
        // Unlike mods, a texture or font uid that is not installed or has another pack type is
        // dropped silently instead of aborting.
        val textureSpecs = textures
            .filter { byId[it]?.packType == PackType.TEXTURE }
            .map { "$it=@texture" }
        val fontSpecs = fonts
            .filter { byId[it]?.packType == PackType.FONT }
            .map { "$it=@font" }
        // Mods come first, then textures, then fonts.
        return modSpecs + textureSpecs + fontSpecs
    }
}
