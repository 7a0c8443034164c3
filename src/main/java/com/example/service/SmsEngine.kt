/*
 * Turns an incoming call into an auto-reply SMS. The public suspend entry point runs a separate
 * action on the IO dispatcher and hands it this engine, so the action can use the shared DAO, the
 * preferences and the internal helpers. The helpers fill template placeholders, check whether the
 * current local day and minute fall inside a schedule, send through SmsManager on a chosen
 * subscription, and store each attempt as a log row. Numbers are reduced to digits, with an
 * optional leading plus, before sending.
 */
package com.example.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import com.example.data.db.AutoSmsDao
import com.example.data.db.AutoSmsDatabase
import com.example.data.db.SmsLogEntity
import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType
import com.example.data.preferences.AppPreferencesRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SmsEngine(private val context: Context) {

    private val db = AutoSmsDatabase.getDatabase(context)
    /**
     * Internal so the call-processing action and the helpers share one DAO taken from the single
     * database instance.
     */
    internal val dao: AutoSmsDao = db.autoSmsDao()
    internal val prefs: AppPreferencesRepository = AppPreferencesRepository(context)

    /**
     * The result is whatever the action returns; running on Dispatchers.IO keeps database and
     * telephony work off the caller's thread.
     */
    suspend fun processCallAndSendSms(callerNumber: String, triggerType: SmsTriggerType, callerName: String? = null): SmsProcessResult =
        withContext(Dispatchers.IO, SmsEngineProcessCallAndSendSmsAction(callerNumber, triggerType, this, callerName))

    internal fun formatTemplate(template: String, callerNumber: String): String {
        // Formatters are built on every call because SimpleDateFormat is not thread-safe; both use
        // the default locale, and the time pattern is 12-hour with an AM/PM marker.
        val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val currentDate = Date()

        val date = dateFormat.format(currentDate)
        val time = timeFormat.format(currentDate)

        var textOut = template
        // Each replace covers every occurrence, in this order, so a stored Website value
        // containing {Phone} would be substituted again; unknown placeholders stay as written.
        textOut = textOut.replace("{CallerNumber}", callerNumber)
        textOut = textOut.replace("{Date}", date)
        textOut = textOut.replace("{Time}", time)
        textOut = textOut.replace("{Website}", prefs.websiteUrl.value)
        textOut = textOut.replace("{Phone}", prefs.userPhone.value)
        textOut = textOut.replace("{Email}", prefs.userEmail.value)
        textOut = textOut.replace("{Location}", prefs.locationLink.value)
        return textOut
    }

    internal fun isWithinSchedule(startTimeStr: String, endTimeStr: String, daysOfWeekStr: String): Boolean {
        try {
            val calendar = Calendar.getInstance()
            val dayOfWeekVal = calendar.get(Calendar.DAY_OF_WEEK)
            // Calendar numbers Sunday 1 to Saturday 7; this remaps to Monday 1 to Sunday 7, so
            // Monday (2) becomes 1 and Sunday (1) becomes 7.
            val currentDay = if (dayOfWeekVal == Calendar.SUNDAY) 7 else dayOfWeekVal - 1

            // Check Day
            val daysList = daysOfWeekStr.split(",").mapNotNull { it.trim().toIntOrNull() }
            // Non-integer entries are dropped, so an empty or wholly unparseable list allows every
            // day; "1,2,3" allows only Monday to Wednesday.
            if (daysList.isNotEmpty() && !daysList.contains(currentDay)) {
                return false
            }

            // Check Time
            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            val currentMin = calendar.get(Calendar.MINUTE)
            val currentTimeInMinutes = currentHour * 60 + currentMin

            val (sH, sM) = startTimeStr.split(":")
            val startMinutes = sH.toInt() * 60 + sM.toInt()

            val (eH, eM) = endTimeStr.split(":")
            val endMinutes = eH.toInt() * 60 + eM.toInt()

            // Same-day windows are inclusive: 09:00–17:00 is 540..1020, so 17:00 passes and 17:01
            // fails. Overnight windows such as 22:00–06:00 (1320, 360) reject only minutes
            // strictly between them, so 23:00 passes and 12:00 fails.
            return if (startMinutes <= endMinutes) {
                currentTimeInMinutes in startMinutes..endMinutes
            } else {
                // Wrap midnight
                !(currentTimeInMinutes < startMinutes && currentTimeInMinutes > endMinutes)
            }
        } catch (e: Exception) {
            // A time without a colon or with a non-numeric part throws while parsing and ends
            // here; fields after the second are ignored.
            Log.e("SmsEngine", "Error checking schedule", e)
            return true // Default pass if error
        }
    }

    internal fun sendSmsViaSmsManager(destinationNumber: String, message: String, simSlot: Int): SmsSendResult {
        // Sanitize the number before sending
        val cleanedNumber = sanitizePhoneNumber(destinationNumber)
        // "Unknown" cleans to "" and fails here, while "+12" passes; the error quotes the raw
        // input.
        if (cleanedNumber.length < 3) {
            return SmsSendResult(false, "Invalid phone number: '$destinationNumber'")
        }
        return try {
            // Android 12 and later use the context's system service; older releases use the
            // deprecated global default.
            val smsManager: SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }

            // Configure SIM selector
            val targetSmsManager = if (simSlot >= 0) {
                try {
                    val subsMgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                    val activeInfos = subsMgr?.activeSubscriptionInfoList
                    if (activeInfos != null && activeInfos.isNotEmpty() && simSlot < activeInfos.size) {
                        val subId = activeInfos[simSlot].subscriptionId
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            smsManager.createForSubscriptionId(subId)
                        } else {
                            @Suppress("DEPRECATION")
                            SmsManager.getSmsManagerForSubscriptionId(subId)
                        }
                    } else {
                        smsManager
                    }
                } catch (e: Exception) {
                    smsManager // Fallback default
                }
            } else {
                smsManager
            }

            // Dispatch with Pending Intents
            val pendingSent = PendingIntent.getBroadcast(context, 0, Intent("com.example.SMS_SENT"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // Split if longer than a single SMS
            val parts = targetSmsManager.divideMessage(message)
            // With several parts the same sent intent is attached once per part, so the sent
            // broadcast can fire for each segment.
            if (parts.size > 1) {
                val sentIntents = ArrayList<PendingIntent>()
                for (i in parts.indices) {
                    sentIntents.add(pendingSent)
                }
                targetSmsManager.sendMultipartTextMessage(cleanedNumber, null, parts, sentIntents, null)
            } else {
                targetSmsManager.sendTextMessage(cleanedNumber, null, message, pendingSent, null)
            }

            // This only means the platform accepted the request without throwing; the real outcome
            // comes later through the sent broadcast.
            SmsSendResult(true, null)
        } catch (e: SecurityException) {
            // This handler must come before the general one because SecurityException is itself an
            // Exception.
            Log.e("SmsEngine", "SEND_SMS permission missing", e)
            SmsSendResult(false, "SEND_SMS permission missing")
        } catch (e: Exception) {
            Log.e("SmsEngine", "Error sending SMS to $cleanedNumber", e)
            SmsSendResult(false, e.localizedMessage ?: "SMS Send Failure")
        }
    }

    /**
     * Writes one row per call; simSlot defaults to -1, a negative value like the one
     * sendSmsViaSmsManager treats as the default manager.
     */
    internal suspend fun logAttempt(number: String, callerName: String?, status: SmsStatus, message: String, triggerType: SmsTriggerType, simSlot: Int = -1, error: String? = null) {
        dao.insertSmsLog(
            SmsLogEntity(
                phoneNumber = number,
                callerName = callerName,
                status = status,
                messageBody = message,
                simSlotUsed = simSlot,
                triggerType = triggerType,
                errorMessage = error
            )
        )
    }

    companion object {
        /**
         * Sanitize a raw caller number string.
         * Strips spaces, dashes, parentheses and other non-digit characters,
         * but preserves a leading '+' for international numbers.
         *
         * Examples:
         *  "+1 (555) 123-4567" -> "+15551234567"
         *  "555-123-4567"      -> "5551234567"
         *  "Unknown"           -> ""
         */
        fun sanitizePhoneNumber(raw: String): String {
            // A plus survives only as the first character after trimming, so "++1" becomes "+1". A
            // lone "+" returns "+", which the sender rejects as too short.
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return ""

            val startsWithPlus = trimmed.startsWith("+")
            val digitsOnly = trimmed.filter { it.isDigit() }

            return if (startsWithPlus) "+$digitsOnly" else digitsOnly
        }
    }
}
