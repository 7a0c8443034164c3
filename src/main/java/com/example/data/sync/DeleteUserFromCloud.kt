/*
 * Removes a user registration from two Firestore collections, the REST store and the local cache.
 * The email is lower-cased and trimmed, then turned into one key that every remote step shares.
 * Each step catches and logs its own errors, so one failing store never stops the others.
 */
package com.example.data.sync

import android.content.Context
import android.util.Log
import kotlinx.coroutines.tasks.await
import okhttp3.Request

/**
 * Deletes a user's registration from all Cloud providers, and removes it locally.
 */
internal suspend fun deleteUserFromCloud(userEmail: String, context: Context?) {
    val emailClean = userEmail.lowercase().trim()
    if (emailClean.isBlank()) return
    val emailKey = emailClean.replace(".", "_").replace("@", "_at_")

    Log.i("GlobalRegSyncManager", "[UserDelete] Deleting user from cloud: $emailClean")

    // 1. Cloud Firestore
    GlobalRegistrationSyncManager.firestore?.let { db ->
        try {
            db.collection("users").document(emailKey).delete().await()
            Log.d("GlobalRegSyncManager", "[UserDelete] Deleted $emailClean from Firestore 'users'")
        } catch (e: Exception) {
            Log.e("GlobalRegSyncManager", "[UserDelete] Error deleting from Firestore 'users'", e)
        }
        // This is a separate try from the 'users' delete, so 'global_users' is still tried if the
        // first delete fails.
        try {
            db.collection("global_users").document(emailKey).delete().await()
            Log.d("GlobalRegSyncManager", "[UserDelete] Deleted $emailClean from Firestore 'global_users'")
        } catch (e: Exception) {
            Log.e("GlobalRegSyncManager", "[UserDelete] Error deleting from Firestore 'global_users'", e)
        }
    }

    // 2. Cloud REST API
    try {
        val url = "https://cloud-store.example/users/$emailKey.json"
        val request = Request.Builder().url(url).delete().build()
        val response = GlobalRegistrationSyncManager.httpClient.newCall(request).execute()
        // The status code is only logged and does not change what happens next.
        Log.d("GlobalRegSyncManager", "[UserDelete] REST Cloud Delete User [$emailClean] status code: ${response.code}")
        response.close()
    } catch (e: Exception) {
        Log.e("GlobalRegSyncManager", "[UserDelete] REST Cloud delete user error for $emailClean", e)
    }

    // 3. Local Cache
    try {
        context?.let { ctx ->
            synchronized(GlobalRegistrationSyncManager) {
                val currentUsers = GlobalRegistrationSyncManager.pullAllUserRegistrations(ctx).filter { it.email.lowercase().trim() != emailClean }
                GlobalRegistrationSyncManager.saveAllUsers(ctx, currentUsers)
            }
        }
    } catch (e: Exception) {
        Log.e("GlobalRegSyncManager", "[UserDelete] Local cache delete error for $emailClean", e)
    }
}
