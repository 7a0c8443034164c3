/*
 * Reports a count of zero to the optional callback, if set.
 */
package com.example.ui.viewmodel

fun notifyZeroRegistrationCount(onComplete: ((Int) -> Unit)?) {
    onComplete?.invoke(0)
}
