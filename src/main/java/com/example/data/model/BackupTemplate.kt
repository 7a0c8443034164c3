/*
 * A backed-up message template whose category is kept as a plain String.
 */
package com.example.data.model

data class BackupTemplate(
    val title: String,
    val messageText: String,
    val category: String
)
