package dev.lorlatro.ui

import dev.lorlatro.mods.ModSources

/**
 * Avisa [onCreated] com a chave do projeto recém-criado.
 */
internal fun notifySourceCreated(onCreated: (String) -> Unit, project: ModSources.Project) = onCreated(project.key)
