/*
 * Drives the screens of an auto-SMS app by turning Room DAO queries into StateFlows and running
 * each user or admin action as a coroutine in viewModelScope. Those coroutines write through the
 * DAO, the preferences repository and GlobalRegistrationSyncManager, which connects local users,
 * codes, templates and settings with Firestore. Construction starts a registration sync, attaches
 * a live Firestore users listener and seeds default data, and these three run side by side. The
 * actions for test SMS, blocked numbers, templates, the message editor and the schedule first call
 * isUserPlanActive and stop with a message if the plan has lapsed. Results reach the UI through
 * the userMessage and adminNotifications shared flows and through optional callbacks.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.backup.AppBackupManager
import com.example.data.backup.BackupRestoreSummary
import com.example.data.db.ActivationCodeEntity
import com.example.data.db.AutoSmsDatabase
import com.example.data.db.BlockedNumberEntity
import com.example.data.db.CouponEntity
import com.example.data.db.ScheduleEntity
import com.example.data.db.SmsLogEntity
import com.example.data.db.SmsTemplateEntity
import com.example.data.db.UserEntity
import com.example.data.model.BackupData
import com.example.data.model.BackupNumber
import com.example.data.model.BackupTemplate
import com.example.data.model.SmsTriggerType
import com.example.data.preferences.AppPreferencesRepository
import com.example.data.sync.GlobalRegistrationSyncManager
import com.example.data.sync.GlobalRegistrationSyncManagerPullSettingsFromCloudAction
import com.example.data.sync.GlobalRegistrationSyncManagerPullTemplatesFromCloudAction
import com.example.data.sync.GlobalRegistrationSyncManagerPushActivationCodeToCloudAction
import com.example.data.sync.GlobalRegistrationSyncManagerPushSettingsToCloudAction
import com.example.data.sync.GlobalRegistrationSyncManagerPushTemplatesToCloudAction
import com.example.data.sync.pullActivationCodesFromCloud
import com.example.data.sync.pullUsersFromCloud
import com.example.service.AutoSmsForegroundService
import com.example.service.SmsEngine
import com.example.service.SmsProcessResult
import com.google.firebase.firestore.ListenerRegistration
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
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
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The opt-in is needed for flatMapLatest, which currentUser uses.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Log tag shared by every Log call in this class.
         */
        private const val TAG = "AutoSmsViewModel"
    }

    /**
     * The application context is used for preferences, the database, the services and the sync
     * manager, so none of them keeps a reference to an Activity.
     */
    internal val context = application.applicationContext
    val prefs = AppPreferencesRepository(context)
    /**
     * The dao comes from this database and is internal, so helper actions that are given this view
     * model use the same DAO.
     */
    private val db = AutoSmsDatabase.getDatabase(context)
    internal val dao = db.autoSmsDao()

    // All data flows (State-based collection)
    val smsLogs = dao.getAllSmsLogs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Blocked Numbers & Templates
    /**
     * Started eagerly, so exportBackupJson reads the current lists from .value even when no screen
     * collects them.
     */
    val blockedNumbers: StateFlow<List<BlockedNumberEntity>> =
        dao.getAllNumbers().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Also started eagerly, for the same reason as blockedNumbers: exportBackupJson reads
     * templates.value directly.
     */
    val templates: StateFlow<List<SmsTemplateEntity>> =
        dao.getAllTemplates().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Holds null until the DAO emits a schedule row, and while it has none.
     */
    val schedule = dao.getSchedule()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // User Management State Flows
    val currentUserEmail = prefs.loggedInEmail
    /**
     * flatMapLatest drops the DAO query for the previous email whenever the logged-in email
     * changes. A blank email gives null without touching the database.
     */
    val currentUser = currentUserEmail.flatMapLatest { email ->
        if (email.isEmpty()) {
            flowOf(null)
        } else {
            // An account that is expired or inactive is not exposed: a message is emitted, the
            // session is cleared and null is emitted in its place.
            dao.getUserByEmailFlow(email).map { entity: UserEntity? ->
                if (entity != null && (entity.isUserExpired() || !entity.isServiceActive)) {
                    // Inactive is checked first, so an account that is both banned and expired
                    // gets the ban message.
                    if (!entity.isServiceActive) {
                        _userMessage.emit("⚠️ Your account is Banned/Blocked. Please contact admin!")
                    } else {
                        _userMessage.emit("⚠️ Your plan has expired. Please renew or activate another coupon code!")
                    }
                    prefs.clearSession()
                    null
                } else {
                    entity
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * WhileSubscribed(5000) keeps the DAO query running for five seconds after the last collector
     * stops, so a brief gap such as a configuration change does not restart it.
     */
    val allUsers = dao.getAllUsersFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allCoupons = dao.getAllCouponsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allActivationCodes = dao.getAllActivationCodesFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Exposed straight from preferences. updateShareReferLink and the cloud settings pull both
     * write to it.
     */
    val shareReferLink = prefs.shareReferLink

    // Notifications and loading flows
    internal val _userMessage = MutableSharedFlow<String>(extraBufferCapacity = 5)
    /**
     * _userMessage has no replay and an extra buffer of five. Messages emitted while nobody
     * collects are dropped. tryEmit fails once five messages are waiting for a slow collector.
     */
    val userMessage: SharedFlow<String> = _userMessage.asSharedFlow()

    /**
     * With replay of ten, a collector that starts late still receives the ten most recent admin
     * notifications.
     */
    internal val _adminNotifications = MutableSharedFlow<String>(replay = 10)
    val adminNotifications: SharedFlow<String> = _adminNotifications.asSharedFlow()

    private val _isRefreshing = MutableStateFlow(false)
    /**
     * Set to true by refreshData for a fixed 700 ms.
     */
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    private val _isForceSyncing = MutableStateFlow(false)
    /**
     * True while forceRefreshUsersFromFirestore runs. Both its success path and its failure path
     * reset it.
     */
    val isForceSyncing = _isForceSyncing.asStateFlow()

    private val _lastBackupJson = MutableStateFlow<String>("")
    /**
     * Empty until exportAllInOneBackup stores its result, which it does even when that result is
     * blank.
     */
    val lastBackupJson: StateFlow<String> = _lastBackupJson.asStateFlow()

    /**
     * Only one registration is kept. initRealtimeUserListener removes the old listener before it
     * stores a new one.
     */
    private var usersSnapshotListener: ListenerRegistration? = null

    /**
     * syncGlobalRegistrations launches its own IO coroutine and returns at once. The listener
     * attach and the seeding therefore run alongside it, not after it.
     */
    init {
        // Sync global registrations on start
        syncGlobalRegistrations()
        initRealtimeUserListener()

        // Seed initial data
        viewModelScope.launch {
            // seedInitialData calls syncGlobalRegistrations again after it inserts the admin
            // accounts.
            seedInitialData()
        }
    }

    /**
     * Safe to call more than once. forceRefreshUsersFromFirestore calls it again after each manual
     * sync.
     */
    private fun initRealtimeUserListener() {
        usersSnapshotListener?.remove()
        // Each snapshot of remote users is merged by syncRemoteUsers in its own IO coroutine in
        // viewModelScope.
        usersSnapshotListener = GlobalRegistrationSyncManager.attachUsersSnapshotListener { remoteUsers ->
            viewModelScope.launch(Dispatchers.IO) {
                // Each snapshot is merged into the local database on the IO dispatcher.
                syncRemoteUsers(remoteUsers)
            }
        }
    }

    /**
     * viewModelScope is cancelled at this point. The Firestore listener is separate from that
     * scope, so it has to be removed explicitly.
     */
    override fun onCleared() {
        super.onCleared()
        usersSnapshotListener?.remove()
    }

    /**
     * Creates a full backup JSON, keeps it as the last backup and reports the result.
     */
    fun exportAllInOneBackup(onComplete: ((String) -> Unit)? = null) {
        // The callback runs before any message and gets the JSON even when it is blank.
        viewModelScope.launch {
            val json = AppBackupManager.createFullBackupJson(context, dao, prefs)
            _lastBackupJson.value = json
            onComplete?.invoke(json)
            if (json.isNotBlank()) {
                _userMessage.emit("📦 All-in-One Full App Backup created successfully!")
                // The size uses integer division of the character count: a 3,000-character backup
                // is reported as 2 KB, and anything under 1,024 characters as 0 KB.
                _adminNotifications.emit("System Backup Generated: ${json.length / 1024} KB")
            } else {
                _userMessage.emit("Failed to create backup")
            }
        }
    }

    /**
     * Restores a full backup from a JSON string and reports the result.
     */
    fun restoreAllInOneBackup(jsonString: String, onComplete: ((BackupRestoreSummary) -> Unit)? = null) {
        viewModelScope.launch {
            // The callback gets the summary before the messages are emitted, for failures as well
            // as successes.
            val summary = AppBackupManager.restoreFullBackupFromJson(context, dao, prefs, jsonString)
            onComplete?.invoke(summary)
            if (summary.success) {
                // The success message shows the user, activation code and log counts from the
                // summary.
                _userMessage.emit("🎉 ${summary.message} (${summary.usersCount} Users, ${summary.codesCount} Codes, ${summary.logsCount} Logs)")
                _adminNotifications.emit("All-in-One Restore Executed: ${summary.usersCount} users, ${summary.logsCount} logs restored.")
            } else {
                _userMessage.emit("❌ ${summary.message}")
            }
        }
    }

    /**
     * The backup file is read on the IO dispatcher. Restoring happens on the main dispatcher
     * through restoreLatestBackupBody.
     */
    fun restoreFromLatestAutoBackup(onComplete: (BackupRestoreSummary) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val json = AppBackupManager.readLatestBackupFile(context)
            withContext(Dispatchers.Main) {
                restoreLatestBackupBody(json) { summary ->
                    if (summary.success) {
                        // A successful restore switches auto SMS off in preferences. The
                        // foreground service itself is not stopped here.
                        prefs.setAutoSmsEnabled(false)
                        // tryEmit is used because this callback is not a suspend function. The
                        // message is lost if the buffer is full.
                        _userMessage.tryEmit("✅ Local Auto-Backup restored! Profiles secured offline. Service Auto-Stopped.")
                    }
                    // onComplete runs for both successful and failed restores, after the success
                    // message.
                    onComplete(summary)
                }
            }
        }
    }

    fun refreshData(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            _isRefreshing.value = true
            // The daily counters are checked before the sync, on every refresh.
            prefs.checkAndResetDailyCounters()

            // Re-sync global registrations along with the refresh
            syncGlobalRegistrations()

            // syncGlobalRegistrations is not awaited. The 700 ms delay only keeps the refresh
            // indicator visible, and the message below is emitted whether or not the sync has
            // finished.
            delay(700)
            _isRefreshing.value = false
            onComplete?.invoke()
            _userMessage.emit("Data refreshed & registrations synced!")
        }
    }

    /**
     * Pulls user definitions from Firestore 'users' & 'global_users' collections and merges/upserts them
     * into the local Room SQLite database by email, then restarts the real-time user listener.
     * Reports the outcome through [onResult] on the main thread.
     */
    fun forceRefreshUsersFromFirestore(onResult: (Boolean, String) -> Unit) {
        // Runs on the IO dispatcher. The DAO calls and the cloud pull are made inline, and only
        // the callbacks switch to the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            _isForceSyncing.value = true
            Log.i(TAG, "[AdminForceRefresh] Manual force-refresh requested by admin for Firestore 'users' & 'global_users'")
            try {
                val cloudUsers = GlobalRegistrationSyncManager.pullUsersFromCloud()
                var synced = 0
                
                // Users are matched by email. A missing user is inserted as is, and an existing
                // one is merged field by field.
                for (remote in cloudUsers) {
                    val local = dao.getUserByEmail(remote.email)
                    if (local == null) {
                        // Insert completely new remote user
                        dao.insertUser(remote)
                        synced++
                        Log.i(TAG, "[AdminForceRefresh] Discovered new cloud user: ${remote.email}")
                    } else {
                        // Merge remote changes into the local record
                        val mergedName = if (remote.name.isNotBlank() && remote.name != "User") remote.name else local.name
                        val mergedPhone = if (remote.phone.isNotBlank()) remote.phone else local.phone
                        // registeredAt is taken from the cloud only when the local value is still
                        // 0, so a known registration time is never overwritten.
                        val mergedRegisteredAt = if (remote.registeredAt > 0L && local.registeredAt == 0L) remote.registeredAt else local.registeredAt
                        
                        // Service state follows the cloud exactly, while the subscription can only
                        // be gained. Expiry takes the later of the two, and two missing or zero
                        // values give null: local 5,000 with cloud null keeps 5,000.
                        val updated = local.copy(
                            name = mergedName,
                            phone = mergedPhone,
                            registeredAt = mergedRegisteredAt,
                            isServiceActive = remote.isServiceActive,
                            isSubscribed = local.isSubscribed || remote.isSubscribed,
                            subscriptionExpiryAt = maxOf(local.subscriptionExpiryAt ?: 0L, remote.subscriptionExpiryAt ?: 0L).takeIf { it > 0 }
                        )
                        // The comparison relies on data class equality, so an unchanged user is
                        // neither written nor counted.
                        if (updated != local) {
                            dao.updateUser(updated)
                            synced++
                            Log.d(TAG, "[AdminForceRefresh] Updated state for user: ${remote.email}")
                        }
                    }
                }
                
                // Start live changes monitor
                initRealtimeUserListener()
                
                // totalUsers counts every local user, not only those pulled from the cloud.
                val totalUsers = dao.getAllUsersSync().size
                val msg = "Sync Complete! $totalUsers users loaded from Firestore ($synced updated/inserted)"
                Log.i(TAG, "[AdminForceRefresh] $msg")
                
                _isForceSyncing.value = false
                withContext(Dispatchers.Main) {
                    ForceRefreshSuccessAction(onResult, msg, this@AutoSmsViewModel).run()
                }
            } catch (e: Exception) {
                Log.e(TAG, "[AdminForceRefresh] Manual refresh failed", e)
                _isForceSyncing.value = false
                withContext(Dispatchers.Main) {
                    ForceRefreshFailureAction(onResult, e, this@AutoSmsViewModel).run()
                }
            }
        }
    }

    /**
     * onComplete receives the number of users inserted from the cloud and the device registries
     * together, on the main thread. Any exception jumps to the catch block, which skips all later
     * steps and reports zero.
     */
    fun syncGlobalRegistrations(onComplete: ((Int) -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            var newRegistrationsCount = 0
            try {
                // 1. Fetch registrations from cloud
                val cloudUsers = GlobalRegistrationSyncManager.pullUsersFromCloud()
                // The merge follows the same rules as forceRefreshUsersFromFirestore. Each
                // cloud-only user also produces an admin notification.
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
                        if (mergedUser != existingUser) {
                            dao.updateUser(mergedUser)
                        }
                    }
                }

                // 2. Fetch registrations stored on this device
                val localRegistrations = GlobalRegistrationSyncManager.pullAllUserRegistrations(context)
                // Registrations stored on the device are only inserted when missing, and are never
                // merged. Each new one is then pushed to the cloud.
                localRegistrations.forEach { localUser ->
                    val existingUser = dao.getUserByEmail(localUser.email)
                    if (existingUser == null) {
                        dao.insertUser(localUser)
                        newRegistrationsCount++
                        _adminNotifications.emit("✨ New User (Local): ${localUser.name} (${localUser.email})")
                        // Push the new local user to the cloud
                        GlobalRegistrationSyncManager.pushUserToCloud(localUser)
                    }
                }

                // Sync activation code usage
                val cloudCodes = pullActivationCodesFromCloud()
                // A missing code is inserted. An existing code is replaced only when the cloud
                // marks it used and the local copy does not, so a used code never reverts to
                // unused.
                cloudCodes.forEach { cloudCode ->
                    val existingCode = dao.getActivationCode(cloudCode.code)
                    if (existingCode == null) {
                        dao.insertActivationCode(cloudCode)
                    } else if (cloudCode.isUsed && !existingCode.isUsed) {
                        dao.updateActivationCode(cloudCode)
                    }
                }

                // Pull Templates cloud sync
                val cloudTemplates = withContext(Dispatchers.IO, GlobalRegistrationSyncManagerPullTemplatesFromCloudAction())
                // A null result from the pull skips the template sync.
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
                val cloudSettings = withContext(Dispatchers.IO, GlobalRegistrationSyncManagerPullSettingsFromCloudAction())
                if (cloudSettings != null) {
                    // The settings keys are the ones adminPushGlobalUpdate writes.
                    if (cloudSettings.has("share_refer_link")) {
                        prefs.setShareReferLink(cloudSettings.getString("share_refer_link"))
                    }
                    if (cloudSettings.has("active_template")) {
                        // We only let non-admin devices pull and sync active sms template
                        if (!prefs.isAdminSession.value) {
                            prefs.setActiveSmsTemplate(cloudSettings.getString("active_template"))
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    // Both callbacks run on the main thread, since onComplete may touch UI state.
                    notifyNewRegistrationCount(onComplete, newRegistrationsCount)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error syncing global registrations", e)
                withContext(Dispatchers.Main) {
                    notifyZeroRegistrationCount(onComplete)
                }
            }
        }
    }

    // Pushes all local users, SMS templates and settings to the cloud
    fun adminPushGlobalUpdate() {
        // The pushes run one after another: users, templates, then settings. An exception stops
        // the rest, and whatever was pushed before it stays in the cloud.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Push every local user, then the SMS templates and the shared settings
                val localUsers = dao.getAllUsersSync()
                localUsers.forEach { user ->
                    GlobalRegistrationSyncManager.pushUserToCloud(user)
                }

                val localTemplates = dao.getAllTemplatesSync()
                withContext(Dispatchers.IO, GlobalRegistrationSyncManagerPushTemplatesToCloudAction(localTemplates))

                // share_refer_link and active_template are read back by syncGlobalRegistrations on
                // other devices. updatedAt records the push time in milliseconds.
                val prefsObj = JSONObject()
                prefsObj.put("share_refer_link", prefs.shareReferLink.value)
                prefsObj.put("active_template", prefs.activeSmsTemplate.value)
                prefsObj.put("updatedAt", System.currentTimeMillis())
                withContext(Dispatchers.IO, GlobalRegistrationSyncManagerPushSettingsToCloudAction(prefsObj))

                _userMessage.emit("🚀 Global Update Pushed to all mobiles!")
                _adminNotifications.emit("Admin Pushed Global Config Update")
            } catch (e: Exception) {
                Log.e(TAG, "Global push failed", e)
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

    /**
     * Seeds templates, admin accounts, coupons and activation codes.
     */
    private suspend fun seedInitialData() {
        // Seed Templates
        seedInitialTemplatesIfEmpty()

        // Seed Initial Admin Accounts
        val admins = listOf(
            "owner.alpha@mail.example",
            "owner.beta@mail.example"
        )
        // An existing admin is never overwritten locally. The freshly built default record, with
        // new timestamps, is still pushed to the device registry and to the cloud on every start.
        for (adminEmail in admins) {
            val existingAdmin = dao.getUserByEmail(adminEmail)
            // The name depends only on whether the email contains "beta".
            val adminDefault = UserEntity(
                email = adminEmail,
                name = if (adminEmail.contains("beta")) "Beta Admin" else "Admin Alpha",
                phone = "+15550100000",
                passwordHash = hashPassword("ADMIN_PASSWORD_PLACEHOLDER"),
                isSubscribed = true,
                isServiceActive = true,
                registeredAt = System.currentTimeMillis(),
                trialExpiryAt = System.currentTimeMillis() + (10L * 365 * 24 * 60 * 60 * 1000) // 10 years default
            )
            if (existingAdmin == null) {
                dao.insertUser(adminDefault)
            }
            // Push the admin account to the global registries
            GlobalRegistrationSyncManager.pushUserRegistration(context, adminDefault)
            GlobalRegistrationSyncManager.pushUserToCloud(adminDefault)
        }
        // Run again so that the admins just inserted take part in a registration sync.
        syncGlobalRegistrations()

        // Seed Default Coupons
        val defaultCoupon = dao.getCouponByCode("SAVE500")
        // Only SAVE500 is checked. If it exists, none of the three coupons is inserted, even if
        // the other two are missing.
        if (defaultCoupon == null) {
            dao.insertCoupon(CouponEntity(code = "SAVE500", discountAmount = 500))
            dao.insertCoupon(CouponEntity(code = "SPECIAL300", discountAmount = 300))
            dao.insertCoupon(CouponEntity(code = "PRO1000", discountAmount = 1000))
        }

        // Seed Default Activation Codes valid for 365 days
        val universalCodes = listOf("PRO365", "VIP365", "ADMIN365", "FREE365", "AUTOSMS365", "1YEARPRO")
        // Each code is checked on its own. Only codes inserted now are pushed to the cloud and
        // recorded in the device registry.
        for (code in universalCodes) {
            val existing = dao.getActivationCode(code)
            if (existing == null) {
                val codeRecord = ActivationCodeEntity(
                    code = code,
                    durationDays = 365,
                    isUsed = false
                )
                dao.insertActivationCode(codeRecord)
                // Sync the new activation code to the cloud registry
                withContext(Dispatchers.IO, GlobalRegistrationSyncManagerPushActivationCodeToCloudAction(codeRecord))
                GlobalRegistrationSyncManager.pushActivationCodeRedemption(context, codeRecord)
            }
        }

        // Remove the default test user and end its session if it is logged in
        val defaultTestEmail = "user@autosms.com"
        // This runs on every start. If that account is the logged-in one, its session ends as
        // well.
        dao.deleteUserByEmail(defaultTestEmail)
        val currentLoginEmail = prefs.loggedInEmail.value
        if (currentLoginEmail == defaultTestEmail) {
            prefs.clearSession()
        }
    }

    private suspend fun seedInitialTemplatesIfEmpty() {
        try {
            // The guard is the absence of a selected template, not an empty table. Whenever no
            // template is selected, all six defaults are inserted, with the first one marked
            // selected.
            if (dao.getSelectedTemplate() == null) {
                val defaultTemplates = listOf(
                    SmsTemplateEntity(
                        title = "Heart-Touching Small Business",
                        messageText = "Hello! Thank you for calling. Every call means the world to our small business! We are serving a client right now, but we will call you back personally in 5 mins. Check our low-cost deals: https://vendor.example/auto-sms",
                        category = "Marketing & Care",
                        isSelected = true
                    ),
                    SmsTemplateEntity(
                        title = "Low-Cost Best Value Deal",
                        messageText = "Hello! Thanks for reaching out. We offer top quality products & services at the lowest market cost! I will return your call shortly. View special offers & app: https://vendor.example/auto-sms",
                        category = "Marketing & Care"
                    ),
                    SmsTemplateEntity(
                        title = "Warm Heartfelt Customer Care",
                        messageText = "Hi there! So sorry I missed your call. Your support keeps our dream alive! I'll reach out shortly. Have a blessed day! Download app: https://vendor.example/auto-sms",
                        category = "Marketing & Care"
                    ),
                    SmsTemplateEntity(
                        title = "Express Client Care & Response",
                        messageText = "Greetings! Your time is precious to us. I'm returning calls right after this meeting. Explore our budget-friendly solutions at https://vendor.example/auto-sms or reply to this SMS!",
                        category = "Marketing & Care"
                    ),
                    SmsTemplateEntity(
                        title = "Business Default",
                        messageText = "Hello! Thanks for reaching out. I'm currently away from my phone. Please visit our app https://vendor.example/auto-sms or leave a brief message.",
                        category = "Business"
                    ),
                    SmsTemplateEntity(
                        title = "Meeting In Progress",
                        messageText = "I am currently in an important meeting until {Time}. I will return your call as soon as possible.",
                        category = "Meeting"
                    )
                )
                // Inserted one by one. An exception is logged and not rethrown, so the rest of
                // seedInitialData still runs.
                defaultTemplates.forEach { dao.insertTemplate(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error seeding templates", e)
        }
    }

    /**
     * The default reads currentUser.value, which stays null, and so gives false, while no
     * collector keeps that flow started.
     */
    fun isUserPlanActive(user: UserEntity? = currentUser.value): Boolean {
        if (user == null) return false
        val now = System.currentTimeMillis()
        // Both bounds are inclusive: now equal to trialExpiryAt still counts. A subscription also
        // needs the flag and a non-null expiry.
        val isTrialValid = now <= user.trialExpiryAt
        val isSubscribedValid = user.isSubscribed && user.subscriptionExpiryAt != null && now <= user.subscriptionExpiryAt
        return isTrialValid || isSubscribedValid
    }

    fun toggleAutoSmsMaster(enabled: Boolean) {
        // Only enabling checks the plan. A lapsed plan forces the preference off and stops the
        // service, so the two stay in step. Disabling is always allowed.
        if (enabled && !isUserPlanActive()) {
            prefs.setAutoSmsEnabled(false)
            AutoSmsForegroundService.stopService(context)
            emitMessage("You Plan Expire")
            return
        }
        prefs.setAutoSmsEnabled(enabled)
        if (enabled) {
            AutoSmsForegroundService.startService(context)
            emitMessage("Auto SMS Monitoring Enabled")
        } else {
            AutoSmsForegroundService.stopService(context)
            emitMessage("Auto SMS Monitoring Disabled")
        }
    }

    fun sendTestSms(testNumber: String) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            // A new SmsEngine is built for each test. The number is processed as a MANUAL_TEST
            // trigger.
            val smsEngine = SmsEngine(context)
            val result = smsEngine.processCallAndSendSms(testNumber, SmsTriggerType.MANUAL_TEST, "Manual Test")
            // Each of the four result kinds is mapped to its own message, and blocked or skipped
            // results show their reason.
            when (result) {
                is SmsProcessResult.Success -> emitMessage("Test SMS Sent Successfully!")
                is SmsProcessResult.Blocked -> emitMessage("Test SMS Blocked: ${result.reason}")
                is SmsProcessResult.Skipped -> emitMessage("Test SMS Skipped: ${result.reason}")
                is SmsProcessResult.Failed -> emitMessage("Test SMS Failed: ${result.error}")
            }
        }
    }

    fun addBlockedNumber(number: String, name: String?, isBlacklist: Boolean) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            // The number is only added if the plan check above passed.
            addBlockedNumberBody(number, name, isBlacklist)
        }
    }

    fun deleteNumber(id: Long) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            dao.deleteNumber(id)
            emitMessage("Number removed")
        }
    }

    fun addTemplate(title: String, text: String, category: String) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            addTemplateBody(title, text, category)
        }
    }

    /**
     * The DAO selection and the preferences text are both updated. The text is copied to
     * preferences, so later editor changes there leave the stored template as it was.
     */
    fun selectActiveTemplate(template: SmsTemplateEntity) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            dao.setSelectedTemplate(template.id)
            prefs.setActiveSmsTemplate(template.messageText)
            emitMessage("Active template set to '${template.title}'")
        }
    }

    fun deleteTemplate(id: Long) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            dao.deleteTemplate(id)
            emitMessage("Template deleted")
        }
    }

    // --- Message Editor Actions ---
    fun updateActiveTemplateText(newText: String) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        // Runs synchronously and changes only preferences, not the database.
        // saveActiveMessagePermanently is the path that also stores the text.
        prefs.setActiveSmsTemplate(newText)
    }

    fun saveActiveMessagePermanently(text: String) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            // Store the edited text in the selected template as well as in the preferences
            saveActiveMessageBody(text)
        }
    }

    /**
     * Needs an active plan, like the other editing actions.
     */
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

    /**
     * Clearing or deleting logs does not check the plan.
     */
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

    /**
     * The retry goes through sendTestSms. It needs an active plan and is sent as a MANUAL_TEST
     * trigger, not with the log's original trigger.
     */
    fun retryFailedSms(log: SmsLogEntity) {
        viewModelScope.launch {
            // Try resending
            sendTestSms(log.phoneNumber)
        }
    }

    // Serialize settings and rules into JSON
    fun exportBackupJson(): String {
        // Runs synchronously on the caller's thread. It relies on templates and blockedNumbers
        // being eager flows whose value is current.
        return try {
            val templatesList = templates.value.map { BackupTemplate(it.title, it.messageText, it.category) }
            val numbersList = blockedNumbers.value.map { BackupNumber(it.phoneNumber, it.name, it.isBlacklist) }
            
            // The arguments are positional, so their order must match the BackupData constructor.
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

            // A reflection-based Moshi adapter is built on each call. Any failure is logged and
            // gives an empty result in place of throwing.
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
            val adapter = moshi.adapter(BackupData::class.java)
            adapter.toJson(backupData)
        } catch (e: Exception) {
            Log.e(TAG, "Backup Export failed", e)
            ""
        }
    }

    // Restore settings and rules from JSON
    fun importBackupJson(jsonString: String) {
        viewModelScope.launch {
            // Parsing and applying the backup are left to ImportBackupJsonAction, which receives
            // this view model.
            ImportBackupJsonAction(this@AutoSmsViewModel, jsonString).run()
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
            // Note the argument order: registerUserBody takes email before name.
            registerUserBody(email, name, phone, password, onResult)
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
            // adminRegisterUserBody takes email first and months before password, unlike this
            // method's own parameters.
            adminRegisterUserBody(email, name, phone, months, password, onResult)
        }
    }

    fun loginUser(
        email: String,
        password: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            loginUserBody(email, password, onResult)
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
            // The session email is trimmed and lowercased before lookup. A blank email ends the
            // call silently.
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

                // The trimmed name and phone go to the database, the device registry and the
                // cloud. The session is then refreshed with the existing admin flag.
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
                
                // In this branch only the device registry is written. No cloud push is made here.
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

    fun validateCoupon(code: String, onResult: (Boolean, Int, String?) -> Unit) {
        viewModelScope.launch {
            runValidateCoupon(code, onResult)
        }
    }

    /**
     * A coupon is valid while it is active and now lies within validFrom..validUntil; the
     * callback then gets its discount amount.
     */
    private suspend fun runValidateCoupon(code: String, onResult: (Boolean, Int, String?) -> Unit) {
        // The code is trimmed but its case is kept. The validity window is inclusive at both ends.
        val coupon = dao.getCouponByCode(code.trim())
        val now = System.currentTimeMillis()
        // Example: with validFrom 1,000, validUntil 2,000 and now 2,000, an active coupon still
        // applies.
        if (coupon != null && coupon.isActive && now in coupon.validFrom..coupon.validUntil) {
            onResult(true, coupon.discountAmount, "Coupon ${coupon.code} applied: ₹${coupon.discountAmount} OFF")
        } else {
            onResult(false, 0, "Invalid or expired coupon code")
        }
    }

    fun activate1YearSubscriptionForCurrentUser(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            val emailAddress = prefs.loggedInEmail.value.trim().lowercase()
            if (emailAddress.isBlank()) {
                emitMessage("Please log in to activate subscription")
                return@launch
            }
            
            // A user missing from the database is created from the session name and phone with a
            // one-day trial before the subscription is applied.
            var user = dao.getUserByEmail(emailAddress)
            if (user == null) {
                user = UserEntity(
                    email = emailAddress,
                    name = prefs.loggedInName.value.ifBlank { "User" },
                    phone = prefs.loggedInPhone.value,
                    passwordHash = "",
                    registeredAt = System.currentTimeMillis(),
                    trialExpiryAt = System.currentTimeMillis() + (1L * 24 * 60 * 60 * 1000), // Default 1-day expiry
                    isServiceActive = true
                )
                dao.insertUser(user)
            }

            val startTs = System.currentTimeMillis()
            // 365 × 24 × 60 × 60 × 1000 is 31,536,000,000 ms after startTs.
            val expiryTs = startTs + (365L * 24 * 60 * 60 * 1000) // 1 year duration

            dao.activateUserSubscription(emailAddress, startTs, expiryTs)
            emitMessage("🎉 Pro Plan Activated! Your 1-Year Subscription is active for 365 days.")
            onComplete?.invoke()
        }
    }

    fun redeemActivationCode(code: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            runRedeemActivationCode(code, onResult)
        }
    }

    /**
     * All the redemption logic is in RedeemActivationCodeAction, which gets this view model.
     */
    private suspend fun runRedeemActivationCode(code: String, onResult: (Boolean, String) -> Unit) =
        RedeemActivationCodeAction(code, onResult, this).execute()

    // --- Admin Actions ---

    fun adminDeleteUser(userEmail: String) {
        viewModelScope.launch {
            runAdminDeleteUser(userEmail)
        }
    }

    fun adminToggleUserService(userEmail: String, currentActive: Boolean) {
        viewModelScope.launch {
            runAdminToggleUserService(userEmail, currentActive)
        }
    }

    /**
     * Delegated to AdminToggleUserServiceAction along with the current state it passes in.
     */
    private suspend fun runAdminToggleUserService(userEmail: String, currentActive: Boolean) =
        AdminToggleUserServiceAction(this, userEmail, currentActive).run()

    fun adminActivateUser1YearPlan(userEmail: String) {
        // A one-year plan is the same as a twelve-month plan.
        adminActivateUserMonthlyPlan(userEmail, 12)
    }

    fun adminActivateUserMonthlyPlan(userEmail: String, months: Int) {
        viewModelScope.launch {
            runAdminActivateUserMonthlyPlan(userEmail, months)
        }
    }

    fun adminCreateCoupon(code: String, discountAmount: Int, validDays: Int = 30, onResult: (Boolean, CouponEntity?, String) -> Unit) {
        viewModelScope.launch {
            // runAdminCreateCoupon takes the callback before validDays.
            runAdminCreateCoupon(code, discountAmount, onResult, validDays)
        }
    }

    fun adminDeleteCoupon(code: String) {
        viewModelScope.launch {
            // The coupon is only deleted locally. No cloud call is made.
            dao.deleteCoupon(code)
            emitMessage("Coupon $code deleted")
        }
    }

    /**
     * Parses a custom code to extract intended day offset as a reliable fallback.
     * 11xxxx -> 330 days
     * 10xxxx -> 300 days
     * 2xxxxx -> 60 days
     * Text fallback: "ADMIN1M" -> 30 days, "ADMIN2M" -> 60 days
     */
    internal fun parseFallbackDurationDays(codeStr: String): Int {
        // Hyphens and spaces are removed and the code is uppercased first, so "3-months" becomes
        // "3MONTHS" and matches the prefix rule: 90 days.
        val upper = codeStr.trim().uppercase().replace("-", "").replace(" ", "")
        
        // Text prefix matches
        val prefixMatch = Regex("^(1[0-1]|[1-9])M").find(upper)
        if (prefixMatch != null) {
            val mVal = prefixMatch.groupValues[1].toIntOrNull()
            if (mVal != null && mVal in 1..11) return mVal * 30
        }
        
        // Not anchored, so "ADMIN2M" finds "2M" and gives 60 days. "12M" fails the prefix rule and
        // matches here on "2M", also giving 60.
        val textMatch = Regex("(1[0-1]|[1-9])\\s*(MONTH|MONTHS|M)").find(upper)
        if (textMatch != null) {
            val mVal = textMatch.groupValues[1].toIntOrNull()
            if (mVal != null && mVal in 1..11) return mVal * 30
        }

        // Six-character codes: "110000" gives 330, "100000" gives 300 and "2ABCDE" gives 60. A
        // code starting with 0 or a letter, such as "PRO365", falls through to 30.
        if (upper.length == 6) {
            if (upper.startsWith("11")) return 330
            if (upper.startsWith("10")) return 300
            
            val firstDigit = upper.firstOrNull()?.toString()?.toIntOrNull()
            if (firstDigit != null && firstDigit in 1..9) {
                return firstDigit * 30
            }
        }
        // Example: "1YEARPRO" has eight characters and no digit before an M, so it gets 365 days.
        if (upper.length >= 8) return 365 // Codes of 8 or more characters: one year
        
        return 30 // Default: 30 days
    }

    /**
     * By default no custom code is given and the plan length is twelve months.
     */
    fun adminGenerateActivationCode(customCode: String = "", months: Int = 12, onGenerated: (String) -> Unit) {
        viewModelScope.launch {
            runAdminGenerateActivationCode(customCode, months, onGenerated)
        }
    }

    fun adminDeleteActivationCode(code: String) {
        viewModelScope.launch {
            runAdminDeleteActivationCode(code)
        }
    }

    fun updateShareReferLink(url: String) {
        prefs.setShareReferLink(url)
        // The message reads the value back from preferences after the set, so it shows what was
        // actually stored.
        emitMessage("Share & Refer App Link updated to: ${prefs.shareReferLink.value}")
    }

    /**
     * Launches a coroutine so that non-suspending callers can emit. The message is dropped if
     * nobody is collecting userMessage.
     */
    internal fun emitMessage(msg: String) {
        viewModelScope.launch {
            _userMessage.emit(msg)
        }
    }

    /**
     * Unlike user messages, these are kept in the replay cache of ten even when nobody is
     * collecting.
     */
    internal fun emitAdminNotification(msg: String) {
        viewModelScope.launch {
            _adminNotifications.emit(msg)
        }
    }
}
