package com.example.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.data.db.ActivationCodeEntity
import com.example.data.db.CouponEntity
import com.example.data.db.UserEntity
import com.example.data.sync.GlobalRegistrationSyncManager
import com.example.freshInstall
import com.example.ui.screens.formatDateTime
import com.example.ui.viewmodel.hashPassword
import com.example.waitFor
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Profile and 1-Yr Plan tabs: accounts, sessions, activation codes, coupons and the plan rules. */
@RunWith(AndroidJUnit4::class)
class AccountsAndPlansTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain = freshInstall(rule)

    private val vm get() = rule.activity.viewModel
    private val day = 24L * 60 * 60 * 1000

    private fun until(c: () -> Boolean) = waitFor(15_000) { rule.waitForIdle(); c() }
    private fun tab(tag: String) = rule.onNodeWithTag(tag).performClick()
    private fun tap(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun selected(tag: String) =
        rule.onAllNodesWithTag(tag).fetchSemanticsNodes().singleOrNull()?.config?.getOrNull(SemanticsProperties.Selected) == true
    private fun user(email: String) = runBlocking { vm.dao.getUserByEmail(email) }
    private fun insert(u: UserEntity) = runBlocking { vm.dao.insertUser(u) }
    private fun cloudUser(docId: String) =
        runBlocking { FirebaseFirestore.getInstance().collection("users").document(docId).get().await() }

    /** Runs a view-model action with a (ok, message) callback and returns the message. */
    private fun call(action: ((Boolean, String) -> Unit) -> Unit): String {
        var msg: String? = null
        action { _, m -> msg = m }
        until { msg != null }
        return msg!!
    }

    private fun register(email: String = "ann@mail.example") {
        call { vm.registerUser("Ann", email, "+15550101", "pw1", it) }
        until { vm.prefs.loggedInEmail.value == email }
    }

    @Test
    fun registerFromProfileStoresTrialUserLocallyAndInCloudAndLogsIn() {
        assertEquals("Please fill in all required fields", call { vm.registerUser(" ", "x@mail.example", "1", "pw", it) })
        assertNull(user("x@mail.example"))

        tab("tab_profile")
        type("reg_name", "Ann"); type("reg_email", " Ann@Mail.example "); type("reg_phone", "+15550101"); type("reg_password", "pw1")
        tap("register")
        until { vm.prefs.loggedInEmail.value == "ann@mail.example" }

        val u = user("ann@mail.example")!!
        assertEquals(listOf("Ann", "+15550101"), listOf(u.name, u.phone))
        assertFalse("pw1" in u.passwordHash || "pw1" in cloudUser("ann_at_mail_example").getString("passwordHash")!!)
        assertTrue(Math.abs(u.trialExpiryAt - u.registeredAt - day) < 1000)
        assertFalse(u.isSubscribed || vm.prefs.isAdminSession.value)
        assertTrue(GlobalRegistrationSyncManager.pullAllUserRegistrations(rule.activity).any { it.email == "ann@mail.example" })
        assertEquals("Ann", cloudUser("ann_at_mail_example").getString("name"))

        assertEquals("An account with this email already exists", call { vm.registerUser("Bob", "ANN@mail.example", "2", "x", it) })
        assertEquals(u.passwordHash, user("ann@mail.example")!!.passwordHash)
    }

    @Test
    fun adminLoginOpensAdminTabAndLogoutButtonEndsTheSession() {
        tab("tab_profile")
        type("login_email", "Owner@mail.example"); type("login_password", "nope"); tap("login")
        until { shown("Invalid email or password") }
        assertEquals("", vm.prefs.loggedInEmail.value)

        type("login_password", "admin"); tap("login")
        until { vm.prefs.isAdminSession.value && selected("tab_admin") }
        assertEquals("owner@mail.example", vm.prefs.loggedInEmail.value)
        assertTrue(user("owner@mail.example")!!.isSubscribed)

        tab("tab_profile"); tap("logout")
        until { shown("Logged out successfully") }
        assertEquals("", vm.prefs.loggedInEmail.value)
        assertFalse(vm.prefs.isAdminSession.value)
        until { rule.onAllNodesWithTag("tab_admin").fetchSemanticsNodes().isEmpty() && selected("tab_profile") }
        // Once the admin account exists, only its own password opens it
        assertEquals("Invalid email or password", call { vm.loginUser("owner@mail.example", "123456", it) })
        assertEquals("Logged in as Admin successfully!", call { vm.loginUser("owner@mail.example", "admin", it) })
    }

    @Test
    fun userLoginMovesToDashboardAndLogoutMovesToProfile() {
        insert(UserEntity("bob@mail.example", "Bob", "+1", hashPassword("pw")))
        assertEquals("Invalid email or password", call { vm.loginUser("bob@mail.example", "pw2", it) })
        assertEquals("Please enter both email and password", call { vm.loginUser("bob@mail.example", " ", it) })
        assertEquals("", vm.prefs.loggedInEmail.value)

        assertEquals("Logged in successfully!", call { vm.loginUser(" BOB@mail.example", "pw ", it) })
        assertEquals("bob@mail.example", vm.prefs.loggedInEmail.value)
        assertEquals("Bob", vm.prefs.loggedInName.value)
        assertFalse(vm.prefs.isAdminSession.value)
        until { selected("tab_dashboard") }

        vm.logoutUser()
        until { vm.prefs.loggedInEmail.value.isEmpty() && selected("tab_profile") }
        assertTrue(shown("Register"))
    }

    @Test
    fun profileEditSavesNameAndPhoneAndShowsShareLink() {
        register()
        tab("tab_profile")
        assertTrue(shown("https://share.example/auto-sms"))
        type("profile_name", " Ann Lee "); type("profile_phone", "+15550199"); tap("save_profile")
        until { user("ann@mail.example")!!.name == "Ann Lee" }
        until { vm.prefs.loggedInName.value == "Ann Lee" } // the session is written last, after the cloud push

        assertEquals("+15550199", user("ann@mail.example")!!.phone)
        assertEquals("Ann Lee", vm.prefs.loggedInName.value)
        assertEquals("+15550199", vm.prefs.loggedInPhone.value)
        assertEquals("Ann Lee", cloudUser("ann_at_mail_example").getString("name"))
    }

    @Test
    fun expiredOrBannedUserIsLoggedOutWithItsMessage() {
        val now = System.currentTimeMillis()
        insert(UserEntity("old@mail.example", "Old", "", "pw", registeredAt = now - 2 * day, trialExpiryAt = now - 1000))
        insert(UserEntity("ban@mail.example", "Ban", "", "pw", isServiceActive = false))
        val messages = mutableListOf<String>()
        val job = CoroutineScope(Dispatchers.Unconfined).launch { vm.userMessage.collect { messages += it } }
        try {
            call { vm.loginUser("old@mail.example", "pw", it) }
            until { "⚠️ Your plan has expired. Please renew or activate another coupon code!" in messages }
            until { vm.prefs.loggedInEmail.value.isEmpty() }

            call { vm.loginUser("ban@mail.example", "pw", it) }
            until { "⚠️ Your account is Banned/Blocked. Please contact admin!" in messages }
            until { vm.prefs.loggedInEmail.value.isEmpty() }
        } finally {
            job.cancel()
        }
    }

    @Test
    fun redeemOnPlanTabRunsPlanForCodeDaysAndConsumesCode() {
        runBlocking { vm.dao.insertActivationCode(ActivationCodeEntity("QTR90AB1", durationDays = 90)) }
        register()
        tab("tab_subscription")
        until { shown("Plan: Active") && shown("No subscription") }

        // Dashes, spaces and underscores are dropped and case is ignored.
        type("activation_code", " qtr_90-ab 1 "); tap("redeem")
        until { user("ann@mail.example")!!.isSubscribed }
        until { shown("🎉 Code Redeemed! Your 3 Month(s) (90 Days) Subscription is active.") } // after the code is consumed

        val u = user("ann@mail.example")!!
        assertEquals(90 * day, u.subscriptionExpiryAt!! - u.subscriptionStartedAt!!)
        assertNull(runBlocking { vm.dao.getActivationCode("QTR90AB1") })
        until { shown("Subscription expires: ${formatDateTime(u.subscriptionExpiryAt!!)}") }
    }

    @Test
    fun redeemRefusesBlankLoggedOutUnknownAndUsedCodes() {
        assertEquals("Please enter an 8-digit activation code", call { vm.redeemActivationCode(" - _ ", it) })
        assertEquals(
            "Please log in or register your account in Profile tab before redeeming activation code",
            call { vm.redeemActivationCode("PRO365", it) }
        )
        runBlocking { vm.dao.insertActivationCode(ActivationCodeEntity("USED1234", isUsed = true, usedByEmail = "bob@mail.example")) }
        register()
        assertEquals("Invalid activation code. Please check your 8-digit code and try again.", call { vm.redeemActivationCode("XY", it) })
        assertEquals(
            "This activation code has already been used by bob@mail.example (One-Time Use Only)",
            call { vm.redeemActivationCode("used-1234", it) }
        )
        assertFalse(user("ann@mail.example")!!.isSubscribed)
    }

    @Test
    fun couponValidatesActiveInDateCouponAndRefusesOthers() {
        until { runBlocking { vm.dao.getCouponByCode("SAVE500") } != null }
        tab("tab_subscription")
        type("coupon_code", " SAVE500 "); tap("validate_coupon")
        until { shown("Coupon SAVE500 applied: ₹500 OFF · Discount: 500") }

        val now = System.currentTimeMillis()
        runBlocking {
            vm.dao.insertCoupon(CouponEntity("OFF", 100, isActive = false))
            vm.dao.insertCoupon(CouponEntity("OLD", 100, validFrom = now - 2 * day, validUntil = now - day))
            vm.dao.insertCoupon(CouponEntity("SOON", 100, validFrom = now + day))
        }
        for (code in listOf("NOPE", "OFF", "OLD", "SOON")) {
            var result: Triple<Boolean, Int, String?>? = null
            vm.validateCoupon(code) { ok, discount, msg -> result = Triple(ok, discount, msg) }
            until { result != null }
            assertEquals(code, Triple(false, 0, "Invalid or expired coupon code"), result)
        }
    }

    @Test
    fun planIsActiveUpToAndIncludingExpiryAndSubscriptionNeedsFlagAndExpiry() {
        // Checks a user built at time t, retrying until the clock did not move during the check.
        fun activeAt(make: (Long) -> UserEntity): Boolean {
            while (true) {
                val t = System.currentTimeMillis()
                val u = make(t)
                val active = vm.isUserPlanActive(u)
                val expired = u.isUserExpired()
                if (System.currentTimeMillis() == t) {
                    assertEquals(active, !expired)
                    return active
                }
            }
        }
        fun u(trial: Long, subscribed: Boolean = false, expiry: Long? = null) =
            UserEntity("u@mail.example", "U", "", "", registeredAt = 0, trialExpiryAt = trial, isSubscribed = subscribed, subscriptionExpiryAt = expiry)

        assertTrue(activeAt { u(it) })
        assertFalse(activeAt { u(it - 1) })
        assertTrue(activeAt { u(it - 1, true, it) })
        assertFalse(activeAt { u(it - 1, true, it - 1) })
        assertFalse(activeAt { u(it - 1, false, it + day) })
        assertFalse(activeAt { u(it - 1, true, null) })
        assertFalse(vm.isUserPlanActive(null))
    }

    @Test
    fun fallbackDurationFollowsCodeShape() {
        val expected = mapOf(
            "3MABCDEFGH" to 90, "3-month" to 90, "114567" to 330, "104567" to 300, "456789" to 120,
            "ABCDEF" to 30, "ABCDEFGH" to 365, "ABCDE" to 30
        )
        assertEquals(expected, expected.mapValues { vm.parseFallbackDurationDays(it.key) })
    }
}
