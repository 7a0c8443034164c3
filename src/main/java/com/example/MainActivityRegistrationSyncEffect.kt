package com.example

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Re-syncs global registrations every 10 seconds for as long as the coroutine runs.
internal class MainActivityRegistrationSyncEffect(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            activity.viewModel.syncGlobalRegistrations()
            // delay suspends and is the cancellation point, so cancelling the scope ends this
            // otherwise endless loop; without it the loop would spin.
            delay(10_000)
        }
    }
}
