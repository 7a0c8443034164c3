package com.example.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.example.ui.viewmodel.AutoSmsViewModel

@Composable
fun AdminScreen(viewModel: AutoSmsViewModel, modifier: Modifier = Modifier) {
    ScreenColumn(modifier) {
        ScreenTitle("Admin Panel")
        AdminUsers(viewModel)
        AdminRegisterUser(viewModel)
        AdminCoupons(viewModel)
        AdminActivationCodes(viewModel)
        AdminCloud(viewModel)
        AdminNotificationsFeed(viewModel)
        AdminFullBackup(viewModel)
    }
}

@Composable
private fun AdminUsers(viewModel: AutoSmsViewModel) {
    val users by viewModel.allUsers.collectAsState()

    SectionTitle("Users (${users.size})")
    if (users.isEmpty()) Text("No users")
    users.forEach { user ->
        InfoCard {
            Text(user.email, style = MaterialTheme.typography.titleSmall)
            Text("${user.name} · ${user.phone}")
            Text(
                (if (viewModel.isUserPlanActive(user)) "Plan active" else "Plan expired") +
                    (user.subscriptionExpiryAt?.let { " · until ${formatDateTime(it)}" } ?: "") +
                    " · Service " + (if (user.isServiceActive) "active" else "inactive")
            )
            ButtonRow {
                TaggedButton(if (user.isServiceActive) "Deactivate" else "Activate", "toggle_user_${user.email}") {
                    viewModel.adminToggleUserService(user.email, user.isServiceActive)
                }
                TaggedOutlinedButton("Delete", "delete_user_${user.email}") { viewModel.adminDeleteUser(user.email) }
            }
            ButtonRow {
                TaggedOutlinedButton("+1 month", "month_user_${user.email}") {
                    viewModel.adminActivateUserMonthlyPlan(user.email, 1)
                }
                TaggedOutlinedButton("+1 year", "year_user_${user.email}") {
                    viewModel.adminActivateUser1YearPlan(user.email)
                }
            }
        }
    }
}

@Composable
private fun AdminRegisterUser(viewModel: AutoSmsViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var months by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    SectionTitle("Register user")
    TaggedField(name, { name = it }, "Name", "admin_reg_name")
    TaggedField(email, { email = it }, "Email", "admin_reg_email", keyboardType = KeyboardType.Email)
    TaggedField(phone, { phone = it }, "Phone", "admin_reg_phone", keyboardType = KeyboardType.Phone)
    TaggedField(password, { password = it }, "Password", "admin_reg_password", password = true)
    TaggedField(months, { months = it }, "Months", "admin_reg_months", keyboardType = KeyboardType.Number, placeholder = "1")
    TaggedButton("Register user", "admin_register") {
        viewModel.adminRegisterUser(name, email, phone, password, months.trim().toIntOrNull() ?: 1) { _, msg ->
            message = msg
        }
    }
    ResultText(message)
}

@Composable
private fun AdminCoupons(viewModel: AutoSmsViewModel) {
    val coupons by viewModel.allCoupons.collectAsState()
    var code by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var days by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    SectionTitle("Coupons")
    if (coupons.isEmpty()) Text("No coupons")
    coupons.forEach { coupon ->
        InfoCard {
            Text(coupon.code, style = MaterialTheme.typography.titleSmall)
            Text(
                "Discount: ${coupon.discountAmount} · " + (if (coupon.isActive) "active" else "inactive") +
                    " · valid until ${formatDateTime(coupon.validUntil)}"
            )
            TaggedOutlinedButton("Delete", "delete_coupon_${coupon.code}") { viewModel.adminDeleteCoupon(coupon.code) }
        }
    }
    TaggedField(code, { code = it }, "Coupon code", "coupon_new_code")
    TaggedField(amount, { amount = it }, "Discount amount", "coupon_new_amount", keyboardType = KeyboardType.Number)
    TaggedField(days, { days = it }, "Valid days", "coupon_new_days", keyboardType = KeyboardType.Number, placeholder = "30")
    TaggedButton("Create coupon", "create_coupon") {
        // A non-integer amount becomes 0, which the view model refuses.
        viewModel.adminCreateCoupon(code, amount.trim().toIntOrNull() ?: 0, days.trim().toIntOrNull() ?: 30) { _, _, msg ->
            message = msg
        }
    }
    ResultText(message)
}

