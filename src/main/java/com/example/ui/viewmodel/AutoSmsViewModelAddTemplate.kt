package com.example.ui.viewmodel

suspend fun AutoSmsViewModel.addTemplate(title: String, text: String, category: String) {
        if (title.isBlank() || text.isBlank()) {
            emitMessage("Title and message text cannot be empty")
            return
        }
        val entity = com.example.data.db.SmsTemplateEntity(
            title = title.trim(),
            text = text.trim(),
            category = category
        )
        dao.insertTemplate(entity)
        emitMessage("Template created")
    }
