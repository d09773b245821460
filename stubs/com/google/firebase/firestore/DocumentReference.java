/*
 * get() looks up this id among the owning FirebaseFirestore stub's collection documents.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/** Stand-in for Cloud Firestore's document reference (see FirebaseFirestore). */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return firestore.read(() -> new DocumentSnapshot(id, firestore.documents(collection).get(id)));
    }
}
