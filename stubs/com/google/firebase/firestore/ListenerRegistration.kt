// Stand-in: an in-memory replacement of the Cloud Firestore client for this app,
// since the real Firestore service cannot be reached here.

package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
