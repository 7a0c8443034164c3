package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.db.AutoSmsDao
import com.example.data.db.AutoSmsDatabase
import com.example.data.sync.GlobalRegistrationSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * With no replay or buffer, a message emitted while nothing collects is dropped.
     */
    private val _userMessage = MutableSharedFlow<String>()

    /**
     * Replay of 10 lets a collector that subscribes late still receive the last ten notifications.
     */
    private val _adminNotifications = MutableSharedFlow<String>(replay = 10)

    private val db: AutoSmsDatabase = AutoSmsDatabase.getDatabase(application)
    private val dao: AutoSmsDao = db.autoSmsDao()

    // Pushes all local users, SMS templates and settings to the cloud
    fun adminPushGlobalUpdate() {
        // The IO dispatcher keeps the blocking Sync DAO calls and cloud pushes off the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            // The first failure skips every later push. Pushes already made stay in place, and the
            // success messages are never sent.
            try {
                // Push every local user, then the SMS templates and the shared settings
                val localUsers = dao.getAllUsersSync()
                localUsers.forEach { user ->
                    GlobalRegistrationSyncManager.pushUserToCloud(user)
                }

                val localTemplates = dao.getAllTemplatesSync()
                GlobalRegistrationSyncManager.pushTemplatesToCloud(localTemplates)

                val prefsObj = org.json.JSONObject()
                prefsObj.put("share_refer_link", prefs.getShareReferLink().value)
                prefsObj.put("active_template", prefs.getActiveSmsTemplate().value)
                prefsObj.put("updatedAt", System.currentTimeMillis())
                GlobalRegistrationSyncManager.pushSettingsToCloud(prefsObj)

                _userMessage.emit("🚀 Global Update Pushed to all mobiles!")
                _adminNotifications.emit("Admin Pushed Global Config Update")
            } catch (e: Exception) {
                android.util.Log.e("AutoSmsViewModel", "Global push failed", e)
                _userMessage.emit("Failed to push global update: ${e.localizedMessage}")
            }
        }
    }

    fun isAdminEmail(email: String): Boolean {
        val cleanEmail = email.trim().lowercase()
        return cleanEmail == "owner@mail.example" ||
               cleanEmail == "coowner@mail.example" ||
               cleanEmail =="admin@gmail.com"
    }
}
