/*
 * Keeps user registrations, activation codes, admin settings and SMS templates in step between
 * Firestore and a store on the device. Each cloud call switches to Dispatchers.IO and looks up
 * Firestore first. When Firestore is missing, a push or delete does nothing and a pull returns an
 * empty list or null. User pushes and deletes retry over plain HTTP only when the Firestore call
 * itself throws. The local store keeps each list as one JSON array, written both to
 * SharedPreferences and to a file in filesDir, and every read merges the two copies. Local changes
 * follow a pull, change, save order under the object's monitor, so concurrent edits cannot
 * interleave.
 */
package com.example.data.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.data.db.ActivationCodeEntity
import com.example.data.db.SmsTemplateEntity
import com.example.data.db.UserEntity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object GlobalRegistrationSyncManager {

    private const val TAG = "GlobalRegSyncManager"

    // REST endpoint used as a fallback when Firestore writes fail
    private const val REST_SYNC_URL = "https://registry-mirror.example"

    // Internal sync storage identifier keys
    private const val SYNC_PREFS_NAME = "global_registration_sync_store"
    /**
     * Preference keys under which each JSON array is cached; the users and codes keys pair with
     * the users_registry.json and codes_registry.json files.
     */
    private const val KEY_SYNCED_USERS_JSON = "synced_users_json"
    private const val KEY_SYNCED_CODES_JSON = "synced_codes_json"
    private const val KEY_SYNCED_COUPONS_JSON = "synced_coupons_json"
    private const val KEY_SYNCED_SETTINGS_JSON = "synced_settings_json"

    /**
     * Built on first use and then shared by every HTTP call, with 12-second connect, read and
     * write limits, so a blocked request fails within those bounds instead of hanging the IO
     * thread.
     */
    internal val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /**
     * MODE_PRIVATE keeps the cache readable only by this app, and the same name is used on every
     * call, so all methods see one preferences file.
     */
    private fun getSyncPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(SYNC_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Resolves a file inside the app's internal files directory; the file is not created here, so
     * readers must check exists() first.
     */
    private fun getSyncFile(context: Context, filename: String): File {
        val dir = context.filesDir
        return File(dir, filename)
    }

    /**
     * FirebaseFirestore.getInstance() throws when no Firebase app has been set up. Catching that
     * and returning null lets every cloud method treat "no Firebase" as a quiet skip rather than a
     * crash.
     */
    private fun getFirestore(): FirebaseFirestore? {
        return try {
            FirebaseFirestore.getInstance()
        } catch (e: Exception) {
            Log.w(TAG, "Firestore not initialized. Ensure google-services.json is present.")
            null
        }
    }

    /**
     * Calls getInstance again on each read instead of caching it, so it also yields null whenever
     * Firestore is unavailable.
     */
    internal val firestore: FirebaseFirestore?
        get() = getFirestore()

    private val isFirestoreAvailable: Boolean
        get() = getFirestore() != null

    // ============================================
    // FIRESTORE CLOUD SYNC
    // ============================================

    /**
     * Pushes a user to Firestore, falling back to the REST endpoint on failure.
     */
    suspend fun pushUserToCloud(user: UserEntity): Unit = withContext(Dispatchers.IO) {
        // A null Firestore ends the call here, so the HTTP retry below runs only when Firestore
        // exists but the write throws.
        val db = getFirestore() ?: return@withContext
        try {
            val userMap = mapOf(
                "email" to user.email.lowercase().trim(),
                "name" to user.name,
                "phone" to user.phone,
                "passwordHash" to user.passwordHash,
                "registeredAt" to user.registeredAt,
                "trialExpiryAt" to user.trialExpiryAt,
                "isServiceActive" to user.isServiceActive,
                "isSubscribed" to user.isSubscribed,
                "subscriptionStartedAt" to (user.subscriptionStartedAt ?: 0L),
                "subscriptionExpiryAt" to (user.subscriptionExpiryAt ?: 0L)
            )

            val docId = user.email.lowercase().trim().replace(".", "_").replace("@", "_at_")
            db.collection("users").document(docId).set(userMap).await()
            Log.i(TAG, "✅ Pushed user to Firestore (admin project): ${user.email}")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to push user to Firestore cloud", e)
            // Unlike the Firestore map, which writes 0 for missing subscription times, this body
            // sends JSON null for them.
            try {
                val jsonBody = JSONObject().apply {
                    put("email", user.email.lowercase().trim())
                    put("name", user.name)
                    put("phone", user.phone)
                    put("passwordHash", user.passwordHash)
                    put("registeredAt", user.registeredAt)
                    put("trialExpiryAt", user.trialExpiryAt)
                    put("isServiceActive", user.isServiceActive)
                    put("isSubscribed", user.isSubscribed)
                    put("subscriptionStartedAt", user.subscriptionStartedAt ?: JSONObject.NULL)
                    put("subscriptionExpiryAt", user.subscriptionExpiryAt ?: JSONObject.NULL)
                }
                // Same key derivation as the Firestore document id, so both stores file the user
                // under one key.
                val cleanEmail = user.email.lowercase().trim().replace(".", "_").replace("@", "_at_")
                val url = "$REST_SYNC_URL/users/$cleanEmail.json"
                val request = Request.Builder()
                    .url(url)
                    .put(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // execute() blocks, which is acceptable here because the coroutine is already on
                // Dispatchers.IO. use() closes the response, and only the success flag is logged,
                // so a non-2xx reply is not raised as an error.
                httpClient.newCall(request).execute().use { response ->
                    Log.i(TAG, "Pushed user to Firebase REST fallback: $url (Success: ${response.isSuccessful})")
                }
            } catch (e2: Exception) {
                Log.e(TAG, "❌ Fallback REST push failed", e2)
            }
        }
    }

    /**
     * Deletes a user from Firestore (REST fallback on failure) and, when a context is given,
     * from the local sync store.
     */
    suspend fun deleteUserFromCloud(context: Context? = null, userEmail: String) {
        withContext(Dispatchers.IO) {
            // Local removal runs first and does not depend on Firestore, so the device copy is
            // pruned even when the cloud step is skipped or fails. The match trims the given email
            // and ignores case.
            if (context != null) synchronized(this@GlobalRegistrationSyncManager) {
                val remaining = pullAllUserRegistrations(context).filterNot { it.email.equals(userEmail.trim(), ignoreCase = true) }
                saveAllUsers(context, remaining)
            }
            // Without Firestore, only the local removal above has happened and no HTTP delete is
            // tried.
            val db = getFirestore() ?: return@withContext
            try {
                val docId = userEmail.lowercase().trim().replace(".", "_").replace("@", "_at_")
                db.collection("users").document(docId).delete().await()
                Log.i(TAG, "🗑️ Google Sync: Deleted user from Firestore cloud (admin project): $userEmail")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Google Sync: Failed to delete user from Firestore cloud", e)
                try {
                    // Rebuilds the key the push path used, so the HTTP delete targets the same
                    // record.
                    val cleanEmail = userEmail.lowercase().trim().replace(".", "_").replace("@", "_at_")
                    val url = "$REST_SYNC_URL/users/$cleanEmail.json"
                    val request = Request.Builder()
                        .url(url)
                        .delete()
                        .build()
                    httpClient.newCall(request).execute().use { response ->
                        Log.i(TAG, "Google Sync: Deleted user from Firebase REST fallback: $url (Success: ${response.isSuccessful})")
                    }
                } catch (e2: Exception) {
                    Log.e(TAG, "❌ Google Sync: Fallback REST delete failed", e2)
                }
            }
        }
    }

    /**
     * Pulls all users from the Firestore 'users' collection.
     */
    suspend fun pullUsersCollectionFromCloud(): List<UserEntity> {
        return withContext(Dispatchers.IO) {
            val db = getFirestore() ?: return@withContext emptyList()
            try {
                val snapshot = db.collection("users").get().await()
                // Documents without an email are dropped. Missing fields get defaults: a trial
                // ending one day (86,400,000 ms) from now and an active service. Stored
                // subscription times of 0 turn back into null, undoing the 0 the push writes for a
                // missing time.
                snapshot.documents.mapNotNull { doc ->
                    val email = doc.getString("email") ?: return@mapNotNull null
                    UserEntity(
                        email = email,
                        name = doc.getString("name") ?: "User",
                        phone = doc.getString("phone") ?: "",
                        passwordHash = doc.getString("passwordHash") ?: "",
                        registeredAt = doc.getLong("registeredAt") ?: System.currentTimeMillis(),
                        trialExpiryAt = doc.getLong("trialExpiryAt") ?: (System.currentTimeMillis() + 24 * 60 * 60 * 1000L),
                        isServiceActive = doc.getBoolean("isServiceActive") ?: true,
                        isSubscribed = doc.getBoolean("isSubscribed") ?: false,
                        subscriptionStartedAt = doc.getLong("subscriptionStartedAt")?.takeIf { it > 0L },
                        subscriptionExpiryAt = doc.getLong("subscriptionExpiryAt")?.takeIf { it > 0L }
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to pull users from Firestore cloud", e)
                emptyList()
            }
        }
    }

    /**
     * Attaches a snapshot listener to the Firestore 'users' collection and reports every update.
     * Returns null when Firestore is unavailable.
     */
    fun attachUsersSnapshotListener(onUsersUpdated: (List<UserEntity>) -> Unit): ListenerRegistration? {
        // Returns null so the caller can tell that nothing is listening and there is no
        // registration to remove later.
        val db = getFirestore() ?: run {
            Log.w(TAG, "[FirestoreRealtimeObserver] Firestore instance unavailable. SnapshotListener not attached.")
            return null
        }
        Log.i(TAG, "[FirestoreRealtimeObserver] Attaching SnapshotListener to Firestore 'users' collection...")
        // The returned ListenerRegistration keeps the listener alive until the caller calls
        // remove() on it.
        return db.collection("users").addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "[FirestoreRealtimeObserver] SnapshotListener error on 'users' collection", error)
                return@addSnapshotListener
            }
            if (snapshot != null) {
                Log.i(TAG, "[FirestoreRealtimeObserver] SnapshotListener fired! 'users' collection has ${snapshot.documents.size} documents")
                // Each event maps the whole collection, not just the changed documents, with the
                // same defaults as pullUsersCollectionFromCloud.
                val users = snapshot.documents.mapNotNull { doc ->
                    val email = doc.getString("email") ?: return@mapNotNull null
                    UserEntity(
                        email = email,
                        name = doc.getString("name") ?: "User",
                        phone = doc.getString("phone") ?: "",
                        passwordHash = doc.getString("passwordHash") ?: "",
                        registeredAt = doc.getLong("registeredAt") ?: System.currentTimeMillis(),
                        trialExpiryAt = doc.getLong("trialExpiryAt") ?: (System.currentTimeMillis() + 24 * 60 * 60 * 1000L),
                        isServiceActive = doc.getBoolean("isServiceActive") ?: true,
                        isSubscribed = doc.getBoolean("isSubscribed") ?: false,
                        subscriptionStartedAt = doc.getLong("subscriptionStartedAt")?.takeIf { it > 0L },
                        subscriptionExpiryAt = doc.getLong("subscriptionExpiryAt")?.takeIf { it > 0L }
                    )
                }
                // An error event returns before this line, so the callback only ever gets a
                // freshly built full list.
                onUsersUpdated(users)
            }
        }
    }

    suspend fun pushActivationCodeToCloud(code: ActivationCodeEntity): Unit = withContext(Dispatchers.IO) {
        val db = getFirestore() ?: return@withContext
        try {
            // A missing usedByEmail is stored as an empty string; pullActivationCodesFromCloud
            // turns a blank value back into null.
            val codeMap = mapOf(
                "code" to code.code.uppercase().trim(),
                "durationDays" to code.durationDays,
                "isUsed" to code.isUsed,
                "usedByEmail" to (code.usedByEmail ?: "")
            )
            // The document id is the upper-cased, trimmed code, so "abc1 " and "ABC1" write the
            // same document.
            db.collection("activationCodes").document(code.code.uppercase().trim()).set(codeMap).await()
            Log.d(TAG, "Pushed activation code to Firestore (admin project): ${code.code}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to push activation code to cloud", e)
        }
    }

    /**
     * Deletes an activation code from Firestore and, when a context is given, from the local sync store.
     */
    suspend fun deleteActivationCodeFromCloud(context: Context? = null, codeStr: String) {
        withContext(Dispatchers.IO) {
            if (context != null) {
                // Local removal runs first and ignores case. Unlike the user delete, this step
                // runs outside the object's lock, and a failed cloud delete gets no HTTP retry.
                val remaining = pullAllActivationCodes(context).filterNot { it.code.equals(codeStr.trim(), ignoreCase = true) }
                saveAllCodes(context, remaining)
            }
            // The delete uses the same upper-cased, trimmed id that pushActivationCodeToCloud
            // writes.
            val db = getFirestore() ?: return@withContext
            try {
                db.collection("activationCodes").document(codeStr.uppercase().trim()).delete().await()
                Log.i(TAG, "🗑️ Google Sync: Deleted activation code from Firestore cloud (admin project): $codeStr")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Google Sync: Failed to delete activation code from Firestore cloud", e)
            }
        }
    }

    suspend fun pullActivationCodesFromCloud(): List<ActivationCodeEntity> {
        return withContext(Dispatchers.IO) {
            val db = getFirestore() ?: return@withContext emptyList()
            try {
                val snapshot = db.collection("activationCodes").get().await()
                snapshot.documents.mapNotNull { doc ->
                    val code = doc.getString("code") ?: return@mapNotNull null
                    ActivationCodeEntity(
                        code = code,
                        durationDays = doc.getLong("durationDays")?.toInt() ?: 365,
                        isUsed = doc.getBoolean("isUsed") ?: false,
                        usedByEmail = doc.getString("usedByEmail")?.takeIf { it.isNotBlank() }
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to pull activation codes from Firestore cloud", e)
                emptyList()
            }
        }
    }

    suspend fun pushSettingsToCloud(settings: JSONObject): Unit = withContext(Dispatchers.IO) {
        val db = getFirestore() ?: return@withContext
        try {
            // Copies every top-level JSON entry into a map, because Firestore's set() takes a map
            // rather than a JSONObject. All settings live in one fixed document that each push
            // overwrites.
            val map = mutableMapOf<String, Any>()
            val keysIter = settings.keys()
            while (keysIter.hasNext()) {
                val key = keysIter.next()
                map[key] = settings.get(key)
            }
            db.collection("app_settings").document("admin_master").set(map).await()
            Log.d(TAG, "Pushed admin settings to Firestore (admin project)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to push settings to cloud", e)
        }
    }

    /**
     * Returns null in three cases: Firestore is unavailable, the document does not exist or has no
     * data, or the read throws. Callers cannot tell these cases apart.
     */
    suspend fun pullSettingsFromCloud(): JSONObject? {
        return withContext(Dispatchers.IO) {
            val db = getFirestore() ?: return@withContext null
            try {
                val doc = db.collection("app_settings").document("admin_master").get().await()
                if (doc.exists()) {
                    val map = doc.data ?: return@withContext null
                    val json = JSONObject()
                    for ((key, value) in map) {
                        // Null Firestore values become JSONObject.NULL, because putting a Kotlin
                        // null would remove the key instead of keeping it.
                        json.put(key, value ?: JSONObject.NULL)
                    }
                    json
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to pull settings from cloud", e)
                null
            }
        }
    }

    /**
     * Each template's numeric id becomes its document id, so pushing the same id again overwrites
     * that document.
     */
    suspend fun pushTemplatesToCloud(templates: List<SmsTemplateEntity>): Unit = withContext(Dispatchers.IO) {
        val db = getFirestore() ?: return@withContext
        try {
            val docs = db.collection("templates")
            // Writes are awaited one at a time. The first failure jumps to the catch, so earlier
            // templates stay written and later ones are skipped.
            templates.forEach { template ->
                docs.document(template.id.toString()).set(
                    mapOf(
                        "title" to template.title,
                        "messageText" to template.messageText,
                        "category" to template.category
                    )
                ).await()
            }
            Log.d(TAG, "Pushed ${templates.size} templates to Firestore cloud")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to push templates to cloud", e)
        }
    }

    suspend fun pullTemplatesFromCloud(): List<SmsTemplateEntity> {
        return withContext(Dispatchers.IO) {
            val db = getFirestore() ?: return@withContext emptyList()
            try {
                val snapshot = db.collection("templates").get().await()
                // A non-numeric document id becomes id 0, and a document without a title is
                // dropped. Missing text becomes empty, and a missing category becomes "Personal".
                snapshot.documents.mapNotNull { doc ->
                    SmsTemplateEntity(
                        id = doc.id.toLongOrNull() ?: 0,
                        title = doc.getString("title") ?: return@mapNotNull null,
                        messageText = doc.getString("messageText") ?: "",
                        category = doc.getString("category") ?: "Personal"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to pull templates from cloud", e)
                emptyList()
            }
        }
    }

    // ============================================
    // LOCAL SYNC STORE (File + Prefs)
    // ============================================

    /**
     * Adds or updates a user in the local sync store and pushes it to the cloud in the background.
     */
    @Synchronized
    fun pushUserRegistration(context: Context, user: UserEntity) {
        // Any exception from reading, merging or saving is logged and swallowed, so the caller
        // gets no signal that the registration failed.
        try {
            // 1. Get current set of stored synced users
            val users = pullAllUserRegistrations(context).toMutableList()

            // 2. See if we are updating existing or adding new
            val existingIndex = users.indexOfFirst { it.email.lowercase() == user.email.lowercase() }
            var pushedUser = user
            // Merge example: stored registeredAt 1000 and isSubscribed true, incoming registeredAt
            // 5000 and isSubscribed false, gives 1000 and true. A stored registeredAt of 0 takes
            // the incoming time instead. Every other field comes from the incoming user.
            if (existingIndex >= 0) {
                val existing = users[existingIndex]
                // Keep the stored registration time and any subscription flag already set
                val mergedUser = user.copy(
                    registeredAt = if (existing.registeredAt > 0) existing.registeredAt else user.registeredAt,
                    isSubscribed = user.isSubscribed || existing.isSubscribed
                )
                // The merged copy is also what the background launch sends, so the cloud gets the
                // same record the device kept.
                users[existingIndex] = mergedUser
                pushedUser = mergedUser
            } else {
                users.add(user)
            }

            // 3. Save to local sync storages
            saveAllUsers(context, users)

            // Push the stored (merged) user to the cloud on an IO coroutine
            GlobalScope.launch(Dispatchers.IO, block = GlobalRegistrationSyncManagerPushUserRegistrationAction(pushedUser))

            // Logs as soon as the coroutine is launched; the cloud push has not finished, and may
            // later fail, at this point.
            Log.d(TAG, "Pushed user registration to local sync & cloud: ${user.email}")
        } catch (e: Exception) {
            Log.e(TAG, "Error pushing user registration", e)
        }
    }

    /**
     * Reads all users from the local sync store (prefs cache and registry file).
     */
    @Synchronized
    fun pullAllUserRegistrations(context: Context): List<UserEntity> {
        // Both copies are parsed into one list, preferences first and then the file.
        // parseUsersJson replaces an entry with the same email, so for an email present in both,
        // the file's version wins.
        val allUsers = mutableListOf<UserEntity>()
        try {
            // Cached copy in shared preferences
            val prefs = getSyncPrefs(context)
            // A missing or blank cached value is skipped, and the file alone is used.
            val cached = prefs.getString(KEY_SYNCED_USERS_JSON, null)
            if (!cached.isNullOrBlank()) {
                parseUsersJson(cached, allUsers)
            }

            // Checks length to skip an empty file, which would otherwise make parsing throw.
            val f = getSyncFile(context, "users_registry.json")
            if (f.exists() && f.length() > 0) {
                val jsonText = f.readText()
                parseUsersJson(jsonText, allUsers)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error pulling user registrations", e)
        }

        // Deduplicate based on email (lowercased), keeping the first entry
        return allUsers.distinctBy { it.email.lowercase() }
    }

    /**
     * Writes the whole list, replacing rather than appending. Callers must pass the full set, as
     * the pull, change, save order above does.
     */
    internal fun saveAllUsers(context: Context, users: List<UserEntity>) {
        try {
            val array = JSONArray()
            for (u in users) {
                val obj = JSONObject().apply {
                    put("email", u.email.lowercase().trim())
                    put("name", u.name)
                    put("phone", u.phone)
                    put("passwordHash", u.passwordHash)
                    put("registeredAt", u.registeredAt)
                    put("trialExpiryAt", u.trialExpiryAt)
                    put("isServiceActive", u.isServiceActive)
                    put("isSubscribed", u.isSubscribed)
                    put("subscriptionStartedAt", u.subscriptionStartedAt ?: JSONObject.NULL)
                    put("subscriptionExpiryAt", u.subscriptionExpiryAt ?: JSONObject.NULL)
                }
                array.put(obj)
            }
            // The preferences copy is queued with apply(), which writes to disk in the background,
            // while writeText writes the file straight away. If the file write throws, the
            // preferences already hold the new list, and the next read favors the older file copy
            // for emails found in both.
            val stringData = array.toString()

            // Save to local SharedPrefs cache
            getSyncPrefs(context).edit().putString(KEY_SYNCED_USERS_JSON, stringData).apply()

            // Mirror to a file in app-specific storage
            getSyncFile(context, "users_registry.json").writeText(stringData)
        } catch (e: Exception) {
            Log.e(TAG, "Error saving users to sync store", e)
        }
    }

    /**
     * Fills the caller's list in place, so several sources can be layered into one result.
     */
    private fun parseUsersJson(jsonStr: String, destination: MutableList<UserEntity>) {
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val email = obj.optString("email", "").lowercase().trim()
                // Emails are lowercased and trimmed before this check, so entries without a usable
                // email never reach the list.
                if (email.isBlank()) continue
                val user = UserEntity(
                    email = email,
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
                // A later entry with the same email replaces the earlier one
                val existing = destination.indexOfFirst { it.email == email }
                // The parse is wrapped in one try block, so a malformed array or a non-object
                // element stops the loop. Entries added before that point are kept.
                if (existing >= 0) {
                    destination[existing] = user
                } else {
                    destination.add(user)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing users JSON", e)
        }
    }

    /**
     * Records an activation code redemption in the local sync store.
     */
    @Synchronized
    fun pushActivationCodeRedemption(context: Context, code: ActivationCodeEntity) {
        // Writes only the local store and makes no cloud call. The given entity replaces a stored
        // one whole, with no merging of fields.
        try {
            val codes = pullAllActivationCodes(context).toMutableList()
            // Matches ignoring case. The save then upper-cases the code, so the stored key is the
            // same either way.
            val existingIndex = codes.indexOfFirst { it.code.equals(code.code, ignoreCase = true) }
            if (existingIndex >= 0) {
                codes[existingIndex] = code
            } else {
                codes.add(code)
            }
            saveAllCodes(context, codes)
        } catch (e: Exception) {
            Log.e(TAG, "Error pushing activation code", e)
        }
    }

    /**
     * Reads all activation codes from the local sync store.
     */
    @Synchronized
    fun pullAllActivationCodes(context: Context): List<ActivationCodeEntity> {
        // Same layering as the user read: preferences first, then the file. A code present in both
        // keeps the file's values.
        val codesList = mutableListOf<ActivationCodeEntity>()
        try {
            val cached = getSyncPrefs(context).getString(KEY_SYNCED_CODES_JSON, null)
            if (!cached.isNullOrBlank()) {
                parseCodesJson(cached, codesList)
            }
            val f = getSyncFile(context, "codes_registry.json")
            if (f.exists() && f.length() > 0) {
                parseCodesJson(f.readText(), codesList)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error pulling activation codes", e)
        }
        // Codes are already upper-cased and deduplicated during parsing, so this keeps the first
        // entry per code.
        return codesList.distinctBy { it.code.uppercase() }
    }

    /**
     * Overwrites both copies with the full list and upper-cases each code, in the same order of
     * steps as saveAllUsers.
     */
    internal fun saveAllCodes(context: Context, codes: List<ActivationCodeEntity>) {
        try {
            val array = JSONArray()
            for (c in codes) {
                val obj = JSONObject().apply {
                    put("code", c.code.uppercase().trim())
                    put("durationDays", c.durationDays)
                    put("isUsed", c.isUsed)
                    put("usedByEmail", c.usedByEmail ?: JSONObject.NULL)
                }
                array.put(obj)
            }
            val text = array.toString()
            getSyncPrefs(context).edit().putString(KEY_SYNCED_CODES_JSON, text).apply()
            getSyncFile(context, "codes_registry.json").writeText(text)
        } catch (e: Exception) {
            Log.e(TAG, "Error saving codes", e)
        }
    }

    /**
     * Codes are upper-cased and trimmed before matching, so "abc1" and "ABC1 " from different
     * sources count as one entry, and the later one replaces the earlier.
     */
    private fun parseCodesJson(jsonStr: String, destination: MutableList<ActivationCodeEntity>) {
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val code = obj.optString("code", "").uppercase().trim()
                if (code.isBlank()) continue
                // An explicit JSON null for usedByEmail stays null. A missing durationDays becomes
                // 365, the same default the cloud pull uses.
                val actCode = ActivationCodeEntity(
                    code = code,
                    durationDays = obj.optInt("durationDays", 365),
                    isUsed = obj.optBoolean("isUsed", false),
                    usedByEmail = if (obj.isNull("usedByEmail")) null else obj.optString("usedByEmail")
                )
                // Replacing in place keeps the position of the first occurrence while taking the
                // later values.
                val existing = destination.indexOfFirst { it.code == code }
                if (existing >= 0) {
                    destination[existing] = actCode
                } else {
                    destination.add(actCode)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing codes JSON", e)
        }
    }

}
