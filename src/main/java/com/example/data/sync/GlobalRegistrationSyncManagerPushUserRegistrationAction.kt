package com.example.data.sync

import com.example.data.db.UserEntity

import kotlinx.coroutines.CoroutineScope

/**
 * Runs pushUserToCloud for one user inside a coroutine scope; the scope is not used.
 */
internal class GlobalRegistrationSyncManagerPushUserRegistrationAction(
    private val user: UserEntity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        GlobalRegistrationSyncManager.pushUserToCloud(user)
    }
}
