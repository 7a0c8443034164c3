package com.example.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.db.AutoSmsDao
import com.example.data.db.UserEntity
import com.example.data.sync.GlobalRegistrationSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "AutoSmsViewModel"
    }

    private val dao: AutoSmsDao
    private val _isForceSyncing = MutableStateFlow(false)

    /**
     * Pulls user definitions from Firestore 'users' & 'global_users' collections and merges/upserts them
     * into the local Room SQLite database by email, then restarts the real-time user listener.
     * Reports the outcome through [onResult] on the main thread.
     */
    fun forceRefreshUsersFromFirestore(onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            _isForceSyncing.value = true
            Log.i(TAG, "[AdminForceRefresh] Manual force-refresh requested by admin for Firestore 'users' & 'global_users'")
            try {
                val cloudUsers = GlobalRegistrationSyncManager.pullUsersFromCloud()
                var synced = 0
                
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
                        // The cloud timestamp only fills an unset (zero) local registration time;
                        // an existing local time is kept.
                        val mergedRegisteredAt = if (remote.registeredAt > 0L && local.registeredAt == 0L) remote.registeredAt else local.registeredAt
                        
                        // Service state follows the cloud, but a subscription is never cleared
                        // here: either side subscribed stays subscribed, and expiry takes the
                        // later value, with null read as 0 and a 0 result stored as null (null vs
                        // 1700 gives 1700; null vs null stays null).
                        val updated = local.copy(
                            name = mergedName,
                            phone = mergedPhone,
                            registeredAt = mergedRegisteredAt,
                            isServiceActive = remote.isServiceActive,
                            isSubscribed = local.isSubscribed || remote.isSubscribed,
                            subscriptionExpiryAt = maxOf(local.subscriptionExpiryAt ?: 0L, remote.subscriptionExpiryAt ?: 0L).takeIf { it > 0 }
                        )
                        // Writing only on a real change keeps synced a count of rows actually
                        // altered.
                        if (updated != local) {
                            dao.updateUser(updated)
                            synced++
                            Log.d(TAG, "[AdminForceRefresh] Updated state for user: ${remote.email}")
                        }
                    }
                }
                
                // Start live changes monitor
                initRealtimeUserListener()
                
                // This counts every local row, including users absent from the cloud.
                val totalUsers = dao.getAllUsersSync().size
                val msg = "Sync Complete! $totalUsers users loaded from Firestore ($synced updated/inserted)"
                Log.i(TAG, "[AdminForceRefresh] $msg")
                
                // The flag is cleared on both paths, before the callback runs.
                _isForceSyncing.value = false
                withContext(Dispatchers.Main) {
                    onResult(true, msg)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[AdminForceRefresh] Manual refresh failed", e)
                _isForceSyncing.value = false
                withContext(Dispatchers.Main) {
                    onResult(false, "Sync Failed: ${e.localizedMessage}")
                }
            }
        }
    }
}
