package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import com.example.data.db.ScheduleEntity
import com.example.data.model.SimChoice
import com.example.ui.viewmodel.AutoSmsViewModel

@Composable
fun SettingsScreen(viewModel: AutoSmsViewModel, modifier: Modifier = Modifier) {
    ScreenColumn(modifier) {
        ScreenTitle("Settings")
        ReplySettings(viewModel)
        ScheduleSettings(viewModel)
        NumberListSettings(viewModel)
        BackupSettings(viewModel)
    }
}

@Composable
private fun ReplySettings(viewModel: AutoSmsViewModel) {
    val prefs = viewModel.prefs
    val replyIncoming by prefs.replyOnIncoming.collectAsState()
    val replyMissed by prefs.replyOnMissed.collectAsState()
    val replyRejected by prefs.replyOnRejected.collectAsState()
    val simSlot by prefs.simSlot.collectAsState()
    val cooldownPref by prefs.cooldownMinutes.collectAsState()
    val maxCallerPref by prefs.maxSmsPerCaller.collectAsState()
    val maxHourPref by prefs.maxSmsPerHour.collectAsState()
    val maxDayPref by prefs.maxSmsPerDay.collectAsState()
    val websitePref by prefs.websiteUrl.collectAsState()
    val phonePref by prefs.userPhone.collectAsState()
    val emailPref by prefs.userEmail.collectAsState()
    val locationPref by prefs.locationLink.collectAsState()

    var cooldown by remember(cooldownPref) { mutableStateOf(cooldownPref.toString()) }
    var maxCaller by remember(maxCallerPref) { mutableStateOf(maxCallerPref.toString()) }
    var maxHour by remember(maxHourPref) { mutableStateOf(maxHourPref.toString()) }
    var maxDay by remember(maxDayPref) { mutableStateOf(maxDayPref.toString()) }
    var website by remember(websitePref) { mutableStateOf(websitePref) }
    var phone by remember(phonePref) { mutableStateOf(phonePref) }
    var email by remember(emailPref) { mutableStateOf(emailPref) }
    var location by remember(locationPref) { mutableStateOf(locationPref) }

    SectionTitle("Reply on")
    LabeledSwitch("Incoming (answered) calls", replyIncoming, "reply_incoming") { prefs.setReplyOnIncoming(it) }
    LabeledSwitch("Missed calls", replyMissed, "reply_missed") { prefs.setReplyOnMissed(it) }
    LabeledSwitch("Rejected calls", replyRejected, "reply_rejected") { prefs.setReplyOnRejected(it) }

    SectionTitle("SIM")
    SimChoice.entries.forEach { choice ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = simSlot == choice.slotIndex, role = Role.RadioButton) {
                    prefs.setSimSlot(choice.slotIndex)
                }
                .testTag("sim_${choice.name.lowercase()}"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = simSlot == choice.slotIndex, onClick = null)
            Text(choice.displayName)
        }
    }

    SectionTitle("Limits")
    TaggedField(cooldown, { cooldown = it }, "Cooldown (minutes)", "cooldown",
        keyboardType = KeyboardType.Number, supportingText = "0 = off, -1 = never repeat")
    TaggedField(maxCaller, { maxCaller = it }, "Max SMS per caller", "max_caller", keyboardType = KeyboardType.Number)
    TaggedField(maxHour, { maxHour = it }, "Max SMS per hour", "max_hour", keyboardType = KeyboardType.Number)
    TaggedField(maxDay, { maxDay = it }, "Max SMS per day", "max_day", keyboardType = KeyboardType.Number)

    SectionTitle("Custom links")
    TaggedField(website, { website = it }, "Website", "link_website", keyboardType = KeyboardType.Uri)
    TaggedField(phone, { phone = it }, "Phone", "link_phone", keyboardType = KeyboardType.Phone)
    TaggedField(email, { email = it }, "Email", "link_email", keyboardType = KeyboardType.Email)
    TaggedField(location, { location = it }, "Location link", "link_location", keyboardType = KeyboardType.Uri)

    TaggedButton("Save settings", "save_settings") {
        // Fields that are not integers are ignored (the stored value is kept).
        cooldown.trim().toIntOrNull()?.let { prefs.setCooldownMinutes(it) }
        prefs.setRateLimits(
            maxCaller.trim().toIntOrNull() ?: maxCallerPref,
            maxHour.trim().toIntOrNull() ?: maxHourPref,
            maxDay.trim().toIntOrNull() ?: maxDayPref
        )
        prefs.setCustomLinks(website.trim(), phone.trim(), email.trim(), location.trim())
    }
}

