/*
 * Fixed set of six categories a message template can fall under.
 */
package com.example.data.model

enum class TemplateCategory {
    BUSINESS, PERSONAL, VACATION, MEETING, CUSTOMER_SUPPORT, MARKETING
}
