package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Cloud Firestore, which is not served as a package: a small working replacement
 * with only the members the keyboard calls. Documents come from the JSON file named by the
 * system property "firestore.data", shaped {"collection": {"documentId": {"field": value}}}.
 * Every get() reads the file afresh off the main thread and hands back new objects, as a server
 * would: whole numbers as Long, arrays as mutable lists.
 */
public class FirebaseFirestore {
    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firestore");
        thread.setDaemon(true);
        return thread;
    });

    public static FirebaseFirestore getInstance() {
        // A new instance each call here; Firestore returns one shared instance for the default
        // app.
        return new FirebaseFirestore();
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    <T> Task<T> read(Callable<T> callable) {
        return Tasks.call(BACKGROUND, callable);
    }

    /** The documents of one collection in file order, each as its field map; empty without file. */
    Map<String, Map<String, Object>> documents(String collection) throws Exception {
        Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
        String path = System.getProperty("firestore.data");
        if (path == null || !new File(path).isFile()) {
            return documents;
        }
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        JSONObject found = new JSONObject(text).optJSONObject(collection);
        if (found != null) {
            for (Iterator<String> ids = found.keys(); ids.hasNext(); ) {
                String id = ids.next();
                documents.put(id, toMap(found.getJSONObject(id)));
            }
        }
        return documents;
    }

    private static Map<String, Object> toMap(JSONObject object) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            // A whole-valued decimal such as 2.0 becomes Long 2 here, while Firestore keeps a
            // stored double as Double.
            return number.doubleValue() == number.longValue() ? (Object) number.longValue() : number.doubleValue();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
