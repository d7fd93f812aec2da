package dev.lorlatro.game

/** O que o servidor do jogo anuncia ao cliente sobre os mods da partida. */
object ServerSync {

    /** Um mod exigido pelo servidor, sempre na versão exata ([version]). */
    data class HostMod(
        val uid: String,
        val id: String,
        val name: String,
        val version: String,
    )
}
