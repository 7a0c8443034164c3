/*
 * Reports a successful force sync to the optional callback as true and to the message stream.
 */
package com.example.ui.viewmodel

internal class ForceRefreshSuccessAction(
    private val onResult: ((Boolean, String) -> Unit)?,
    private val statusMsg: String,
    private val viewModel: AutoSmsViewModel
) {
    suspend fun run() {
        onResult?.invoke(true, statusMsg)
        viewModel._userMessage.emit("✅ $statusMsg")
    }
}
