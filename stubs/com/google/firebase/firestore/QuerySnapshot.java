package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

/** Stand-in for Cloud Firestore's query result (see FirebaseFirestore): its documents in order. */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = documents;
    }

    /**
     * Iteration is all here; Firestore's QuerySnapshot also offers getDocuments, size and isEmpty.
     */
    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
