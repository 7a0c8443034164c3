/*
 * Fetches the app settings as a JSONObject, trying the Firestore document
 * global_config/app_settings first and the REST JSON endpoint only when Firestore produced
 * nothing. Both paths use the firestore and httpClient held on GlobalRegistrationSyncManager, and
 * null is returned when neither source yields data.
 */
package com.example.data.sync

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await
import okhttp3.Request
import org.json.JSONObject

internal class GlobalRegistrationSyncManagerPullSettingsFromCloudAction : suspend (CoroutineScope) -> JSONObject? {
    override suspend fun invoke(scope: CoroutineScope): JSONObject? {
        var dataJson: JSONObject? = null
        try {
            val firestoreInstance = GlobalRegistrationSyncManager.firestore
            if (firestoreInstance != null) {
                val doc = firestoreInstance.collection("global_config").document("app_settings")
                val snapshot = doc.get().await()
                if (snapshot.exists()) {
                    // A document that exists with no fields becomes an empty JSONObject, which is
                    // non-null and so skips the REST fallback.
                    val data = snapshot.data ?: emptyMap<String, Any>()
                    dataJson = JSONObject(data)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops here instead of falling through to
            // the REST request.
            throw e
        } catch (e: Exception) {
            // Any other Firestore failure is logged and swallowed so the REST fallback still runs.
            Log.e("GlobalRegSyncManager", "Error pulling settings from Firestore", e)
        }

        // Fall back to the REST endpoint when Firestore gave nothing
        if (dataJson == null) {
            try {
                val request = Request.Builder()
                    .url("https://remote-data.example/app_settings.json")
                    .get()
                    .build()
                val response = GlobalRegistrationSyncManager.httpClient.newCall(request).execute()
                val jsonStr = response.body?.string()
                response.close()
                // A blank body or the literal text null counts as no data and leaves the result
                // null.
                if (!jsonStr.isNullOrBlank() && jsonStr != "null") {
                    dataJson = JSONObject(jsonStr)
                }
            } catch (e: Exception) {
                // Network failures and malformed JSON both end here, and the method then returns
                // null.
                Log.e("GlobalRegSyncManager", "REST Cloud pull settings error: ${e.message}")
            }
        }
        return dataJson
    }
}
