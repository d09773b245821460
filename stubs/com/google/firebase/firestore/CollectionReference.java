package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Cloud Firestore's collection reference (see FirebaseFirestore). */
public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        // A documentPath with slashes stays one id here; Firestore reads it as a nested path.
        return new DocumentReference(firestore, path, documentPath);
    }

    public Task<QuerySnapshot> get() {
        return firestore.read(() -> {
            List<QueryDocumentSnapshot> found = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> document : firestore.documents(path).entrySet()) {
                found.add(new QueryDocumentSnapshot(document.getKey(), document.getValue()));
            }
            return new QuerySnapshot(found);
        });
    }
}
