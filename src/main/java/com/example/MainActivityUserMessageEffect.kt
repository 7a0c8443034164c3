package com.example

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

// Shows every user message from the view model as a snackbar.
internal class MainActivityUserMessageEffect(
    private val activity: MainActivity,
    private val snackbarHostState: SnackbarHostState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // collect never returns on its own; showSnackbar suspends until dismissed, so messages are
        // shown one at a time in arrival order.
        activity.viewModel.userMessage.collect { msg ->
            snackbarHostState.showSnackbar(msg)
        }
    }
}
