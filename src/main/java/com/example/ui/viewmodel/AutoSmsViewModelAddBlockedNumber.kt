/*
 * Checks a phone number, saves it as a blacklist or whitelist entry through the dao, and reports
 * success or rejection with emitMessage.
 */
package com.example.ui.viewmodel

import com.example.data.db.BlockedNumberEntity

suspend fun AutoSmsViewModel.addBlockedNumberBody(number: String, name: String?, isBlacklist: Boolean) {
        if (number.isBlank()) {
            emitMessage("Please enter a valid phone number")
            return
        }
        // The number is stored trimmed, and a blank name is stored as null.
        val entity = BlockedNumberEntity(
            phoneNumber = number.trim(),
            name = name?.takeIf { it.isNotBlank() },
            isBlacklist = isBlacklist
        )
        dao.insertNumber(entity)
        val typeStr = if (isBlacklist) "Blacklist" else "Whitelist"
        emitMessage("Added $number to $typeStr")
    }
