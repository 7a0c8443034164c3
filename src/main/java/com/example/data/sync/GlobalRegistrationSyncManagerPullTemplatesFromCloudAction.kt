/*
 * Fetches the SMS template list, first from the list field of the Firestore document
 * global_config/templates, then from a REST JSON array when Firestore produced no templates. Both
 * paths build SmsTemplateEntity values with the same defaults for missing fields: an empty title
 * and message text, and the Personal category. Null is returned when neither source yields a list.
 */
package com.example.data.sync

import android.util.Log
import com.example.data.db.SmsTemplateEntity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await
import okhttp3.Request
import org.json.JSONArray

internal class GlobalRegistrationSyncManagerPullTemplatesFromCloudAction : suspend (CoroutineScope) -> List<SmsTemplateEntity>? {
    override suspend fun invoke(scope: CoroutineScope): List<SmsTemplateEntity>? {
        var result: List<SmsTemplateEntity>? = null
        try {
            val firestoreInstance = GlobalRegistrationSyncManager.firestore
            if (firestoreInstance != null) {
                val doc = firestoreInstance.collection("global_config").document("templates")
                val snapshot = doc.get().await()
                if (snapshot.exists()) {
                    // A missing field or one that is not a list is treated like a missing
                    // document, so the REST fallback runs.
                    val list = snapshot.get("list") as? List<*>
                    if (list != null) {
                        // Entries that are not maps are skipped
                        val parsed = list.mapNotNull { item ->
                            (item as? Map<*, *>)?.let { map ->
                                SmsTemplateEntity(
                                    title = map["title"] as? String ?: "",
                                    messageText = map["messageText"] as? String ?: "",
                                    category = map["category"] as? String ?: "Personal"
                                )
                            }
                        }
                        // An empty result, for example a list holding only non-map entries, leaves
                        // result null so the REST endpoint is still tried.
                        if (parsed.isNotEmpty()) {
                            result = parsed
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of running the REST
            // fallback.
            throw e
        } catch (e: Exception) {
            Log.e("GlobalRegSyncManager", "Error pulling templates from Firestore", e)
        }

        // Fall back to the REST endpoint when Firestore gave nothing
        if (result == null) {
            try {
                val request = Request.Builder()
                    .url("https://remote-data.example/global_templates.json")
                    .get()
                    .build()
                val response = GlobalRegistrationSyncManager.httpClient.newCall(request).execute()
                val jsonStr = response.body?.string()
                response.close()
                // A blank body or the literal text null leaves the result null.
                if (!jsonStr.isNullOrBlank() && jsonStr != "null") {
                    val array = JSONArray(jsonStr)
                    val list = mutableListOf<SmsTemplateEntity>()
                    for (i in 0 until array.length()) {
                        // getJSONObject throws if an element is not an object, so one bad element
                        // discards the whole REST list.
                        val obj = array.getJSONObject(i)
                        list.add(SmsTemplateEntity(
                            title = obj.optString("title", ""),
                            messageText = obj.optString("messageText", ""),
                            category = obj.optString("category", "Personal")
                        ))
                    }
                    // Unlike the Firestore path, an empty REST array is returned as an empty list
                    // rather than null.
                    result = list
                }
            } catch (e: Exception) {
                // Network failures and malformed JSON end here, and the method returns null.
                Log.e("GlobalRegSyncManager", "REST Cloud pull templates error: ${e.message}")
            }
        }
        return result
    }
}
