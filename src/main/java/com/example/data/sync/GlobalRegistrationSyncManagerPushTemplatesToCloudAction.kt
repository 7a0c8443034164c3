package com.example.data.sync

import android.util.Log

import com.example.data.db.SmsTemplateEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "GlobalRegSyncManager"

/**
 * Pushes the full template list to both stores, replacing what is there.
 */
internal class GlobalRegistrationSyncManagerPushTemplatesToCloudAction(
    private val templates: List<SmsTemplateEntity>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // 1. Firestore
        GlobalRegistrationSyncManager.firestore?.let { db ->
            try {
                // Every entry gets its own timestamp from the moment it is mapped, so they may
                // differ by a few milliseconds.
                val list = templates.map { t ->
                    mapOf(
                        "title" to t.title,
                        "messageText" to t.messageText,
                        "category" to t.category,
                        "updatedAt" to System.currentTimeMillis()
                    )
                }
                // Without merge the document is overwritten, so templates missing from the list
                // are dropped; an empty list stores an empty array.
                db.collection("global_config").document("templates")
                    .set(mapOf("list" to list))
                    .await()
            } catch (e: Exception) {
                Log.e(TAG, "Error pushing templates to Firestore", e)
            }
        }

        // 2. Realtime Database REST
        try {
            // The REST copy carries no updatedAt, so its entries differ from the Firestore ones.
            val jsonArray = JSONArray().apply {
                templates.forEach { t ->
                    put(JSONObject().apply {
                        put("title", t.title)
                        put("messageText", t.messageText)
                        put("category", t.category)
                    })
                }
            }
            val body = jsonArray.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("https://cloud-store.example/global_templates.json")
                .put(body)
                .build()
            // The response status is ignored; only exceptions are logged.
            GlobalRegistrationSyncManager.httpClient.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.e(TAG, "REST Cloud push templates error: ${e.message}")
        }
    }
}
