package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * When no flag is given, an entry is treated as a blacklist entry, and addedAt defaults to the
 * moment the object is created, not the moment it is inserted.
 */
@Entity(tableName = "blocked_numbers")
data class BlockedNumberEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val phoneNumber: String,
    val name: String? = null,
    val isBlacklist: Boolean = true,
    val addedAt: Long = System.currentTimeMillis()
)
