/*
 * Runs backup creation and restore on the IO dispatcher by handing the JSON work to
 * buildFullBackupJson and restoreFullBackupFromJsonBody. It also reads and writes named backup
 * files in the app's external files directory, or in internal storage when that directory is
 * unavailable.
 */
package com.example.data.backup

import android.content.Context
import android.util.Log
import com.example.data.db.AutoSmsDao
import com.example.data.preferences.AppPreferencesRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppBackupManager {

    private const val TAG = "AppBackupManager"
    internal const val LATEST_BACKUP_FILE = "AutoSMS_AllInOne_Backup.json"
    internal const val PRE_RESTORE_BACKUP_FILE = "AutoSMS_PreRestore_AutoBackup.json"

    suspend fun createFullBackupJson(context: Context, dao: AutoSmsDao, prefs: AppPreferencesRepository): String = withContext(Dispatchers.IO) {
        buildFullBackupJson(dao, context, prefs)
    }

    suspend fun restoreFullBackupFromJson(context: Context, dao: AutoSmsDao, prefs: AppPreferencesRepository, jsonString: String): BackupRestoreSummary = withContext(Dispatchers.IO) {
        restoreFullBackupFromJsonBody(jsonString, context, dao, prefs)
    }

    fun readLatestBackupFile(context: Context): String? {
        val file = getBackupFile(context, LATEST_BACKUP_FILE)
        // Returns null for both a missing file and a zero-length one, so callers treat an empty
        // file as no backup.
        return if (file.exists() && file.length() > 0L) file.readText() else null
    }

    internal fun saveToFile(context: Context, filename: String, content: String) {
        try {
            val file = getBackupFile(context, filename)
            // Overwrites any existing file of the same name completely rather than appending.
            file.writeText(content)
        } catch (e: Exception) {
            Log.e(TAG, "Error saving backup to file $filename", e)
        }
    }

    // Falls back to internal storage when external files dir is unavailable
    private fun getBackupFile(context: Context, filename: String): File {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        return File(dir, filename)
    }
}
