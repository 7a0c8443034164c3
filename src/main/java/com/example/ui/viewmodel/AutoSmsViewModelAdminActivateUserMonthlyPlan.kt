/*
 * Activates a paid plan for a user found by email, creating a placeholder row if none exists. It
 * then stores the subscription window, pushes the refreshed row to the cloud and announces the
 * plan.
 */
package com.example.ui.viewmodel

import com.example.data.db.UserEntity
import com.example.data.sync.GlobalRegistrationSyncManager

suspend fun AutoSmsViewModel.runAdminActivateUserMonthlyPlan(userEmail: String, months: Int) {
        val cleanEmail = userEmail.trim().lowercase()
        if (cleanEmail.isBlank()) return

        var targetUser = dao.getUserByEmail(cleanEmail)
        // An unknown email first gets a placeholder row with a one-day trial.
        if (targetUser == null) {
            // Register a stub placeholder user if doesn't exist locally yet
            targetUser = UserEntity(
                email = cleanEmail,
                name = "User",
                phone = "",
                passwordHash = "",
                registeredAt = System.currentTimeMillis(),
                trialExpiryAt = System.currentTimeMillis() + (24 * 60 * 60 * 1000L),
                isServiceActive = true,
                isSubscribed = false
            )
            dao.insertUser(targetUser)
        }

        val now = System.currentTimeMillis()
        // Twelve months maps to 365 days, and any other count to 30 days per month, e.g. 6 gives
        // 180 days.
        val durationDays = if (months == 12) 365 else (months * 30)
        val endDate = now + (durationDays.toLong() * 24 * 60 * 60 * 1000L)

        dao.activateUserSubscription(cleanEmail, now, endDate)

        // Push the updated user to the cloud
        val updatedUser = dao.getUserByEmail(cleanEmail)
        // The row is re-read after activation so the pushed copy carries the new dates, and
        // nothing is pushed if that read returns null.
        if (updatedUser != null) {
            GlobalRegistrationSyncManager.pushUserToCloud(updatedUser)
        }

        val planTitle = if (months == 12) "1-Year (365 Days)" else "$months-Month ($durationDays Days)"
        emitMessage("🎉 Activated $planTitle Plan for $cleanEmail")
    }