@Composable
private fun AdminActivationCodes(viewModel: AutoSmsViewModel) {
    val codes by viewModel.allActivationCodes.collectAsState()
    var custom by rememberSaveable { mutableStateOf("") }
    var months by rememberSaveable { mutableStateOf("") }
    var generated by remember { mutableStateOf<String?>(null) }

    SectionTitle("Activation codes")
    if (codes.isEmpty()) Text("No activation codes")
    codes.forEach { code ->
        InfoCard {
            Text(code.code, style = MaterialTheme.typography.titleSmall)
            Text(
                "${code.durationDays} days · " +
                    if (code.isUsed) "used" + (code.usedByEmail?.let { " by $it" } ?: "") else "unused"
            )
            TaggedOutlinedButton("Delete", "delete_code_${code.code}") { viewModel.adminDeleteActivationCode(code.code) }
        }
    }
    TaggedField(custom, { custom = it }, "Custom code (optional)", "code_custom")
    TaggedField(months, { months = it }, "Months", "code_months", keyboardType = KeyboardType.Number, placeholder = "12")
    TaggedButton("Generate code", "generate_code") {
        viewModel.adminGenerateActivationCode(custom.trim(), months.trim().toIntOrNull() ?: 12) { generated = it }
    }
    generated?.let { ResultText("Generated code: $it") }
}

@Composable
private fun AdminCloud(viewModel: AutoSmsViewModel) {
    val syncing by viewModel.isForceSyncing.collectAsState()
    val savedLink by viewModel.shareReferLink.collectAsState()
    var link by remember(savedLink) { mutableStateOf(savedLink) }
    var message by remember { mutableStateOf<String?>(null) }

    SectionTitle("Cloud")
    ButtonRow {
        TaggedButton("Push global update", "push_global") { viewModel.adminPushGlobalUpdate() }
        TaggedOutlinedButton("Force refresh users", "force_refresh") {
            viewModel.forceRefreshUsersFromFirestore { _, msg -> message = msg }
        }
    }
    if (syncing) Text("Syncing…", style = MaterialTheme.typography.bodySmall)
    ResultText(message)
    TaggedField(link, { link = it }, "Share & Refer link", "refer_link", keyboardType = KeyboardType.Uri)
    TaggedButton("Save link", "save_refer_link") { viewModel.updateShareReferLink(link) }
}

@Composable
private fun AdminNotificationsFeed(viewModel: AutoSmsViewModel) {
    val notifications = remember { mutableStateListOf<String>() }
    LaunchedEffect(viewModel) {
        viewModel.adminNotifications.collect { note ->
            notifications.add(0, note)
            if (notifications.size > 50) notifications.removeAt(notifications.lastIndex)
        }
    }

    SectionTitle("Notifications")
    if (notifications.isEmpty()) Text("No notifications yet")
    notifications.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
}

@Composable
private fun AdminFullBackup(viewModel: AutoSmsViewModel) {
    var json by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    SectionTitle("All-in-one backup")
    TaggedField(json, { json = it }, "Full backup JSON", "full_backup_json", singleLine = false, minLines = 3)
    ButtonRow {
        TaggedButton("Export full backup", "export_full") {
            viewModel.exportAllInOneBackup { json = it }
        }
        TaggedOutlinedButton("Restore full backup", "restore_full") {
            viewModel.restoreAllInOneBackup(json) { message = it.message }
        }
    }
    TaggedOutlinedButton("Restore latest auto-backup", "restore_latest") {
        viewModel.restoreFromLatestAutoBackup { message = it.message }
    }
    ResultText(message)
}
