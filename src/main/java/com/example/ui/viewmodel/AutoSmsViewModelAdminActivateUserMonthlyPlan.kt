package com.example.ui.viewmodel

import com.example.data.db.UserEntity

suspend fun AutoSmsViewModel.adminActivateUserMonthlyPlan(userEmail: String, months: Int) {
        val cleanEmail = userEmail.trim().lowercase()
        if (cleanEmail.isBlank()) return

        var targetUser = dao.getUserByEmail(cleanEmail)
        if (targetUser == null) {
            // Register a stub placeholder user if doesn't exist locally yet
            targetUser = UserEntity(
                email = cleanEmail,
                fullName = "User",
                businessName = "",
                phoneNumber = "",
                trialStartDate = System.currentTimeMillis(),
                trialEndDate = System.currentTimeMillis() + (24 * 60 * 60 * 1000L),
                isArchived = true,
                isAdminOverride = false
            )
            dao.insertUser(targetUser)
        }

        val now = System.currentTimeMillis()
        val durationDays = if (months == 12) 365 else (months * 30)
        val endDate = now + (durationDays.toLong() * 24 * 60 * 60 * 1000L)

        dao.activateUserSubscription(cleanEmail, now, endDate)

        // Push the updated user to the cloud
        val updatedUser = dao.getUserByEmail(cleanEmail)
        if (updatedUser != null) {
            com.example.data.sync.GlobalRegistrationSyncManager.pushUserToCloud(updatedUser)
        }

        val planTitle = if (months == 12) "1-Year (365 Days)" else "$months-Month ($durationDays Days)"
        emitMessage("🎉 Activated $planTitle Plan for $cleanEmail")
    }
