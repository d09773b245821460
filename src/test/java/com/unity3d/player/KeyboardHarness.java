/*
 * Builds a catalog JSON file and serves its media over loopback. It then starts the Keyboard
 * service through Robolectric and binds it to an EditText through an input connection that records
 * committed content. Tests first call writeCatalog (or writeDefaultCatalog) and usually
 * serveSample, then construct the harness. After that they use tap, idleUntil and idleUntilShown
 * to move the main looper on, and read state through view, grid, shownIds and cell. The catalog
 * path travels through the firestore.data system property, so the last catalog written wins for
 * every harness built after it.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the keyboard as Android does, on a catalog file the test writes, and records the editor. */
class KeyboardHarness {
    final Keyboard keyboard;
    final EditText editor;
    /**
     * Every content commit from the keyboard is added here, and the editor gets none of it. Text
     * commits still reach the editor.
     */
    final List<InputContentInfo> committedContent = new ArrayList<>();
    /**
     * The input view the keyboard created; every view lookup goes through it.
     */
    View root;

    /** One catalog item: id, name, free, batch (null: none), categories, then the de keywords. */
    static JSONObject item(String id, String name, boolean free, Integer batch, String categories, String... de) throws Exception {
        // Categories is a comma-separated string, and an empty one gives an empty array; for
        // example "ANIMAL,NEW" gives two entries. The English keywords are just the name in lower
        // case.
        JSONObject item = new JSONObject().put("id", id).put("name", name).put("isFree", free)
                .put("categories", new JSONArray(categories.isEmpty() ? List.of() : List.of(categories.split(","))))
                .put("keywords_en", new JSONArray(List.of(name.toLowerCase()))).put("keywords_fr", new JSONArray())
                .put("keywords_de", new JSONArray(List.of(de))).put("keywords_es", new JSONArray());
        // A null batch leaves batch_no out entirely, rather than storing null.
        return batch == null ? item : item.put("batch_no", batch);
    }

    /** Writes the catalog (active batch 2, media at url) and points the Firestore stand-in at it. */
    static void writeCatalog(String url, JSONObject... items) throws Exception {
        JSONObject ojiis = new JSONObject();
        for (JSONObject item : items) {
            // Items are keyed by id, so a repeated id keeps only the last item given.
            ojiis.put(item.getString("id"), item);
        }
        // Every catalog uses active batch 2 and takes its media base URL from url.
        JSONObject config = new JSONObject().put("aFN8WjmAA0zaSqikjFlF",
                new JSONObject().put("url", url).put("active_batch_number", 2));
        // Each call writes a fresh temporary file, deleted when the JVM exits, so tests never
        // share or overwrite one another's catalog.
        File file = File.createTempFile("catalog", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), new JSONObject().put("config", config).put("ojiis", ojiis).toString());
        System.setProperty("firestore.data", file.getPath());
    }

    /** The catalog most tests share: free batch 1 and 2, paid batch 1, free batch 3, one without batch. */
    static void writeDefaultCatalog(String url) throws Exception {
        writeCatalog(url,
                item("O_1", "zebra", true, 1, "ANIMAL", "zebra"),
                item("O_2", "Apple", true, 2, "THEMATIC", "apfel"),
                item("O_3", "cat", false, 1, "ANIMAL", "katze"),
                item("O_4", "later", true, 3, "ANIMAL"),
                item("O_5", "draft", true, null, "ANIMAL"));
    }

    /** Serves the files of a media folder under path on a loopback port (0: any free one). */
    static HttpServer serve(File media, int port, String path) throws IOException {
        // Binds to loopback only; port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            // The context path is cut off the request path and the rest is resolved under media.
            // With path "/", a request for /stickers/O_1.png reads media/stickers/O_1.png.
            File file = new File(media, exchange.getRequestURI().getPath().substring(path.length()));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // Length -1 tells HttpServer there is no body, which covers the 404 case. A 0 length
            // would instead mean a chunked body of unknown length.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Serves the sample media (ids O_1 to O_8) and gives its base URL. */
    static String serveSample(List<HttpServer> servers) throws IOException {
        // stubs/sample/media is resolved against the working directory, so tests must run from the
        // project root.
        HttpServer server = serve(new File("stubs/sample/media"), 0, "/");
        servers.add(server);
        // The base URL ends in a slash, so a media path such as stickers/O_1.png can be appended
        // directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    KeyboardHarness(String... mimeTypes) throws Exception {
        // FileProvider keeps its paths in a static cache that outlives each test's data dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Analytics events are collected in a static list, so it is emptied here; each test then
        // sees only its own events.
        ShadowFirebaseAnalytics.events.clear();
        // Builds and creates the service as the system would, before any input is bound.
        keyboard = Robolectric.buildService(Keyboard.class).create().get();
        editor = new EditText(RuntimeEnvironment.getApplication());
        EditorInfo info = new EditorInfo();
        // The wrapper passes every other call through to the editor's own connection. Only
        // commitContent is caught, and it reports success without touching the editor.
        InputConnection connection = new InputConnectionWrapper(editor.onCreateInputConnection(info), true) {
            @Override
            public boolean commitContent(InputContentInfo content, int flags, Bundle opts) {
                committedContent.add(content);
                return true;
            }
        };
        // With no arguments mimeTypes is an empty array, so the editor accepts no content and
        // media goes out as URLs (see SendTest).
        info.contentMimeTypes = mimeTypes;
        ((InputMethod) keyboard.onCreateInputMethodInterface()).startInput(connection, info);
        // The order follows the system's: bind input, create the view, start input in it, then lay
        // it out so the grid has children.
        root = keyboard.onCreateInputView();
        keyboard.onStartInputView(info, false);
        layout();
    }

    /** Lays the input view out at a phone's width, as the window would. */
    void layout() {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        // Exact width with an unspecified height lets the view take its own natural height.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, width, root.getMeasuredHeight());
    }

    /** Runs the main looper until the grid holds items, then lays them out. */
    void idleUntilShown() throws InterruptedException {
        idleUntil(() -> !shownIds().isEmpty());
        layout();
    }

    /** Runs the main looper until the condition holds (background work included), or fails. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 seconds of wall time. Background loads run on real threads, so the test
        // sleeps between checks instead of only idling.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before checking, so idleUntil(() -> true) amounts to a single pass over the
            // main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    <T extends View> T view(int id) {
        return root.findViewById(id);
    }

    GridView grid() {
        return view(R.id.grid_view);
    }

    /** The ids shown in the grid, in order. */
    List<String> shownIds() {
        // Reads the adapter's list, not the grid's children, so it needs no layout and includes
        // items off screen.
        MyBaseAdapter adapter = (MyBaseAdapter) grid().getAdapter();
        List<String> ids = new ArrayList<>();
        for (Ojii ojii : adapter.ojiiList) {
            ids.add(ojii.getId());
        }
        return ids;
    }

    /** Clicks a view, then runs the main looper and lays the view out again, as the window would. */
    void tap(int id) throws InterruptedException {
        view(id).performClick();
        // Only one idle pass follows the click, so work that ends on a background thread may not
        // be done yet. Type tabs are therefore followed by idleUntilShown.
        idleUntil(() -> true);
        layout();
    }

    /** The cell of a laid-out grid at a position: its imageView, as the user touches it. */
    View cell(int position) {
        layout();
        // GridView numbers its children from the first visible cell, so position equals the child
        // index only while the grid is at its top.
        return grid().getChildAt(position).findViewById(R.id.imageView);
    }
}
