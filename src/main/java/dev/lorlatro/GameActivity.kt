package dev.lorlatro

import android.os.Bundle
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import dev.lorlatro.game.DotnetRuntime
import dev.lorlatro.game.ServerModSync
import dev.lorlatro.game.ServerSync
import dev.lorlatro.mods.ModRepository
import dev.lorlatro.mods.PackType
import dev.lorlatro.nativebridge.NativeBridge
import dev.lorlatro.nativebridge.NativeConfig
import dev.lorlatro.ui.Bl
import dev.lorlatro.ui.PixelButton
import dev.lorlatro.ui.PixelDialog
import dev.lorlatro.ui.PixelText
import dev.lorlatro.ui.Ts
import dev.lorlatro.ui.UiLocalization
import dev.lorlatro.ui.tr
import java.io.File

/**
 * A sessão de jogo: monta as especificações dos pacotes ativos, inicia o motor nativo e
 * mostra a superfície do jogo; se algo falhar, mostra o motivo e fecha ao dispensar.
 */
class GameActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiLocalization.initialize(this)
        val error = startEngine()
        if (error == null) {
            setContentView(SurfaceView(this).apply {
                id = R.id.unitySurfaceView
                contentDescription = getString(R.string.game_view_content_description)
            })
        } else {
            setContent {
                PixelDialog(title = tr("GameStartFailed"), onDismiss = { finish() }) {
                    PixelText(error, Ts.body, Bl.textFaint)
                    PixelButton(tr("Close"), { finish() }, Modifier.fillMaxWidth())
                }
            }
        }
    }

    /** Inicia o motor com os pacotes ativos; devolve a mensagem de erro, ou null se ele aceitou. */
    private fun startEngine(): String? {
        val runtime = DotnetRuntime.prepare(this)
        val library = ModRepository(this, File(filesDir, "mods"))
        val specs = runCatching {
            val installed = library.list()
            val enabled = library.enabled()
            // Ativos na ordem de carga; os mods viram a lista "exigida" da sessão local, menos os de
            // formato antigo, que o loader pula.
            val active = installed.filter { it.uid in enabled }
            fun uidsOf(type: PackType) = active.filter { it.packType == type }.map { it.uid }
            ServerModSync.sessionSpecs(
                required = active.filter { it.packType == PackType.MOD && !it.isOutdated }
                    .map { ServerSync.HostMod(it.uid, it.id, it.name, it.version) },
                installed = installed,
                textures = uidsOf(PackType.TEXTURE),
                fonts = uidsOf(PackType.FONT),
            )
        }.getOrElse { return it.message ?: it.toString() }
        if (!NativeBridge.ensureLoaded()) return tr("GameLibraryLoadFailed")
        val config = NativeConfig(runtime, library.root.absolutePath, specs.toTypedArray(), UiLocalization.language)
        return if (NativeBridge.init(config)) null else NativeBridge.lastError() ?: tr("GameStartFailed")
    }
}
