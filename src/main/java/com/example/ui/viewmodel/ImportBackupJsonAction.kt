/*
 * Restores settings and rules from a backup JSON string. Moshi parses it into BackupData, then the
 * preference values are written through the view model's prefs, and then each template and each
 * listed number is inserted through the DAO. A null parse or any thrown exception ends with an
 * error message instead. Because prefs are written first, a failure during the inserts leaves the
 * earlier writes in place.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.db.BlockedNumberEntity
import com.example.data.db.SmsTemplateEntity
import com.example.data.model.BackupData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

internal class ImportBackupJsonAction(
    private val viewModel: AutoSmsViewModel,
    private val jsonString: String
) {
    suspend fun run() {
        try {
            // KotlinJsonAdapterFactory lets Moshi build BackupData by reflection over its Kotlin
            // constructor, including default parameter values.
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
            val adapter: JsonAdapter<BackupData> = moshi.adapter(BackupData::class.java)
            // fromJson yields null for a literal JSON null; malformed input throws instead and
            // lands in the catch below.
            val parsed = adapter.fromJson(jsonString) ?: run {
                viewModel.emitMessage("Invalid backup JSON format")
                return
            }
            
            // Import prefs
            viewModel.prefs.setAutoSmsEnabled(parsed.autoSmsEnabled)
            viewModel.prefs.setReplyOnIncoming(parsed.replyOnIncoming)
            viewModel.prefs.setReplyOnMissed(parsed.replyOnMissed)
            viewModel.prefs.setReplyOnRejected(parsed.replyOnRejected)
            viewModel.prefs.setCooldownMinutes(parsed.cooldownMinutes)
            viewModel.prefs.setActiveSmsTemplate(parsed.activeTemplate)
            
            // Import templates
            parsed.templates.forEach { template ->
                viewModel.dao.insertTemplate(
                    SmsTemplateEntity(
                        title = template.title,
                        messageText = template.messageText,
                        category = template.category
                    )
                )
            }
            
            // Import blacklist & whitelist
            parsed.blockedNumbers.forEach { blocked ->
                viewModel.dao.insertNumber(
                    BlockedNumberEntity(
                        phoneNumber = blocked.phoneNumber,
                        name = blocked.name,
                        isBlacklist = blocked.isBlacklist
                    )
                )
            }
            
            viewModel.emitMessage("Backup settings & rules imported successfully!")
        } catch (e: Exception) {
            Log.e("AutoSmsViewModel", "Import failed", e)
            // localizedMessage can be null, which the string template prints as "null".
            viewModel.emitMessage("Failed to import backup: ${e.localizedMessage}")
        }
    }
}
