package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.backup.AppBackupManager
import com.example.data.db.AutoSmsDatabase
import com.example.data.db.UserEntity
import com.example.data.preferences.AppPreferencesRepository
import com.example.data.sync.GlobalRegistrationSyncManager
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    val prefs = AppPreferencesRepository(context)
    private val db = AutoSmsDatabase.getDatabase(context)
    private val dao = db.autoSmsDao()

    // All data flows (State-based collection)
    val smsLogs = dao.getAllSmsLogs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * WhileSubscribed(5000) keeps the DAO query running for 5 seconds after the last collector
     * leaves, so a quick resubscribe reuses it.
     */
    val blockedNumbers = dao.getAllNumbers()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val templates = dao.getAllTemplates()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val schedule = dao.getSchedule()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // User Management State Flows
    val currentUserEmail = prefs.loggedInEmail
    /**
     * Each new email cancels the previous user query; an empty email means nobody is logged in, so
     * the user is null.
     */
    val currentUser = currentUserEmail.flatMapLatest { email ->
        if (email.isEmpty()) {
            flowOf(null)
        } else {
            dao.getUserByEmailFlow(email).map { entity: UserEntity? ->
                if (entity != null && (entity.isUserExpired() || !entity.isActive)) {
                    // A banned account gets the ban message even when its plan has also expired.
                    if (!entity.isActive) {
                        _userMessage.emit("⚠️ Your account is Banned/Blocked. Please contact admin!")
                    } else {
                        _userMessage.emit("⚠️ Your plan has expired. Please renew or activate another coupon code!")
                    }
                    // Clearing the stored email logs the user out: flatMapLatest then switches to
                    // flowOf(null) and cancels this query.
                    prefs.setLoggedInEmail("")
                    null
                } else {
                    entity
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val allUsers = dao.getAllUsersFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allCoupons = dao.getAllCouponsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allActivationCodes = dao.getAllActivationCodesFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val shareReferLink = prefs.shareReferLink

    // Notifications and loading flows
    private val _userMessage = MutableSharedFlow<String>()
    /**
     * No replay or buffer, so a message emitted while nothing is collecting is dropped.
     */
    val userMessage: SharedFlow<String> = _userMessage.asSharedFlow()

    private val _adminNotifications = MutableSharedFlow<String>()
    val adminNotifications: SharedFlow<String> = _adminNotifications.asSharedFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    private val _isForceSyncing = MutableStateFlow(false)
    val isForceSyncing = _isForceSyncing.asStateFlow()

    private val _lastBackupJson = MutableStateFlow<String>("")
    val lastBackupJson: StateFlow<String> = _lastBackupJson.asStateFlow()

    private var usersSnapshotListener: ListenerRegistration? = null

    init {
        // Sync global registrations on start
        syncGlobalRegistrations()
        initRealtimeUserListener()

        // Seed initial data
        viewModelScope.launch {
            seedInitialData()
        }
    }

    private fun initRealtimeUserListener() {
        // Removes any earlier registration first so only one snapshot listener stays attached.
        usersSnapshotListener?.remove()
        usersSnapshotListener = GlobalRegistrationSyncManager.attachUsersSnapshotListener { remoteUsers ->
            viewModelScope.launch(Dispatchers.IO) {
                // Each snapshot writes every remote user into the local database on the IO
                // dispatcher.
                remoteUsers.forEach { remoteUser ->
                    dao.insertUser(remoteUser)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Detaches the snapshot listener once this ViewModel is gone.
        usersSnapshotListener?.remove()
    }

    /**
     * Creates a full backup JSON, keeps it as the last backup and reports the result.
     */
    fun exportAllInOneBackup(onComplete: ((String) -> Unit)? = null) {
        viewModelScope.launch {
            val json = AppBackupManager.createFullBackupJson(context, dao, prefs)
            _lastBackupJson.value = json
            // The callback runs before the messages and also gets a blank string on failure.
            onComplete?.invoke(json)
            // A blank result counts as a failed backup.
            if (json.isNotBlank()) {
                _userMessage.emit("📦 All-in-One Full App Backup created successfully!")
                // Size is the character count divided by 1024 and truncated, so 2047 characters
                // reports 1 KB.
                _adminNotifications.emit("System Backup Generated: ${json.length / 1024} KB")
            } else {
                _userMessage.emit("Failed to create backup")
            }
        }
    }

    /**
     * Restores a full backup from a JSON string and reports the result.
     */
    fun restoreAllInOneBackup(jsonString: String, onComplete: ((com.example.data.backup.BackupRestoreSummary) -> Unit)? = null) {
        viewModelScope.launch {
            val summary = AppBackupManager.restoreFullBackupFromJson(context, dao, prefs, jsonString)
            // The callback gets the summary whether or not the restore succeeded.
            onComplete?.invoke(summary)
            if (summary.success) {
                _userMessage.emit("🎉 ${summary.message} (${summary.usersCount} Users, ${summary.codesCount} Codes, ${summary.logsCount} Logs)")
                _adminNotifications.emit("All-in-One Restore Executed: ${summary.usersCount} users, ${summary.logsCount} logs restored.")
            } else {
                _userMessage.emit("❌ ${summary.message}")
            }
        }
    }

}
