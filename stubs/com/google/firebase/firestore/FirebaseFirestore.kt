// Stand-in: an in-memory replacement of the Cloud Firestore client for this app,
// since the real Firestore service cannot be reached here.

package com.google.firebase.firestore

import java.util.concurrent.atomic.AtomicBoolean

class FirebaseFirestore private constructor() {

    private class Registered(val listener: EventListener<QuerySnapshot>) {
        val active = AtomicBoolean(true)
    }

    private val lock = Any()
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val listeners = HashMap<String, MutableList<Registered>>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    internal fun readDocument(collection: String, id: String): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(id, collections[collection]?.get(id)) }

    internal fun readCollection(collection: String): QuerySnapshot =
        synchronized(lock) { snapshotOf(collection) }

    /** Replaces a document with update(old fields or null); a null result deletes it. Then notifies listeners. */
    internal fun write(collection: String, id: String, update: (Map<String, Any?>?) -> Map<String, Any?>?) {
        val snapshot: QuerySnapshot
        val toNotify: List<Registered>
        synchronized(lock) {
            val docs = collections.getOrPut(collection) { LinkedHashMap() }
            val newFields = update(docs[id])
            if (newFields == null) docs.remove(id) else docs[id] = newFields
            toNotify = listeners[collection]?.toList() ?: emptyList()
            snapshot = snapshotOf(collection)
        }
        for (r in toNotify) if (r.active.get()) r.listener.onEvent(snapshot, null)
    }

    internal fun listen(collection: String, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val registered = Registered(listener)
        val snapshot = synchronized(lock) {
            listeners.getOrPut(collection) { ArrayList() }.add(registered)
            snapshotOf(collection)
        }
        if (registered.active.get()) listener.onEvent(snapshot, null)
        return object : ListenerRegistration {
            override fun remove() {
                registered.active.set(false)
                synchronized(lock) { listeners[collection]?.remove(registered) }
            }
        }
    }

    private fun snapshotOf(collection: String): QuerySnapshot =
        QuerySnapshot(collections[collection]?.map { (id, fields) -> DocumentSnapshot(id, fields) } ?: emptyList())

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Deep copy of maps and lists, so the caller's later changes don't reach stored data (and back). */
        internal fun copyValue(value: Any?): Any? = when (value) {
            is Map<*, *> -> LinkedHashMap<Any?, Any?>().also { m -> value.forEach { (k, v) -> m[k] = copyValue(v) } }
            is List<*> -> value.mapTo(ArrayList()) { copyValue(it) }
            else -> value
        }
    }
}
