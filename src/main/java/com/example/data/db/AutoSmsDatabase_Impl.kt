/*
 * Implements the Room database for the SMS app's seven tables: sms_logs, blocked_numbers,
 * sms_templates, schedules, app_users, coupons and activation_codes. Room calls createOpenDelegate
 * when it opens the file. On a fresh file, createAllTables builds the schema. onValidateSchema
 * compares each expected table layout against what the file really holds, and onOpen starts change
 * tracking. The same seven table names appear in the create and drop statements, the validation
 * blocks, the invalidation tracker and clearAllTables. Adding, renaming or reshaping a table means
 * updating every one of those lists together with the identity hash passed to the delegate.
 */
package com.example.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete AutoSmsDatabase that Room instantiates; the suppressions cover the underscore-prefixed
 * local names and unchecked casts used throughout.
 */
@Suppress("ClassName", "UNCHECKED_CAST", "LocalVariableName", "LocalVariableType")
internal class AutoSmsDatabase_Impl : AutoSmsDatabase() {
  /**
   * Built on first call to autoSmsDao() and reused afterwards; Kotlin's default lazy is
   * synchronized, so concurrent first calls still share one AutoSmsDao_Impl bound to this
   * database.
   */
  private val _autoSmsDao: Lazy<AutoSmsDao> = lazy {
    AutoSmsDao_Impl(this)
  }

