// Stand-in: an in-memory replacement of the Cloud Firestore client for this app,
// since the real Firestore service cannot be reached here.

package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {

    fun document(id: String): DocumentReference = DocumentReference(db, path, id)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.readCollection(path))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = db.listen(path, listener)
}
