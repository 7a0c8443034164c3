/*
 * Room row for the coupons table, keyed by code; by default a coupon is active and valid from
 * creation for 30 days (2,592,000,000 ms).
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "coupons")
data class CouponEntity(
    @PrimaryKey val code: String,
    val discountAmount: Int,
    val isActive: Boolean = true,
    val validFrom: Long = System.currentTimeMillis(),
    val validUntil: Long = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000), // Valid 30 days
    val createdAt: Long = System.currentTimeMillis()
)
