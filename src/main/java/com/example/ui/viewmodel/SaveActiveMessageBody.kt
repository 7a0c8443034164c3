/*
 * Saves the active SMS text to preferences and mirrors it into the selected template, creating
 * that template when none is selected.
 */
package com.example.ui.viewmodel

import com.example.data.db.SmsTemplateEntity

suspend fun AutoSmsViewModel.saveActiveMessageBody(text: String) {
    if (text.isBlank()) {
        emitMessage("Active SMS message cannot be empty")
        return
    }
    val trimmed = text.trim()
    prefs.setActiveSmsTemplate(trimmed)
    // The selected template gets the trimmed text. If there is none, a new selected Custom
    // template titled Active Auto Reply is inserted.
    val currentSelected = dao.getSelectedTemplate()
    if (currentSelected == null) {
        dao.insertTemplate(
            SmsTemplateEntity(
                title = "Active Auto Reply",
                messageText = trimmed,
                category = "Custom",
                isSelected = true
            )
        )
    } else {
        dao.updateTemplate(currentSelected.copy(messageText = trimmed))
    }
    emitMessage("Active text message saved permanently!")
}
