/*
 * Runs as a suspend effect that reads session and e-mail state, writes the selected tab, and keeps
 * the last seen e-mail in previousEmail for the next run.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.ui.components.AppNavTab

import kotlinx.coroutines.CoroutineScope

// Moves the selected tab away from ADMIN when the admin session ends,
// and resets it whenever the logged-in e-mail changes.
internal class MainActivityTabResetEffect(
    private val isAdminSession: State<Boolean>,
    private val selectedTab: MutableState<AppNavTab>,
    private val loggedInEmail: State<String>,
    private val previousEmail: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when {
            // Checked first, so if both conditions hold only this branch applies.
            !isAdminSession.value && selectedTab.value == AppNavTab.ADMIN -> {
                // A blank e-mail counts as logged out and leads to PROFILE.
                selectedTab.value = if (loggedInEmail.value.isBlank()) AppNavTab.PROFILE else AppNavTab.DASHBOARD
            }
            // A null previousEmail means no earlier run, so the first run only records the e-mail.
            previousEmail.value != null && previousEmail.value != loggedInEmail.value -> {
                selectedTab.value = if (loggedInEmail.value.isBlank()) {
                    AppNavTab.PROFILE
                } else if (isAdminSession.value) {
                    AppNavTab.ADMIN
                } else {
                    AppNavTab.DASHBOARD
                }
            }
        }
        // Runs after either branch or neither, so the next run compares against this e-mail.
        previousEmail.value = loggedInEmail.value
    }
}
