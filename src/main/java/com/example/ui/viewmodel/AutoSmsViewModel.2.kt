package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.backup.AppBackupManager
import com.example.data.backup.BackupRestoreSummary
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {

    private val context: Context = application.applicationContext

    /**
     * With no replay, a message sent while nothing collects is dropped. The buffer of 5 lets
     * tryEmit succeed without suspending while collectors lag.
     */
    private val _userMessage = MutableSharedFlow<String>(extraBufferCapacity = 5)

    private val _isRefreshing = MutableStateFlow(false)

    fun restoreFromLatestAutoBackup(onComplete: (BackupRestoreSummary) -> Unit) {
        // The backup file is read on the IO dispatcher; the callback and messages run on Main.
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            val json = AppBackupManager.readLatestBackupFile(context)
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                if (json.isNullOrEmpty()) {
                    val errorMsg = "❌ No local auto backup file found! Backups are saved to Downloads/AutoSmsPro_Backups/ on change. Import manual backup or wait for next change trigger."
                    _userMessage.tryEmit(errorMsg)
                    onComplete(BackupRestoreSummary("Error: $errorMsg"))
                } else {
                    val summary = AppBackupManager.restoreAppBackup(
                        context = context,
                        userRepo = getApplication<Application>().let { app ->
                            val db = com.example.data.repository.AppDatabase.getInstance(app)
                            com.example.data.repository.UserRepository(db.userDao())
                        },
                        msgRepo = getApplication<Application>().let { app ->
                            val db = com.example.data.repository.AppDatabase.getInstance(app)
                            com.example.data.repository.MessageRepository(db.messageDao())
                        },
                        prefs = prefs,
                        json = json
                    )
                    // Logs and stats are imported only when the restore reports no error, so a
                    // failed restore leaves them untouched.
                    if (summary.error == null) {
                        com.example.util.LogManager.importLogs(context, summary.logsList)
                        com.example.util.StatsManager.importStats(context, summary.statsMap)
                        // Automation is switched off after a successful restore, so the restored
                        // profiles do not start sending straight away.
                        prefs.isAutomationActive = false
                        _userMessage.tryEmit("✅ Local Auto-Backup restored! Profiles secured offline. Service Auto-Stopped.")
                    }
                    onComplete(summary)
                }
            }
        }
    }

    fun refreshData(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            _isRefreshing.value = true
            prefs.checkAndResetDailyCounters()

            // Re-sync global registrations along with the refresh
            syncGlobalRegistrations()

            // Keeps the refreshing indicator visible for at least 700 ms, even when the sync
            // finishes at once.
            kotlinx.coroutines.delay(700)
            _isRefreshing.value = false
            onComplete?.invoke()
            _userMessage.emit("Data refreshed & registrations synced!")
        }
    }

}
