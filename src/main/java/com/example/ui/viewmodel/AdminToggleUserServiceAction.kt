/*
 * Flips one user's service-active flag by email, syncs the reread record to the cloud and posts a
 * status message.
 */
package com.example.ui.viewmodel

import com.example.data.sync.GlobalRegistrationSyncManager

internal class AdminToggleUserServiceAction(
    private val viewModel: AutoSmsViewModel,
    private val userEmail: String,
    private val currentActive: Boolean
) {
    suspend fun run() {
        val cleanEmail = userEmail.trim().lowercase()
        viewModel.dao.setUserServiceActive(cleanEmail, !currentActive)
        // Reread after the write so the pushed record carries the new flag; an unknown email skips
        // the push.
        val user = viewModel.dao.getUserByEmail(cleanEmail)
        if (user != null) {
            GlobalRegistrationSyncManager.pushUserToCloud(user)
        }
        val actionText = if (!currentActive) "Activated" else "Deactivated"
        viewModel.emitMessage("Service $actionText for $cleanEmail")
    }
}
