package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.db.AppDatabase
import com.example.data.db.AutoSmsDao
import com.example.data.db.BlockedNumberEntity
import com.example.data.db.ScheduleEntity
import com.example.data.db.SmsLogEntity
import com.example.data.db.SmsTemplateEntity
import com.example.data.db.UserEntity
import com.example.data.model.BackupData
import com.example.data.model.BackupNumber
import com.example.data.model.BackupTemplate
import com.example.data.preferences.AppPreferencesRepository
import com.example.data.sync.GlobalRegistrationSyncManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context = application.applicationContext
    val prefs: AppPreferencesRepository = AppPreferencesRepository(context)
    private val dao: AutoSmsDao = AppDatabase.getDatabase(context).autoSmsDao()

    // Blocked Numbers & Templates
    private val blockedNumbers: StateFlow<List<BlockedNumberEntity>> =
        dao.getBlockedNumbers().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val templates: StateFlow<List<SmsTemplateEntity>> =
        dao.getSmsTemplates().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun saveSchedule(scheduleEntity: ScheduleEntity) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            dao.saveSchedule(scheduleEntity)
            emitMessage("Schedule settings updated")
        }
    }

    fun clearAllLogs() {
        viewModelScope.launch {
            dao.clearAllSmsLogs()
            emitMessage("SMS History cleared")
        }
    }

    fun deleteLog(id: Long) {
        viewModelScope.launch {
            dao.deleteSmsLog(id)
            emitMessage("Log entry removed")
        }
    }

    fun retryFailedSms(log: SmsLogEntity) {
        viewModelScope.launch {
            // Try resending
            sendTestSms(log.phoneNumber)
        }
    }

    // Serialize settings and rules into JSON
    fun exportBackupJson(): String {
        return try {
            val templatesList = templates.value.map { BackupTemplate(it.title, it.messageText, it.category) }
            val numbersList = blockedNumbers.value.map { BackupNumber(it.phoneNumber, it.name, it.isBlacklist) }
            
            val backupData = BackupData(
                System.currentTimeMillis(),
                prefs.isAutoSmsEnabled.value,
                prefs.replyOnIncoming.value,
                prefs.replyOnMissed.value,
                prefs.replyOnRejected.value,
                prefs.cooldownMinutes.value,
                prefs.activeSmsTemplate.value,
                templatesList,
                numbersList
            )

            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
            val adapter = moshi.adapter(BackupData::class.java)
            adapter.toJson(backupData)
        } catch (e: Exception) {
            Log.e("AutoSmsViewModel", "Backup Export failed", e)
            ""
        }
    }

    // Restore settings and rules from JSON
    fun importBackupJson(jsonString: String) {
        viewModelScope.launch {
            try {
                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val adapter = moshi.adapter(BackupData::class.java)
                val backupData = adapter.fromJson(jsonString)

                if (backupData != null) {
                    // 1. Update settings
                    prefs.setAutoSmsEnabled(backupData.isAutoSmsEnabled)
                    prefs.setReplyOnIncoming(backupData.replyOnIncoming)
                    prefs.setReplyOnMissed(backupData.replyOnMissed)
                    prefs.setReplyOnRejected(backupData.replyOnRejected)
                    prefs.setCooldownMinutes(backupData.cooldownMinutes)
                    prefs.setActiveSmsTemplate(backupData.activeSmsTemplate)

                    // 2. Update Templates
                    backupData.templates.forEach { template ->
                        dao.saveTemplate(SmsTemplateEntity(
                            title = template.title,
                            messageText = template.messageText,
                            category = template.category,
                            isActive = false
                        ))
                    }

                    // 3. Import blocked/blacklist numbers
                    backupData.blockedNumbers.forEach { bn ->
                        dao.addBlockedNumber(BlockedNumberEntity(bn.phoneNumber, bn.name, bn.isBlacklist))
                    }

                    emitMessage("Backup Restored Successfully")
                }
            } catch (e: Exception) {
                Log.e("AutoSmsViewModel", "Backup Import failed", e)
                emitMessage("Backup restore failed: Invalid format")
            }
        }
    }

    // --- Auth Actions ---

    fun registerUser(
        name: String,
        email: String,
        phone: String,
        password: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val trimmedEmail = email.trim().lowercase()
            val trimmedName = name.trim()
            val trimmedPhone = phone.trim()

            if (trimmedEmail.isBlank() || trimmedName.isBlank() || trimmedPhone.isBlank() || password.isBlank()) {
                onResult(false, "All fields are required")
                return@launch
            }

            // Check if user already exists
            val existing = dao.getUserByEmail(trimmedEmail)
            if (existing != null) {
                onResult(false, "Email is already registered! Please login.")
                return@launch
            }

            try {
                val now = System.currentTimeMillis()
                val savedUser = UserEntity(trimmedEmail, trimmedName, trimmedPhone, password, now, now + 86400000L, true)
                dao.insertUser(savedUser)
                GlobalRegistrationSyncManager.pushUserRegistration(context, savedUser)

                // Emit admin notification
                emitAdminNotification("New User Registered: $trimmedName ($trimmedEmail)")

                // Set logged-in session
                prefs.setLoggedInSession(email = trimmedEmail, name = trimmedName, phone = trimmedPhone, isAdmin = false)

                onResult(true, "Registration successful! Welcome to SMS Auto Reply.")
            } catch (e: Exception) {
                onResult(false, "Registration failed. Please try again.")
            }
        }
    }

    /**
     * Admin-only: registers a new user whose plan runs for the given number of months.
     */
    fun adminRegisterUser(
        name: String,
        email: String,
        phone: String,
        password: String,
        months: Int,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val trimmedEmail = email.trim().lowercase()
            val trimmedName = name.trim()
            val trimmedPhone = phone.trim()

            if (trimmedEmail.isBlank() || trimmedName.isBlank() || trimmedPhone.isBlank() || password.isBlank()) {
                onResult(false, "All fields are required")
                return@launch
            }

            val existing = dao.getUserByEmail(trimmedEmail)
            if (existing != null) {
                onResult(false, "Email is already registered! Please verify details.")
                return@launch
            }

            try {
                val now = System.currentTimeMillis()
                val savedUser = UserEntity(
                    trimmedEmail,
                    trimmedName,
                    trimmedPhone,
                    password,
                    now,
                    now + months * 30L * 86400000L,
                    true
                )
                dao.insertUser(savedUser)
                GlobalRegistrationSyncManager.pushUserRegistration(context, savedUser)

                emitAdminNotification("Admin Registered New User: $trimmedName ($trimmedEmail)")
                onResult(true, "User registered successfully")
            } catch (e: Exception) {
                onResult(false, "Admin user registration failed. Please try again.")
            }
        }
    }

    fun loginUser(
        email: String,
        password: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val cleaned = email.trim().lowercase()
            if (cleaned.isBlank()) {
                onResult(false, "Please enter your user email or username")
                return@launch
            }
            if (password.isBlank()) {
                onResult(false, "Please enter your password")
                return@launch
            }

            try {
                if (!cleaned.contains("@")) {
                    onResult(false, "Please enter a valid user email address")
                    return@launch
                }
                val loggedUser = dao.getUserByEmail(cleaned)?.takeIf { it.passwordHash == password }

                if (loggedUser != null) {
                    // Save authenticated credentials to keep user logged-in
                    prefs.setLoggedInSession(
                        email = loggedUser.email,
                        name = loggedUser.name,
                        phone = loggedUser.phone,
                        isAdmin = loggedUser.isAdmin
                    )
                    onResult(true, "Login successful! Welcome back, ${loggedUser.name}.")
                } else {
                    onResult(false, "Invalid email or password.")
                }
            } catch (e: Exception) {
                onResult(false, "Login failed. Please try again.")
            }
        }
    }

    fun logoutUser() {
        viewModelScope.launch {
            prefs.clearSession()
            emitMessage("Logged out successfully")
        }
    }

    /**
     * Updates user profile name and phone.
     * If the logged-in account is missing from the database,
     * a new account is created from the session email with a one-day plan.
     */
    fun updateUserProfile(newName: String, newPhone: String) {
        viewModelScope.launch {
            val email = prefs.loggedInEmail.value.trim().lowercase()

            if (email.isBlank()) {
                return@launch
            }

            // 1. Check if user exists in the database
            val user = dao.getUserByEmail(email)

            if (user != null) {
                // User exists -> Update changes
                val updatedUser = user.copy(
                    name = newName.trim(),
                    phone = newPhone.trim()
                )

                dao.updateUser(updatedUser)
                
                // Push to GlobalRegistrationSyncManager and the cloud
                GlobalRegistrationSyncManager.pushUserRegistration(context, updatedUser)
                GlobalRegistrationSyncManager.pushUserToCloud(updatedUser)

                // Update session immediately
                prefs.setLoggedInSession(
                    email = updatedUser.email,
                    name = updatedUser.name,
                    phone = updatedUser.phone,
                    isAdmin = prefs.isAdminSession.value
                )
                emitMessage("Profile updated successfully!")
            } else {
                // User does not exist in DB -> create it from the session data
                val finalName = newName.trim().ifBlank { "User" }
                val finalPhone = newPhone.trim()
                
                val restoredUser = UserEntity(
                    email,
                    finalName,
                    finalPhone,
                    "",
                    System.currentTimeMillis(),
                    System.currentTimeMillis() + 86400000L, // One-day plan
                    true
                )
                
                dao.insertUser(restoredUser)
                
                GlobalRegistrationSyncManager.pushUserRegistration(context, restoredUser)
                
                emitAdminNotification("New User Created via Profile: ${restoredUser.name} (${restoredUser.email})")
                
                // Final update of session
                prefs.setLoggedInSession(
                    email = restoredUser.email,
                    name = restoredUser.name,
                    phone = restoredUser.phone,
                    isAdmin = prefs.isAdminSession.value
                )
                emitMessage("Profile created and saved!")
            }
        }
    }

}
