/*
 * Builds one JSON snapshot of the app's stored records and current settings, writes it to the
 * latest backup file, and returns the same text. Each table is read once through its flow's first
 * emission or a direct query, turned into an array of objects, and added under a fixed key in a
 * fixed order. Settings come from the current values held by the preferences repository. The file
 * is written only after the whole object has been built, and any exception on the way is logged
 * and turned into an empty result.
 */
package com.example.data.backup

import android.content.Context
import android.util.Log
import com.example.data.db.AutoSmsDao
import com.example.data.preferences.AppPreferencesRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns two-space-indented JSON, or an empty string if reading, serialising or saving throws, so
 * callers can treat an empty result as failure.
 */
internal suspend fun buildFullBackupJson(
    dao: AutoSmsDao,
    context: Context,
    prefs: AppPreferencesRepository
): String = try {
    val backupObj = JSONObject()
    backupObj.put("app", "Auto SMS Pro")
    backupObj.put("version", "1.0")
    // Epoch milliseconds; the formatted copy below comes from a separate Date() in the device's
    // default locale and time zone, so the two can differ by a few milliseconds.
    val timestamp = System.currentTimeMillis()
    backupObj.put("backupTimestamp", timestamp)
    backupObj.put("backupDateFormatted", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))

    // 1. Users
    val users = dao.getAllUsersFlow().first()
    val usersArray = JSONArray()
    users.forEach { user ->
        usersArray.put(JSONObject().apply {
            put("email", user.email)
            put("name", user.name)
            put("phone", user.phone)
            put("passwordHash", user.passwordHash)
            put("registeredAt", user.registeredAt)
            put("trialExpiryAt", user.trialExpiryAt)
            put("isServiceActive", user.isServiceActive)
            put("isSubscribed", user.isSubscribed)
            // JSONObject.put drops the key when given a Kotlin null, so nullable fields are mapped
            // to JSONObject.NULL to keep the key present with a JSON null value.
            put("subscriptionStartedAt", user.subscriptionStartedAt ?: JSONObject.NULL)
            put("subscriptionExpiryAt", user.subscriptionExpiryAt ?: JSONObject.NULL)
        })
    }
    backupObj.put("users", usersArray)

    // 2. Coupons
    val coupons = dao.getAllCouponsFlow().first()
    val couponsArray = JSONArray()
    coupons.forEach { c ->
        couponsArray.put(JSONObject().apply {
            put("code", c.code)
            put("discountAmount", c.discountAmount)
            put("isActive", c.isActive)
            put("validFrom", c.validFrom)
            put("validUntil", c.validUntil)
            put("createdAt", c.createdAt)
        })
    }
    backupObj.put("coupons", couponsArray)

    // 3. Activation Codes
    val activationCodes = dao.getAllActivationCodesFlow().first()
    val codesArray = JSONArray()
    activationCodes.forEach { ac ->
        codesArray.put(JSONObject().apply {
            put("code", ac.code)
            put("durationDays", ac.durationDays)
            put("isUsed", ac.isUsed)
            put("usedByEmail", ac.usedByEmail ?: JSONObject.NULL)
            put("createdAt", ac.createdAt)
        })
    }
    backupObj.put("activationCodes", codesArray)

    // 4. SMS Logs
    val smsLogs = dao.getAllSmsLogs().first()
    val smsLogsArray = JSONArray()
    smsLogs.forEach { log ->
        smsLogsArray.put(JSONObject().apply {
            put("id", log.id)
            put("phoneNumber", log.phoneNumber)
            put("callerName", log.callerName ?: JSONObject.NULL)
            put("timestamp", log.timestamp)
            // Enums are stored by constant name, so renaming a status or trigger constant would
            // stop older backups from mapping back onto it.
            put("status", log.status.name)
            put("messageBody", log.messageBody)
            put("simSlotUsed", log.simSlotUsed)
            put("triggerType", log.triggerType.name)
            put("errorMessage", log.errorMessage ?: JSONObject.NULL)
        })
    }
    backupObj.put("smsLogs", smsLogsArray)

    // 5. Blocked & Allowed Numbers
    val allBlockedNumbers = dao.getAllNumbers().first()
    val blockedNumbersArray = JSONArray()
    allBlockedNumbers.forEach { bn ->
        blockedNumbersArray.put(JSONObject().apply {
            put("id", bn.id)
            put("phoneNumber", bn.phoneNumber)
            put("name", bn.name ?: JSONObject.NULL)
            put("isBlacklist", bn.isBlacklist)
            put("addedAt", bn.addedAt)
        })
    }
    backupObj.put("blockedNumbers", blockedNumbersArray)

    // 6. SMS Templates
    val templates = dao.getAllTemplates().first()
    val templatesArray = JSONArray()
    templates.forEach { t ->
        templatesArray.put(JSONObject().apply {
            put("id", t.id)
            put("title", t.title)
            put("messageText", t.messageText)
            put("category", t.category)
            put("isSelected", t.isSelected)
            put("createdAt", t.createdAt)
        })
    }
    backupObj.put("smsTemplates", templatesArray)

    // 7. Schedule
    val schedule = dao.getScheduleSync()
    // With no schedule row the "schedule" key is left out entirely, unlike the list sections,
    // which always write an array even when it is empty.
    if (schedule != null) {
        backupObj.put("schedule", JSONObject().apply {
            put("id", schedule.id)
            put("title", schedule.title)
            put("enabled", schedule.enabled)
            put("startTime", schedule.startTime)
            put("endTime", schedule.endTime)
            put("daysOfWeek", schedule.daysOfWeek)
            put("scheduleType", schedule.scheduleType)
        })
    }

    // 8. Settings
    backupObj.put("settings", JSONObject().apply {
        // Each setting is read from its current value at this moment, without suspending, so a
        // change made while the backup runs may or may not be included.
        put("isAutoSmsEnabled", prefs.isAutoSmsEnabled.value)
        put("replyOnIncoming", prefs.replyOnIncoming.value)
        put("replyOnMissed", prefs.replyOnMissed.value)
        put("replyOnRejected", prefs.replyOnRejected.value)
        put("cooldownMinutes", prefs.cooldownMinutes.value)
        put("simSlot", prefs.simSlot.value)
        put("maxSmsPerCaller", prefs.maxSmsPerCaller.value)
        put("maxSmsPerHour", prefs.maxSmsPerHour.value)
        put("maxSmsPerDay", prefs.maxSmsPerDay.value)
        put("remainingSmsAllowance", prefs.remainingSmsAllowance.value)
        put("activeSmsTemplate", prefs.activeSmsTemplate.value)
        put("websiteUrl", prefs.websiteUrl.value)
        put("userPhone", prefs.userPhone.value)
        put("userEmail", prefs.userEmail.value)
        put("locationLink", prefs.locationLink.value)
        put("shareReferLink", prefs.shareReferLink.value)
    })

    // The indent factor of 2 only affects layout; the same string is both saved and returned.
    val resultString = backupObj.toString(2)
    // If this save throws, the catch below returns an empty string even though the JSON was fully
    // built.
    AppBackupManager.saveToFile(context, AppBackupManager.LATEST_BACKUP_FILE, resultString)
    resultString
} catch (e: Exception) {
    // Uses the backup manager's log tag, so these failures appear alongside its other messages.
    Log.e("AppBackupManager", "Failed to create full backup JSON", e)
    ""
}
