/*
 * Logs a user in from an email and password and reports the outcome through a callback, using the
 * view model's dao and prefs. The email is trimmed and lower-cased and the password is trimmed.
 * Passwords are stored in the salted form that hashPassword builds. passwordMatches checks one by
 * deriving the key again with the stored salt. An admin email with a built-in password and no
 * local account gets a new account, a session and a push to the cloud. Every other login needs a
 * local user whose stored password matches.
 */
package com.example.ui.viewmodel

import com.example.data.db.UserEntity
import com.example.data.sync.GlobalRegistrationSyncManager
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Stores a password as "pbkdf2:salt:hash" (PBKDF2-HMAC-SHA256, Base64), never as plain text. */
internal fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
    // The key is 256 bits from 120,000 iterations. The salt is 16 random bytes unless the caller
    // passes one, which passwordMatches does to rebuild a stored hash.
    val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 120_000, 256)).encoded
    val b64 = Base64.getEncoder()
    return "pbkdf2:${b64.encodeToString(salt)}:${b64.encodeToString(key)}"
}

/** Checks a password against a stored hash; a value stored before hashing is compared as it was. */
internal fun passwordMatches(password: String, stored: String): Boolean {
    // Base64 output never contains ':', so a string built by hashPassword always splits into
    // exactly three parts.
    val parts = stored.split(":")
    if (parts.size != 3 || parts[0] != "pbkdf2") return stored == password
    val expected = hashPassword(password, Base64.getDecoder().decode(parts[1]))
    // The whole "pbkdf2:salt:hash" string is rebuilt with the stored salt, and every byte is
    // compared with MessageDigest.isEqual. A match needs the same salt and the same derived key.
    return MessageDigest.isEqual(expected.toByteArray(), stored.toByteArray())
}

internal suspend fun AutoSmsViewModel.loginUserBody(email: String, password: String, onResult: (Boolean, String) -> Unit) {
    val cleanEmail = email.trim().lowercase()
    // Because the password is trimmed here, a typed password with leading or trailing spaces is
    // checked without them.
    val cleanPassword = password.trim()

    if (cleanEmail.isBlank() || cleanPassword.isBlank()) {
        onResult(false, "Please enter both email and password")
        return
    }

    // isAdmin also sets the session's admin flag and picks the success message in the local-login
    // branch below.
    val isAdmin = isAdminEmail(cleanEmail)

    // Built-in admin passwords only while the admin account is missing here: it is then created
    if (isAdmin && (cleanPassword == "ADMIN_PASSWORD_PLACEHOLDER" || cleanPassword == "admin" || cleanPassword == "123456") && dao.getUserByEmail(cleanEmail) == null) {
        var adminUser = dao.getUserByEmail(cleanEmail)
        if (adminUser == null) {
            // The expiry is ten years from now, 10 × 365 × 24 × 60 × 60 × 1000 = 315,360,000,000
            // ms, with leap days ignored.
            adminUser = UserEntity(
                email = cleanEmail,
                name = if (cleanEmail.contains("harlow")) "Harlow Admin" else "Admin Quinn",
                phone = "+15550100000",
                passwordHash = hashPassword(cleanPassword),
                isServiceActive = true,
                isSubscribed = true,
                subscriptionStartedAt = System.currentTimeMillis(),
                subscriptionExpiryAt = System.currentTimeMillis() + (10L * 365L * 24L * 60L * 60L * 1000L)
            )
            dao.insertUser(adminUser)
        }

        // Set session immediately
        prefs.setLoggedInSession(cleanEmail, adminUser.name, adminUser.phone, true)

        // Push the admin user to the cloud
        GlobalRegistrationSyncManager.pushUserToCloud(adminUser)

        onResult(true, "Logged in as Admin successfully!")
        return
    }

    // Local login verification
    val user = dao.getUserByEmail(cleanEmail)
    // A missing user and a wrong password both get the same failure message.
    if (user != null && passwordMatches(cleanPassword, user.passwordHash)) {
        prefs.setLoggedInSession(user.email, user.name, user.phone, isAdmin)
        onResult(true, if (isAdmin) "Logged in as Admin successfully!" else "Logged in successfully!")
    } else {
        onResult(false, "Invalid email or password")
    }
}
