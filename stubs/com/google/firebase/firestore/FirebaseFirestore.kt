// Stand-in for Cloud Firestore (a server, not reachable here): a small in-memory store that does
// the real work of documents, get, set and update (which fails on a missing document), arrayUnion
// and serverTimestamp. Results arrive through Tasks, whose listeners run on the main thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Date

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, MutableMap<String, Any?>>()

    /**
     * Any path passes in this stub, whereas Firestore throws IllegalArgumentException for a
     * collection path with an even number of segments.
     */
    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path]?.toMap() }

    internal fun write(path: String, data: Map<String, Any?>, mustExist: Boolean): Boolean = synchronized(documents) {
        val doc = documents[path] ?: if (mustExist) return false else HashMap<String, Any?>()
        if (!mustExist) doc.clear()
        for ((field, value) in data) doc[field] = if (value is FieldValue) value.applyTo(doc[field]) else value
        documents[path] = doc
        true
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference(private val firestore: FirebaseFirestore, val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference(private val firestore: FirebaseFirestore, val path: String) {

    fun get(): Task<DocumentSnapshot> = done(DocumentSnapshot(firestore.read(path)), null)

    fun set(data: Map<String, Any?>): Task<Void?> {
        firestore.write(path, data, false)
        return done(null, null)
    }

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void?> =
        if (firestore.write(path, data, true)) done(null, null)
        else done(null, FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))

    private fun <T> done(value: T?, error: Exception?): Task<T> {
        val source = TaskCompletionSource<T>()
        if (error == null) source.setResult(value) else source.setException(error)
        return source.task
    }
}

class DocumentSnapshot(private val data: Map<String, Any?>?) {
    fun get(field: String): Any? = data?.get(field)

    /**
     * A non-numeric field gives null here, whereas Firestore's getDouble throws.
     */
    fun getDouble(field: String): Double? = (data?.get(field) as? Number)?.toDouble()
}

abstract class FieldValue {
    internal abstract fun applyTo(current: Any?): Any?

    companion object {
        /** Adds each element not already in the array field. */
        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = object : FieldValue() {
            override fun applyTo(current: Any?): Any? {
                val list = ArrayList((current as? List<*>).orEmpty())
                for (e in elements) if (e !in list) list.add(e)
                return list
            }
        }

        /** The time of the write. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            // Stores the device's Date at once, whereas Firestore sets the time on the server and
            // reads it back as a Timestamp.
            override fun applyTo(current: Any?): Any? = Date()
        }
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)
