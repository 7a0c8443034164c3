/*
 * Saves an SMS template after rejecting a blank title or text, then confirms with emitMessage.
 */
package com.example.ui.viewmodel

import com.example.data.db.SmsTemplateEntity

suspend fun AutoSmsViewModel.addTemplateBody(title: String, text: String, category: String) {
        if (title.isBlank() || text.isBlank()) {
            emitMessage("Title and message text cannot be empty")
            return
        }
        // The category is stored as given, with no trimming or blank check.
        val entity = SmsTemplateEntity(
            title = title.trim(),
            messageText = text.trim(),
            category = category
        )
        dao.insertTemplate(entity)
        emitMessage("Template created")
    }
