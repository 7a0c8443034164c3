/*
 * Gathers user records from two Firestore collections and a REST JSON endpoint, turns each into a
 * UserEntity, and returns one entry per email. Sources are read in a fixed order: 'users', then
 * 'global_users', then REST. Each source has its own try block, so a failure is logged and only
 * that source's users are lost. The email dedup keeps the first record it sees, so earlier sources
 * win. Both Firestore reads share parseSnapshots, and the blocking OkHttp call is why everything
 * runs on Dispatchers.IO.
 */
package com.example.data.sync

import android.util.Log
import com.example.data.db.UserEntity
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun GlobalRegistrationSyncManager.pullUsersFromCloud(): List<UserEntity> = withContext(Dispatchers.IO) {
    val cloudUsers = mutableListOf<UserEntity>()
    Log.i("GlobalRegSyncManager", "[AdminDashboardFetch] Beginning pull of user list from Firestore ('users' & 'global_users') and REST cloud...")

    // 1. Pull from Firestore
    val db = firestore
    // With no firestore instance, both collection reads are skipped and only the REST endpoint
    // contributes users.
    if (db != null) {
        try {
            // Check standard "users" collection
            val snapshot = db.collection("users").get().await()
            val docs = snapshot.documents
            Log.d("GlobalRegSyncManager", "[AdminDashboardFetch] Firestore 'users' collection fetched ${docs.size} docs")
            cloudUsers.addAll(parseSnapshots(docs))
        } catch (e: Exception) {
            Log.e("GlobalRegSyncManager", "[AdminDashboardFetch] Firestore pull from 'users' failed: ${e.message}", e)
        }

        try {
            // Check "global_users" collection
            val snapshot2 = db.collection("global_users").get().await()
            val docs2 = snapshot2.documents
            Log.d("GlobalRegSyncManager", "[AdminDashboardFetch] Firestore 'global_users' collection fetched ${docs2.size} docs")
            cloudUsers.addAll(parseSnapshots(docs2))
        } catch (e: Exception) {
            Log.e("GlobalRegSyncManager", "[AdminDashboardFetch] Firestore pull from 'global_users' failed: ${e.message}", e)
        }
    }

    // 2. Pull from REST Realtime Database relay
    try {
        val url = "https://global-sync-rtdb.example/users.json"
        val request = Request.Builder().url(url).get().build()
        // execute() blocks the current thread. Any network or parse exception from here on goes to
        // the catch below and drops all REST users.
        val fetchResponse = httpClient.newCall(request).execute()
        val bodyStr = fetchResponse.body?.string()
        // The body is read into a string before close(), because the response body can no longer
        // be read once it is closed.
        fetchResponse.close()

        // Only a non-blank body other than the JSON literal null is parsed. JSONObject would throw
        // on those bodies.
        if (!bodyStr.isNullOrBlank() && bodyStr != "null") {
            val rootObj = JSONObject(bodyStr)
            val keys = rootObj.keys()
            var count = 0
            while (keys.hasNext()) {
                val k = keys.next()
                // Entries whose value is not a JSON object are skipped.
                val obj = rootObj.optJSONObject(k) ?: continue
                // REST emails are lowercased and trimmed here. Firestore emails are kept exactly
                // as stored.
                val emailVal = obj.optString("email", "").lowercase().trim()
                if (emailVal.isBlank()) continue
                // count includes only entries with a non-blank email. Missing fields get defaults;
                // for example, trialExpiryAt becomes now plus 86,400,000 ms (one day). A
                // subscription date is null only when its key is absent or JSON null.
                count++
                cloudUsers.add(
                    UserEntity(
                        email = emailVal,
                        name = obj.optString("name", "User"),
                        phone = obj.optString("phone", ""),
                        passwordHash = obj.optString("passwordHash", ""),
                        registeredAt = obj.optLong("registeredAt", System.currentTimeMillis()),
                        trialExpiryAt = obj.optLong("trialExpiryAt", System.currentTimeMillis() + 24 * 60 * 60 * 1000),
                        isServiceActive = obj.optBoolean("isServiceActive", true),
                        isSubscribed = obj.optBoolean("isSubscribed", false),
                        subscriptionStartedAt = if (obj.isNull("subscriptionStartedAt")) null else obj.optLong("subscriptionStartedAt"),
                        subscriptionExpiryAt = if (obj.isNull("subscriptionExpiryAt")) null else obj.optLong("subscriptionExpiryAt")
                    )
                )
            }
            Log.d("GlobalRegSyncManager", "[AdminDashboardFetch] REST Cloud Relay returned $count users")
        }
    } catch (e: Exception) {
        Log.e("GlobalRegSyncManager", "[AdminDashboardFetch] REST Cloud pull users error: ${e.message}", e)
    }

    // 3. Deduplicate by email (case-insensitive)
    val dedup = mutableMapOf<String, UserEntity>()
    for (u in cloudUsers) {
        val key = u.email.lowercase()
        if (!dedup.containsKey(key)) {
            dedup[key] = u
        }
    }

    val total = dedup.size
    Log.i("GlobalRegSyncManager", "[AdminDashboardFetch] Pull completed. Total unique users: $total")
    // mutableMapOf keeps insertion order, so the list follows source order.
    dedup.values.toList()
}

/**
 * Documents with no string email are dropped. Unlike the REST path, subscription timestamps of
 * zero or less become null here.
 */
private fun parseSnapshots(docs: List<DocumentSnapshot>): List<UserEntity> {
    val parsed = mutableListOf<UserEntity>()
    for (doc in docs) {
        val emailVal = doc.getString("email") ?: continue
        parsed.add(
            UserEntity(
                email = emailVal,
                name = doc.getString("name") ?: "User",
                phone = doc.getString("phone") ?: "",
                passwordHash = doc.getString("passwordHash") ?: "",
                registeredAt = doc.getLong("registeredAt") ?: System.currentTimeMillis(),
                trialExpiryAt = doc.getLong("trialExpiryAt") ?: (System.currentTimeMillis() + 24 * 60 * 60 * 1000),
                isServiceActive = doc.getBoolean("isServiceActive") ?: true,
                isSubscribed = doc.getBoolean("isSubscribed") ?: false,
                subscriptionStartedAt = doc.getLong("subscriptionStartedAt")?.let { if (it > 0L) it else null },
                subscriptionExpiryAt = doc.getLong("subscriptionExpiryAt")?.let { if (it > 0L) it else null }
            )
        )
    }
    return parsed
}
