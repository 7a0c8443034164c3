/*
 * Restores app data from a full-backup JSON string into the local database and preferences, and
 * returns a summary with a count per section. Before parsing, it writes the current state to a
 * pre-restore file. It then handles users, coupons, activation codes, SMS logs, numbers,
 * templates, the schedule and settings in that fixed order, and skips any section whose key is
 * absent. Each user and activation code is pushed to the cloud sync manager as it is inserted, and
 * a pull of all user registrations runs after the last section. Any exception ends the restore
 * with a failure summary, and rows already written before it stay in place.
 */
package com.example.data.backup

import android.content.Context
import android.util.Log
import com.example.data.db.ActivationCodeEntity
import com.example.data.db.AutoSmsDao
import com.example.data.db.BlockedNumberEntity
import com.example.data.db.CouponEntity
import com.example.data.db.ScheduleEntity
import com.example.data.db.SmsLogEntity
import com.example.data.db.SmsTemplateEntity
import com.example.data.db.UserEntity
import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType
import com.example.data.preferences.AppPreferencesRepository
import com.example.data.sync.GlobalRegistrationSyncManager
import org.json.JSONObject

/**
 * Suspends because it calls the suspending DAO and preference writers in sequence. A successful
 * result carries the six counters, and a failed one carries only a message.
 */
