package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "templates")
data class SmsTemplateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val messageText: String,
    val category: String = "Personal",
    val isSelected: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
