package com.example.ui.viewmodel

import com.example.data.sync.deleteUserFromCloud

suspend fun AutoSmsViewModel.runAdminDeleteUser(userEmail: String) {
    val cleanEmail = userEmail.trim().lowercase()
    if (cleanEmail.isBlank()) return

    // Delete from local Room database
    dao.deleteUserByEmail(cleanEmail)

    // Remove from the cloud as well
    deleteUserFromCloud(cleanEmail, context)

    emitAdminNotification("Admin Deleted User: $cleanEmail")
    emitMessage("User $cleanEmail & user data permanently deleted from Admin Panel & Cloud")
    syncGlobalRegistrations()
}
