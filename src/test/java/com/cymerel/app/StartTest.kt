/*
 * Runs MainActivity under Robolectric with native graphics, so the screenshots hold real pixels.
 */
package com.cymerel.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cymerel.app.Host.agree
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start command: consent, then home with the local Samba as a saved device, a screenshot of each. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each test starts from data reset by Host.setUp, with the Samba already saved as a device
     * through a real open.
     */
    @Before fun setUp() { Host.save(Host.setUp()) }

    @Test fun consentThenHome() {
        rule.onNodeWithText("不同意并退出").assertExists()
        Host.screenshot("1-consent")
        rule.agree()
        // The substring match waits up to 15 s for the saved device to be probed and shown online.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("在线", true).fetchSemanticsNodes().isNotEmpty() }
        Host.screenshot("2-home")
        // After recreation home shows at once, without the consent dialog, so the consent answer
        // must persist.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("重新搜索").assertExists()
    }

    @Test fun declineCloses() {
        rule.onNodeWithText("不同意并退出").performClick()
        // Declining the consent finishes the activity.
        rule.activityRule.scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
