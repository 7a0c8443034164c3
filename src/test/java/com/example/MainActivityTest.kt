package com.example

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain = freshInstall(rule)

    @Test
    fun showsSixTabsAndAdminTabOnlyInAdminSession() {
        val tabs = mapOf("dashboard" to "Dashboard", "subscription" to "1-Yr Plan", "profile" to "Profile",
            "editor" to "SMS Editor", "settings" to "Settings", "history" to "History")
        tabs.forEach { (tag, title) -> rule.onNodeWithTag("tab_$tag").assertIsDisplayed().assert(hasText(title)) }
        rule.onNodeWithTag("tab_admin").assertDoesNotExist()

        rule.runOnUiThread { rule.activity.viewModel.prefs.setLoggedInSession("boss@mail.example", "Boss", "+15550100", isAdmin = true) }
        rule.waitForIdle()
        rule.onNodeWithTag("tab_admin").assertIsDisplayed().assert(hasText("Admin Panel"))
    }

    @Test
    fun viewModelMessageShowsAsSnackbar() {
        rule.runOnUiThread { rule.activity.viewModel.toggleAutoSmsMaster(false) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Auto SMS Monitoring Disabled").fetchSemanticsNodes().isNotEmpty() }
    }
}
