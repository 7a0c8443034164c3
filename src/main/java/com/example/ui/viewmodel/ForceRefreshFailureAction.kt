/*
 * Reports a failed force sync to the optional callback as false and to the view model's message
 * stream.
 */
package com.example.ui.viewmodel

internal class ForceRefreshFailureAction(
    private val onResult: ((Boolean, String) -> Unit)?,
    private val e: Exception,
    private val viewModel: AutoSmsViewModel
) {
    suspend fun run() {
        onResult?.invoke(false, "Sync failed: ${e.message}")
        viewModel._userMessage.emit("❌ Force sync failed: ${e.message}")
    }
}