internal suspend fun restoreFullBackupFromJsonBody(
    jsonString: String,
    context: Context,
    dao: AutoSmsDao,
    prefs: AppPreferencesRepository
): BackupRestoreSummary {
    // A blank string returns before the pre-restore snapshot, so nothing is written or changed on
    // disk.
    if (jsonString.isBlank()) {
        return BackupRestoreSummary(false, "Backup JSON string is empty!")
    }

    // Each counter counts array entries passed to an insert call, not rows that actually changed.
    // The schedule and settings sections have no counter.
    var usersCount = 0
    var couponsCount = 0
    var codesCount = 0
    var logsCount = 0
    var numbersCount = 0
    var templatesCount = 0

    try {
        // Save a backup of the current state before any restore modifications
        val preRestoreJson = AppBackupManager.createFullBackupJson(context, dao, prefs)
        // A blank snapshot is not saved, and the restore still continues.
        if (preRestoreJson.isNotBlank()) {
            AppBackupManager.saveToFile(context, AppBackupManager.PRE_RESTORE_BACKUP_FILE, preRestoreJson)
        }

        // Malformed JSON throws here, after the snapshot exists but before any data is touched,
        // and ends in the catch block.
        val rootObj = JSONObject(jsonString)

        // 1. Restore Users List
        if (rootObj.has("users")) {
            val usersArray = rootObj.getJSONArray("users")
            for (i in 0 until usersArray.length()) {
                val obj = usersArray.getJSONObject(i)
                val email = obj.getString("email").trim().lowercase()
                val name = obj.optString("name", "User")
                val phone = obj.optString("phone", "")
                val passwordHash = obj.optString("passwordHash", "")
                val registeredAt = obj.optLong("registeredAt", System.currentTimeMillis())
                // 86400000 ms is 24 × 60 × 60 × 1000, so a missing expiry defaults to one day
                // after the moment of restore.
                val trialExpiryAt = obj.optLong("trialExpiryAt", System.currentTimeMillis() + 86400000L)
                val isServiceActive = obj.optBoolean("isServiceActive", true)
                val isSubscribed = obj.optBoolean("isSubscribed", false)
                // isNull is true for both an absent key and a JSON null, so either case yields a
                // Kotlin null rather than optLong's 0.
                val subscriptionStartedAt = if (obj.isNull("subscriptionStartedAt")) null else obj.optLong("subscriptionStartedAt")
                val subscriptionExpiryAt = if (obj.isNull("subscriptionExpiryAt")) null else obj.optLong("subscriptionExpiryAt")

                val user = UserEntity(
                    email = email,
                    name = name,
                    phone = phone,
                    passwordHash = passwordHash,
                    registeredAt = registeredAt,
                    trialExpiryAt = trialExpiryAt,
                    isServiceActive = isServiceActive,
                    isSubscribed = isSubscribed,
                    subscriptionStartedAt = subscriptionStartedAt,
                    subscriptionExpiryAt = subscriptionExpiryAt
                )
                // The user is inserted locally first, then mirrored to the cloud. Because the
                // mirror runs inside the loop, each user causes one push.
                dao.insertUser(user)
                // Mirror to cloud
                GlobalRegistrationSyncManager.pushUserRegistration(context, user)
                usersCount++
            }
        }

        // 2. Restore Coupons List
        if (rootObj.has("coupons")) {
            val couponsArray = rootObj.getJSONArray("coupons")
            for (i in 0 until couponsArray.length()) {
                val obj = couponsArray.getJSONObject(i)
                // Coupon codes are normalised to trimmed uppercase, so " save10" and "SAVE10"
                // restore as the same code.
                val code = obj.getString("code").trim().uppercase()
                val discountAmount = obj.optInt("discountAmount", 500)
                val isActive = obj.optBoolean("isActive", true)
                val validFrom = obj.optLong("validFrom", System.currentTimeMillis())
                // 30L × 86400000L = 2592000000 ms, which is 30 days after restore time when
                // validUntil is missing.
                val validUntil = obj.optLong("validUntil", System.currentTimeMillis() + 30L * 86400000L)
                val createdAt = obj.optLong("createdAt", System.currentTimeMillis())

                val coupon = CouponEntity(
                    code = code,
                    discountAmount = discountAmount,
                    isActive = isActive,
                    validFrom = validFrom,
                    validUntil = validUntil,
                    createdAt = createdAt
                )
                dao.insertCoupon(coupon)
                couponsCount++
            }
        }

        // 3. Restore Activation Codes List
        if (rootObj.has("activationCodes")) {
            val codesArray = rootObj.getJSONArray("activationCodes")
            for (i in 0 until codesArray.length()) {
                val obj = codesArray.getJSONObject(i)
                // Codes are normalised the same way as coupon codes. usedByEmail keeps its stored
                // case here, unlike user emails.
                val code = obj.getString("code").trim().uppercase()
                val durationDays = obj.optInt("durationDays", 365)
                val isUsed = obj.optBoolean("isUsed", false)
                val usedByEmail = if (obj.isNull("usedByEmail")) null else obj.optString("usedByEmail")
                val createdAt = obj.optLong("createdAt", System.currentTimeMillis())

                val activationCode = ActivationCodeEntity(
                    code = code,
                    durationDays = durationDays,
                    isUsed = isUsed,
                    usedByEmail = usedByEmail,
                    createdAt = createdAt
                )
                // As with users, each activation code is written locally and then pushed to the
                // cloud one at a time.
                dao.insertActivationCode(activationCode)
                // Mirror to cloud
                GlobalRegistrationSyncManager.pushActivationCodeRedemption(context, activationCode)
                codesCount++
            }
        }

        // 4. Restore SMS Activity Logs
        if (rootObj.has("smsLogs")) {
            val logsArray = rootObj.getJSONArray("smsLogs")
            for (i in 0 until logsArray.length()) {
                val obj = logsArray.getJSONObject(i)
                // An unknown status name makes valueOf throw, and the entry falls back to
                // DELIVERED instead of aborting the restore. The trigger type below uses
                // MISSED_CALL the same way.
                val status = try {
                    SmsStatus.valueOf(obj.optString("status", "DELIVERED"))
                } catch (e: Exception) {
                    SmsStatus.DELIVERED
                }
                val triggerType = try {
                    SmsTriggerType.valueOf(obj.optString("triggerType", "MISSED_CALL"))
                } catch (e: Exception) {
                    SmsTriggerType.MISSED_CALL
                }

                // The backup's id is kept, with 0 when it is missing. A missing sim slot becomes
                // -1, and a missing or null caller name or error message becomes null.
                val logEntity = SmsLogEntity(
                    id = obj.optLong("id", 0L),
                    phoneNumber = obj.optString("phoneNumber", ""),
                    callerName = if (obj.isNull("callerName")) null else obj.optString("callerName"),
                    timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                    status = status,
                    messageBody = obj.optString("messageBody", ""),
                    simSlotUsed = obj.optInt("simSlotUsed", -1),
                    triggerType = triggerType,
                    errorMessage = if (obj.isNull("errorMessage")) null else obj.optString("errorMessage")
                )
                dao.insertSmsLog(logEntity)
                logsCount++
            }
        }

        // 5. Restore Blocked/Allowed Numbers list
        if (rootObj.has("blockedNumbers")) {
            val numArray = rootObj.getJSONArray("blockedNumbers")
            for (i in 0 until numArray.length()) {
                val obj = numArray.getJSONObject(i)
                // isBlacklist defaults to true, so an entry without the flag restores as blocked
                // rather than allowed.
                val num = BlockedNumberEntity(
                    id = obj.optLong("id", 0L),
                    phoneNumber = obj.optString("phoneNumber", ""),
                    name = if (obj.isNull("name")) null else obj.optString("name"),
                    isBlacklist = obj.optBoolean("isBlacklist", true),
                    addedAt = obj.optLong("addedAt", System.currentTimeMillis())
                )
                dao.insertNumber(num)
                numbersCount++
            }
        }

        // 6. Restore SMS Templates
        if (rootObj.has("smsTemplates")) {
            val tArray = rootObj.getJSONArray("smsTemplates")
            for (i in 0 until tArray.length()) {
                val obj = tArray.getJSONObject(i)
                // Each missing template field falls back to a fixed value, such as "Template" for
                // the title, "Personal" for the category and unselected.
                val template = SmsTemplateEntity(
                    id = obj.optLong("id", 0L),
                    title = obj.optString("title", "Template"),
                    messageText = obj.optString("messageText", ""),
                    category = obj.optString("category", "Personal"),
                    isSelected = obj.optBoolean("isSelected", false),
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis())
                )
                dao.insertTemplate(template)
                templatesCount++
            }
        }

        // 7. Restore Active Schedule
        if (rootObj.has("schedule")) {
            // The schedule is a single object, not an array. A missing id defaults to 1, and
            // missing fields default to a disabled 09:00–17:00 weekday schedule with days
            // "1,2,3,4,5".
            val sObj = rootObj.getJSONObject("schedule")
            val schedule = ScheduleEntity(
                id = sObj.optLong("id", 1L),
                title = sObj.optString("title", "Office Hours"),
                enabled = sObj.optBoolean("enabled", false),
                startTime = sObj.optString("startTime", "09:00"),
                endTime = sObj.optString("endTime", "17:00"),
                daysOfWeek = sObj.optString("daysOfWeek", "1,2,3,4,5"),
                scheduleType = sObj.optString("scheduleType", "WEEKDAYS")
            )
            dao.saveSchedule(schedule)
        }

        // 8. Apply settings
        if (rootObj.has("settings")) {
            val settings = rootObj.getJSONObject("settings")
            // The boolean and int settings are written only when their key exists, so absent keys
            // keep the current preference. A present value of the wrong type makes the getter
            // throw and fails the restore.
            if (settings.has("isAutoSmsEnabled")) {
                prefs.setAutoSmsEnabled(settings.getBoolean("isAutoSmsEnabled"))
            }
            if (settings.has("replyOnIncoming")) {
                prefs.setReplyOnIncoming(settings.getBoolean("replyOnIncoming"))
            }
            if (settings.has("replyOnMissed")) {
                prefs.setReplyOnMissed(settings.getBoolean("replyOnMissed"))
            }
            if (settings.has("replyOnRejected")) {
                prefs.setReplyOnRejected(settings.getBoolean("replyOnRejected"))
            }
            if (settings.has("cooldownMinutes")) {
                prefs.setCooldownMinutes(settings.getInt("cooldownMinutes"))
            }
            if (settings.has("simSlot")) {
                prefs.setSimSlot(settings.getInt("simSlot"))
            }
            // The rate limits are always written whenever a settings object exists. Missing keys
            // fall back to 999 per caller, 100 per hour and 1000 per day, replacing whatever
            // limits were set before.
            val maxCaller = settings.optInt("maxSmsPerCaller", 999)
            val maxHour = settings.optInt("maxSmsPerHour", 100)
            val maxDay = settings.optInt("maxSmsPerDay", 1000)
            prefs.setRateLimits(maxCaller, maxHour, maxDay)

            if (settings.has("remainingSmsAllowance")) {
                prefs.setRemainingSmsAllowance(settings.getInt("remainingSmsAllowance"))
            }
            if (settings.has("activeSmsTemplate")) {
                prefs.setActiveSmsTemplate(settings.getString("activeSmsTemplate"))
            }
            // All four links are written together, and a missing one becomes an empty string,
            // which clears its current value.
            val wUrl = settings.optString("websiteUrl", "")
            val uPhone = settings.optString("userPhone", "")
            val uEmail = settings.optString("userEmail", "")
            val loc = settings.optString("locationLink", "")
            prefs.setCustomLinks(wUrl, uPhone, uEmail, loc)
            if (settings.has("shareReferLink")) {
                prefs.setShareReferLink(settings.getString("shareReferLink"))
            }
        }

        // Pull all user registrations from the cloud
        GlobalRegistrationSyncManager.pullAllUserRegistrations(context)

        // This is reached only after the final cloud pull returns. An exception thrown by that
        // pull is handled as a failed restore, even though every section has already been written.
        return BackupRestoreSummary(
            success = true,
            message = "All-in-One Restore Complete!",
            usersCount = usersCount,
            couponsCount = couponsCount,
            codesCount = codesCount,
            logsCount = logsCount,
            numbersCount = numbersCount,
            templatesCount = templatesCount
        )
    } catch (e: Exception) {
        // Every failure, whether from parsing, a missing required key, the DAO, preferences or the
        // sync calls, is logged with its stack trace and returned as success=false. The counters
        // are left at their defaults.
        Log.e("AppBackupManager", "Error restoring backup", e)
        return BackupRestoreSummary(success = false, message = "Restore failed: ${e.localizedMessage}")
    }
}
