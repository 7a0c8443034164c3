/*
 * Defines each bottom-bar destination as a constant carrying its label text, Material icon and
 * test tag, which the bottom bar reads directly when building its items. The order of the
 * constants is the left-to-right order of items in the bar, because the bar walks
 * AppNavTab.entries.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Tabs shown in the bottom navigation bar.
 */
enum class AppNavTab(
    val title: String,
    val icon: ImageVector,
    val tag: String
) {
    /**
     * Each tag becomes the item's Compose testTag, so tags should stay unique across constants for
     * lookups to find one item.
     */
    DASHBOARD(
        title = "Dashboard",
        icon = Icons.Default.Dashboard,
        tag = "tab_dashboard"
    ),
    SUBSCRIPTION(
        title = "1-Yr Plan",
        icon = Icons.Default.CardMembership,
        tag = "tab_subscription"
    ),
    PROFILE(
        title = "Profile",
        icon = Icons.Default.AccountCircle,
        tag = "tab_profile"
    ),
    EDITOR(
        title = "SMS Editor",
        icon = Icons.Default.EditNote,
        tag = "tab_editor"
    ),
    /**
     * ADMIN is the only constant the bar hides; it appears only when isAdminSession is true.
     */
    ADMIN(
        title = "Admin Panel",
        icon = Icons.Default.AdminPanelSettings,
        tag = "tab_admin"
    ),
    SETTINGS(
        title = "Settings",
        icon = Icons.Default.Settings,
        tag = "tab_settings"
    ),
    HISTORY(
        title = "History",
        icon = Icons.Default.History,
        tag = "tab_history"
    )
}
