/*
 * Room row in activation_codes keyed by the code text; by default it lasts 365 days, is unused,
 * has no email and is stamped with its creation time.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "activation_codes")
data class ActivationCodeEntity(
    @PrimaryKey val code: String,
    val durationDays: Int = 365,
    val isUsed: Boolean = false,
    val usedByEmail: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
