/*
 * Deletes an activation code, trimmed and uppercased, from the local database and then from the
 * cloud, and announces it.
 */
package com.example.ui.viewmodel

import com.example.data.sync.deleteActivationCodeFromCloud

suspend fun AutoSmsViewModel.runAdminDeleteActivationCode(code: String) {
        val cleanCode = code.trim().uppercase()
        // Delete locally first
        dao.deleteActivationCode(cleanCode)
        // Then delete from the cloud
        deleteActivationCodeFromCloud(cleanCode, context)
        emitMessage("Activation Code $cleanCode deleted from database and cloud")
    }
