// Stand-in: an in-memory replacement of the Cloud Firestore client for this app,
// since the real Firestore service cannot be reached here.

package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val collection: String,
    private val id: String,
) {

    fun set(data: Map<String, *>): Task<Void> {
        val copy = fieldsOf(data)
        db.write(collection, id) { copy }
        return Tasks.forResult<Void>(null)
    }

    fun set(data: Map<String, *>, options: SetOptions): Task<Void> {
        val copy = fieldsOf(data)
        db.write(collection, id) { old -> if (options.merge && old != null) merged(old, copy) else copy }
        return Tasks.forResult<Void>(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.readDocument(collection, id))

    fun delete(): Task<Void> {
        db.write(collection, id) { null }
        return Tasks.forResult<Void>(null)
    }

    private fun fieldsOf(data: Map<String, *>): Map<String, Any?> =
        LinkedHashMap<String, Any?>().also { m -> data.forEach { (k, v) -> m[k] = FirebaseFirestore.copyValue(v) } }

    /** Merge: fields given replace old ones, other old fields stay; nested maps are merged the same way. */
    @Suppress("UNCHECKED_CAST")
    private fun merged(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
        val result = LinkedHashMap(old)
        for ((k, v) in new) {
            val prev = result[k]
            result[k] = if (prev is Map<*, *> && v is Map<*, *>) merged(prev as Map<String, Any?>, v as Map<String, Any?>) else v
        }
        return result
    }
}
