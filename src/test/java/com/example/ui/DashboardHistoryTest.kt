package com.example.ui

import android.app.Application
import android.telephony.SmsManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.data.db.AutoSmsDatabase
import com.example.data.db.BlockedNumberEntity
import com.example.data.db.SmsLogEntity
import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType
import com.example.freshInstall
import com.example.waitFor
import com.example.service.AutoSmsForegroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardHistoryTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain = freshInstall(rule)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm get() = rule.activity.viewModel
    private val dao get() = AutoSmsDatabase.getDatabase(app).autoSmsDao()
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val messages = mutableListOf<String>()

    @After
    fun tearDown() = scope.cancel()

    // Clicks through the semantics action, so a snackbar over the button cannot swallow the tap.
    private fun tap(tag: String) = rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // Moves the compose clock too, so shown snackbars time out and the message queue keeps flowing.
    private fun waitForMessage(text: String) = waitFor { rule.mainClock.advanceTimeBy(1_000); text in messages }

    private fun register() {
        rule.runOnUiThread { vm.registerUser("Ann", "ann@mail.example", "+15550101", "pw1") { _, _ -> } }
        waitFor { vm.currentUser.value != null }
    }

    @Test
    fun dashboardSwitchTestSmsAndRefresh() {
        scope.launch { vm.userMessage.collect { messages += it } }
        rule.onNodeWithText("Not logged in").assertExists()
        tap("master_switch")
        tap("master_switch")
        waitForMessage("You Plan Expire")
        rule.onNodeWithText("Auto SMS is OFF").assertExists()
        assertEquals(false, vm.prefs.isAutoSmsEnabled.value)
        assertEquals(null, shadowOf(app).nextStartedService)

        register()
        waitForText("Logged in as ann@mail.example")
        rule.onNodeWithText("Plan: Active").assertExists()
        tap("master_switch")
        waitForMessage("Auto SMS Monitoring Enabled")
        assertEquals(AutoSmsForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        tap("master_switch")
        waitForMessage("Auto SMS Monitoring Disabled")
        assertEquals(3, generateSequence { shadowOf(app).nextStoppedService }.count()) // off, plan-less on, off

        rule.onNodeWithTag("test_number").performTextReplacement("+15550123")
        tap("send_test_sms")
        waitForMessage("Test SMS Sent Successfully!")
        assertEquals("+15550123", sms.lastSentTextMessageParams.destinationAddress)
        waitForText("Remaining SMS allowance: 999")

        runBlocking { dao.insertNumber(BlockedNumberEntity(phoneNumber = "+15550666")) }
        vm.sendTestSms("+15550666")
        waitForMessage("Test SMS Blocked: Number is blacklisted")
        vm.sendTestSms("12")
        waitForMessage("Test SMS Skipped: Invalid phone number format: '12'")
        vm.prefs.setActiveSmsTemplate("{Website}")
        vm.prefs.setCustomLinks("", "", "", "")
        vm.sendTestSms("+15550123")
        waitForMessage("Test SMS Failed: Invalid message body")

        tap("refresh")
        waitForMessage("Data refreshed & registrations synced!")
        assertEquals(false, vm.isRefreshing.value)
    }

    @Test
    fun historyListsNewestFirstAndDeletesClearsAndRetries() {
        register()
        val now = System.currentTimeMillis()
        runBlocking {
            dao.insertSmsLog(SmsLogEntity(phoneNumber = "+15550111", timestamp = now - 120_000, status = SmsStatus.FAILED,
                messageBody = "first", triggerType = SmsTriggerType.MISSED_CALL, errorMessage = "radio off"))
            dao.insertSmsLog(SmsLogEntity(phoneNumber = "+15550222", timestamp = now - 60_000, status = SmsStatus.DELIVERED,
                messageBody = "second", triggerType = SmsTriggerType.INCOMING_CALL))
        }
        tap("tab_history")
        waitForText("2 entries")
        fun callers() = rule.onAllNodes(hasText("+1555", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("+15550222", "+15550111"), callers())
        rule.onNodeWithText("Error: radio off").assertExists()

        tap("retry_log_1")
        waitForText("3 entries")
        assertEquals("+15550111", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(listOf("+15550111 (Manual Test)", "+15550222", "+15550111"), callers())

        tap("delete_log_2")
        waitForText("2 entries")
        assertEquals(listOf(1L, 3L), runBlocking { dao.getAllSmsLogs().first() }.map { it.id }.sorted())
        tap("clear_logs")
        waitForText("No SMS history yet")
        assertEquals(0, runBlocking { dao.getAllSmsLogs().first() }.size)
    }
}
