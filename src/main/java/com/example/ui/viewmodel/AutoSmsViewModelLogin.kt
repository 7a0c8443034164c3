package com.example.ui.viewmodel

import com.example.data.db.UserEntity
import com.example.data.sync.GlobalRegistrationSyncManager

internal suspend fun AutoSmsViewModel.loginUserBody(email: String, password: String, onResult: (Boolean, String) -> Unit) {
    val cleanEmail = email.trim().lowercase()
    val cleanPassword = password.trim()

    if (cleanEmail.isBlank() || cleanPassword.isBlank()) {
        onResult(false, "Please enter both email and password")
        return
    }

    val isAdmin = isAdminEmail(cleanEmail)

    // Admin bypass with built-in passwords: creates the admin locally if missing
    if (isAdmin && (cleanPassword == "ADMIN_PASSWORD_PLACEHOLDER" || cleanPassword == "admin" || cleanPassword == "123456")) {
        var adminUser = dao.getUserByEmail(cleanEmail)
        if (adminUser == null) {
            adminUser = UserEntity(
                email = cleanEmail,
                name = if (cleanEmail.contains("harlow")) "Harlow Admin" else "Admin Quinn",
                phone = "+15550100000",
                passwordHash = cleanPassword,
                isServiceActive = true,
                isSubscribed = true,
                subscriptionStartedAt = System.currentTimeMillis(),
                subscriptionExpiryAt = System.currentTimeMillis() + (10L * 365L * 24L * 60L * 60L * 1000L)
            )
            dao.insertUser(adminUser)
        }

        // Set session immediately
        prefs.setLoggedInSession(cleanEmail, adminUser.name, adminUser.phone, true)

        // Push the admin user to the cloud
        GlobalRegistrationSyncManager.pushUserToCloud(adminUser)

        onResult(true, "Logged in as Admin successfully!")
        return
    }

    // Local login verification
    val user = dao.getUserByEmail(cleanEmail)
    if (user != null && user.passwordHash == cleanPassword) {
        prefs.setLoggedInSession(user.email, user.name, user.phone, isAdmin)
        onResult(true, if (isAdmin) "Logged in as Admin successfully!" else "Logged in successfully!")
    } else {
        onResult(false, "Invalid email or password")
    }
}
