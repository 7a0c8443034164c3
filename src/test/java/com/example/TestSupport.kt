package com.example

import android.os.Looper
import com.example.data.db.AutoSmsDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Shadows.shadowOf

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
}

/** Runs the main looper until the condition holds, for work that hops between Main and IO. */
fun waitFor(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
