// Stand-in: an in-memory replacement of the Cloud Firestore client for this app,
// since the real Firestore service cannot be reached here.

package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val id: String,
    private val fields: Map<String, Any?>?,
) {

    /** The document's fields (null-valued fields left out), or null when the document does not exist. */
    val data: Map<String, Any>?
        get() = fields?.let { f ->
            LinkedHashMap<String, Any>().also { m ->
                f.forEach { (k, v) -> FirebaseFirestore.copyValue(v)?.let { m[k] = it } }
            }
        }

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = FirebaseFirestore.copyValue(fields?.get(field))

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    private inline fun <reified T> typed(field: String): T? = when (val v = fields?.get(field)) {
        null -> null
        is T -> v
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}
