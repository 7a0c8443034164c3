package com.example.service

import android.app.Application
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.call
import com.example.data.db.AutoSmsDatabase
import com.example.data.db.BlockedNumberEntity
import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType
import com.example.resetAppSingletons
import com.example.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AutoSmsForegroundServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = resetAppSingletons()

    @Test
    fun runningServiceRepliesToCallsUntilStopped() {
        val vm = Robolectric.buildActivity(MainActivity::class.java).setup().get().viewModel
        val dao = AutoSmsDatabase.getDatabase(app).autoSmsDao()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        vm.registerUser("Ann", "ann@mail.example", "+15550101", "pw1") { _, _ -> }
        waitFor { vm.currentUser.value != null }
        vm.prefs.setActiveSmsTemplate("Hi {CallerNumber}, call {Phone}")
        runBlocking { dao.insertNumber(BlockedNumberEntity(phoneNumber = "+15550333", isBlacklist = true)) }

        shadowOf(app).clearStartedServices() // the start's own, tested below
        vm.toggleAutoSmsMaster(true)
        assertEquals(AutoSmsForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val service = Robolectric.buildService(AutoSmsForegroundService::class.java).create()
        fun logs() = runBlocking { dao.getAllSmsLogs().first() }

        call("+15550111", TelephonyManager.EXTRA_STATE_IDLE)
        waitFor { logs().size == 1 }
        assertEquals("+15550111", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("Hi +15550111, call +1 555-0199", sms.lastSentTextMessageParams.text)
        logs()[0].let { assertEquals(SmsStatus.DELIVERED to SmsTriggerType.MISSED_CALL, it.status to it.triggerType) }

        call("+15550222", TelephonyManager.EXTRA_STATE_OFFHOOK)
        waitFor { logs().size == 2 }
        assertEquals("+15550222", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(SmsTriggerType.INCOMING_CALL, logs().single { it.phoneNumber == "+15550222" }.triggerType)

        sms.clearLastSentTextMessageParams()
        call("+15550333", TelephonyManager.EXTRA_STATE_IDLE)
        waitFor { logs().size == 3 }
        assertEquals(SmsStatus.BLOCKED, logs().single { it.phoneNumber == "+15550333" }.status)
        assertNull(sms.lastSentTextMessageParams)
        waitFor { vm.prefs.todayCallsCount.value == 3 && vm.prefs.todayMissedCallsCount.value == 2 }

        vm.toggleAutoSmsMaster(false)
        assertEquals(AutoSmsForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        call("+15550444", TelephonyManager.EXTRA_STATE_IDLE)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(3, logs().size)
        assertEquals(3, vm.prefs.todayCallsCount.value)
    }

    @Test
    fun startRunsServiceForStoredSwitchOnlyWithActivePlan() {
        val vm = Robolectric.buildActivity(MainActivity::class.java).setup().get().viewModel
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService) // switch on, nobody logged in

        vm.registerUser("Ann", "ann@mail.example", "+15550101", "pw1") { _, _ -> }
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals(AutoSmsForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        Robolectric.buildService(AutoSmsForegroundService::class.java).create()
        call("+15550123", TelephonyManager.EXTRA_STATE_IDLE)
        waitFor { sms.lastSentTextMessageParams != null }
        assertEquals("+15550123", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(vm.prefs.activeSmsTemplate.value, sms.lastSentTextMessageParams.text)
    }
}
