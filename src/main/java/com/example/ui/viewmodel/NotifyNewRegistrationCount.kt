/*
 * Hands a new registration count to the optional callback, if set.
 */
package com.example.ui.viewmodel

fun notifyNewRegistrationCount(onComplete: ((Int) -> Unit)?, newCount: Int) {
    onComplete?.invoke(newCount)
}
