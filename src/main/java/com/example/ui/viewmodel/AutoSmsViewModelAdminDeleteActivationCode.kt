package com.example.ui.viewmodel

import com.example.data.sync.GlobalRegistrationSyncManager

suspend fun AutoSmsViewModel.adminDeleteActivationCode(code: String) {
        val cleanCode = code.trim().uppercase()
        // Delete locally first
        dao.deleteActivationCode(cleanCode)
        // Then delete from the cloud
        GlobalRegistrationSyncManager.deleteActivationCodeFromCloud(context, cleanCode)
        emitMessage("Activation Code $cleanCode deleted from database and cloud")
    }
