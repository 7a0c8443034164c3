/*
 * Groups the auto-reply switches, cooldown, active template, templates and number lists into one
 * record stamped with an export time.
 */
package com.example.data.model

data class BackupData(
    val exportDate: Long,
    val autoSmsEnabled: Boolean,
    val replyOnIncoming: Boolean,
    val replyOnMissed: Boolean,
    val replyOnRejected: Boolean,
    val cooldownMinutes: Int,
    val activeTemplate: String,
    val templates: List<BackupTemplate>,
    val blockedNumbers: List<BackupNumber>
)
