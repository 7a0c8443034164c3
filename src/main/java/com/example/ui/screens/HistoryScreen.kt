package com.example.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.data.model.SmsStatus
import com.example.ui.viewmodel.AutoSmsViewModel

@Composable
fun HistoryScreen(viewModel: AutoSmsViewModel, modifier: Modifier = Modifier) {
    val logs by viewModel.smsLogs.collectAsState()

    ScreenColumn(modifier) {
        ScreenTitle("History")
        ButtonRow {
            Text("${logs.size} entries")
            TaggedOutlinedButton("Clear all", "clear_logs") { viewModel.clearAllLogs() }
        }
        if (logs.isEmpty()) {
            Text("No SMS history yet")
        }
        // Already sorted newest first by the view model.
        logs.forEach { log ->
            InfoCard {
                Text(
                    log.phoneNumber + (log.callerName?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""),
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    "${log.status.name} · ${formatDateTime(log.timestamp)}",
                    color = if (log.status == SmsStatus.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                )
                Text(log.messageBody, style = MaterialTheme.typography.bodySmall)
                log.errorMessage?.takeIf { it.isNotBlank() }?.let {
                    Text("Error: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                ButtonRow {
                    if (log.status == SmsStatus.FAILED) {
                        TaggedButton("Retry", "retry_log_${log.id}") { viewModel.retryFailedSms(log) }
                    }
                    TaggedOutlinedButton("Delete", "delete_log_${log.id}") { viewModel.deleteLog(log.id) }
                }
            }
        }
    }
}
