/*
 * Decides whether one call event should get an automatic SMS reply, and sends it if so. The action
 * is invoked as a suspend function with a scope. It runs a fixed chain of gates against the
 * engine's preferences and DAO: number format, the global switch, account status and plan, the
 * per-trigger setting, the schedule, whitelist and blacklist, cooldown, and caller, hour and day
 * limits. The first failing gate returns Skipped or Blocked. Blocked cases are logged through the
 * engine; skipped ones are not. Only after every gate passes does it format the template, send
 * through the chosen SIM slot and log the outcome.
 */
package com.example.service

import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType
import kotlinx.coroutines.CoroutineScope
import java.util.Calendar
import java.util.Date

/**
 * Runs the checks for an incoming call event and, if they all pass, sends the auto-reply SMS.
 */
internal class SmsEngineProcessCallAndSendSmsAction(
    private val callerNumber: String,
    private val triggerType: SmsTriggerType,
    private val engine: SmsEngine,
    private val callerName: String?,
) : suspend (CoroutineScope) -> SmsProcessResult {

    override suspend fun invoke(scope: CoroutineScope): SmsProcessResult {
        val cleanNumber = SmsEngine.sanitizePhoneNumber(callerNumber)

        // A number shorter than 3 characters after sanitizing is rejected before any preference or
        // database read, so nothing is logged for it.
        if (cleanNumber.length < 3) {
            return SmsProcessResult.Skipped("Invalid phone number format: '$callerNumber'")
        }

        // Check if auto-sending is globally on
        val isAutoEnabled = engine.prefs.isAutoSmsEnabled.value
        // MANUAL_TEST bypasses the global switch, so a test send still works while auto SMS is
        // turned off.
        if (triggerType != SmsTriggerType.MANUAL_TEST && !isAutoEnabled) {
            return SmsProcessResult.Skipped("Auto SMS disabled by user")
        }

        // Check the logged-in user's service and plan status
        val email = engine.prefs.loggedInEmail.value
        // With no logged-in email, or no user row for it, the service and plan checks are skipped
        // and processing continues.
        if (email.isNotBlank()) {
            val user = engine.dao.getUserByEmail(email)
            if (user != null) {
                if (!user.isServiceActive) {
                    engine.logAttempt(cleanNumber, callerName, SmsStatus.BLOCKED, "Service deactivated by Admin", triggerType)
                    return SmsProcessResult.Blocked("Service deactivated by Admin")
                }
                val now = System.currentTimeMillis()
                val isTrialValid = now <= user.trialExpiryAt
                // Either gate is enough. For example, a trial that expired yesterday still passes
                // if isSubscribed is true and the subscription expiry is next week.
                val isSubValid = user.isSubscribed && user.subscriptionExpiryAt != null && now <= user.subscriptionExpiryAt

                if (!isTrialValid && !isSubValid) {
                    engine.logAttempt(cleanNumber, callerName, SmsStatus.BLOCKED, "You Plan Expire", triggerType)
                    return SmsProcessResult.Blocked("You Plan Expire")
                }
            }
        }

        // Check whether this trigger type is enabled
        val isTriggerEnabled = when (triggerType) {
            SmsTriggerType.INCOMING_CALL -> engine.prefs.replyOnIncoming.value
            SmsTriggerType.MISSED_CALL -> engine.prefs.replyOnMissed.value
            SmsTriggerType.REJECTED_CALL -> engine.prefs.replyOnRejected.value
            SmsTriggerType.MANUAL_TEST -> true
        }
        if (!isTriggerEnabled) {
            return SmsProcessResult.Skipped("Trigger type $triggerType disabled in settings")
        }

        // Schedule check
        val schedule = engine.dao.getScheduleSync()
        if (schedule != null && schedule.enabled) {
            if (!engine.isWithinSchedule(schedule.startTime, schedule.endTime, schedule.daysOfWeek)) {
                return SmsProcessResult.Skipped("Outside configured schedule")
            }
        }

        // Check whitelist & blacklist gates
        val numEntry = engine.dao.findNumberByPhone(cleanNumber)
        if (numEntry == null) {
            // Unknown numbers are blocked while any whitelist entry exists
            val whiteCount = engine.dao.countWhitelistNumbers()
            if (whiteCount > 0) {
                engine.logAttempt(cleanNumber, callerName, SmsStatus.BLOCKED, "Number not on whitelist", triggerType)
                return SmsProcessResult.Blocked("Number is not on whitelist")
            }
        } else if (numEntry.isBlacklist) {
            // Only the blacklist path bumps today's blocked counter; whitelist and plan blocks log
            // the attempt without counting it.
            engine.prefs.incrementTodayBlocked()
            engine.logAttempt(cleanNumber, callerName, SmsStatus.BLOCKED, "Number on blacklist", triggerType)
            return SmsProcessResult.Blocked("Number is blacklisted")
        }

        // Cooldown checks
        val cooldownMinutes = engine.prefs.cooldownMinutes.value
        // 0 turns the cooldown off, -1 means never repeat, and positive values are minutes. Any
        // other negative value skips the check.
        if (cooldownMinutes != 0) {
            if (cooldownMinutes == -1) {
                // Never repeat mode
                val countTotal = engine.dao.countSmsSentToNumberSince(cleanNumber, 0L)
                if (countTotal > 0) {
                    return SmsProcessResult.Skipped("Never Repeat setting active for caller")
                }
            } else if (cooldownMinutes > 0) {
                val lastTimestamp = engine.dao.getLastSmsTimestampForNumber(cleanNumber)
                if (lastTimestamp != null) {
                    // Integer division floors to whole minutes. A last send 4 min 59 s ago with a
                    // 5-minute cooldown gives elapsed 4, so the call is skipped.
                    val elapsed = (System.currentTimeMillis() - lastTimestamp) / (60 * 1000)
                    if (elapsed < cooldownMinutes) {
                        return SmsProcessResult.Skipped("Cooldown active ($elapsed/$cooldownMinutes min)")
                    }
                }
            }
        }

        // Ensure we do not exceed caller/hour/day totals configured
        val maxPerCaller = engine.prefs.maxSmsPerCaller.value
        val maxPerHour = engine.prefs.maxSmsPerHour.value
        val maxPerDay = engine.prefs.maxSmsPerDay.value

        val calendar = Calendar.getInstance()
        // Moving back one hour from now gives a rolling one-hour window for the hourly limit.
        calendar.add(Calendar.HOUR_OF_DAY, -1)
        val oneHourAgo = calendar.timeInMillis

        // The calendar is reset to now before truncating to midnight, because it was moved back an
        // hour above. Without the reset, a call at 00:30 would get the previous day's midnight as
        // the start of today.
        calendar.time = Date()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        val startOfToday = calendar.timeInMillis

        val todayCallerCount = engine.dao.countSmsSentToNumberSince(cleanNumber, startOfToday)
        // Per-caller sends are counted only since the start of today. A maxPerCaller of 0 makes
        // this condition true for every caller, so nothing is sent.
        if (todayCallerCount >= maxPerCaller) {
            return SmsProcessResult.Skipped("Max SMS per caller reached ($maxPerCaller)")
        }

        val hourCount = engine.dao.countSmsSentTotalSince(oneHourAgo)
        if (hourCount >= maxPerHour) {
            return SmsProcessResult.Skipped("Max SMS per hour reached ($maxPerHour)")
        }

        val dayCount = engine.dao.countSmsSentTotalSince(startOfToday)
        if (dayCount >= maxPerDay) {
            return SmsProcessResult.Skipped("Max SMS per day reached ($maxPerDay)")
        }

        // Build the message from the active template, or the default text
        val activeTemplate = engine.prefs.activeSmsTemplate.value.ifBlank {
            "Missed call / call received on my number. Thank you for calling! Will get back to you soon!"
        }
        // The template is filled with the sanitized number, not the raw caller string.
        val formatted = engine.formatTemplate(activeTemplate, cleanNumber)

        // Send SMS
        val simSlot = engine.prefs.simSlot.value
        val response = engine.sendSmsViaSmsManager(cleanNumber, formatted, simSlot)

        // A successful send lowers the remaining count, then logs DELIVERED with the sent text. A
        // failure logs FAILED with the response's error, falling back to a generic message when
        // the response has none.
        if (response.isSuccess) {
            // Lower the remaining SMS count
            engine.prefs.decrementRemainingSms()
            engine.logAttempt(cleanNumber, callerName, SmsStatus.DELIVERED, formatted, triggerType, simSlot)
            return SmsProcessResult.Success(formatted)
        } else {
            val exceptionMsg = response.errorMessage ?: "Failed to dispatch SMS"
            engine.logAttempt(cleanNumber, callerName, SmsStatus.FAILED, formatted, triggerType, simSlot, exceptionMsg)
            return SmsProcessResult.Failed(exceptionMsg)
        }
    }
}
