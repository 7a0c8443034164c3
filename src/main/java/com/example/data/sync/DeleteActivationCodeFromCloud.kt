/*
 * Removes one activation code from Firestore, the REST store and the local cache, in that order.
 * Each step has its own try block, so a failure is logged and the next step still runs.
 */
package com.example.data.sync

import android.content.Context
import android.util.Log
import kotlinx.coroutines.tasks.await
import okhttp3.Request

/**
 * Deletes an activation code from all Cloud providers, and removes it locally.
 */
internal suspend fun deleteActivationCodeFromCloud(codeStr: String, context: Context?) {
    val codeClean = codeStr.uppercase().trim()
    if (codeClean.isBlank()) return
    // Dots become underscores in the key shared by the Firestore document and the REST path, e.g.
    // " ab.12 " → "AB.12" → "AB_12".
    val docKey = codeClean.replace(".", "_")

    Log.i("GlobalRegSyncManager", "[CodeDelete] Deleting activation code from cloud: $codeClean")

    // 1. Cloud Firestore
    GlobalRegistrationSyncManager.firestore?.let { db ->
        try {
            db.collection("global_activation_codes").document(docKey).delete().await()
        } catch (e: Exception) {
            Log.e("GlobalRegSyncManager", "[CodeDelete] Error deleting code from Firestore", e)
        }
    }

    // 2. Cloud REST API
    try {
        val url = "https://cloud-store.example/activation_codes/$docKey.json"
        val request = Request.Builder().url(url).delete().build()
        // The response is closed without checking its status, so a non-success reply is treated
        // the same as success.
        GlobalRegistrationSyncManager.httpClient.newCall(request).execute().close()
    } catch (e: Exception) {
        Log.e("GlobalRegSyncManager", "[CodeDelete] REST Cloud delete code error: ${e.message}")
    }

    // 3. Local Cache
    try {
        context?.let { ctx ->
            val currentCodes = GlobalRegistrationSyncManager.pullAllActivationCodes(ctx).filter { it.code.uppercase().trim() != codeClean }
            GlobalRegistrationSyncManager.saveAllCodes(ctx, currentCodes)
        }
    } catch (e: Exception) {
        Log.e("GlobalRegSyncManager", "[CodeDelete] Local cache delete error for $codeClean", e)
    }
}
