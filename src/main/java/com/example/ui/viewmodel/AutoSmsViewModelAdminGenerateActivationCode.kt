/*
 * Builds an activation code from the admin's typed code or, when that is blank, from random
 * characters retried until the local database has no such code. It then stores the code with a day
 * count, pushes it to the cloud, and reports it by message and finally through onGenerated.
 */
package com.example.ui.viewmodel

import com.example.data.db.ActivationCodeEntity
import com.example.data.sync.GlobalRegistrationSyncManager
import com.example.data.sync.GlobalRegistrationSyncManagerPushActivationCodeToCloudAction
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AutoSmsViewModel.runAdminGenerateActivationCode(
    customCode: String,
    months: Int,
    onGenerated: (String) -> Unit
) {
    // Dashes and spaces are removed, so "ab-12 cd" becomes "AB12CD".
    val cleanCustom = customCode.trim().replace("-", "").replace(" ", "").uppercase()

    val codeToUse = if (cleanCustom.isNotBlank()) {
        cleanCustom
    } else {
        // The alphabet leaves out I, O, 0 and 1.
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val secureRandom = SecureRandom().asKotlinRandom()
        var randomCode: String
        // Generate random codes until one is found that does not exist yet
        if (months == 12) {
            do {
                randomCode = (1..8).map { chars.random(secureRandom) }.joinToString("")
            } while (dao.getActivationCode(randomCode) != null)
        } else {
            val monthLabel = "${months}M"
            // For months = 3 the label "3M" leaves a 4-character suffix, so the code has six
            // characters, such as "3MK7QX". A label of six or more characters still gets one
            // suffix character.
            val suffixLength = (6 - monthLabel.length).coerceAtLeast(1)
            do {
                val suffix = (1..suffixLength).map { chars.random(secureRandom) }.joinToString("")
                randomCode = "$monthLabel$suffix"
            } while (dao.getActivationCode(randomCode) != null)
        }
        randomCode
    }

    // For example, 3 months gives 90 days, but 12 months gives 365 days rather than 360.
    val days = if (months == 12) 365 else months * 30

    val codeEntity = ActivationCodeEntity(
        code = codeToUse,
        durationDays = days,
        isUsed = false
    )
    dao.insertActivationCode(codeEntity)

    // Sync the new code to the cloud
    withContext(Dispatchers.IO, GlobalRegistrationSyncManagerPushActivationCodeToCloudAction(codeEntity))
    GlobalRegistrationSyncManager.pushActivationCodeRedemption(context, codeEntity)

    val planText = if (months == 12) "12 Months (1 Year)" else "$months Month(s)"
    emitMessage("Generated Activation Code: $codeToUse ($planText - $days Days Plan)")
    onGenerated(codeToUse)
}
