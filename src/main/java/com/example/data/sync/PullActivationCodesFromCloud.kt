/*
 * Builds one list of activation codes, first from Firestore and then from the REST store, and
 * returns it with duplicate codes removed. Each source is read inside its own try, so a failure is
 * logged and the other source's codes are still returned. With no Firestore instance, only the
 * REST store is read.
 */
package com.example.data.sync

import android.util.Log
import com.example.data.db.ActivationCodeEntity
import kotlinx.coroutines.tasks.await
import okhttp3.Request
import org.json.JSONObject

/**
 * Pulls all activation codes from the cloud Firestore and the Realtime DB.
 */
internal suspend fun pullActivationCodesFromCloud(): List<ActivationCodeEntity> {
    val codes = mutableListOf<ActivationCodeEntity>()

    // 1. Cloud Firestore
    GlobalRegistrationSyncManager.firestore?.let { db ->
        try {
            val snapshot = db.collection("global_activation_codes").get().await()
            val fsCodes = snapshot.documents.mapNotNull { doc ->
                val codeStr = doc.getString("code") ?: return@mapNotNull null
                ActivationCodeEntity(
                    code = codeStr,
                    durationDays = doc.getLong("durationDays")?.toInt() ?: 365,
                    isUsed = doc.getBoolean("isUsed") ?: false,
                    usedByEmail = doc.getString("usedByEmail")?.takeIf { it.isNotBlank() }
                )
            }
            // Firestore codes are added first, and the final distinctBy keeps the first of each
            // upper-cased code. So Firestore "ab12" wins over REST "AB12".
            codes.addAll(fsCodes)
        } catch (e: Exception) {
            Log.e("GlobalRegSyncManager", "Error pulling activation codes from Firestore", e)
        }
    }

    // 2. Cloud REST API
    try {
        val url = "https://cloud-store.example/activation_codes.json"
        val request = Request.Builder().url(url).get().build()
        val response = GlobalRegistrationSyncManager.httpClient.newCall(request).execute()
        val bodyStr = response.body?.string()
        // The body is read into a string before close, because it cannot be read after the
        // response is closed.
        response.close()

        // A blank body, or one that is the literal text null, holds no codes, so parsing is
        // skipped.
        if (!bodyStr.isNullOrBlank() && bodyStr != "null") {
            val rootObj = JSONObject(bodyStr)
            for (key in rootObj.keys()) {
                val obj = rootObj.optJSONObject(key) ?: continue
                val codeStr = obj.optString("code", "").uppercase().trim()
                if (codeStr.isNotBlank()) {
                    // Unlike Firestore codes, REST codes are upper-cased and trimmed. isNull
                    // treats a missing or JSON-null usedByEmail as null.
                    codes.add(
                        ActivationCodeEntity(
                            code = codeStr,
                            durationDays = obj.optInt("durationDays", 365),
                            isUsed = obj.optBoolean("isUsed", false),
                            usedByEmail = if (obj.isNull("usedByEmail")) null else obj.optString("usedByEmail")
                        )
                    )
                }
            }
        }
    } catch (e: Exception) {
        Log.e("GlobalRegSyncManager", "REST Cloud pull activation codes error: ${e.message}")
    }

    // Deduplicate codes case-insensitively by their code
    return codes.distinctBy { it.code.uppercase() }
}
