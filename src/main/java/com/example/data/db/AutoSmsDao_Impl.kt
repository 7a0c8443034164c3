/*
 * Implements AutoSmsDao over a Room database, turning each DAO call into SQL against seven tables:
 * sms_logs, blocked_numbers, sms_templates, schedules, app_users, coupons and activation_codes.
 * Writes go through per-entity insert or update adapters, which bind entity fields to numbered
 * placeholders inside a write transaction opened by performSuspending. One-shot reads prepare a
 * statement, bind their arguments, step through the rows and build entities by column index. Every
 * read closes its statement in a finally block. Observable reads run the same work inside
 * createFlow, which reruns the query whenever one of the listed tables is written, so a collected
 * Flow picks up changes made through this database. A single Converters instance maps SmsStatus
 * and SmsTriggerType to and from text on both the write and the read path.
 */
package com.example.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.SmsStatus
import com.example.data.model.SmsTriggerType

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * The suppressions silence compiler warnings about the underscore-prefixed locals and reused
 * temporary names in the method bodies below. The class keeps one adapter per insert or update
 * shape and reuses it on every call.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_ELSE_IN_WHEN")
public class AutoSmsDao_Impl(
  private val db: RoomDatabase,
) : AutoSmsDao {
  /**
   * Shared by every adapter and reader in the class. Status and trigger type are stored as text,
   * so fromSmsStatus/fromSmsTriggerType on the write side and toSmsStatus/toSmsTriggerType on the
   * read side must round-trip, or rows written here will not read back as the same enum value.
   */
  private val converters: Converters = Converters()

  private val insertAdapterOfSmsLogEntity: EntityInsertAdapter<SmsLogEntity> = object :
      EntityInsertAdapter<SmsLogEntity>() {
    // The nullif(?, 0) wrapper writes a NULL id when the entity's id is 0, which lets the table
    // assign the key. Any other id is written as given, and OR REPLACE then overwrites the row
    // that already carries it. For example, id 0 adds a new log, while id 42 replaces log 42.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `sms_logs` (`id`,`phoneNumber`,`callerName`,`timestamp`,`status`,`messageBody`,`simSlotUsed`,`triggerType`,`errorMessage`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    // Values bind in the query's column order, so placeholders 1 to 9 follow id, phoneNumber,
    // callerName, timestamp, status, messageBody, simSlotUsed, triggerType and errorMessage.
    // Reordering one side without the other still binds every value, just into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: SmsLogEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.phoneNumber)
      // Nullable fields are bound as SQL NULL rather than as text, so readers can tell an absent
      // value from an empty string through isNull.
      val _tmpCallerName: String? = entity.callerName
      if (_tmpCallerName == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpCallerName)
      }
      statement.bindLong(4, entity.timestamp)
      // The status is stored as the converter's text. The DELIVERED filters in the count and
      // last-timestamp queries compare against exactly this stored text.
      val _tmp: String = converters.fromSmsStatus(entity.status)
      statement.bindText(5, _tmp)
      statement.bindText(6, entity.messageBody)
      // The Int slot is widened to Long for binding, and readers narrow it back with toInt.
      statement.bindLong(7, entity.simSlotUsed.toLong())
      val _tmp_1: String = converters.fromSmsTriggerType(entity.triggerType)
      statement.bindText(8, _tmp_1)
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpErrorMessage)
      }
    }
  }

  /**
   * blocked_numbers holds entries of both kinds, told apart only by the isBlacklist column. The
   * same nullif rule applies: an entity with id 0 gets a table-assigned key.
   */
  private val insertAdapterOfBlockedNumberEntity: EntityInsertAdapter<BlockedNumberEntity> = object :
      EntityInsertAdapter<BlockedNumberEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `blocked_numbers` (`id`,`phoneNumber`,`name`,`isBlacklist`,`addedAt`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BlockedNumberEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.phoneNumber)
      val _tmpName: String? = entity.name
      if (_tmpName == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpName)
      }
      // Booleans are stored as 1 or 0. Readers treat any nonzero value as true, while the filter
      // queries compare against a literal 1 or 0.
      val _tmp: Int = if (entity.isBlacklist) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      statement.bindLong(5, entity.addedAt)
    }
  }

  /**
   * isSelected is written exactly as the entity holds it. Inserting a template marked selected
   * therefore does not clear the flag on other templates; only setSelectedTemplate enforces a
   * single selection.
   */
  private val insertAdapterOfSmsTemplateEntity: EntityInsertAdapter<SmsTemplateEntity> = object :
      EntityInsertAdapter<SmsTemplateEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `sms_templates` (`id`,`title`,`messageText`,`category`,`isSelected`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SmsTemplateEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.messageText)
      statement.bindText(4, entity.category)
      val _tmp: Int = if (entity.isSelected) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      statement.bindLong(6, entity.createdAt)
    }
  }

  private val insertAdapterOfScheduleEntity: EntityInsertAdapter<ScheduleEntity> = object :
      EntityInsertAdapter<ScheduleEntity>() {
    // Unlike the other id-keyed inserts, the id is not wrapped in nullif and is written as given.
    // Saving a schedule with id 0 therefore stores, or replaces, the row whose id is 0 rather than
    // adding a new row.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `schedules` (`id`,`title`,`enabled`,`startTime`,`endTime`,`daysOfWeek`,`scheduleType`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ScheduleEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.title)
      val _tmp: Int = if (entity.enabled) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      statement.bindText(4, entity.startTime)
      statement.bindText(5, entity.endTime)
      statement.bindText(6, entity.daysOfWeek)
      statement.bindText(7, entity.scheduleType)
    }
  }

  /**
   * On a conflict, INSERT OR REPLACE swaps out the whole existing row, so every column takes the
   * new entity's value. A null subscription date in the entity clears a date that was already
   * stored.
   */
  private val insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity> = object :
      EntityInsertAdapter<UserEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `app_users` (`email`,`name`,`phone`,`passwordHash`,`registeredAt`,`trialExpiryAt`,`isServiceActive`,`isSubscribed`,`subscriptionStartedAt`,`subscriptionExpiryAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    // The ten placeholders follow the column list. passwordHash is stored exactly as the entity
    // carries it, with no transformation in this layer.
    protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
      statement.bindText(1, entity.email)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.phone)
      statement.bindText(4, entity.passwordHash)
      statement.bindLong(5, entity.registeredAt)
      statement.bindLong(6, entity.trialExpiryAt)
      val _tmp: Int = if (entity.isServiceActive) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      val _tmp_1: Int = if (entity.isSubscribed) 1 else 0
      statement.bindLong(8, _tmp_1.toLong())
      // Both subscription timestamps are nullable and bound as NULL when absent.
      // activateUserSubscription fills both of them in a single statement.
      val _tmpSubscriptionStartedAt: Long? = entity.subscriptionStartedAt
      if (_tmpSubscriptionStartedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpSubscriptionStartedAt)
      }
      val _tmpSubscriptionExpiryAt: Long? = entity.subscriptionExpiryAt
      if (_tmpSubscriptionExpiryAt == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpSubscriptionExpiryAt)
      }
    }
  }

  /**
   * Codes are written with their original case, while lookups and deletes compare UPPER of both
   * sides. If the code column uses SQLite's default case-sensitive comparison, two codes that
   * differ only in case can coexist as two rows, and getCouponByCode then returns whichever row
   * SQLite yields first.
   */
  private val insertAdapterOfCouponEntity: EntityInsertAdapter<CouponEntity> = object :
      EntityInsertAdapter<CouponEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `coupons` (`code`,`discountAmount`,`isActive`,`validFrom`,`validUntil`,`createdAt`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CouponEntity) {
      statement.bindText(1, entity.code)
      // discountAmount is an Int widened to Long here and narrowed back with toInt on read, so a
      // stored value outside the Int range would not read back unchanged.
      statement.bindLong(2, entity.discountAmount.toLong())
      val _tmp: Int = if (entity.isActive) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      statement.bindLong(4, entity.validFrom)
      statement.bindLong(5, entity.validUntil)
      statement.bindLong(6, entity.createdAt)
    }
  }

  private val insertAdapterOfActivationCodeEntity: EntityInsertAdapter<ActivationCodeEntity> =
      object : EntityInsertAdapter<ActivationCodeEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `activation_codes` (`code`,`durationDays`,`isUsed`,`usedByEmail`,`createdAt`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ActivationCodeEntity) {
      statement.bindText(1, entity.code)
      statement.bindLong(2, entity.durationDays.toLong())
      val _tmp: Int = if (entity.isUsed) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      // usedByEmail is nullable and is bound as NULL when the entity has none. The readers restore
      // it as null through isNull.
      val _tmpUsedByEmail: String? = entity.usedByEmail
      if (_tmpUsedByEmail == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpUsedByEmail)
      }
      statement.bindLong(5, entity.createdAt)
    }
  }

  /**
   * UPDATE OR ABORT aborts this statement on a constraint violation. The WHERE key comes from the
   * same entity, so a template whose id has no row updates nothing and raises no error.
   */
  private val updateAdapterOfSmsTemplateEntity: EntityDeleteOrUpdateAdapter<SmsTemplateEntity> =
      object : EntityDeleteOrUpdateAdapter<SmsTemplateEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `sms_templates` SET `id` = ?,`title` = ?,`messageText` = ?,`category` = ?,`isSelected` = ?,`createdAt` = ? WHERE `id` = ?"

    // entity.id is bound twice: at 1 for the SET list and at 7 for the WHERE clause. Because both
    // come from the same value, this update can never move a row to a different id.
    protected override fun bind(statement: SQLiteStatement, entity: SmsTemplateEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.messageText)
      statement.bindText(4, entity.category)
      val _tmp: Int = if (entity.isSelected) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      statement.bindLong(6, entity.createdAt)
      statement.bindLong(7, entity.id)
    }
  }

  /**
   * The WHERE clause compares email exactly, unlike the LOWER(email) lookups elsewhere. If the
   * stored email is in mixed case and the entity holds it in lower case, no row changes.
   */
  private val updateAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity> = object :
      EntityDeleteOrUpdateAdapter<UserEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `app_users` SET `email` = ?,`name` = ?,`phone` = ?,`passwordHash` = ?,`registeredAt` = ?,`trialExpiryAt` = ?,`isServiceActive` = ?,`isSubscribed` = ?,`subscriptionStartedAt` = ?,`subscriptionExpiryAt` = ? WHERE `email` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
      statement.bindText(1, entity.email)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.phone)
      statement.bindText(4, entity.passwordHash)
      statement.bindLong(5, entity.registeredAt)
      statement.bindLong(6, entity.trialExpiryAt)
      val _tmp: Int = if (entity.isServiceActive) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      val _tmp_1: Int = if (entity.isSubscribed) 1 else 0
      statement.bindLong(8, _tmp_1.toLong())
      val _tmpSubscriptionStartedAt: Long? = entity.subscriptionStartedAt
      if (_tmpSubscriptionStartedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpSubscriptionStartedAt)
      }
      val _tmpSubscriptionExpiryAt: Long? = entity.subscriptionExpiryAt
      if (_tmpSubscriptionExpiryAt == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpSubscriptionExpiryAt)
      }
      // Placeholder 11 is the WHERE key and carries the same email as placeholder 1, so a user's
      // email cannot be changed through this update.
      statement.bindText(11, entity.email)
    }
  }

  /**
   * The code is bound at 1 and again at 6 for the WHERE clause, and it is matched exactly there,
   * unlike the UPPER comparison used by the lookup and delete.
   */
  private val updateAdapterOfActivationCodeEntity: EntityDeleteOrUpdateAdapter<ActivationCodeEntity>
      = object : EntityDeleteOrUpdateAdapter<ActivationCodeEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `activation_codes` SET `code` = ?,`durationDays` = ?,`isUsed` = ?,`usedByEmail` = ?,`createdAt` = ? WHERE `code` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ActivationCodeEntity) {
      statement.bindText(1, entity.code)
      statement.bindLong(2, entity.durationDays.toLong())
      val _tmp: Int = if (entity.isUsed) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      val _tmpUsedByEmail: String? = entity.usedByEmail
      if (_tmpUsedByEmail == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpUsedByEmail)
      }
      statement.bindLong(5, entity.createdAt)
      statement.bindText(6, entity.code)
    }
  }

  /**
   * Runs in a write transaction (not read-only, in a transaction) and returns the rowid SQLite
   * reports for the inserted row. For an id of 0 that is the newly assigned id, which callers need
   * for deleteSmsLog.
   */
  public override suspend fun insertSmsLog(log: SmsLogEntity): Long = performSuspending(db, false,
      true) { _connection ->
    return@performSuspending insertAdapterOfSmsLogEntity.insertAndReturnId(_connection, log)
  }

  /**
   * Returns the row id as insertSmsLog does. When an existing id is replaced, the same id comes
   * back, because the new row takes the old row's key.
   */
  public override suspend fun insertNumber(number: BlockedNumberEntity): Long =
      performSuspending(db, false, true) { _connection ->
    return@performSuspending insertAdapterOfBlockedNumberEntity.insertAndReturnId(_connection,
        number)
  }

  /**
   * The returned id is the value that setSelectedTemplate and deleteTemplate expect.
   */
  public override suspend fun insertTemplate(template: SmsTemplateEntity): Long =
      performSuspending(db, false, true) { _connection ->
    return@performSuspending insertAdapterOfSmsTemplateEntity.insertAndReturnId(_connection,
        template)
  }

  /**
   * Returns nothing. The schedule's own id decides whether this adds a row or replaces one, as
   * described at the schedule adapter.
   */
  public override suspend fun saveSchedule(schedule: ScheduleEntity) {
    performSuspending(db, false, true) { _connection ->
      insertAdapterOfScheduleEntity.insert(_connection, schedule)
    }
  }

  /**
   * Returns nothing. The email in the entity is what the later update, lookup and delete calls
   * match on.
   */
  public override suspend fun insertUser(user: UserEntity) {
    performSuspending(db, false, true) { _connection ->
      insertAdapterOfUserEntity.insert(_connection, user)
    }
  }

  /**
   * Write transaction around a single INSERT OR REPLACE; an existing coupon with a conflicting key
   * is overwritten in full.
   */
  public override suspend fun insertCoupon(coupon: CouponEntity) {
    performSuspending(db, false, true) { _connection ->
      insertAdapterOfCouponEntity.insert(_connection, coupon)
    }
  }

  /**
   * Same replace rule for activation codes: saving a code that conflicts with a stored one
   * overwrites its isUsed and usedByEmail values too.
   */
  public override suspend fun insertActivationCode(code: ActivationCodeEntity) {
    performSuspending(db, false, true) { _connection ->
      insertAdapterOfActivationCodeEntity.insert(_connection, code)
    }
  }

  /**
   * The count of changed rows returned by handle is discarded, so a caller cannot tell whether any
   * template matched the id.
   */
  public override suspend fun updateTemplate(template: SmsTemplateEntity): Unit =
      performSuspending(db, false, true) { _connection ->
    updateAdapterOfSmsTemplateEntity.handle(_connection, template)
  }

  /**
   * The affected-row count is dropped here as well. See the update adapter for the exact-email
   * match this relies on.
   */
  public override suspend fun updateUser(user: UserEntity): Unit = performSuspending(db, false,
      true) { _connection ->
    updateAdapterOfUserEntity.handle(_connection, user)
  }

  /**
   * Runs one UPDATE OR ABORT keyed by the exact stored code. A code that differs only in case or
   * spacing matches no row and changes nothing.
   */
  public override suspend fun updateActivationCode(code: ActivationCodeEntity): Unit =
      performSuspending(db, false, true) { _connection ->
    updateAdapterOfActivationCodeEntity.handle(_connection, code)
  }

  /**
   * Lists logs newest first. Each write to sms_logs reruns the query and rebuilds the whole list
   * from every row.
   */
  public override fun getAllSmsLogs(): Flow<List<SmsLogEntity>> {
    val _sql: String = "SELECT * FROM sms_logs ORDER BY timestamp DESC"
    // The false argument runs the query outside a transaction. The table array is the invalidation
    // set, so any table that a changed query reads must be listed here too.
    return createFlow(db, false, arrayOf("sms_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name once per run. A missing column throws at this
        // point instead of reading the wrong position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfCallerName: Int = getColumnIndexOrThrow(_stmt, "callerName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessageBody: Int = getColumnIndexOrThrow(_stmt, "messageBody")
        val _columnIndexOfSimSlotUsed: Int = getColumnIndexOrThrow(_stmt, "simSlotUsed")
        val _columnIndexOfTriggerType: Int = getColumnIndexOrThrow(_stmt, "triggerType")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: MutableList<SmsLogEntity> = mutableListOf()
        // step() advances one row and returns false after the last one. An empty table leaves
        // _result empty, so the Flow emits an empty list rather than null.
        while (_stmt.step()) {
          val _item: SmsLogEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          // isNull is checked before reading, so a NULL callerName becomes null rather than text.
          val _tmpCallerName: String?
          if (_stmt.isNull(_columnIndexOfCallerName)) {
            _tmpCallerName = null
          } else {
            _tmpCallerName = _stmt.getText(_columnIndexOfCallerName)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmp: String
          // The stored status text is turned back into SmsStatus by the converter, mirroring what
          // the insert adapter wrote.
          _tmp = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: SmsStatus
          _tmpStatus = converters.toSmsStatus(_tmp)
          val _tmpMessageBody: String
          _tmpMessageBody = _stmt.getText(_columnIndexOfMessageBody)
          val _tmpSimSlotUsed: Int
          // The value is stored as a 64-bit integer and narrowed here. The second toInt at
          // construction leaves the value unchanged.
          _tmpSimSlotUsed = _stmt.getLong(_columnIndexOfSimSlotUsed).toInt()
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTriggerType)
          val _tmpTriggerType: SmsTriggerType
          _tmpTriggerType = converters.toSmsTriggerType(_tmp_1)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _item =
              SmsLogEntity(_tmpId,_tmpPhoneNumber,_tmpCallerName,_tmpTimestamp,_tmpStatus,_tmpMessageBody,_tmpSimSlotUsed.toInt(),_tmpTriggerType,_tmpErrorMessage)
          _result.add(_item)
        }
        // The list is the block's value, which createFlow emits. The finally clause still closes
        // the statement, including when a column lookup or a conversion throws.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps rows the same way as getAllSmsLogs, with an inclusive lower bound: with since set to
   * 1000, rows stamped 1000 and later are kept. The bound is fixed when the Flow is created, so
   * moving the window needs a new Flow.
   */
  public override fun getSmsLogsSince(sinceTimestamp: Long): Flow<List<SmsLogEntity>> {
    val _sql: String = "SELECT * FROM sms_logs WHERE timestamp >= ? ORDER BY timestamp DESC"
    return createFlow(db, false, arrayOf("sms_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholders are 1-based, and _argIndex holds the position being bound.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, sinceTimestamp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfCallerName: Int = getColumnIndexOrThrow(_stmt, "callerName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessageBody: Int = getColumnIndexOrThrow(_stmt, "messageBody")
        val _columnIndexOfSimSlotUsed: Int = getColumnIndexOrThrow(_stmt, "simSlotUsed")
        val _columnIndexOfTriggerType: Int = getColumnIndexOrThrow(_stmt, "triggerType")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: MutableList<SmsLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmsLogEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpCallerName: String?
          if (_stmt.isNull(_columnIndexOfCallerName)) {
            _tmpCallerName = null
          } else {
            _tmpCallerName = _stmt.getText(_columnIndexOfCallerName)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: SmsStatus
          _tmpStatus = converters.toSmsStatus(_tmp)
          val _tmpMessageBody: String
          _tmpMessageBody = _stmt.getText(_columnIndexOfMessageBody)
          val _tmpSimSlotUsed: Int
          _tmpSimSlotUsed = _stmt.getLong(_columnIndexOfSimSlotUsed).toInt()
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTriggerType)
          val _tmpTriggerType: SmsTriggerType
          _tmpTriggerType = converters.toSmsTriggerType(_tmp_1)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _item =
              SmsLogEntity(_tmpId,_tmpPhoneNumber,_tmpCallerName,_tmpTimestamp,_tmpStatus,_tmpMessageBody,_tmpSimSlotUsed.toInt(),_tmpTriggerType,_tmpErrorMessage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts this number's rows at or after the bound, whatever their status; countSmsSentTotalSince
   * counts only DELIVERED rows. Runs read-only and outside a transaction.
   */
  public override suspend fun countSmsSentToNumberSince(phoneNumber: String, sinceTimestamp: Long):
      Int {
    val _sql: String =
        "SELECT COUNT(*) FROM sms_logs WHERE phoneNumber = ? AND timestamp >= ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binding follows placeholder order, phone first and timestamp second. The phone is
        // matched as exact text, so the same number written in two formats is counted separately.
        _stmt.bindText(_argIndex, phoneNumber)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sinceTimestamp)
        val _result: Int
        // COUNT(*) always yields one row, so this branch reads the count, which is narrowed from
        // Long to Int. The else value of 0 applies only if step finds no row at all.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows whose stored status text equals DELIVERED exactly, at or after the bound, are
   * counted, across all numbers.
   */
  public override suspend fun countSmsSentTotalSince(sinceTimestamp: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM sms_logs WHERE timestamp >= ? AND status = 'DELIVERED'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, sinceTimestamp)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest DELIVERED timestamp for the exact number, for example 900 when delivered
   * rows sit at 500 and 900. It returns null when no such row exists.
   */
  public override suspend fun getLastSmsTimestampForNumber(phoneNumber: String): Long? {
    val _sql: String =
        "SELECT timestamp FROM sms_logs WHERE phoneNumber = ? AND status = 'DELIVERED' ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, phoneNumber)
        val _result: Long?
        if (_stmt.step()) {
          // A row whose timestamp column is NULL also yields null, the same result as finding no
          // row.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns entries of both kinds, sorted by name and then by phone. SQLite sorts NULL before any
   * text in ascending order, so unnamed numbers come first, ordered among themselves by phone.
   */
  public override fun getAllNumbers(): Flow<List<BlockedNumberEntity>> {
    val _sql: String = "SELECT * FROM blocked_numbers ORDER BY name ASC, phoneNumber ASC"
    return createFlow(db, false, arrayOf("blocked_numbers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsBlacklist: Int = getColumnIndexOrThrow(_stmt, "isBlacklist")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<BlockedNumberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlockedNumberEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpIsBlacklist: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlacklist).toInt()
          // Any nonzero stored value reads as true, not just 1.
          _tmpIsBlacklist = _tmp != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item =
              BlockedNumberEntity(_tmpId,_tmpPhoneNumber,_tmpName,_tmpIsBlacklist,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows are ordered by name only, so entries with equal or NULL names have no fixed order among
   * themselves. A row stored with a nonzero value other than 1 would read as blacklisted elsewhere
   * but match neither filter here.
   */
  public override fun getNumbersFiltered(isBlacklist: Boolean): Flow<List<BlockedNumberEntity>> {
    val _sql: String = "SELECT * FROM blocked_numbers WHERE isBlacklist = ? ORDER BY name ASC"
    return createFlow(db, false, arrayOf("blocked_numbers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The Boolean is turned into 1 or 0 before the try block, so that it matches what the insert
      // adapter writes.
      val _tmp: Int = if (isBlacklist) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsBlacklist: Int = getColumnIndexOrThrow(_stmt, "isBlacklist")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<BlockedNumberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlockedNumberEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpIsBlacklist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsBlacklist).toInt()
          _tmpIsBlacklist = _tmp_1 != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item =
              BlockedNumberEntity(_tmpId,_tmpPhoneNumber,_tmpName,_tmpIsBlacklist,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exact phone match read once. If several rows share the number, LIMIT 1 returns one of them
   * with no fixed choice; null means the number has no entry.
   */
  public override suspend fun findNumberByPhone(phoneNumber: String): BlockedNumberEntity? {
    val _sql: String = "SELECT * FROM blocked_numbers WHERE phoneNumber = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, phoneNumber)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsBlacklist: Int = getColumnIndexOrThrow(_stmt, "isBlacklist")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: BlockedNumberEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpIsBlacklist: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlacklist).toInt()
          _tmpIsBlacklist = _tmp != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _result =
              BlockedNumberEntity(_tmpId,_tmpPhoneNumber,_tmpName,_tmpIsBlacklist,_tmpAddedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts entries stored with isBlacklist 0. COUNT(*) always returns one row, so 0 means there
   * are no such entries.
   */
  public override suspend fun countWhitelistNumbers(): Int {
    val _sql: String = "SELECT COUNT(*) FROM blocked_numbers WHERE isBlacklist = 0"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists templates with the most recently created first, rerunning on every write to
   * sms_templates.
   */
  public override fun getAllTemplates(): Flow<List<SmsTemplateEntity>> {
    val _sql: String = "SELECT * FROM sms_templates ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("sms_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<SmsTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmsTemplateEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessageText: String
          _tmpMessageText = _stmt.getText(_columnIndexOfMessageText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpIsSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt()
          _tmpIsSelected = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              SmsTemplateEntity(_tmpId,_tmpTitle,_tmpMessageText,_tmpCategory,_tmpIsSelected,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with no ORDER BY, so rows come back in whatever order SQLite yields. Sort in the
   * caller if order matters.
   */
  public override suspend fun getAllTemplatesSync(): List<SmsTemplateEntity> {
    val _sql: String = "SELECT * FROM sms_templates"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<SmsTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmsTemplateEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessageText: String
          _tmpMessageText = _stmt.getText(_columnIndexOfMessageText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpIsSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt()
          _tmpIsSelected = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              SmsTemplateEntity(_tmpId,_tmpTitle,_tmpMessageText,_tmpCategory,_tmpIsSelected,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row stored with isSelected 1, or null when none is. setSelectedTemplate
   * leaves at most one such row, but the insert and update adapters can write more, and then any
   * one of them may be returned.
   */
  public override suspend fun getSelectedTemplate(): SmsTemplateEntity? {
    val _sql: String = "SELECT * FROM sms_templates WHERE isSelected = 1 LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: SmsTemplateEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessageText: String
          _tmpMessageText = _stmt.getText(_columnIndexOfMessageText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpIsSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt()
          _tmpIsSelected = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              SmsTemplateEntity(_tmpId,_tmpTitle,_tmpMessageText,_tmpCategory,_tmpIsSelected,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most one schedule, and emits again on each write to schedules. There is no ORDER BY,
   * so if the table holds several rows the one returned is not fixed; an empty table emits null.
   */
  public override fun getSchedule(): Flow<ScheduleEntity?> {
    val _sql: String = "SELECT * FROM schedules LIMIT 1"
    return createFlow(db, false, arrayOf("schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDaysOfWeek: Int = getColumnIndexOrThrow(_stmt, "daysOfWeek")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _result: ScheduleEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDaysOfWeek: String
          _tmpDaysOfWeek = _stmt.getText(_columnIndexOfDaysOfWeek)
          val _tmpScheduleType: String
          _tmpScheduleType = _stmt.getText(_columnIndexOfScheduleType)
          _result =
              ScheduleEntity(_tmpId,_tmpTitle,_tmpEnabled,_tmpStartTime,_tmpEndTime,_tmpDaysOfWeek,_tmpScheduleType)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same single-row query as getSchedule, read once in a read-only call instead of observed.
   */
  public override suspend fun getScheduleSync(): ScheduleEntity? {
    val _sql: String = "SELECT * FROM schedules LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDaysOfWeek: Int = getColumnIndexOrThrow(_stmt, "daysOfWeek")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _result: ScheduleEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDaysOfWeek: String
          _tmpDaysOfWeek = _stmt.getText(_columnIndexOfDaysOfWeek)
          val _tmpScheduleType: String
          _tmpScheduleType = _stmt.getText(_columnIndexOfScheduleType)
          _result =
              ScheduleEntity(_tmpId,_tmpTitle,_tmpEnabled,_tmpStartTime,_tmpEndTime,_tmpDaysOfWeek,_tmpScheduleType)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * LOWER on both sides makes the match case-insensitive, and null means no user matched. Wrapping
   * the column in a function stops SQLite from using an ordinary index on email for this
   * comparison.
   */
  public override suspend fun getUserByEmail(email: String): UserEntity? {
    val _sql: String = "SELECT * FROM app_users WHERE LOWER(email) = LOWER(?) LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, email)
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRegisteredAt: Int = getColumnIndexOrThrow(_stmt, "registeredAt")
        val _columnIndexOfTrialExpiryAt: Int = getColumnIndexOrThrow(_stmt, "trialExpiryAt")
        val _columnIndexOfIsServiceActive: Int = getColumnIndexOrThrow(_stmt, "isServiceActive")
        val _columnIndexOfIsSubscribed: Int = getColumnIndexOrThrow(_stmt, "isSubscribed")
        val _columnIndexOfSubscriptionStartedAt: Int = getColumnIndexOrThrow(_stmt,
            "subscriptionStartedAt")
        val _columnIndexOfSubscriptionExpiryAt: Int = getColumnIndexOrThrow(_stmt,
            "subscriptionExpiryAt")
        val _result: UserEntity?
        if (_stmt.step()) {
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpPasswordHash: String
          _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          val _tmpRegisteredAt: Long
          _tmpRegisteredAt = _stmt.getLong(_columnIndexOfRegisteredAt)
          val _tmpTrialExpiryAt: Long
          _tmpTrialExpiryAt = _stmt.getLong(_columnIndexOfTrialExpiryAt)
          val _tmpIsServiceActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsServiceActive).toInt()
          _tmpIsServiceActive = _tmp != 0
          val _tmpIsSubscribed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSubscribed).toInt()
          _tmpIsSubscribed = _tmp_1 != 0
          val _tmpSubscriptionStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfSubscriptionStartedAt)) {
            _tmpSubscriptionStartedAt = null
          } else {
            _tmpSubscriptionStartedAt = _stmt.getLong(_columnIndexOfSubscriptionStartedAt)
          }
          val _tmpSubscriptionExpiryAt: Long?
          if (_stmt.isNull(_columnIndexOfSubscriptionExpiryAt)) {
            _tmpSubscriptionExpiryAt = null
          } else {
            _tmpSubscriptionExpiryAt = _stmt.getLong(_columnIndexOfSubscriptionExpiryAt)
          }
          _result =
              UserEntity(_tmpEmail,_tmpName,_tmpPhone,_tmpPasswordHash,_tmpRegisteredAt,_tmpTrialExpiryAt,_tmpIsServiceActive,_tmpIsSubscribed,_tmpSubscriptionStartedAt,_tmpSubscriptionExpiryAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes one user by case-insensitive email. Any write to app_users reruns it, including
   * writes to other users' rows, so equal values can be emitted again.
   */
  public override fun getUserByEmailFlow(email: String): Flow<UserEntity?> {
    val _sql: String = "SELECT * FROM app_users WHERE LOWER(email) = LOWER(?) LIMIT 1"
    return createFlow(db, false, arrayOf("app_users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, email)
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRegisteredAt: Int = getColumnIndexOrThrow(_stmt, "registeredAt")
        val _columnIndexOfTrialExpiryAt: Int = getColumnIndexOrThrow(_stmt, "trialExpiryAt")
        val _columnIndexOfIsServiceActive: Int = getColumnIndexOrThrow(_stmt, "isServiceActive")
        val _columnIndexOfIsSubscribed: Int = getColumnIndexOrThrow(_stmt, "isSubscribed")
        val _columnIndexOfSubscriptionStartedAt: Int = getColumnIndexOrThrow(_stmt,
            "subscriptionStartedAt")
        val _columnIndexOfSubscriptionExpiryAt: Int = getColumnIndexOrThrow(_stmt,
            "subscriptionExpiryAt")
        val _result: UserEntity?
        if (_stmt.step()) {
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpPasswordHash: String
          _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          val _tmpRegisteredAt: Long
          _tmpRegisteredAt = _stmt.getLong(_columnIndexOfRegisteredAt)
          val _tmpTrialExpiryAt: Long
          _tmpTrialExpiryAt = _stmt.getLong(_columnIndexOfTrialExpiryAt)
          val _tmpIsServiceActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsServiceActive).toInt()
          _tmpIsServiceActive = _tmp != 0
          val _tmpIsSubscribed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSubscribed).toInt()
          _tmpIsSubscribed = _tmp_1 != 0
          val _tmpSubscriptionStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfSubscriptionStartedAt)) {
            _tmpSubscriptionStartedAt = null
          } else {
            _tmpSubscriptionStartedAt = _stmt.getLong(_columnIndexOfSubscriptionStartedAt)
          }
          val _tmpSubscriptionExpiryAt: Long?
          if (_stmt.isNull(_columnIndexOfSubscriptionExpiryAt)) {
            _tmpSubscriptionExpiryAt = null
          } else {
            _tmpSubscriptionExpiryAt = _stmt.getLong(_columnIndexOfSubscriptionExpiryAt)
          }
          _result =
              UserEntity(_tmpEmail,_tmpName,_tmpPhone,_tmpPasswordHash,_tmpRegisteredAt,_tmpTrialExpiryAt,_tmpIsServiceActive,_tmpIsSubscribed,_tmpSubscriptionStartedAt,_tmpSubscriptionExpiryAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All users, most recently registered first, reread in full on every write to app_users.
   */
  public override fun getAllUsersFlow(): Flow<List<UserEntity>> {
    val _sql: String = "SELECT * FROM app_users ORDER BY registeredAt DESC"
    return createFlow(db, false, arrayOf("app_users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRegisteredAt: Int = getColumnIndexOrThrow(_stmt, "registeredAt")
        val _columnIndexOfTrialExpiryAt: Int = getColumnIndexOrThrow(_stmt, "trialExpiryAt")
        val _columnIndexOfIsServiceActive: Int = getColumnIndexOrThrow(_stmt, "isServiceActive")
        val _columnIndexOfIsSubscribed: Int = getColumnIndexOrThrow(_stmt, "isSubscribed")
        val _columnIndexOfSubscriptionStartedAt: Int = getColumnIndexOrThrow(_stmt,
            "subscriptionStartedAt")
        val _columnIndexOfSubscriptionExpiryAt: Int = getColumnIndexOrThrow(_stmt,
            "subscriptionExpiryAt")
        val _result: MutableList<UserEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserEntity
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpPasswordHash: String
          _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          val _tmpRegisteredAt: Long
          _tmpRegisteredAt = _stmt.getLong(_columnIndexOfRegisteredAt)
          val _tmpTrialExpiryAt: Long
          _tmpTrialExpiryAt = _stmt.getLong(_columnIndexOfTrialExpiryAt)
          val _tmpIsServiceActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsServiceActive).toInt()
          _tmpIsServiceActive = _tmp != 0
          val _tmpIsSubscribed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSubscribed).toInt()
          _tmpIsSubscribed = _tmp_1 != 0
          val _tmpSubscriptionStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfSubscriptionStartedAt)) {
            _tmpSubscriptionStartedAt = null
          } else {
            _tmpSubscriptionStartedAt = _stmt.getLong(_columnIndexOfSubscriptionStartedAt)
          }
          val _tmpSubscriptionExpiryAt: Long?
          if (_stmt.isNull(_columnIndexOfSubscriptionExpiryAt)) {
            _tmpSubscriptionExpiryAt = null
          } else {
            _tmpSubscriptionExpiryAt = _stmt.getLong(_columnIndexOfSubscriptionExpiryAt)
          }
          _item =
              UserEntity(_tmpEmail,_tmpName,_tmpPhone,_tmpPasswordHash,_tmpRegisteredAt,_tmpTrialExpiryAt,_tmpIsServiceActive,_tmpIsSubscribed,_tmpSubscriptionStartedAt,_tmpSubscriptionExpiryAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with no ORDER BY, so the order of users is not fixed.
   */
  public override suspend fun getAllUsersSync(): List<UserEntity> {
    val _sql: String = "SELECT * FROM app_users"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRegisteredAt: Int = getColumnIndexOrThrow(_stmt, "registeredAt")
        val _columnIndexOfTrialExpiryAt: Int = getColumnIndexOrThrow(_stmt, "trialExpiryAt")
        val _columnIndexOfIsServiceActive: Int = getColumnIndexOrThrow(_stmt, "isServiceActive")
        val _columnIndexOfIsSubscribed: Int = getColumnIndexOrThrow(_stmt, "isSubscribed")
        val _columnIndexOfSubscriptionStartedAt: Int = getColumnIndexOrThrow(_stmt,
            "subscriptionStartedAt")
        val _columnIndexOfSubscriptionExpiryAt: Int = getColumnIndexOrThrow(_stmt,
            "subscriptionExpiryAt")
        val _result: MutableList<UserEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserEntity
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpPasswordHash: String
          _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          val _tmpRegisteredAt: Long
          _tmpRegisteredAt = _stmt.getLong(_columnIndexOfRegisteredAt)
          val _tmpTrialExpiryAt: Long
          _tmpTrialExpiryAt = _stmt.getLong(_columnIndexOfTrialExpiryAt)
          val _tmpIsServiceActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsServiceActive).toInt()
          _tmpIsServiceActive = _tmp != 0
          val _tmpIsSubscribed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSubscribed).toInt()
          _tmpIsSubscribed = _tmp_1 != 0
          val _tmpSubscriptionStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfSubscriptionStartedAt)) {
            _tmpSubscriptionStartedAt = null
          } else {
            _tmpSubscriptionStartedAt = _stmt.getLong(_columnIndexOfSubscriptionStartedAt)
          }
          val _tmpSubscriptionExpiryAt: Long?
          if (_stmt.isNull(_columnIndexOfSubscriptionExpiryAt)) {
            _tmpSubscriptionExpiryAt = null
          } else {
            _tmpSubscriptionExpiryAt = _stmt.getLong(_columnIndexOfSubscriptionExpiryAt)
          }
          _item =
              UserEntity(_tmpEmail,_tmpName,_tmpPhone,_tmpPasswordHash,_tmpRegisteredAt,_tmpTrialExpiryAt,_tmpIsServiceActive,_tmpIsSubscribed,_tmpSubscriptionStartedAt,_tmpSubscriptionExpiryAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Case-insensitive match on code, returning null when none matches. The query does not filter on
   * isActive or on the validFrom/validUntil window, so inactive or expired coupons are returned as
   * well.
   */
  public override suspend fun getCouponByCode(code: String): CouponEntity? {
    val _sql: String = "SELECT * FROM coupons WHERE UPPER(code) = UPPER(?) LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfDiscountAmount: Int = getColumnIndexOrThrow(_stmt, "discountAmount")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "validFrom")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: CouponEntity?
        if (_stmt.step()) {
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpDiscountAmount: Int
          _tmpDiscountAmount = _stmt.getLong(_columnIndexOfDiscountAmount).toInt()
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpValidFrom: Long
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidUntil: Long
          _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              CouponEntity(_tmpCode,_tmpDiscountAmount,_tmpIsActive,_tmpValidFrom,_tmpValidUntil,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All coupons, newest createdAt first, including inactive and expired ones.
   */
  public override fun getAllCouponsFlow(): Flow<List<CouponEntity>> {
    val _sql: String = "SELECT * FROM coupons ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("coupons")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfDiscountAmount: Int = getColumnIndexOrThrow(_stmt, "discountAmount")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "validFrom")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<CouponEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CouponEntity
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpDiscountAmount: Int
          _tmpDiscountAmount = _stmt.getLong(_columnIndexOfDiscountAmount).toInt()
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpValidFrom: Long
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidUntil: Long
          _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              CouponEntity(_tmpCode,_tmpDiscountAmount,_tmpIsActive,_tmpValidFrom,_tmpValidUntil,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when neither form matches. The query does not filter on isUsed, so a used code is
   * returned with isUsed true. If the exact and stripped forms match different rows, LIMIT 1
   * returns one of them with no fixed choice.
   */
  public override suspend fun getActivationCode(code: String): ActivationCodeEntity? {
    // Matches exactly (case-insensitive) or after stripping spaces and dashes from both sides.
    val _sql: String =
        "SELECT * FROM activation_codes WHERE UPPER(code) = UPPER(?) OR REPLACE(REPLACE(UPPER(code), ' ', ''), '-', '') = REPLACE(REPLACE(UPPER(?), ' ', ''), '-', '') LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The same input fills both placeholders: position 1 for the direct UPPER match and
        // position 2 for the stripped form. For example, input "ab 12-cd" fails the first test
        // against a stored "AB12CD" but passes the second, because both sides reduce to AB12CD.
        _stmt.bindText(_argIndex, code)
        _argIndex = 2
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfDurationDays: Int = getColumnIndexOrThrow(_stmt, "durationDays")
        val _columnIndexOfIsUsed: Int = getColumnIndexOrThrow(_stmt, "isUsed")
        val _columnIndexOfUsedByEmail: Int = getColumnIndexOrThrow(_stmt, "usedByEmail")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ActivationCodeEntity?
        if (_stmt.step()) {
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpDurationDays: Int
          _tmpDurationDays = _stmt.getLong(_columnIndexOfDurationDays).toInt()
          val _tmpIsUsed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUsed).toInt()
          _tmpIsUsed = _tmp != 0
          val _tmpUsedByEmail: String?
          if (_stmt.isNull(_columnIndexOfUsedByEmail)) {
            _tmpUsedByEmail = null
          } else {
            _tmpUsedByEmail = _stmt.getText(_columnIndexOfUsedByEmail)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ActivationCodeEntity(_tmpCode,_tmpDurationDays,_tmpIsUsed,_tmpUsedByEmail,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All activation codes, newest createdAt first, used ones included.
   */
  public override fun getAllActivationCodesFlow(): Flow<List<ActivationCodeEntity>> {
    val _sql: String = "SELECT * FROM activation_codes ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("activation_codes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfDurationDays: Int = getColumnIndexOrThrow(_stmt, "durationDays")
        val _columnIndexOfIsUsed: Int = getColumnIndexOrThrow(_stmt, "isUsed")
        val _columnIndexOfUsedByEmail: Int = getColumnIndexOrThrow(_stmt, "usedByEmail")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ActivationCodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ActivationCodeEntity
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpDurationDays: Int
          _tmpDurationDays = _stmt.getLong(_columnIndexOfDurationDays).toInt()
          val _tmpIsUsed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUsed).toInt()
          _tmpIsUsed = _tmp != 0
          val _tmpUsedByEmail: String?
          if (_stmt.isNull(_columnIndexOfUsedByEmail)) {
            _tmpUsedByEmail = null
          } else {
            _tmpUsedByEmail = _stmt.getText(_columnIndexOfUsedByEmail)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              ActivationCodeEntity(_tmpCode,_tmpDurationDays,_tmpIsUsed,_tmpUsedByEmail,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every log row in one write transaction. Flows on sms_logs then emit empty lists.
   */
  public override suspend fun clearAllSmsLogs() {
    val _sql: String = "DELETE FROM sms_logs"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id with no row changes nothing and raises no error.
   */
  public override suspend fun deleteSmsLog(logId: Long) {
    val _sql: String = "DELETE FROM sms_logs WHERE id = ?"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, logId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the entry by id whichever list it belongs to; an unknown id is a no-op.
   */
  public override suspend fun deleteNumber(id: Long) {
    val _sql: String = "DELETE FROM blocked_numbers WHERE id = ?"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting the selected template leaves no row selected, so getSelectedTemplate returns null
   * until setSelectedTemplate runs again.
   */
  public override suspend fun deleteTemplate(id: Long) {
    val _sql: String = "DELETE FROM sms_templates WHERE id = ?"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single statement rewrites every row: the matching id gets 1 and all others get 0. With ids
   * 1, 2 and 3 and selectedId 2, the flags become 0, 1 and 0. An id with no row clears the
   * selection entirely.
   */
  public override suspend fun setSelectedTemplate(selectedId: Long) {
    val _sql: String = "UPDATE sms_templates SET isSelected = CASE WHEN id = ? THEN 1 ELSE 0 END"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, selectedId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The flag binds at 1 and the email at 2. The email match is case-insensitive, so every row
   * whose email differs only in case is changed too.
   */
  public override suspend fun setUserServiceActive(email: String, isActive: Boolean) {
    val _sql: String = "UPDATE app_users SET isServiceActive = ? WHERE LOWER(email) = LOWER(?)"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _tmp: Int = if (isActive) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, email)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets isSubscribed, both timestamps and isServiceActive in one statement, so a reader never
   * sees the flags without their dates. The times are stored exactly as passed, with no check that
   * expiry comes after start.
   */
  public override suspend fun activateUserSubscription(
    email: String,
    startTime: Long,
    expiryTime: Long,
  ) {
    val _sql: String =
        "UPDATE app_users SET isSubscribed = 1, subscriptionStartedAt = ?, subscriptionExpiryAt = ?, isServiceActive = 1 WHERE LOWER(email) = LOWER(?)"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, startTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, expiryTime)
        _argIndex = 3
        _stmt.bindText(_argIndex, email)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Case-insensitive delete: it removes every row whose email lowercases to the same value as the
   * argument.
   */
  public override suspend fun deleteUserByEmail(email: String) {
    val _sql: String = "DELETE FROM app_users WHERE LOWER(email) = LOWER(?)"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, email)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every coupon whose code matches the argument after UPPER on both sides.
   */
  public override suspend fun deleteCoupon(code: String) {
    val _sql: String = "DELETE FROM coupons WHERE UPPER(code) = UPPER(?)"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, code)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches case-insensitively but, unlike getActivationCode, does not strip spaces or dashes. To
   * delete a code found through its stripped form, pass the code text as it is stored.
   */
  public override suspend fun deleteActivationCode(code: String) {
    val _sql: String = "DELETE FROM activation_codes WHERE UPPER(code) = UPPER(?)"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, code)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every code stored with isUsed 1, whatever its age; unused codes stay.
   */
  public override suspend fun deleteUsedActivationCodes() {
    val _sql: String = "DELETE FROM activation_codes WHERE isUsed = 1"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list, so the database supplies no converter instances
   * to this class; it builds its own Converters when it is constructed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
