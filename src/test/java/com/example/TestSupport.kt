package com.example

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.AutoSmsDatabase
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/**
 * Robolectric gives every test a new application but keeps static state: the Room instance and
 * the in-memory Firestore stand-in are reset here so each test starts as a fresh install.
 */
fun resetAppSingletons() {
    val instance = AutoSmsDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (instance.get(null) as AutoSmsDatabase?)?.close()
    instance.set(null, null)
    val firestore = FirebaseFirestore.getInstance()
    for (name in listOf("collections", "listeners")) {
        val field = FirebaseFirestore::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field.get(firestore) as MutableMap<*, *>).clear()
    }
    // The default view-model factory keeps the first test's Application in a static field.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    // Compose's main-thread dispatcher is static too. A dispatch still pending when Robolectric dropped the
    // last test's looper messages and frame callbacks leaves it marked as scheduled, so it would never post again.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    synchronized(dispatcher.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(dispatcher)) {
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            dispatcher.javaClass.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
    }
}

/** The activity starts inside the compose rule, so the reset must come before it. */
fun freshInstall(rule: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() { override fun evaluate() { resetAppSingletons(); base.evaluate() } }
}.around(rule)

/** Runs the main looper until the condition holds, for work that hops between Main and IO. */
fun waitFor(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The phone rings from this number, then goes to the end state (IDLE: not answered, OFFHOOK: answered). */
fun call(number: String, end: String) {
    for (state in listOf(TelephonyManager.EXTRA_STATE_RINGING, end)) {
        @Suppress("DEPRECATION")
        ApplicationProvider.getApplicationContext<Application>().sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The host has no SMS service, so the platform's divideMessage throws; a short text is one part, as
 * on a device. Registered for the start and every test in robolectric.properties.
 */
@Implements(SmsManager::class)
class OnePartSmsManagerShadow : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> = arrayListOf(text)
}
