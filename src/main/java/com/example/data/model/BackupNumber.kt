/*
 * A backed-up phone number; isBlacklist picks its list, and name may be null.
 */
package com.example.data.model

data class BackupNumber(
    val phoneNumber: String,
    val name: String?,
    val isBlacklist: Boolean
)
