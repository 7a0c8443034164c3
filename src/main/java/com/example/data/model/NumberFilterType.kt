/*
 * The two kinds of number list: blacklist and whitelist.
 */
package com.example.data.model

enum class NumberFilterType {
    BLACKLIST,
    WHITELIST
}
