package dev.lorlatro.game

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.lorlatro.GameActivity
import dev.lorlatro.LauncherActivity
import dev.lorlatro.ui.Prefs
import dev.lorlatro.ui.tr
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O botão Play do launcher: bloqueado sem o jogo (com a loja), a sessão com ele. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun pressPlay(then: () -> Unit) {
        // Sem a pergunta de idioma e sem o relógio contínuo dos efeitos de tema.
        Prefs(app).apply { launchedBefore = true; themeEffects = false }
        ActivityScenario.launch(LauncherActivity::class.java).use {
            shadowOf(app).clearNextStartedActivities()
            compose.onNodeWithContentDescription(tr("Play")).performClick()
            then()
        }
    }

    @Test
    fun withoutTheGamePlayOffersThePlayStore() = pressPlay {
        compose.onNodeWithText(tr("OpenPlayStore")).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.and.games505.TerrariaPaid", intent.dataString)
    }

    @Test
    fun withTheGamePlayStartsTheSession() {
        // Só o teste instala o jogo, no gerenciador de pacotes do Robolectric.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.and.games505.TerrariaPaid" })
        pressPlay {
            assertEquals(GameActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }
}
