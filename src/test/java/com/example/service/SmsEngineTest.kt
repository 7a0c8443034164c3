package com.example.service

import android.app.Application
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.db.AutoSmsDatabase
import com.example.data.db.BlockedNumberEntity
import com.example.data.db.ScheduleEntity
import com.example.data.db.SmsLogEntity
import com.example.data.db.UserEntity
import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType
import com.example.data.model.SmsTriggerType.MANUAL_TEST
import com.example.data.model.SmsTriggerType.MISSED_CALL
import com.example.data.preferences.AppPreferencesRepository
import com.example.resetAppSingletons
import com.example.service.SmsProcessResult.Blocked
import com.example.service.SmsProcessResult.Skipped
import com.example.service.SmsProcessResult.Success
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SmsEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs by lazy { AppPreferencesRepository(app) }
    private val dao by lazy { AutoSmsDatabase.getDatabase(app).autoSmsDao() }

    @Before
    fun setUp() = resetAppSingletons()

    private fun process(number: String, type: SmsTriggerType = MISSED_CALL) =
        runBlocking { SmsEngine(app).processCallAndSendSms(number, type) }

    private fun logs() = runBlocking { dao.getAllSmsLogs().first() }

    private fun addLog(number: String, minutesAgo: Long = 0, status: SmsStatus = SmsStatus.DELIVERED) = runBlocking {
        dao.insertSmsLog(SmsLogEntity(phoneNumber = number, status = status, messageBody = "old", triggerType = MISSED_CALL,
            timestamp = System.currentTimeMillis() - minutesAgo * 60_000))
    }

    private fun success() = Success(prefs.activeSmsTemplate.value)

    @Test
    fun blocksBannedExpiredUnlistedAndBlacklistedCallersWithBlockedRows() {
        val user = UserEntity("ann@mail.example", "Ann", "+15550101", "pw", isServiceActive = false)
        runBlocking { dao.insertUser(user) }
        prefs.setLoggedInSession(user.email, user.name, user.phone, isAdmin = false)
        assertEquals(Blocked("Service deactivated by Admin"), process("+15550111"))
        val expired = user.copy(isServiceActive = true, trialExpiryAt = System.currentTimeMillis() - 1_000)
        runBlocking { dao.updateUser(expired) }
        assertEquals(Blocked("You Plan Expire"), process("+15550111"))
        runBlocking { dao.updateUser(expired.copy(isSubscribed = true, subscriptionExpiryAt = System.currentTimeMillis() + 60_000)) }
        assertEquals(success(), process("+15550111"))

        runBlocking { dao.insertNumber(BlockedNumberEntity(phoneNumber = "+15550999", isBlacklist = false)) }
        assertEquals(Blocked("Number is not on whitelist"), process("+15550111"))
        assertEquals(success(), process("+15550999"))
        runBlocking { dao.insertNumber(BlockedNumberEntity(phoneNumber = "+15550222", isBlacklist = true)) }
        assertEquals(Blocked("Number is blacklisted"), process("+1 555-0222"))

        assertEquals(1, AppPreferencesRepository(app).todayBlockedCount.value)
        assertEquals(setOf("Service deactivated by Admin", "You Plan Expire", "Number not on whitelist", "Number on blacklist"),
            logs().filter { it.status == SmsStatus.BLOCKED }.map { it.messageBody }.toSet())
        assertEquals(6, logs().size)
    }

    @Test
    fun skipsInvalidNumbersDisabledTriggersAndOutsideSchedule() {
        assertEquals("+15551234567", SmsEngine.sanitizePhoneNumber(" +1 (555) 123-4567 "))
        assertEquals("12", SmsEngine.sanitizePhoneNumber("1+2"))
        assertEquals(Skipped("Invalid phone number format: 'Unknown 12'"), process("Unknown 12"))

        prefs.setAutoSmsEnabled(false)
        assertEquals(Skipped("Auto SMS disabled by user"), process("+15550111"))
        assertEquals(success(), process("+15550111", MANUAL_TEST))
        prefs.setAutoSmsEnabled(true)
        prefs.setReplyOnMissed(false)
        assertEquals(Skipped("Trigger type MISSED_CALL disabled in settings"), process("+15550111"))
        prefs.setReplyOnMissed(true)

        val now = LocalTime.now()
        fun schedule(fromHours: Long, toHours: Long, days: String) = runBlocking {
            dao.saveSchedule(ScheduleEntity(id = 1, enabled = true, startTime = now.plusHours(fromHours).toString().take(5),
                endTime = now.plusHours(toHours).toString().take(5), daysOfWeek = days))
        }
        val today = LocalDate.now().dayOfWeek.value
        schedule(2, 3, "1,2,3,4,5,6,7")
        assertEquals(Skipped("Outside configured schedule"), process("+15550111"))
        schedule(-1, 1, "${today % 7 + 1}")
        assertEquals(Skipped("Outside configured schedule"), process("+15550111"))
        schedule(-1, 1, "$today")
        assertEquals(success(), process("+15550111"))
        assertEquals(2, logs().size)
    }

    @Test
    fun cooldownCountsWholeMinutesSinceLastDelivered() {
        prefs.setCooldownMinutes(5)
        addLog("+15550111", minutesAgo = 4)
        assertEquals(Skipped("Cooldown active (4/5 min)"), process("+15550111"))
        addLog("+15550222", minutesAgo = 6)
        addLog("+15550222", status = SmsStatus.FAILED)
        assertEquals(success(), process("+15550222"))

        prefs.setCooldownMinutes(-1)
        addLog("+15550333", minutesAgo = 3 * 24 * 60, status = SmsStatus.BLOCKED)
        assertEquals(Skipped("Never Repeat setting active for caller"), process("+15550333"))
        assertEquals(success(), process("+15550444"))
        prefs.setCooldownMinutes(0)
        assertEquals(success(), process("+15550111"))
    }

    @Test
    fun dailyHourlyAndPerCallerLimitsCountTheirWindows() {
        addLog("+15550100", minutesAgo = 25 * 60)
        addLog("+15550200")
        prefs.setRateLimits(999, 100, 2)
        assertEquals(success(), process("+15550301"))
        assertEquals(Skipped("Max SMS per day reached (2)"), process("+15550302"))

        addLog("+15550400", minutesAgo = 120)
        addLog("+15550500", status = SmsStatus.FAILED)
        prefs.setRateLimits(999, 3, 1000)
        assertEquals(success(), process("+15550303"))
        assertEquals(Skipped("Max SMS per hour reached (3)"), process("+15550304"))

        prefs.setRateLimits(1, 100, 1000)
        assertEquals(Skipped("Max SMS per caller reached (1)"), process("+15550200"))
        assertEquals(Skipped("Max SMS per caller reached (1)"), process("+15550500"))
        assertEquals(success(), process("+15550100"))
    }

    @Test
    fun fillsPlaceholdersSendsToCleanNumberAndCountsDown() {
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        prefs.setCustomLinks("https://shop.example", "+15550199", "me@shop.example", "https://maps.example/x")
        prefs.setActiveSmsTemplate("{CallerNumber}|{Date}|{Time}|{Website}|{Phone}|{Email}|{Location}|{phone}")
        prefs.setSimSlot(3)
        prefs.setRemainingSmsAllowance(10)
        val result = process("+1 (555) 010-0200")

        val text = sms.lastSentTextMessageParams.text
        val date = SimpleDateFormat("MMM dd, yyyy", Locale.US).format(Date())
        assertTrue(text, Regex("\\+15550100200\\|$date\\|\\d\\d:\\d\\d [AP]M\\|https://shop.example\\|\\+15550199\\|" +
            "me@shop.example\\|https://maps.example/x\\|\\{phone\\}").matches(text))
        assertEquals(Success(text), result)
        assertEquals("+15550100200", sms.lastSentTextMessageParams.destinationAddress)
        logs().single().let { assertEquals(listOf("+15550100200", text, 3), listOf(it.phoneNumber, it.messageBody, it.simSlotUsed)) }
        assertEquals(9, AppPreferencesRepository(app).remainingSmsAllowance.value)

        prefs.setActiveSmsTemplate(" ")
        process("+15550111")
        assertEquals("Missed call / call received on my number. Thank you for calling! Will get back to you soon!",
            sms.lastSentTextMessageParams.text)
    }
}
