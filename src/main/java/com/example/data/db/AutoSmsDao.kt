/*
 * Declares Room queries for one database covering phone numbers, message templates, message logs,
 * a single schedule row, users, coupons and activation codes. Queries returning Flow re-emit
 * whenever their table changes, while suspend calls give one-shot reads and writes. The log
 * queries share two rules: counts and the last-send lookup consider only status 'REPLIED', and
 * time filters use an inclusive lower bound. The schedule is always read at id 1, and
 * setSelectedTemplate leaves at most one template flagged as selected. Inserts replace on a
 * primary-key conflict, so they also overwrite existing rows.
 */
package com.example.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AutoSmsDao {
    // --- BlockedNumbers ---
    @Query("SELECT * FROM blocked_numbers ORDER BY timestamp DESC")
    fun getAllNumbers(): Flow<List<BlockedNumberEntity>>

    /**
     * Splits the table by isBlacklist; passing false yields the same rows that
     * countWhitelistNumbers counts.
     */
    @Query("SELECT * FROM blocked_numbers WHERE isBlacklist = :isBlacklist ORDER BY timestamp DESC")
    fun getNumbersFiltered(isBlacklist: Boolean): Flow<List<BlockedNumberEntity>>

    /**
     * Returns null when the number is absent; if several rows share it, which one comes back is
     * unspecified because no order is given.
     */
    @Query("SELECT * FROM blocked_numbers WHERE phoneNumber = :phoneNumber LIMIT 1")
    suspend fun findNumberByPhone(phoneNumber: String): BlockedNumberEntity?

    @Query("SELECT COUNT(*) FROM blocked_numbers WHERE isBlacklist = 0")
    suspend fun countWhitelistNumbers(): Int

    /**
     * REPLACE deletes any row with the same primary key and inserts this one, so an existing id is
     * overwritten; the Long returned is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNumber(number: BlockedNumberEntity): Long

    @Query("DELETE FROM blocked_numbers WHERE id = :id")
    suspend fun deleteNumber(id: Long)

    // --- SMS Templates ---
    @Query("SELECT * FROM sms_templates ORDER BY name ASC")
    fun getAllTemplates(): Flow<List<SmsTemplateEntity>>

    /**
     * Unordered, unlike getAllTemplates, and read once rather than observed.
     */
    @Query("SELECT * FROM sms_templates")
    suspend fun getAllTemplatesSync(): List<SmsTemplateEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplate(template: SmsTemplateEntity): Long

    /**
     * Matches on primary key and changes nothing if no row has that key.
     */
    @Update
    suspend fun updateTemplate(template: SmsTemplateEntity)

    @Query("DELETE FROM sms_templates WHERE id = :id")
    suspend fun deleteTemplate(id: Long)

    /**
     * Returns null when nothing is selected; setSelectedTemplate below rewrites every row and
     * flags only the matching id, so an unknown id clears the selection.
     */
    @Query("SELECT * FROM sms_templates WHERE isSelected = 1 LIMIT 1")
    suspend fun getSelectedTemplate(): SmsTemplateEntity?

    @Query("UPDATE sms_templates SET isSelected = CASE WHEN id = :selectedId THEN 1 ELSE 0 END")
    suspend fun setSelectedTemplate(selectedId: Long)

    // --- SMS Logs ---
    @Query("SELECT * FROM sms_logs ORDER BY timestamp DESC")
    fun getAllSmsLogs(): Flow<List<SmsLogEntity>>

    /**
     * The bound is inclusive, so a log stamped exactly at sinceTimestamp is included.
     */
    @Query("SELECT * FROM sms_logs WHERE timestamp >= :sinceTimestamp ORDER BY timestamp DESC")
    fun getSmsLogsSince(sinceTimestamp: Long): Flow<List<SmsLogEntity>>

    /**
     * Rows with any other status are ignored; for example, sinceTimestamp = now minus 86,400,000
     * counts the REPLIED logs of the last 24 hours.
     */
    @Query("SELECT COUNT(*) FROM sms_logs WHERE status = 'REPLIED' AND timestamp >= :sinceTimestamp")
    suspend fun countSmsSentTotalSince(sinceTimestamp: Long): Int

    /**
     * Uses the same REPLIED and inclusive time filter as the total count, narrowed to rows whose
     * fromNumber equals phoneNumber.
     */
    @Query("SELECT COUNT(*) FROM sms_logs WHERE status = 'REPLIED' AND fromNumber = :phoneNumber AND timestamp >= :sinceTimestamp")
    suspend fun countSmsSentToNumberSince(phoneNumber: String, sinceTimestamp: Long): Int

    /**
     * MAX over no matching rows yields SQL NULL, returned here as null, so callers must handle a
     * number that has no REPLIED log.
     */
    @Query("SELECT MAX(timestamp) FROM sms_logs WHERE fromNumber = :phoneNumber AND status = 'REPLIED'")
    suspend fun getLastSmsTimestampForNumber(phoneNumber: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSmsLog(log: SmsLogEntity): Long

    @Query("DELETE FROM sms_logs WHERE id = :logId")
    suspend fun deleteSmsLog(logId: Long)

    /**
     * Removes every log with no filter; the count queries then return 0 until new logs arrive.
     */
    @Query("DELETE FROM sms_logs")
    suspend fun clearAllSmsLogs()

    // --- Schedules ---
    @Query("SELECT * FROM sms_schedules WHERE id = 1 LIMIT 1")
    fun getSchedule(): Flow<ScheduleEntity?>

    /**
     * Reads the same fixed id 1 as getSchedule; saveSchedule overwrites this row only when the
     * saved entity's id is 1.
     */
    @Query("SELECT * FROM sms_schedules WHERE id = 1 LIMIT 1")
    suspend fun getScheduleSync(): ScheduleEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSchedule(schedule: ScheduleEntity)

    // --- User Subscriptions ---
    @Query("SELECT * FROM users WHERE email = :email LIMIT 1")
    suspend fun getUserByEmail(email: String): UserEntity?

    @Query("SELECT * FROM users WHERE email = :email LIMIT 1")
    fun getUserByEmailFlow(email: String): Flow<UserEntity?>

    @Query("SELECT * FROM users ORDER BY email ASC")
    fun getAllUsersFlow(): Flow<List<UserEntity>>

    /**
     * Unordered, one-shot read of every user.
     */
    @Query("SELECT * FROM users")
    suspend fun getAllUsersSync(): List<UserEntity>

    /**
     * Replaces a conflicting row wholesale, unlike the single-column updates below.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: UserEntity)

    @Update
    suspend fun updateUser(user: UserEntity)

    @Query("DELETE FROM users WHERE email = :email")
    suspend fun deleteUserByEmail(email: String)

    /**
     * Changes only isServiceActive; an unknown email matches no row and nothing happens.
     */
    @Query("UPDATE users SET isServiceActive = :isActive WHERE email = :email")
    suspend fun setUserServiceActive(email: String, isActive: Boolean)

    /**
     * Writes both times in one statement; the expiry is supplied by the caller, not computed here.
     */
    @Query("UPDATE users SET subscriptionStartTime = :startTime, expiryTimestamp = :expiryTime WHERE email = :email")
    suspend fun activateUserSubscription(email: String, startTime: Long, expiryTime: Long)

    // --- Coupons ---
    @Query("SELECT * FROM coupons ORDER BY createdAt DESC")
    fun getAllCouponsFlow(): Flow<List<CouponEntity>>

    /**
     * Returns null when no coupon has this code.
     */
    @Query("SELECT * FROM coupons WHERE code = :code LIMIT 1")
    suspend fun getCouponByCode(code: String): CouponEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCoupon(coupon: CouponEntity)

    @Query("DELETE FROM coupons WHERE code = :code")
    suspend fun deleteCoupon(code: String)

    // --- Activation Codes ---
    @Query("SELECT * FROM activation_codes WHERE code = :code LIMIT 1")
    suspend fun getActivationCode(code: String): ActivationCodeEntity?

    @Query("SELECT * FROM activation_codes")
    fun getAllActivationCodesFlow(): Flow<List<ActivationCodeEntity>>

    /**
     * Removes only codes with isUsed set; unused codes remain.
     */
    @Query("DELETE FROM activation_codes WHERE isUsed = 1")
    suspend fun deleteUsedActivationCodes()

    @Query("DELETE FROM activation_codes WHERE code = :code")
    suspend fun deleteActivationCode(code: String)

    /**
     * REPLACE means inserting a code that already exists resets all its fields, including isUsed,
     * to the values passed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertActivationCode(code: ActivationCodeEntity)

    /**
     * Matches on code, the primary key, so the code text itself cannot be changed this way.
     */
    @Update
    suspend fun updateActivationCode(code: ActivationCodeEntity)
}
