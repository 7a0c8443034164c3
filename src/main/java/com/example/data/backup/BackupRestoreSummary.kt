/*
 * Result record: a success flag, a message, per-kind counts defaulting to zero, and a creation
 * timestamp in epoch milliseconds.
 */
package com.example.data.backup

data class BackupRestoreSummary(
    val success: Boolean,
    val message: String,
    val usersCount: Int = 0,
    val couponsCount: Int = 0,
    val codesCount: Int = 0,
    val logsCount: Int = 0,
    val numbersCount: Int = 0,
    val templatesCount: Int = 0,
    val timestamp: Long = System.currentTimeMillis()
)
