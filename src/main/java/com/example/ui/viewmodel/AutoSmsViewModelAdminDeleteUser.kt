package com.example.ui.viewmodel

import com.example.data.sync.GlobalRegistrationSyncManager

suspend fun AutoSmsViewModel.adminDeleteUser(userEmail: String) {
    val cleanEmail = userEmail.trim().lowercase()
    if (cleanEmail.isBlank()) return

    // Delete from local Room database
    dao.deleteUserByEmail(cleanEmail)

    // Remove from the cloud as well
    GlobalRegistrationSyncManager.deleteUserFromCloud(context, cleanEmail)

    emitAdminNotification("Admin Deleted User: $cleanEmail")
    emitMessage("User $cleanEmail & user data permanently deleted from Admin Panel & Cloud")
    syncGlobalRegistrations()
}
