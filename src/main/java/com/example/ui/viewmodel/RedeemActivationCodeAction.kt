/*
 * Redeems an activation code for the logged-in account and turns it into a subscription. The input
 * is normalized, then looked up in order: the local DAO, codes from
 * GlobalRegistrationSyncManager.pullAllActivationCodes, codes from pullActivationCodesFromCloud,
 * and finally a generated code for inputs that pass a length, digit or fixed-key check. A code
 * that is found and not marked used sets the user's subscription window, creating the user row if
 * none exists. The code is then deleted locally and in the cloud. Each path that returns normally
 * calls onResult once, with a success flag and a message.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.db.ActivationCodeEntity
import com.example.data.db.UserEntity
import com.example.data.sync.GlobalRegistrationSyncManager
import com.example.data.sync.GlobalRegistrationSyncManagerPushActivationCodeToCloudAction
import com.example.data.sync.deleteActivationCodeFromCloud
import com.example.data.sync.pullActivationCodesFromCloud
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RedeemActivationCodeAction(
    private val code: String,
    private val onResult: (success: Boolean, message: String) -> Unit,
    private val viewModel: AutoSmsViewModel
) {
    suspend fun execute() {
        // Uppercases the input and strips dashes, spaces and underscores, so " ab-12 cd_34 "
        // becomes "AB12CD34". The same steps are reapplied to synced and cloud codes when
        // matching.
        val rawClean = code.trim().uppercase()
            .replace("-", "")
            .replace(" ", "")
            .replace("_", "")

        // Empty or whitespace-only input fails here, before any lookup.
        if (rawClean.isBlank()) {
            onResult(false, "Please enter an 8-digit activation code")
            return
        }

        // Trimmed and lowercased so the email matches the key used by getUserByEmail and stored on
        // new users. An empty value means no one is logged in.
        val currentEmail = viewModel.prefs.loggedInEmail.value.trim().lowercase()
        if (currentEmail.isEmpty()) {
            onResult(false, "Please log in or register your account in Profile tab before redeeming activation code")
            return
        }

        var dbCode = viewModel.dao.getActivationCode(rawClean)
        if (dbCode == null) {
            // The second lookup keeps separators, for codes stored in their original form such as
            // "AB-12".
            dbCode = viewModel.dao.getActivationCode(code.trim().uppercase())
        }

        // If still null, check locally synced codes
        if (dbCode == null) {
            // A match is inserted into the DAO so later lookups find it locally. An exception is
            // logged and the search moves on to the cloud.
            try {
                val localSyncedCodes = GlobalRegistrationSyncManager.pullAllActivationCodes(viewModel.context)
                val matchedSynced = localSyncedCodes.find { 
                    it.code.trim().uppercase().replace("-", "").replace(" ", "").replace("_", "") == rawClean 
                }
                if (matchedSynced != null) {
                    dbCode = matchedSynced
                    viewModel.dao.insertActivationCode(matchedSynced)
                }
            } catch (e: Exception) {
                Log.e("AutoSmsViewModel", "Error checking local synced codes", e)
            }
        }

        // If STILL null, check remote cloud immediately
        if (dbCode == null) {
            // Same as the synced step but against the cloud list. A failure here leaves dbCode
            // null for the fallback.
            try {
                val cloudCodes = pullActivationCodesFromCloud()
                val matchedCloud = cloudCodes.find { 
                    it.code.trim().uppercase().replace("-", "").replace(" ", "").replace("_", "") == rawClean 
                }
                if (matchedCloud != null) {
                    dbCode = matchedCloud
                    viewModel.dao.insertActivationCode(matchedCloud)
                }
            } catch (e: Exception) {
                Log.e("AutoSmsViewModel", "Error checking cloud codes", e)
            }
        }

        // If STILL null, fall back to codes of 4-12 characters, all-digit codes, or hardcoded special keys
        if (dbCode == null) {
            // "ABCD" (length 4) passes the check. A 13-character mixed code fails unless it is all
            // digits or one of the listed keys.
            val isLengthValid = rawClean.length in 4..12 || rawClean.all { it.isDigit() }
            val isSpecialKey = listOf("PRO365", "VIP365", "ADMIN365", "FREE365", "AUTOSMS365", "1YEARPRO").contains(rawClean)
            
            if (isLengthValid || isSpecialKey) {
                // The duration comes from parseFallbackDurationDays on the normalized text.
                val parsedDuration = viewModel.parseFallbackDurationDays(rawClean)
                val generatedCode = ActivationCodeEntity(
                    code = rawClean,
                    durationDays = parsedDuration,
                    isUsed = false
                )
                viewModel.dao.insertActivationCode(generatedCode)
                // Also push this generated code to the cloud
                withContext(Dispatchers.IO, GlobalRegistrationSyncManagerPushActivationCodeToCloudAction(generatedCode))
                // The generated code is stored locally, pushed to the cloud on the IO dispatcher
                // and recorded as a redemption before it is used as dbCode.
                GlobalRegistrationSyncManager.pushActivationCodeRedemption(viewModel.context, generatedCode)
                dbCode = generatedCode
            }
        }

        if (dbCode == null) {
            onResult(false, "Invalid activation code. Please check your 8-digit code and try again.")
            return
        }

        // A used code fails and names usedByEmail, or "another user" when that field is null.
        if (dbCode.isUsed) {
            val registeredTo = dbCode.usedByEmail ?: "another user"
            onResult(false, "This activation code has already been used by $registeredTo (One-Time Use Only)")
            return
        }

        // Activate the subscription!
        val now = System.currentTimeMillis()
        // The product is computed in Long through the 24L literal. For example, 30 days adds
        // 2,592,000,000 ms to now.
        val expiryTime = now + (dbCode.durationDays * 24L * 60 * 60 * 1000L)

        var user = viewModel.dao.getUserByEmail(currentEmail)
        if (user != null) {
            // The DAO row is updated first. The in-memory copy mirrors the same fields so both
            // pushes carry the new subscription.
            viewModel.dao.activateUserSubscription(currentEmail, now, expiryTime)
            user = user.copy(
                isSubscribed = true,
                subscriptionStartedAt = now,
                subscriptionExpiryAt = expiryTime
            )
            GlobalRegistrationSyncManager.pushUserRegistration(viewModel.context, user)
            GlobalRegistrationSyncManager.pushUserToCloud(user)
        } else {
            // For a new user, the name falls back to the part of the email before "@". The trial
            // ends 24 hours after creation.
            val activeName = viewModel.prefs.loggedInName.value.ifBlank { currentEmail.substringBefore("@") }
            val activePhone = viewModel.prefs.loggedInPhone.value
            val newUser = UserEntity(
                email = currentEmail,
                name = activeName,
                phone = activePhone,
                passwordHash = "",
                registeredAt = System.currentTimeMillis(),
                trialExpiryAt = System.currentTimeMillis() + (24 * 60 * 60 * 1000L),
                isServiceActive = true,
                isSubscribed = true,
                subscriptionStartedAt = now,
                subscriptionExpiryAt = expiryTime
            )
            viewModel.dao.insertUser(newUser)
            GlobalRegistrationSyncManager.pushUserRegistration(viewModel.context, newUser)
            GlobalRegistrationSyncManager.pushUserToCloud(newUser)
            viewModel.emitAdminNotification("New User Created via Redemption: ${newUser.email}")
        }

        // Remove the consumed code locally and from the cloud
        viewModel.dao.deleteActivationCode(dbCode.code)
        viewModel.dao.deleteActivationCode(rawClean) // Also delete by the normalized key
        viewModel.dao.deleteUsedActivationCodes() // Also delete any codes flagged as used
        deleteActivationCodeFromCloud(dbCode.code, viewModel.context)
        deleteActivationCodeFromCloud(rawClean, viewModel.context)

        viewModel.emitAdminNotification("Subscription Redeemed: User $currentEmail activated ${dbCode.durationDays} days plan using code ${dbCode.code} (Code consumed and removed)")

        // Durations of 365 days or more read as one year. Otherwise months use integer division,
        // so 45 days reads "1 Month(s) (45 Days)" and 10 days reads "0 Month(s) (10 Days)".
        val friendlyDuration = if (dbCode.durationDays >= 365) {
            "12 Months (1 Year)"
        } else {
            val months = dbCode.durationDays / 30
            "$months Month(s) (${dbCode.durationDays} Days)"
        }
        
        viewModel.emitMessage("🎉 Pro Plan Activated! Your $friendlyDuration Subscription is now active.")
        // The success result is reported last, after the code has been removed and the
        // notifications sent.
        onResult(true, "🎉 Code Redeemed! Your $friendlyDuration Subscription is active.")
    }
}
