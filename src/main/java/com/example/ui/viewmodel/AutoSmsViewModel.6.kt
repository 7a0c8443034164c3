package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.db.ActivationCodeEntity
import com.example.data.db.AppDatabase
import com.example.data.db.AutoSmsDao
import com.example.data.db.CouponEntity
import com.example.data.db.UserEntity
import com.example.data.preferences.AppPreferencesRepository
import com.example.data.sync.GlobalRegistrationSyncManager

class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    private val prefs = AppPreferencesRepository(application)
    private val dao: AutoSmsDao = AppDatabase.getDatabase(application).autoSmsDao()

    /**
     * Seeds templates, admin accounts, coupons and activation codes.
     */
    private suspend fun seedInitialData() {
        // Seed Templates
        seedInitialTemplatesIfEmpty()

        // Seed Initial Admin Accounts
        val admins = listOf(
            "owner.alpha@mail.example",
            "owner.beta@mail.example"
        )
        for (adminEmail in admins) {
            val existingAdmin = dao.getUserByEmail(adminEmail)
            val adminDefault = UserEntity(
                email = adminEmail,
                name = if (adminEmail.contains("beta")) "Beta Admin" else "Admin Alpha",
                phone = "+15550100000",
                password = "ADMIN_PASSWORD_PLACEHOLDER",
                hasSubscribed = true,
                isVerified = true,
                registrationDateMillis = System.currentTimeMillis(),
                trialStartTimeMillis = System.currentTimeMillis() + (10L * 365 * 24 * 60 * 60 * 1000) // 10 years default
            )
            if (existingAdmin == null) {
                dao.insertUser(adminDefault)
            }
            // Push the admin account to the global registries
            GlobalRegistrationSyncManager.pushUserRegistration(context, adminDefault)
            GlobalRegistrationSyncManager.pushUserToCloud(adminDefault)
        }
        syncGlobalRegistrations()

        // Seed Default Coupons
        val defaultCoupon = dao.getCouponByCode("SAVE500")
        if (defaultCoupon == null) {
            dao.insertCoupon(CouponEntity(code = "SAVE500", discountPercent = 500))
            dao.insertCoupon(CouponEntity(code = "SPECIAL300", discountPercent = 300))
            dao.insertCoupon(CouponEntity(code = "PRO1000", discountPercent = 1000))
        }

        // Seed Default Activation Codes valid for 365 days
        val universalCodes = listOf("PRO365", "VIP365", "ADMIN365", "FREE365", "AUTOSMS365", "1YEARPRO")
        for (code in universalCodes) {
            val existing = dao.getActivationCode(code)
            if (existing == null) {
                val codeRecord = ActivationCodeEntity(
                    code = code,
                    validDays = 365,
                    isRedeemed = false
                )
                dao.insertActivationCode(codeRecord)
                // Sync the new activation code to the cloud registry
                GlobalRegistrationSyncManager.pushActivationCodeToCloud(codeRecord)
                GlobalRegistrationSyncManager.pushActivationCodeRedemption(context, codeRecord)
            }
        }

        // Remove the default test user and end its session if it is logged in
        val defaultTestEmail = "user@autosms.com"
        dao.deleteUserByEmail(defaultTestEmail)
        val currentLoginEmail = prefs.loggedInEmail.value
        if (currentLoginEmail == defaultTestEmail) {
            prefs.clearSession()
        }
    }
}
