package com.example.ui

import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.data.db.ScheduleEntity
import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType
import com.example.resetAppSingletons
import com.example.service.SmsEngine
import com.example.service.SmsProcessResult
import com.example.ui.viewmodel.AutoSmsViewModel
import com.example.waitFor
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** SMS Editor and Settings tabs, driven by their test tags, and what the app then does with them. */
@RunWith(AndroidJUnit4::class)
class EditorAndSettingsTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var vm: AutoSmsViewModel
    private val messages = mutableListOf<String>()
    private var collector: Job? = null

    @Before
    fun setUp() {
        resetAppSingletons()
        launchApp()
    }

    @After
    fun tearDown() = closeApp()

    /** Closes the activity and lets its cancelled work finish before the database is closed. */
    private fun closeApp() {
        collector?.cancel()
        activity.pause().stop().destroy()
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun launchApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm = activity.get().viewModel
        collector = CoroutineScope(Dispatchers.Unconfined).launch { vm.userMessage.collect { messages += it } }
        until { vm.templates.value.size == 6 }
    }

    private fun until(condition: () -> Boolean) = waitFor { rule.waitForIdle(); condition() }

    private fun register() {
        vm.registerUser("Ann", "ann@mail.example", "+15550101", "pw1") { _, _ -> }
        until { vm.currentUser.value != null }
    }

    // A semantics click, so a snackbar over the button does not take the tap.
    private fun tap(tag: String) = rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    private fun selected() = vm.templates.value.filter { it.isSelected }

    private fun lastSms() =
        shadowOf(context.getSystemService(SmsManager::class.java)).lastSentTextMessageParams

    @Test
    fun withoutActivePlanEditorAndSettingsMembersRefuseAndChangeNothing() {
        val before = vm.prefs.activeSmsTemplate.value
        val other = vm.templates.value.first { !it.isSelected }
        // Five members, one per control group (snackbars show one message at a time, so keep it short).
        vm.updateActiveTemplateText("Changed")
        vm.selectActiveTemplate(other)
        vm.deleteTemplate(other.id)
        vm.saveSchedule(ScheduleEntity(id = 1, enabled = true))
        vm.addBlockedNumber("+15550777", null, true)
        until { messages.size == 5 }
        assertEquals(List(5) { "You Plan Expire" }, messages)
        assertEquals(before, vm.prefs.activeSmsTemplate.value)
        assertEquals(6, vm.templates.value.size)
        assertEquals("Heart-Touching Small Business", selected().single().title)
        assertTrue(vm.blockedNumbers.value.isEmpty())
        assertNull(runBlocking { vm.dao.getScheduleSync() })
    }

    @Test
    fun editorActiveMessageLiveEditAndSavePermanently() {
        register()
        tap("tab_editor")
        val seeded = selected().single()
        type("active_message", "Back in 5 minutes")
        until { vm.prefs.activeSmsTemplate.value == "Back in 5 minutes" }
        assertEquals(seeded.messageText, selected().single().messageText) // live edit touches prefs only

        tap("save_active")
        until { selected().single().messageText == "Back in 5 minutes" }
        until { "Active text message saved permanently!" in messages } // sent after the row is written
        assertEquals(seeded.id, selected().single().id)
        assertTrue("Active text message saved permanently!" in messages)

        vm.saveActiveMessagePermanently("   ")
        until { "Active SMS message cannot be empty" in messages }
        assertEquals("Back in 5 minutes", selected().single().messageText)

        // With no template selected, saving creates a selected one.
        vm.deleteTemplate(seeded.id)
        until { vm.templates.value.size == 5 && selected().isEmpty() }
        type("active_message", "  Fresh reply  ")
        tap("save_active")
        until { selected().size == 1 }
        val created = selected().single()
        assertEquals(listOf("Active Auto Reply", "Fresh reply", "Custom"), listOf(created.title, created.messageText, created.category))
        assertEquals("Fresh reply", vm.prefs.activeSmsTemplate.value)
    }

    @Test
    fun editorTemplatesAddSelectDeleteAndSelectedTextIsSent() {
        // First start seeds six defaults, the first one selected.
        assertEquals("Heart-Touching Small Business", selected().single().title)
        assertEquals(
            setOf("Heart-Touching Small Business", "Low-Cost Best Value Deal", "Warm Heartfelt Customer Care",
                "Express Client Care & Response", "Business Default", "Meeting In Progress"),
            vm.templates.value.map { it.title }.toSet()
        )
        register()
        tap("tab_editor")
        type("new_template_title", "Promo")
        type("new_template_text", "Promo for {CallerNumber}")
        type("new_template_category", "Sales")
        tap("add_template")
        until { vm.templates.value.any { it.title == "Promo" } }
        val promo = vm.templates.value.single { it.title == "Promo" }
        assertEquals(listOf("Promo for {CallerNumber}", "Sales", false), listOf(promo.messageText, promo.category, promo.isSelected))

        tap("add_template") // fields were cleared: blank title and text are refused
        until { "Title and message text cannot be empty" in messages }
        assertEquals(7, vm.templates.value.size)

        // Selecting one clears every other selection; the prefs text follows.
        tap("use_template_${promo.id}")
        until { vm.prefs.activeSmsTemplate.value == "Promo for {CallerNumber}" }
        until { selected().map { it.id } == listOf(promo.id) }
        assertTrue("Active template set to 'Promo'" in messages)

        // The selected template is the text a test SMS sends.
        vm.sendTestSms("+15550123")
        until { lastSms() != null }
        assertEquals("+15550123", lastSms().destinationAddress)
        assertEquals("Promo for +15550123", lastSms().text)

        tap("delete_template_${promo.id}")
        until { vm.templates.value.none { it.id == promo.id } }
        until { "Template deleted" in messages } // sent after the row is written
        assertTrue("Template deleted" in messages)
    }

    @Test
    fun settingsScreenSwitchesSimLimitsAndLinksReachPrefsAndEngine() {
        register()
        tap("tab_settings")
        tap("reply_incoming")
        tap("reply_missed")
        tap("reply_rejected")
        tap("sim_sim2")
        type("cooldown", "-1")
        type("max_caller", "3")
        type("max_hour", "20")
        type("max_day", "50")
        type("link_website", "https://shop.example")
        type("link_phone", "+15550999")
        type("link_email", "me@shop.example")
        type("link_location", " https://maps.example/x ")
        tap("save_settings")
        rule.waitForIdle()
        val p = vm.prefs
        assertEquals(listOf(false, false, false), listOf(p.replyOnIncoming.value, p.replyOnMissed.value, p.replyOnRejected.value))
        assertEquals(1, p.simSlot.value)
        assertEquals(listOf(-1, 3, 20, 50), listOf(p.cooldownMinutes.value, p.maxSmsPerCaller.value, p.maxSmsPerHour.value, p.maxSmsPerDay.value))
        assertEquals(
            listOf("https://shop.example", "+15550999", "me@shop.example", "https://maps.example/x"),
            listOf(p.websiteUrl.value, p.userPhone.value, p.userEmail.value, p.locationLink.value)
        )
        type("cooldown", "abc") // not a number: the stored value stays
        tap("save_settings")
        rule.waitForIdle()
        assertEquals(-1, p.cooldownMinutes.value)

        // The engine reads what was saved: the missed-call switch, the links, the SIM and "never repeat".
        assertEquals(
            SmsProcessResult.Skipped("Trigger type MISSED_CALL disabled in settings"),
            runBlocking { SmsEngine(context).processCallAndSendSms("+15550124", SmsTriggerType.MISSED_CALL) }
        )
        vm.updateActiveTemplateText("Web {Website} Tel {Phone} Mail {Email} Map {Location}")
        vm.sendTestSms("+15550123")
        until { "Test SMS Sent Successfully!" in messages }
        assertEquals("Web https://shop.example Tel +15550999 Mail me@shop.example Map https://maps.example/x", lastSms().text)
        assertEquals(1, runBlocking { vm.dao.getAllSmsLogs().first() }.single().simSlotUsed)
        vm.sendTestSms("+15550123")
        until { "Test SMS Skipped: Never Repeat setting active for caller" in messages }
    }

    @Test
    fun settingsScheduleIsSavedReadBackAndMakesEngineSkip() {
        register()
        tap("tab_settings")
        val now = Calendar.getInstance()
        fun hhmm(plusHours: Int) = "%02d:%02d".format((now.get(Calendar.HOUR_OF_DAY) + plusHours) % 24, now.get(Calendar.MINUTE))
        tap("schedule_enabled")
        type("schedule_start", hhmm(2))
        type("schedule_end", hhmm(3))
        type("schedule_days", " 1, 2,3,,4,5,6,7 ")
        tap("save_schedule")
        until { vm.schedule.value != null }
        val saved = vm.schedule.value!!
        assertEquals(listOf(true, hhmm(2), hhmm(3), "1,2,3,4,5,6,7"), listOf(saved.enabled, saved.startTime, saved.endTime, saved.daysOfWeek))
        until { "Schedule settings updated" in messages }

        // Every day is allowed, but now lies outside start..end.
        assertEquals(
            SmsProcessResult.Skipped("Outside configured schedule"),
            runBlocking { SmsEngine(context).processCallAndSendSms("+15550125", SmsTriggerType.MISSED_CALL) }
        )
    }

    @Test
    fun settingsNumberListsAddDeleteAndBlacklistBlocksTestSms() {
        register()
        tap("tab_settings")
        type("list_number", " +15550777 ")
        type("list_name", "Spammer")
        tap("add_blacklist")
        type("list_number", "+15550888")
        tap("add_whitelist")
        until { vm.blockedNumbers.value.size == 2 }
        assertEquals(
            setOf(Triple("+15550777", "Spammer", true), Triple("+15550888", null, false)),
            vm.blockedNumbers.value.map { Triple(it.phoneNumber, it.name, it.isBlacklist) }.toSet()
        )
        vm.addBlockedNumber("   ", "Nobody", true)
        until { "Please enter a valid phone number" in messages }
        assertEquals(2, vm.blockedNumbers.value.size)

        val white = vm.blockedNumbers.value.single { !it.isBlacklist }
        tap("delete_number_${white.id}")
        until { vm.blockedNumbers.value.size == 1 }
        until { "Number removed" in messages } // sent after the row is written
        assertTrue("Number removed" in messages)

        // A number blacklisted here is blocked by the engine: no SMS, a BLOCKED history row.
        vm.sendTestSms("+15550777")
        until { "Test SMS Blocked: Number is blacklisted" in messages }
        assertNull(lastSms())
        val log = runBlocking { vm.dao.getAllSmsLogs().first() }.single()
        assertEquals(listOf("+15550777", SmsStatus.BLOCKED), listOf(log.phoneNumber, log.status))
    }

    @Test
    fun settingsBackupExportRestoresIntoFreshInstallAndBadJsonFails() {
        register()
        vm.addTemplate("Promo", "Promo text", "Sales")
        vm.addBlockedNumber("+15550777", "Spammer", true)
        vm.addBlockedNumber("+15550888", null, false)
        vm.prefs.setReplyOnMissed(false)
        vm.prefs.setCooldownMinutes(15)
        vm.prefs.setActiveSmsTemplate("Exported text")
        until { vm.templates.value.size == 7 && vm.blockedNumbers.value.size == 2 }
        val templates = vm.templates.value.map { Triple(it.title, it.messageText, it.category) }.toSet()
        val numbers = vm.blockedNumbers.value.map { Triple(it.phoneNumber, it.name, it.isBlacklist) }.toSet()
        tap("tab_settings")
        tap("export_settings")
        rule.waitForIdle()
        val json = rule.onNodeWithTag("settings_json").fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        assertTrue(json.contains("\"Promo text\"") && json.contains("+15550888"))

        // A fresh install: new database, cleared prefs, new activity.
        closeApp()
        resetAppSingletons()
        context.deleteDatabase("auto_sms_database")
        context.getSharedPreferences("auto_sms_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        launchApp()
        assertEquals(true, vm.prefs.replyOnMissed.value)
        tap("tab_settings")
        type("settings_json", json)
        tap("import_settings")
        until { "Backup settings & rules imported successfully!" in messages }
        // Room updates the flows a moment after the last insert: the 6 fresh-install templates plus the imported ones.
        until { vm.blockedNumbers.value.size == numbers.size && vm.templates.value.size == 6 + templates.size }
        assertEquals(numbers, vm.blockedNumbers.value.map { Triple(it.phoneNumber, it.name, it.isBlacklist) }.toSet())
        assertEquals(templates, vm.templates.value.map { Triple(it.title, it.messageText, it.category) }.toSet())
        val p = vm.prefs
        assertEquals(listOf(false, 15, "Exported text"), listOf(p.replyOnMissed.value, p.cooldownMinutes.value, p.activeSmsTemplate.value))

        type("settings_json", "{not json")
        tap("import_settings")
        until { messages.any { it.startsWith("Failed to import backup: ") } }
        assertEquals(2, vm.blockedNumbers.value.size)
    }
}