  /**
   * The delegate carries schema version 3 plus the current and legacy identity hashes. Room
   * compares the hash stored in the file against these to decide whether the schema on disk
   * matches the entities.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "aabcc9916fc23a4fc0867ebf6d8bd966", "b475250f21eb4ded54327bb9f84f3b59") {
      // IF NOT EXISTS makes a repeat run harmless. Boolean fields such as isBlacklist or
      // isSubscribed are stored as INTEGER. The three tables at the end use their TEXT column
      // (email or code) as primary key instead of an autoincrement id.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sms_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phoneNumber` TEXT NOT NULL, `callerName` TEXT, `timestamp` INTEGER NOT NULL, `status` TEXT NOT NULL, `messageBody` TEXT NOT NULL, `simSlotUsed` INTEGER NOT NULL, `triggerType` TEXT NOT NULL, `errorMessage` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `blocked_numbers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phoneNumber` TEXT NOT NULL, `name` TEXT, `isBlacklist` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sms_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `messageText` TEXT NOT NULL, `category` TEXT NOT NULL, `isSelected` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `startTime` TEXT NOT NULL, `endTime` TEXT NOT NULL, `daysOfWeek` TEXT NOT NULL, `scheduleType` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_users` (`email` TEXT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `passwordHash` TEXT NOT NULL, `registeredAt` INTEGER NOT NULL, `trialExpiryAt` INTEGER NOT NULL, `isServiceActive` INTEGER NOT NULL, `isSubscribed` INTEGER NOT NULL, `subscriptionStartedAt` INTEGER, `subscriptionExpiryAt` INTEGER, PRIMARY KEY(`email`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `coupons` (`code` TEXT NOT NULL, `discountAmount` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `validFrom` INTEGER NOT NULL, `validUntil` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`code`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activation_codes` (`code` TEXT NOT NULL, `durationDays` INTEGER NOT NULL, `isUsed` INTEGER NOT NULL, `usedByEmail` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`code`))")
        // room_master_table records which schema built this file; it is separate from the data
        // tables and is not listed anywhere else in this class.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single fixed row, so rerunning createAllTables overwrites the
        // hash instead of adding a second entry. The value must equal the first hash given to
        // RoomOpenDelegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'aabcc9916fc23a4fc0867ebf6d8bd966')")
      }

      // Drops the seven data tables but leaves room_master_table in place; a following
      // createAllTables rewrites its hash row. The order has no dependency because no table
      // declares foreign keys.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sms_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `blocked_numbers`")
        connection.execSQL("DROP TABLE IF EXISTS `sms_templates`")
        connection.execSQL("DROP TABLE IF EXISTS `schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `app_users`")
        connection.execSQL("DROP TABLE IF EXISTS `coupons`")
        connection.execSQL("DROP TABLE IF EXISTS `activation_codes`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Tracking must be wired up on every open connection, otherwise observers of the DAO's
      // queries would not be told when these tables change.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears FTS sync triggers before any migration runs; none of the tables created here is an
      // FTS table.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, this builds the expected TableInfo from the entity definition and reads
      // the real one from the file with read(connection, name). It then compares them and returns
      // on the first mismatch, so only the earliest failing table in this order is reported.
      // Passing all seven returns a valid result with no message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSmsLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position, default value
        // and origin. For example, id is INTEGER, not null and primary-key position 1, while every
        // other column uses position 0.
        _columnsSmsLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // callerName is the first nullable column, so its not-null flag is false; this must match
        // the missing NOT NULL in the CREATE statement, or validation fails.
        _columnsSmsLogs.put("callerName", TableInfo.Column("callerName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("messageBody", TableInfo.Column("messageBody", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("simSlotUsed", TableInfo.Column("simSlotUsed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("triggerType", TableInfo.Column("triggerType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The entity declares no foreign keys or indices, so both sets stay empty; an index added
        // to the entity needs a matching entry here and in the CREATE statements.
        val _foreignKeysSmsLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSmsLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSmsLogs: TableInfo = TableInfo("sms_logs", _columnsSmsLogs, _foreignKeysSmsLogs,
            _indicesSmsLogs)
        val _existingSmsLogs: TableInfo = read(connection, "sms_logs")
        // A mismatch can come from a differing type, nullability, primary-key position or extra or
        // missing column. The message names the table and its entity class and prints the expected
        // and found layouts for diagnosis.
        if (!_infoSmsLogs.equals(_existingSmsLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sms_logs(com.example.data.db.SmsLogEntity).
              | Expected:
              |""".trimMargin() + _infoSmsLogs + """
              |
              | Found:
              |""".trimMargin() + _existingSmsLogs)
        }
        // blocked_numbers check: only name is nullable, and isBlacklist is an INTEGER-backed
        // Boolean.
        val _columnsBlockedNumbers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBlockedNumbers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBlockedNumbers.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlockedNumbers.put("name", TableInfo.Column("name", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBlockedNumbers.put("isBlacklist", TableInfo.Column("isBlacklist", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlockedNumbers.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBlockedNumbers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBlockedNumbers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBlockedNumbers: TableInfo = TableInfo("blocked_numbers", _columnsBlockedNumbers,
            _foreignKeysBlockedNumbers, _indicesBlockedNumbers)
        val _existingBlockedNumbers: TableInfo = read(connection, "blocked_numbers")
        if (!_infoBlockedNumbers.equals(_existingBlockedNumbers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |blocked_numbers(com.example.data.db.BlockedNumberEntity).
              | Expected:
              |""".trimMargin() + _infoBlockedNumbers + """
              |
              | Found:
              |""".trimMargin() + _existingBlockedNumbers)
        }
        // sms_templates check: every column is not null, including the isSelected flag and
        // createdAt.
        val _columnsSmsTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSmsTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsTemplates.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsTemplates.put("messageText", TableInfo.Column("messageText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsTemplates.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsTemplates.put("isSelected", TableInfo.Column("isSelected", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsTemplates.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSmsTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSmsTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSmsTemplates: TableInfo = TableInfo("sms_templates", _columnsSmsTemplates,
            _foreignKeysSmsTemplates, _indicesSmsTemplates)
        val _existingSmsTemplates: TableInfo = read(connection, "sms_templates")
        if (!_infoSmsTemplates.equals(_existingSmsTemplates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sms_templates(com.example.data.db.SmsTemplateEntity).
              | Expected:
              |""".trimMargin() + _infoSmsTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingSmsTemplates)
        }
        // schedules check: startTime, endTime and daysOfWeek are kept as TEXT, so their format is
        // whatever the entity writes, not something SQLite checks.
        val _columnsSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSchedules.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("startTime", TableInfo.Column("startTime", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("endTime", TableInfo.Column("endTime", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("daysOfWeek", TableInfo.Column("daysOfWeek", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("scheduleType", TableInfo.Column("scheduleType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSchedules: TableInfo = TableInfo("schedules", _columnsSchedules,
            _foreignKeysSchedules, _indicesSchedules)
        val _existingSchedules: TableInfo = read(connection, "schedules")
        if (!_infoSchedules.equals(_existingSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |schedules(com.example.data.db.ScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingSchedules)
        }
        // app_users is keyed by email at primary-key position 1 with TEXT type; the expected
        // layout must match PRIMARY KEY(`email`) in the CREATE statement.
        val _columnsAppUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppUsers.put("email", TableInfo.Column("email", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("passwordHash", TableInfo.Column("passwordHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("registeredAt", TableInfo.Column("registeredAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("trialExpiryAt", TableInfo.Column("trialExpiryAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("isServiceActive", TableInfo.Column("isServiceActive", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("isSubscribed", TableInfo.Column("isSubscribed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The two subscription timestamps are the only nullable columns in app_users, matching the
        // INTEGER columns without NOT NULL above.
        _columnsAppUsers.put("subscriptionStartedAt",
            TableInfo.Column("subscriptionStartedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("subscriptionExpiryAt",
            TableInfo.Column("subscriptionExpiryAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppUsers: TableInfo = TableInfo("app_users", _columnsAppUsers, _foreignKeysAppUsers,
            _indicesAppUsers)
        val _existingAppUsers: TableInfo = read(connection, "app_users")
        if (!_infoAppUsers.equals(_existingAppUsers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_users(com.example.data.db.UserEntity).
              | Expected:
              |""".trimMargin() + _infoAppUsers + """
              |
              | Found:
              |""".trimMargin() + _existingAppUsers)
        }
        // coupons is keyed by its TEXT code, so inserting an existing code conflicts on the
        // primary key.
        val _columnsCoupons: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCoupons.put("code", TableInfo.Column("code", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCoupons.put("discountAmount", TableInfo.Column("discountAmount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoupons.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCoupons.put("validFrom", TableInfo.Column("validFrom", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCoupons.put("validUntil", TableInfo.Column("validUntil", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCoupons.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCoupons: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCoupons: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCoupons: TableInfo = TableInfo("coupons", _columnsCoupons, _foreignKeysCoupons,
            _indicesCoupons)
        val _existingCoupons: TableInfo = read(connection, "coupons")
        if (!_infoCoupons.equals(_existingCoupons)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |coupons(com.example.data.db.CouponEntity).
              | Expected:
              |""".trimMargin() + _infoCoupons + """
              |
              | Found:
              |""".trimMargin() + _existingCoupons)
        }
        // activation_codes is keyed by code; usedByEmail is nullable and is the only column here
        // without NOT NULL.
        val _columnsActivationCodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActivationCodes.put("code", TableInfo.Column("code", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivationCodes.put("durationDays", TableInfo.Column("durationDays", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivationCodes.put("isUsed", TableInfo.Column("isUsed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivationCodes.put("usedByEmail", TableInfo.Column("usedByEmail", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivationCodes.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivationCodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActivationCodes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoActivationCodes: TableInfo = TableInfo("activation_codes",
            _columnsActivationCodes, _foreignKeysActivationCodes, _indicesActivationCodes)
        val _existingActivationCodes: TableInfo = read(connection, "activation_codes")
        if (!_infoActivationCodes.equals(_existingActivationCodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |activation_codes(com.example.data.db.ActivationCodeEntity).
              | Expected:
              |""".trimMargin() + _infoActivationCodes + """
              |
              | Found:
              |""".trimMargin() + _existingActivationCodes)
        }
        // Reached only when all seven tables matched their expected layouts.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table map is empty because there are no FTS tables, and the view map is empty
   * because no views exist. The trailing names are the tables observers can watch; a table left
   * out of this list would never trigger refreshes of queries that read it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sms_logs", "blocked_numbers",
        "sms_templates", "schedules", "app_users", "coupons", "activation_codes")
  }

  /**
   * The false argument tells performClear that no table has foreign keys, so it runs no
   * foreign-key handling around the deletes. The table list must match the one in
   * createInvalidationTracker.
   */
  public override fun clearAllTables() {
    super.performClear(false, "sms_logs", "blocked_numbers", "sms_templates", "schedules",
        "app_users", "coupons", "activation_codes")
  }

  /**
   * Maps the DAO interface to the converter classes its implementation reports needing, so Room
   * can check that each required converter has been supplied before use.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AutoSmsDao::class, AutoSmsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the returned set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist for this schema, so upgrades to version 3 depend on whatever
   * migrations the database builder supplies.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created DAO instance from _autoSmsDao.
   */
  public override fun autoSmsDao(): AutoSmsDao = _autoSmsDao.value
}
