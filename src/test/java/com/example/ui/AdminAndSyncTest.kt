package com.example.ui

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.data.backup.AppBackupManager
import com.example.data.backup.BackupRestoreSummary
import com.example.data.db.AutoSmsDao
import com.example.data.db.BlockedNumberEntity
import com.example.data.db.ScheduleEntity
import com.example.data.db.SmsLogEntity
import com.example.data.db.UserEntity
import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType
import com.example.data.sync.GlobalRegistrationSyncManager
import com.example.resetAppSingletons
import com.example.ui.viewmodel.AutoSmsViewModel
import com.example.waitFor
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

@RunWith(AndroidJUnit4::class)
class AdminAndSyncTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val fs get() = FirebaseFirestore.getInstance()
    private val messages = CopyOnWriteArrayList<String>()
    private lateinit var scope: CoroutineScope
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var vm: AutoSmsViewModel

    @Before fun setUp() {
        resetAppSingletons()
        start()
    }

    @After fun tearDown() { stop() }

    /** Launches MainActivity, waits for seeding and logs in as admin the way the Profile tab does. */
    private fun start(login: Boolean = true) {
        scope = CoroutineScope(Dispatchers.Unconfined)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm = controller.get().viewModel
        listOf(vm.allUsers, vm.allCoupons, vm.allActivationCodes).forEach { f -> scope.launch { f.collect {} } }
        scope.launch { vm.userMessage.collect { messages += it } }
        waitFor { vm.allActivationCodes.value.size == 6 }
        if (!login) return
        vm.loginUser("owner@mail.example", "admin") { _, _ -> }
        waitFor { vm.prefs.isAdminSession.value && user("owner@mail.example") != null }
    }

    private fun stop() { scope.cancel(); controller.pause().stop().destroy() }

    private fun user(email: String) = vm.allUsers.value.find { it.email == email }
    private fun code(c: String) = vm.allActivationCodes.value.find { it.code == c }
    private fun doc(col: String, id: String) = fs.collection(col).document(id).get().result
    private fun <T> db(block: suspend AutoSmsDao.() -> T): T = runBlocking { vm.dao.block() }
    private fun days(ms: Long?) = if (ms == null) -1 else ((ms - System.currentTimeMillis()) / 86_400_000.0).roundToInt()
    private fun syncNow(): Int { var n = -1; vm.syncGlobalRegistrations { n = it }; waitFor { n >= 0 }; return n }
    private fun register(name: String, email: String, pw: String, months: Int): Pair<Boolean, String> {
        var r: Pair<Boolean, String>? = null
        vm.adminRegisterUser(name, email, "+1555", pw, months) { ok, m -> r = ok to m }
        waitFor { r != null }
        return r!!
    }

    @Test fun adminRegistersTogglesAndActivatesPlans() {
        val ann = "ann@mail.example"
        assertEquals(true to "User Ann registered successfully!", register("Ann", " Ann@Mail.example ", "pw", 3))
        assertEquals(false to "Please fill in all required fields", register(" ", "x@mail.example", "pw", 1))
        assertEquals(false to "An account with this email already exists", register("Other", ann, "pw", 1))
        waitFor { user(ann) != null && doc("users", "ann_at_mail_example").exists() }
        assertNull(user("x@mail.example"))
        assertTrue(user(ann)!!.isSubscribed)
        assertEquals(90, days(user(ann)!!.subscriptionExpiryAt))
        waitFor { vm.adminNotifications.replayCache.contains("Admin Registered User: Ann ($ann)") }

        vm.adminToggleUserService(ann, true)
        waitFor { user(ann)?.isServiceActive == false && doc("users", "ann_at_mail_example").getBoolean("isServiceActive") == false }
        waitFor { messages.contains("Service Deactivated for $ann") }

        vm.adminActivateUserMonthlyPlan(ann, 1)
        waitFor { days(user(ann)?.subscriptionExpiryAt) == 30 && user(ann)!!.isServiceActive }
        waitFor { doc("users", "ann_at_mail_example").getLong("subscriptionExpiryAt") == user(ann)!!.subscriptionExpiryAt }
        vm.adminActivateUser1YearPlan(ann)
        waitFor { days(user(ann)?.subscriptionExpiryAt) == 365 && messages.contains("🎉 Activated 1-Year (365 Days) Plan for $ann") }
    }

    @Test fun adminDeleteRemovesUserFromDbCloudAndSyncStoreForGood() {
        val bob = "bob@mail.example"
        register("Bob", bob, "pw", 1)
        waitFor { doc("users", "bob_at_mail_example").exists() && user(bob) != null }
        assertTrue(GlobalRegistrationSyncManager.pullAllUserRegistrations(ctx).any { it.email == bob })

        vm.adminDeleteUser(" Bob@mail.example")
        waitFor { user(bob) == null && !doc("users", "bob_at_mail_example").exists() }
        assertFalse(GlobalRegistrationSyncManager.pullAllUserRegistrations(ctx).any { it.email == bob })
        syncNow()
        assertNull(db { getUserByEmail(bob) })
        assertTrue(messages.any { it.startsWith("User $bob & user data permanently deleted") })
    }

    @Test fun adminCreatesRefusesAndDeletesCoupons() {
        val results = mutableListOf<Pair<Boolean, String>>()
        vm.adminCreateCoupon(" summer10 ", 150, 10) { ok, _, m -> results += ok to m }
        vm.adminCreateCoupon("  ", 100) { ok, _, m -> results += ok to m }
        vm.adminCreateCoupon("ZERO", 0) { ok, _, m -> results += ok to m }
        waitFor { results.size == 3 && vm.allCoupons.value.any { it.code == "SUMMER10" } }
        assertTrue(results.contains(true to "Coupon SUMMER10 (₹150 OFF) created and saved!"))
        assertEquals(2, results.count { it == (false to "Please enter valid code and discount amount") })
        val c = vm.allCoupons.value.first { it.code == "SUMMER10" }
        assertEquals(150, c.discountAmount)
        assertEquals(10, days(c.validUntil))
        assertFalse(vm.allCoupons.value.any { it.code == "ZERO" })

        vm.adminDeleteCoupon("SUMMER10")
        waitFor { vm.allCoupons.value.none { it.code == "SUMMER10" } && messages.contains("Coupon SUMMER10 deleted") }
    }

    @Test fun adminGeneratesAndDeletesActivationCodes() {
        val got = mutableListOf<String>()
        vm.adminGenerateActivationCode("ab-12 cd", 3) { got += it }
        waitFor { got.size == 1 }
        vm.adminGenerateActivationCode("", 3) { got += it }
        waitFor { got.size == 2 }
        vm.adminGenerateActivationCode("", 12) { got += it }
        waitFor { got.size == 3 && code(got[2]) != null }
        assertEquals("AB12CD", got[0])
        assertTrue(got[1], got[1].matches(Regex("3M[A-Z2-9]{4}")))
        assertTrue(got[2], got[2].matches(Regex("[A-Z2-9]{8}")))
        assertEquals(listOf(90, 90, 365), got.map { code(it)!!.durationDays })
        assertEquals(90L, doc("global_activation_codes", "AB12CD").getLong("durationDays"))

        vm.adminDeleteActivationCode("ab12cd")
        waitFor { code("AB12CD") == null && !doc("global_activation_codes", "AB12CD").exists() }
        assertFalse(GlobalRegistrationSyncManager.pullAllActivationCodes(ctx).any { it.code == "AB12CD" })
        assertTrue(doc("global_activation_codes", got[1]).exists())
    }

    @Test fun pushGlobalUpdateForceRefreshAndReferLink() {
        vm.updateShareReferLink("  https://ref.example/x ")
        assertEquals("https://ref.example/x", vm.prefs.shareReferLink.value)
        fs.collection("users").get().result.documents.forEach { fs.collection("users").document(it.id).delete() }

        vm.adminPushGlobalUpdate()
        waitFor { messages.contains("🚀 Global Update Pushed to all mobiles!") }
        val cloudEmails = fs.collection("users").get().result.documents.map { it.getString("email") }.toSet()
        assertEquals(vm.allUsers.value.map { it.email }.toSet(), cloudEmails)
        val list = doc("global_config", "templates").get("list") as List<*>
        assertEquals(vm.templates.value.map { it.title }.toSet(), list.map { (it as Map<*, *>)["title"] }.toSet())
        val settings = doc("global_config", "app_settings")
        assertEquals("https://ref.example/x", settings.getString("share_refer_link"))
        assertEquals(vm.prefs.activeSmsTemplate.value, settings.getString("active_template"))
        assertTrue(vm.adminNotifications.replayCache.contains("Admin Pushed Global Config Update"))
        assertTrue(messages.contains("Share & Refer App Link updated to: https://ref.example/x"))

        fs.collection("global_users").document("carol").set(mapOf("email" to "carol@mail.example", "name" to "Carol"))
        var result: Pair<Boolean, String>? = null
        vm.forceRefreshUsersFromFirestore { ok, m -> result = ok to m }
        waitFor { result != null }
        assertTrue(result!!.first)
        assertEquals("Carol", db { getUserByEmail("carol@mail.example") }?.name)
        val total = db { getAllUsersSync() }.size
        assertTrue(result!!.second, result!!.second.startsWith("Sync Complete! $total users loaded from Firestore"))
        waitFor { messages.contains("✅ ${result!!.second}") }
    }

    @Test fun syncPullsCloudDataAndPushesSyncStoreOnlyUsers() {
        fs.collection("global_users").document("dave").set(mapOf("email" to "dave@mail.example", "name" to "Dave"))
        fs.collection("global_activation_codes").document("CLOUD1").set(mapOf("code" to "CLOUD1", "durationDays" to 60L))
        fs.collection("global_activation_codes").document("PRO365")
            .set(mapOf("code" to "PRO365", "isUsed" to true, "usedByEmail" to "z@mail.example"))
        fs.collection("global_config").document("templates").set(mapOf("list" to listOf(
            mapOf("title" to "Cloud T", "messageText" to "from cloud", "category" to "Biz"),
            mapOf("title" to "Meeting In Progress", "messageText" to "changed"))))
        fs.collection("global_config").document("app_settings")
            .set(mapOf("share_refer_link" to "https://cloud.example/r", "active_template" to "Cloud text"))
        val erin = UserEntity("erin@mail.example", "Erin", "+1777", "pw")
        GlobalRegistrationSyncManager.saveAllUsers(ctx, GlobalRegistrationSyncManager.pullAllUserRegistrations(ctx) + erin)
        val adminTemplate = vm.prefs.activeSmsTemplate.value

        assertEquals(2, syncNow())
        assertEquals("Dave", db { getUserByEmail("dave@mail.example") }?.name)
        assertEquals("Erin", db { getUserByEmail("erin@mail.example") }?.name)
        assertEquals("Erin", doc("users", "erin_at_mail_example").getString("name"))
        assertEquals(60, db { getActivationCode("CLOUD1") }?.durationDays)
        assertEquals("z@mail.example", db { getActivationCode("PRO365") }?.usedByEmail)
        val templates = db { getAllTemplatesSync() }
        assertEquals("from cloud", templates.single { it.title == "Cloud T" }.messageText)
        assertEquals("changed", templates.single { it.title == "Meeting In Progress" }.messageText)
        assertEquals("https://cloud.example/r", vm.prefs.shareReferLink.value)
        assertEquals(adminTemplate, vm.prefs.activeSmsTemplate.value)

        vm.logoutUser()
        waitFor { !vm.prefs.isAdminSession.value }
        syncNow()
        assertEquals("Cloud text", vm.prefs.activeSmsTemplate.value)

        // A later registration of a stored user reaches the cloud merged, with the stored registration time
        GlobalRegistrationSyncManager.pushUserRegistration(ctx, erin.copy(name = "Erin B", registeredAt = erin.registeredAt + 1000))
        waitFor { doc("users", "erin_at_mail_example").getString("name") == "Erin B" }
        assertEquals(erin.registeredAt, doc("users", "erin_at_mail_example").getLong("registeredAt"))
    }

    @Test fun realtimeListenerInsertsOtherDevicesUsersAndMergesByTheRules() {
        val now = System.currentTimeMillis()
        db { insertUser(UserEntity("ann@mail.example", "Ann", "+1", "pw", 5_000L, now, true, true, now, now + 100 * 86_400_000L)) }
        db { insertUser(UserEntity("bob@mail.example", "Bob", "+2", "pw", 6_000L, now + 86_400_000L)) }
        fun cloud(id: String, vararg f: Pair<String, Any>) = fs.collection("users").document(id).set(mapOf(*f))
        cloud("ann_at_mail_example", "email" to "ann@mail.example", "name" to "User", "phone" to "", "registeredAt" to 9_000L,
            "isServiceActive" to false, "isSubscribed" to false, "subscriptionExpiryAt" to now + 10 * 86_400_000L)
        cloud("bob_at_mail_example", "email" to "bob@mail.example", "name" to "Bobby", "phone" to "+3",
            "isSubscribed" to true, "subscriptionExpiryAt" to now + 50 * 86_400_000L)
        cloud("frank_at_mail_example", "email" to "frank@mail.example", "name" to "Frank")

        waitFor { user("frank@mail.example") != null && user("bob@mail.example")?.name == "Bobby" && user("ann@mail.example")?.isServiceActive == false }
        val ann = user("ann@mail.example")!!
        assertEquals(listOf("Ann", "+1", 5_000L, true, 100), listOf(ann.name, ann.phone, ann.registeredAt, ann.isSubscribed, days(ann.subscriptionExpiryAt)))
        val bob = user("bob@mail.example")!!
        assertEquals(listOf("Bobby", "+3", 6_000L, true, 50), listOf(bob.name, bob.phone, bob.registeredAt, bob.isSubscribed, days(bob.subscriptionExpiryAt)))
        waitFor { vm.adminNotifications.replayCache.contains("⚡ Realtime Registration: Frank (frank@mail.example)") }
    }

    @Test fun allInOneBackupExportsAndRestores() {
        var summary: BackupRestoreSummary? = null
        vm.restoreFromLatestAutoBackup { summary = it }
        waitFor { summary != null && messages.contains("No previous auto-backup file found on device.") }
        assertFalse(summary!!.success)

        var json = ""
        vm.exportAllInOneBackup { json = it }
        waitFor { json.isNotEmpty() && messages.contains("📦 All-in-One Full App Backup created successfully!") }
        val root = JSONObject(json)
        listOf("users", "coupons", "activationCodes", "smsLogs", "blockedNumbers", "smsTemplates", "settings").forEach { assertTrue(it, root.has(it)) }
        assertEquals(json, AppBackupManager.readLatestBackupFile(ctx))
        val users = root.getJSONArray("users").length()

        db { deleteCoupon("SAVE500") }
        vm.restoreAllInOneBackup(json)
        waitFor { messages.contains("🎉 All-in-One Restore Complete! ($users Users, 6 Codes, 0 Logs)") }
        assertEquals(500, db { getCouponByCode("SAVE500") }?.discountAmount)
        vm.restoreAllInOneBackup("")
        vm.restoreAllInOneBackup("{oops")
        waitFor { messages.contains("❌ Backup JSON string is empty!") && messages.any { it.startsWith("❌ Restore failed:") } }

        vm.prefs.setAutoSmsEnabled(true)
        summary = null
        vm.restoreFromLatestAutoBackup { summary = it }
        waitFor { summary != null }
        assertTrue(summary!!.success)
        assertFalse(vm.prefs.isAutoSmsEnabled.value)
        waitFor { messages.any { it.startsWith("✅ Local Auto-Backup restored!") } }
    }

    @Test fun allInOneBackupRoundTripsIntoAFreshDatabase() {
        db {
            insertSmsLog(SmsLogEntity(phoneNumber = "+1999", status = SmsStatus.DELIVERED, messageBody = "hi", triggerType = SmsTriggerType.MISSED_CALL))
            insertNumber(BlockedNumberEntity(phoneNumber = "+1888", name = "Spam"))
            saveSchedule(ScheduleEntity(id = 1, title = "Nights", enabled = true, startTime = "22:00"))
        }
        register("Ann", "ann@mail.example", "pw", 2)
        vm.adminActivateUser1YearPlan("ann@mail.example") // the sync store keeps the 2-month copy
        waitFor { days(user("ann@mail.example")?.subscriptionExpiryAt) == 365 }
        var json = ""
        vm.exportAllInOneBackup { json = it }
        waitFor { json.isNotEmpty() }
        fun rows() = db {
            listOf(getAllUsersSync().sortedBy { it.email }, getAllCouponsFlow().first().sortedBy { it.code },
                getAllActivationCodesFlow().first().sortedBy { it.code }, getAllSmsLogs().first(), getAllNumbers().first(),
                getAllTemplatesSync().sortedBy { it.id }, getScheduleSync())
        }
        val before = rows()

        stop(); resetAppSingletons(); ctx.deleteDatabase("auto_sms_database"); start(login = false)
        assertTrue(db { getAllSmsLogs().first() }.isEmpty())
        var summary: BackupRestoreSummary? = null
        vm.restoreAllInOneBackup(json) { summary = it }
        waitFor { summary != null }
        assertEquals(before, rows())
        assertEquals(1, summary!!.numbersCount)
    }
}
