package com.example.data.sync

import android.util.Log

import com.example.data.db.ActivationCodeEntity
import com.google.firebase.firestore.SetOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private const val TAG = "GlobalRegSyncManager"

/**
 * Pushes one activation code to Firestore, then to the REST store; a Firestore failure is logged
 * and never stops the REST push.
 */
internal class GlobalRegistrationSyncManagerPushActivationCodeToCloudAction(
    private val code: ActivationCodeEntity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Dots are swapped for underscores so the code can serve as a document id and URL path
        // key, e.g. " ab.12 " becomes "AB_12".
        val safeKey = code.code.uppercase().trim().replace(".", "_")

        // 1. Firestore
        GlobalRegistrationSyncManager.firestore?.let { db ->
            try {
                // Merged rather than replaced, so fields written elsewhere on this document
                // survive; a null email is stored as an empty string here.
                val map = hashMapOf<String, Any?>(
                    "code" to code.code.uppercase().trim(),
                    "durationDays" to code.durationDays,
                    "isUsed" to code.isUsed,
                    "usedByEmail" to (code.usedByEmail ?: ""),
                    "updatedAt" to System.currentTimeMillis()
                )
                db.collection("global_activation_codes").document(safeKey)
                    .set(map, SetOptions.merge())
                    .await()
            } catch (e: Exception) {
                Log.e(TAG, "Error pushing activation code to Firestore", e)
            }
        }

        // 2. Realtime Database REST
        try {
            val jsonObj = JSONObject().apply {
                put("code", code.code.uppercase().trim())
                put("durationDays", code.durationDays)
                put("isUsed", code.isUsed)
                // Unlike the Firestore copy, a missing email is sent as JSON null.
                put("usedByEmail", code.usedByEmail ?: JSONObject.NULL)
                put("updatedAt", System.currentTimeMillis())
            }
            val body = jsonObj.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("https://cloud-store.example/activation_codes/$safeKey.json")
                .put(body)
                .build()
            // Only transport errors reach the catch; a non-success HTTP status is not checked, and
            // closing releases the connection.
            GlobalRegistrationSyncManager.httpClient.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.e(TAG, "REST Cloud push activation code error: ${e.message}")
        }
    }
}
