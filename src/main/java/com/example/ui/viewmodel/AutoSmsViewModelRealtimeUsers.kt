/*
 * Merges a list of remote user records into the local database, matching them by email one at a
 * time. An unknown email is inserted as received and announced on _adminNotifications. A known
 * email is merged field by field, and local values are kept where the remote ones are blank or the
 * default name. The merged row is written only when it differs from the stored one.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.db.UserEntity

internal suspend fun AutoSmsViewModel.syncRemoteUsers(remoteUsers: List<UserEntity>) {
    Log.i("AutoSmsViewModel", "[FirestoreRealtimeObserver] Received snapshot with ${remoteUsers.size} users")
        remoteUsers.forEach { remoteEntity ->
            val localUser = dao.getUserByEmail(remoteEntity.email)
            if (localUser == null) {
                dao.insertUser(remoteEntity)
                Log.i("AutoSmsViewModel", "[FirestoreRealtimeObserver] Inserted new user from Firestore snapshot: ${remoteEntity.email}")
                _adminNotifications.emit("⚡ Realtime Registration: ${remoteEntity.name} (${remoteEntity.email})")
            } else {
                // A blank remote name, or the name "User", keeps the local name.
                val newName = if (remoteEntity.name.isNotBlank() && remoteEntity.name != "User") remoteEntity.name else localUser.name
                val newPhone = if (remoteEntity.phone.isNotBlank()) remoteEntity.phone else localUser.phone
                // registeredAt is filled only once: a remote value replaces a local 0 but never a
                // nonzero local value.
                val registeredAt = if (remoteEntity.registeredAt > 0L && localUser.registeredAt == 0L) {
                    remoteEntity.registeredAt
                } else {
                    localUser.registeredAt
                }
                // Subscription can only be switched on by a merge. For example, local true and
                // remote false stays true.
                val newIsSubscribed = localUser.isSubscribed || remoteEntity.isSubscribed
                // The later expiry wins, with null counted as 0. Local null and remote 1000 gives
                // 1000, and two nulls give 0, which turns back into null.
                val newExpiryAt = maxOf(localUser.subscriptionExpiryAt ?: 0L, remoteEntity.subscriptionExpiryAt ?: 0L).let {
                    if (it > 0L) it else null
                }
                
                // isServiceActive is taken straight from the remote record, unlike the other
                // merged fields.
                val updatedEntity = localUser.copy(
                    name = newName,
                    phone = newPhone,
                    registeredAt = registeredAt,
                    isServiceActive = remoteEntity.isServiceActive,
                    isSubscribed = newIsSubscribed,
                    subscriptionExpiryAt = newExpiryAt
                )
                // Data class equality skips the write when the merge changed nothing, so a
                // repeated snapshot causes no updates or debug logs.
                if (updatedEntity != localUser) {
                    dao.updateUser(updatedEntity)
                    Log.d("AutoSmsViewModel", "[FirestoreRealtimeObserver] Updated user state from Firestore snapshot: ${remoteEntity.email}")
                }
            }
        }
    }