@Composable
private fun ScheduleSettings(viewModel: AutoSmsViewModel) {
    val schedule by viewModel.schedule.collectAsState()
    val current = schedule ?: ScheduleEntity(id = 1)
    var enabled by remember(schedule) { mutableStateOf(current.enabled) }
    var start by remember(schedule) { mutableStateOf(current.startTime) }
    var end by remember(schedule) { mutableStateOf(current.endTime) }
    var days by remember(schedule) { mutableStateOf(current.daysOfWeek) }

    SectionTitle("Office hours")
    LabeledSwitch("Only reply within office hours", enabled, "schedule_enabled") { enabled = it }
    TaggedField(start, { start = it }, "Start (HH:mm)", "schedule_start")
    TaggedField(end, { end = it }, "End (HH:mm)", "schedule_end")
    TaggedField(days, { days = it }, "Days", "schedule_days", supportingText = "e.g. 1,2,3,4,5 (Monday=1 … Sunday=7)")
    TaggedButton("Save schedule", "save_schedule") {
        val cleanDays = days.split(',').map { it.trim() }.filter { it.isNotEmpty() }.joinToString(",")
        viewModel.saveSchedule(
            (schedule ?: ScheduleEntity(id = 1)).copy(
                enabled = enabled,
                startTime = start.trim(),
                endTime = end.trim(),
                daysOfWeek = cleanDays
            )
        )
    }
}

@Composable
private fun NumberListSettings(viewModel: AutoSmsViewModel) {
    val numbers by viewModel.blockedNumbers.collectAsState()
    var number by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }

    SectionTitle("Blacklist / whitelist")
    TaggedField(number, { number = it }, "Phone number", "list_number", keyboardType = KeyboardType.Phone)
    TaggedField(name, { name = it }, "Name (optional)", "list_name")
    ButtonRow {
        TaggedButton("Add to blacklist", "add_blacklist") {
            viewModel.addBlockedNumber(number.trim(), name.trim().ifBlank { null }, true)
            number = ""; name = ""
        }
        TaggedOutlinedButton("Add to whitelist", "add_whitelist") {
            viewModel.addBlockedNumber(number.trim(), name.trim().ifBlank { null }, false)
            number = ""; name = ""
        }
    }
    if (numbers.isEmpty()) Text("No numbers in the lists")
    numbers.forEach { entry ->
        InfoCard {
            Text(entry.phoneNumber, style = MaterialTheme.typography.titleSmall)
            entry.name?.takeIf { it.isNotBlank() }?.let { Text(it) }
            Text(if (entry.isBlacklist) "Blacklist" else "Whitelist", style = MaterialTheme.typography.labelMedium)
            TaggedOutlinedButton("Delete", "delete_number_${entry.id}") { viewModel.deleteNumber(entry.id) }
        }
    }
}

@Composable
private fun BackupSettings(viewModel: AutoSmsViewModel) {
    var json by remember { mutableStateOf("") }

    SectionTitle("Settings backup")
    Text("Export, copy the JSON below, or paste a JSON and import it.", style = MaterialTheme.typography.bodySmall)
    TaggedField(json, { json = it }, "Settings JSON", "settings_json", singleLine = false, minLines = 3)
    ButtonRow {
        TaggedButton("Export settings", "export_settings") { json = viewModel.exportBackupJson() }
        TaggedOutlinedButton("Import settings", "import_settings") { viewModel.importBackupJson(json) }
    }
}
