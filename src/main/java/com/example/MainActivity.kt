package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.example.service.AutoSmsForegroundService
import com.example.ui.components.AppBottomNavigationBar
import com.example.ui.components.AppNavTab
import com.example.ui.screens.AdminScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.EditorScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.SubscriptionScreen
import com.example.ui.viewmodel.AutoSmsViewModel

class MainActivity : ComponentActivity() {

    val viewModel: AutoSmsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestMissingPermissions()

        setContent {
            MaterialTheme {
                val snackbarHostState = remember { SnackbarHostState() }
                val isAdminSession = viewModel.prefs.isAdminSession.collectAsState()
                val loggedInEmail = viewModel.prefs.loggedInEmail.collectAsState()
                val selectedTab = remember { mutableStateOf(AppNavTab.DASHBOARD) }
                val previousEmail = remember { mutableStateOf<String?>(null) }
                // Collected here so the plan/ban check in currentUser keeps running (and logs out
                // an expired or banned user) whichever tab is shown.
                val currentUser = viewModel.currentUser.collectAsState()
                // The stored switch says on: the service watches calls once a user with an active plan
                // is logged in (the plan gate of toggleAutoSmsMaster), and again when that user changes.
                LaunchedEffect(currentUser.value) {
                    if (viewModel.prefs.isAutoSmsEnabled.value && viewModel.isUserPlanActive(currentUser.value)) {
                        AutoSmsForegroundService.startService(applicationContext)
                    }
                }

                LaunchedEffect(Unit, MainActivityRegistrationSyncEffect(this@MainActivity))
                LaunchedEffect(Unit, MainActivityUserMessageEffect(this@MainActivity, snackbarHostState))
                LaunchedEffect(
                    isAdminSession.value,
                    loggedInEmail.value,
                    MainActivityTabResetEffect(isAdminSession, selectedTab, loggedInEmail, previousEmail)
                )

                Scaffold(
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    bottomBar = {
                        AppBottomNavigationBar(selectedTab.value, { selectedTab.value = it }, isAdminSession.value)
                    }
                ) { padding ->
                    val screenModifier = Modifier.padding(padding)
                    when (selectedTab.value) {
                        AppNavTab.DASHBOARD -> DashboardScreen(viewModel, screenModifier)
                        AppNavTab.SUBSCRIPTION -> SubscriptionScreen(viewModel, screenModifier)
                        AppNavTab.PROFILE -> ProfileScreen(viewModel, screenModifier)
                        AppNavTab.EDITOR -> EditorScreen(viewModel, screenModifier)
                        // The admin tab is only reachable in an admin session; MainActivityTabResetEffect moves
                        // the selection away when the session ends.
                        AppNavTab.ADMIN ->
                            if (isAdminSession.value) AdminScreen(viewModel, screenModifier)
                            else DashboardScreen(viewModel, screenModifier)
                        AppNavTab.SETTINGS -> SettingsScreen(viewModel, screenModifier)
                        AppNavTab.HISTORY -> HistoryScreen(viewModel, screenModifier)
                    }
                }
            }
        }
    }

    /** Asks once at start for the runtime permissions the call/SMS jobs need and are not yet granted. */
    private fun requestMissingPermissions() {
        val wanted = buildList {
            add(Manifest.permission.SEND_SMS)
            add(Manifest.permission.READ_PHONE_STATE)
            add(Manifest.permission.READ_CALL_LOG)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = wanted.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return
        val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
        launcher.launch(missing.toTypedArray())
    }
}
