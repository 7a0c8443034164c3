/*
 * Renders the bottom navigation bar from the AppNavTab constants and keeps no selection state of
 * its own. The caller passes the current tab, receives clicks through onTabSelected, and must
 * recompose with the new tab for the highlight to move.
 */
package com.example.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AppBottomNavigationBar(
    currentTab: AppNavTab,
    onTabSelected: (AppNavTab) -> Unit,
    isAdminSession: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Filter tabs based on login capabilities (only show Admin if logged in as admin)
    val visibleTabs = AppNavTab.entries.filter { tab ->
        if (tab == AppNavTab.ADMIN) isAdminSession else true
    }

    // With isAdminSession false, six of the seven tabs are shown, still in enum order.
    NavigationBar(modifier = modifier) {
        // An item is selected only when it equals currentTab, so passing ADMIN while it is hidden
        // leaves no item highlighted.
        visibleTabs.forEach { tab ->
            NavigationBarItem(
                selected = currentTab == tab,
                onClick = { onTabSelected(tab) },
                icon = { Icon(imageVector = tab.icon, contentDescription = tab.title) },
                label = { Text(text = tab.title, maxLines = 1) },
                modifier = Modifier.testTag(tab.tag)
            )
        }
    }
}
