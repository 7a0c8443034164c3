package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.db.AppDatabase
import com.example.data.db.AutoSmsDao
import com.example.data.preferences.AppPreferencesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow

class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {

    private val context: Context = application
    private val dao: AutoSmsDao = AppDatabase.getDatabase(application).autoSmsDao()
    private val prefs = AppPreferencesRepository(application)
    /**
     * With no replay or buffer, emit drops messages when nothing collects and otherwise suspends
     * this sync until the collectors take them.
     */
    private val _adminNotifications = MutableSharedFlow<String>()

    fun syncGlobalRegistrations(onComplete: (Int) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            var newRegistrationsCount = 0
            try {
                // 1. Fetch registrations from cloud
                val cloudUsers = com.example.data.sync.GlobalRegistrationSyncManager.pullUsersFromCloud()
                cloudUsers.forEach { cloudUser ->
                    val existingUser = dao.getUserByEmail(cloudUser.email)
                    if (existingUser == null) {
                        dao.insertUser(cloudUser)
                        newRegistrationsCount++
                        _adminNotifications.emit("✨ New User (Cloud): ${cloudUser.name} (${cloudUser.email})")
                    } else {
                        // Merge cloud data into the local record, keeping local name/phone when the cloud values are blank
                        val mergedUser = existingUser.copy(
                            name = if (cloudUser.name.isNotBlank() && cloudUser.name != "User") cloudUser.name else existingUser.name,
                            phone = if (cloudUser.phone.isNotBlank()) cloudUser.phone else existingUser.phone,
                            registeredAt = if (cloudUser.registeredAt > 0 && existingUser.registeredAt == 0L) cloudUser.registeredAt else existingUser.registeredAt,
                            isServiceActive = cloudUser.isServiceActive,
                            isSubscribed = existingUser.isSubscribed || cloudUser.isSubscribed,
                            subscriptionExpiryAt = maxOf(existingUser.subscriptionExpiryAt ?: 0L, cloudUser.subscriptionExpiryAt ?: 0L).takeIf { it > 0L }
                        )
                        // Data-class equality skips the write when nothing changed. Expiry takes
                        // the later of the two, with null read as 0: local 100 and cloud null keep
                        // 100, and both null stay null.
                        if (mergedUser != existingUser) {
                            dao.updateUser(mergedUser)
                        }
                    }
                }

                // 2. Fetch registrations stored on this device
                val localRegistrations = com.example.data.sync.GlobalRegistrationSyncManager.pullAllUserRegistrations(context)
                // This runs after the cloud pass, so only users found in neither place are
                // inserted and pushed. Existing rows are never merged here.
                localRegistrations.forEach { localUser ->
                    val existingUser = dao.getUserByEmail(localUser.email)
                    if (existingUser == null) {
                        dao.insertUser(localUser)
                        newRegistrationsCount++
                        _adminNotifications.emit("✨ New User (Local): ${localUser.name} (${localUser.email})")
                        // Push the new local user to the cloud
                        com.example.data.sync.GlobalRegistrationSyncManager.pushUserToCloud(localUser)
                    }
                }

                // Sync activation code usage
                val cloudCodes = com.example.data.sync.GlobalRegistrationSyncManager.pullActivationCodesFromCloud()
                cloudCodes.forEach { cloudCode ->
                    val existingCode = dao.getActivationCode(cloudCode.code)
                    if (existingCode == null) {
                        dao.insertActivationCode(cloudCode)
                    } else if (cloudCode.isUsed && !existingCode.isUsed) {
                        dao.updateActivationCode(cloudCode)
                    }
                }

                // Pull Templates cloud sync
                val cloudTemplates = com.example.data.sync.GlobalRegistrationSyncManager.pullTemplatesFromCloud()
                if (cloudTemplates != null) {
                    val localTemplates = dao.getAllTemplatesSync()
                    cloudTemplates.forEach { remoteT ->
                        val local = localTemplates.find { it.title == remoteT.title }
                        if (local == null) {
                            dao.insertTemplate(remoteT)
                        } else if (local.messageText != remoteT.messageText) {
                            dao.updateTemplate(local.copy(messageText = remoteT.messageText))
                        }
                    }
                }

                // Pull global settings cloud Sync
                val cloudSettings = com.example.data.sync.GlobalRegistrationSyncManager.pullSettingsFromCloud()
                if (cloudSettings != null) {
                    if (cloudSettings.has("share_refer_link")) {
                        getPrefs().setShareReferLink(cloudSettings.getString("share_refer_link"))
                    }
                    if (cloudSettings.has("active_template")) {
                        // We only let non-admin devices pull and sync active sms template
                        if (!getPrefs().isAdminSession.value) {
                            getPrefs().setActiveSmsTemplate(cloudSettings.getString("active_template"))
                        }
                    }
                }

                // The callback always runs on the main thread, on success and on failure.
                withContext(Dispatchers.Main) {
                    onComplete(newRegistrationsCount)
                }
            } catch (e: Exception) {
                // Any failure skips every remaining step, but rows already written stay written,
                // and the callback then reports 0 even if users were inserted.
                android.util.Log.e("AutoSmsViewModel", "Error syncing global registrations", e)
                withContext(Dispatchers.Main) {
                    onComplete(0)
                }
            }
        }
    }

}
