/*
 * Room row for the schedule table; by default it is a disabled entry from 09:00 to 17:00 on the
 * comma-separated days 1 through 5.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "schedule")
data class ScheduleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "Office Hours",
    val enabled: Boolean = false,
    val startTime: String = "09:00", // HH:mm
    val endTime: String = "17:00", // HH:mm
    val daysOfWeek: String = "1,2,3,4,5",
    val scheduleType: String = "WEEKDAYS"
)
