package dev.lorlatro

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.lorlatro.ui.tr
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LauncherActivityTest {
    @get:Rule val rule = createAndroidComposeRule<LauncherActivity>()

    @Test
    fun firstStartAsksForTheLanguageAndKeepsTheChoice() {
        // The scenery clock asks for frames forever: frames are given by hand.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(tr("LanguageConfirmDescription")).assertExists()
        rule.onNodeWithText("Русский").performClick()
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithText(tr("Confirm")).performClick()
        rule.mainClock.advanceTimeBy(200)

        // The texts are redrawn from the Russian table, and the question is gone.
        assertNotEquals("Home", tr("Home"))
        rule.onAllNodesWithText(tr("Home")).onFirst().assertExists()
        rule.onAllNodesWithText(tr("LanguageConfirmDescription")).assertCountEquals(0)

        // A new activity reads the saved language and the saved answer: no question again.
        rule.activityRule.scenario.recreate()
        rule.mainClock.advanceTimeBy(200)
        assertNotEquals("Home", tr("Home"))
        rule.onAllNodesWithText(tr("Home")).onFirst().assertExists()
        rule.onAllNodesWithText(tr("LanguageConfirmDescription")).assertCountEquals(0)
    }
}
