/*
 * Room type converters store the SmsStatus and SmsTriggerType enums as their constant names in
 * text columns and read them back.
 */
package com.example.data.db

import androidx.room.TypeConverter
import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType

class Converters {
    @TypeConverter
    fun fromSmsStatus(status: SmsStatus): String = status.name

    @TypeConverter
    fun toSmsStatus(value: String): SmsStatus {
        // A stored name that matches no constant falls back to PENDING instead of throwing.
        return try { SmsStatus.valueOf(value) } catch (e: Exception) { SmsStatus.PENDING }
    }

    @TypeConverter
    fun fromSmsTriggerType(type: SmsTriggerType): String = type.name

    @TypeConverter
    fun toSmsTriggerType(value: String): SmsTriggerType {
        // Likewise falls back to INCOMING_CALL.
        return try { SmsTriggerType.valueOf(value) } catch (e: Exception) { SmsTriggerType.INCOMING_CALL }
    }
}
