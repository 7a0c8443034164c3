package com.example.data.sync

import android.util.Log

import com.google.firebase.firestore.SetOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private const val TAG = "GlobalRegSyncManager"

/**
 * Mirrors the settings object to Firestore and to the REST store; each failure is logged on its
 * own.
 */
internal class GlobalRegistrationSyncManagerPushSettingsToCloudAction(
    private val settings: JSONObject
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // 1. Firestore
        GlobalRegistrationSyncManager.firestore?.let { db ->
            try {
                // Copies every top-level key as is; nested JSONObject or JSONArray values are
                // passed on unconverted.
                val map = mutableMapOf<String, Any?>()
                val keys = settings.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = settings.get(key)
                }
                // Added to the Firestore copy only; the REST body is the settings object without
                // it.
                map["updatedAt"] = System.currentTimeMillis()
                db.collection("global_config").document("app_settings")
                    .set(map, SetOptions.merge())
                    .await()
            } catch (e: Exception) {
                Log.e(TAG, "Error pushing settings to Firestore", e)
            }
        }

        // 2. Realtime Database REST
        try {
            // PUT replaces the whole remote settings node, whereas the Firestore write merges.
            val body = settings.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("https://cloud-store.example/app_settings.json")
                .put(body)
                .build()
            GlobalRegistrationSyncManager.httpClient.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.e(TAG, "REST Cloud push settings error: ${e.message}")
        }
    }
}
