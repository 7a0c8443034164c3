package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.example.ui.viewmodel.AutoSmsViewModel

@Composable
fun DashboardScreen(viewModel: AutoSmsViewModel, modifier: Modifier = Modifier) {
    val user by viewModel.currentUser.collectAsState()
    val autoSmsEnabled by viewModel.prefs.isAutoSmsEnabled.collectAsState()
    val callsToday by viewModel.prefs.todayCallsCount.collectAsState()
    val missedToday by viewModel.prefs.todayMissedCallsCount.collectAsState()
    val blockedToday by viewModel.prefs.todayBlockedCount.collectAsState()
    val remaining by viewModel.prefs.remainingSmsAllowance.collectAsState()
    val refreshing by viewModel.isRefreshing.collectAsState()
    var testNumber by rememberSaveable { mutableStateOf("") }

    ScreenColumn(modifier) {
        ScreenTitle("Dashboard")

        SectionTitle("Plan status")
        InfoCard {
            val u = user
            if (u != null) Text("Logged in as ${u.email}")
            PlanStatusLines(u, viewModel.isUserPlanActive(u))
        }

        SectionTitle("Auto SMS")
        InfoCard {
            LabeledSwitch(
                label = if (autoSmsEnabled) "Auto SMS is ON" else "Auto SMS is OFF",
                checked = autoSmsEnabled,
                tag = "master_switch"
            ) { viewModel.toggleAutoSmsMaster(it) }
        }

        SectionTitle("Today")
        InfoCard {
            Text("Calls today: $callsToday")
            Text("Missed calls today: $missedToday")
            Text("Blocked today: $blockedToday")
            Text("Remaining SMS allowance: $remaining")
        }

        SectionTitle("Test")
        TaggedField(
            value = testNumber,
            onValueChange = { testNumber = it },
            label = "Phone number",
            tag = "test_number",
            keyboardType = KeyboardType.Phone
        )
        ButtonRow {
            TaggedButton("Send test SMS", "send_test_sms") {
                viewModel.sendTestSms(testNumber.trim())
            }
            TaggedOutlinedButton("Refresh", "refresh") { viewModel.refreshData() }
        }
        if (refreshing) Text("Refreshing…")
    }
}
