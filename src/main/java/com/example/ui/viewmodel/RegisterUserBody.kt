/*
 * Registers a user in the local database after checking required fields and rejecting an email
 * that is already stored. It then pushes the new record through the sync layer and to the cloud,
 * notifies admins, opens a logged-in session and reports the outcome through onResult. The result
 * of isAdminEmail decides whether the account starts with a subscription.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.db.UserEntity
import com.example.data.sync.GlobalRegistrationSyncManager

suspend fun AutoSmsViewModel.registerUserBody(
    email: String,
    name: String,
    phone: String,
    password: String,
    onResult: (Boolean, String) -> Unit
) {
    val cleanEmail = email.trim().lowercase()
    Log.i("AutoSmsViewModel", "[UserRegistration] Registering user: email=$cleanEmail, name=$name, phone=$phone")
    // Phone is optional. Each failure path calls onResult with false and returns before writing
    // anything.
    if (cleanEmail.isBlank() || password.isBlank() || name.isBlank()) {
        Log.w("AutoSmsViewModel", "[UserRegistration] Registration failed: Missing required fields")
        onResult(false, "Please fill in all required fields")
        return
    }
    val existing = dao.getUserByEmail(cleanEmail)
    if (existing != null) {
        Log.w("AutoSmsViewModel", "[UserRegistration] Registration failed: User $cleanEmail already exists in local DB")
        onResult(false, "An account with this email already exists")
        return
    }
    val isAdmin = isAdminEmail(cleanEmail)
    // The trial ends 24 hours after registration (86,400,000 ms). Admin accounts also get a
    // subscription of 3,650 days from now, while other accounts leave both subscription fields
    // null.
    val newUser = UserEntity(
        email = cleanEmail,
        name = name.trim(),
        phone = phone.trim(),
        passwordHash = hashPassword(password),
        registeredAt = System.currentTimeMillis(),
        trialExpiryAt = System.currentTimeMillis() + (24L * 60L * 60L * 1000L),
        isServiceActive = true,
        isSubscribed = isAdmin,
        subscriptionStartedAt = if (isAdmin) System.currentTimeMillis() else null,
        subscriptionExpiryAt = if (isAdmin) System.currentTimeMillis() + (10L * 365L * 24L * 60L * 60L * 1000L) else null,
    )
    dao.insertUser(newUser)
    Log.i("AutoSmsViewModel", "[UserRegistration] Inserted user into Room DB: $cleanEmail. Propagating to cloud sync...")
    // Propagate the registration details through the sync layer
    GlobalRegistrationSyncManager.pushUserRegistration(context, newUser)
    // Push the registered user to the cloud
    GlobalRegistrationSyncManager.pushUserToCloud(newUser)
    emitAdminNotification("New User Registered: ${newUser.name} (${newUser.email})")
    prefs.setLoggedInSession(
        email = newUser.email,
        name = newUser.name,
        phone = newUser.phone,
        isAdmin = isAdmin,
    )
    onResult(true, if (isAdmin) "Welcome Admin ${newUser.name}!" else "Registration successful! Welcome to Auto SMS Pro.")
}
