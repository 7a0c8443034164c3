/*
 * Lets an admin create a subscribed user account. The input is validated and checked against
 * existing emails, then a UserEntity is built with an expiry set by the plan length, saved to Room
 * first, and then pushed to the cloud. onResult gets false with a reason when a check fails, and
 * true only after the insert and both pushes.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.db.UserEntity
import com.example.data.sync.GlobalRegistrationSyncManager

suspend fun AutoSmsViewModel.adminRegisterUserBody(
    email: String,
    name: String,
    phone: String,
    months: Int,
    password: String,
    onResult: (Boolean, String) -> Unit
) {
    val cleanEmail = email.trim().lowercase()
    Log.i("AutoSmsViewModel", "[AdminRegistration] Admin registering user: email=$cleanEmail, name=$name, phone=$phone, initialPlan=$months")
    if (cleanEmail.isBlank() || password.isBlank() || name.isBlank()) {
        onResult(false, "Please fill in all required fields")
        return
    }

    // Emails are stored lowercased and trimmed, so this lookup also catches emails that differ
    // only in case or surrounding spaces.
    val existing = dao.getUserByEmail(cleanEmail)
    if (existing != null) {
        onResult(false, "An account with this email already exists")
        return
    }

    val isAdmin = isAdminEmail(cleanEmail)
    // For months = 3 this is 90 days, which is 7,776,000,000 ms, while 12 gives 365 days.
    val licenseDurationMs = if (months == 12) 365L * 24 * 60 * 60 * 1000 else months * 30 * 24 * 60 * 60 * 1000L
    val newUser = UserEntity(
        email = cleanEmail,
        name = name.trim(),
        phone = phone.trim(),
        passwordHash = hashPassword(password),
        registeredAt = System.currentTimeMillis(),
        trialExpiryAt = System.currentTimeMillis() + (24 * 60 * 60 * 1000L),
        isServiceActive = true,
        isSubscribed = true,
        subscriptionStartedAt = System.currentTimeMillis(),
        subscriptionExpiryAt = if (isAdmin) {
            // Admin accounts get a ten-year activation
            System.currentTimeMillis() + (10 * 365L * 24 * 3600 * 1000)
        } else {
            // The non-admin expiry counts the full plan from now, separately from the one-day
            // trial expiry.
            System.currentTimeMillis() + licenseDurationMs
        }
    )
    dao.insertUser(newUser)
    Log.i("AutoSmsViewModel", "[AdminRegistration] Inserted admin-created user into Room DB: $cleanEmail. Pushing to cloud...")
    GlobalRegistrationSyncManager.pushUserRegistration(context, newUser)
    GlobalRegistrationSyncManager.pushUserToCloud(newUser)
    emitAdminNotification("Admin Registered User: ${newUser.name} (${newUser.email})")
    onResult(true, "User ${newUser.name} registered successfully!")
}
