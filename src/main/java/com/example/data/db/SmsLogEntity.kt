/*
 * Room row for the sms_logs table recording a message's number, body, status and trigger; the two
 * enum fields need Room type converters, and simSlotUsed defaults to -1.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType

@Entity(tableName = "sms_logs")
data class SmsLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phoneNumber: String,
    val callerName: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val status: SmsStatus,
    val messageBody: String,
    val simSlotUsed: Int = -1,
    val triggerType: SmsTriggerType,
    val errorMessage: String? = null
)
