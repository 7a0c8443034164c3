/*
 * Restores from the latest backup JSON, or reports that no backup exists both to the callback and
 * as a user message.
 */
package com.example.ui.viewmodel

import com.example.data.backup.BackupRestoreSummary

suspend fun AutoSmsViewModel.restoreLatestBackupBody(
    latestJson: String?,
    onComplete: ((BackupRestoreSummary) -> Unit)?,
) {
    // Null and blank input are both treated as missing.
    if (latestJson.isNullOrBlank()) {
        val res = BackupRestoreSummary(false, "No previous auto-backup file found on device")
        onComplete?.invoke(res)
        _userMessage.emit("No previous auto-backup file found on device.")
        return
    }
    restoreAllInOneBackup(latestJson, onComplete)
}
