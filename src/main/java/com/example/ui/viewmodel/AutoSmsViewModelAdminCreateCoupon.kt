/*
 * Creates an uppercase discount coupon valid for a given number of days, saves it through the dao,
 * and reports the outcome through the onResult callback rather than emitMessage.
 */
package com.example.ui.viewmodel

import com.example.data.db.CouponEntity

suspend fun AutoSmsViewModel.runAdminCreateCoupon(code: String, discountAmount: Int, onResult: (Boolean, CouponEntity?, String) -> Unit, validDays: Int) {
        val clean = code.trim().uppercase()
        if (clean.isBlank() || discountAmount <= 0) {
            onResult(false, null, "Please enter valid code and discount amount")
            return
        }
        val now = System.currentTimeMillis()
        // For example, 30 days adds 2,592,000,000 ms to now.
        val validUntil = now + (validDays * 24 * 60 * 60 * 1000L)
        val newCoupon = CouponEntity(
            code = clean,
            discountAmount = discountAmount,
            isActive = true,
            createdAt = now,
            validUntil = validUntil
        )
        dao.insertCoupon(newCoupon)
        onResult(true, newCoupon, "Coupon $clean (₹$discountAmount OFF) created and saved!")
    }
