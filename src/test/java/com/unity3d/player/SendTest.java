/*
 * Tests what happens when a grid cell is tapped, depending on the content types the editor
 * accepts. Accepted media is committed as a content URI whose bytes match the served file;
 * otherwise the item's media URL is typed as text. Each send also marks the item in that type's
 * recents preferences and logs a Shared event. open serves the sample media, writes the default
 * catalog and switches to the requested type tab. It keeps the base URL in url for the expected
 * texts. The final tests call FileSenderTask, the image path and gallery helpers, and
 * extendByteArray directly.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputContentInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Base URL of the sample server for the current test, used to build expected media URLs.
     */
    private String url;

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    /** Opens the keyboard for an editor taking these content types, on the given type tab. */
    private KeyboardHarness open(int tab, String... mimeTypes) throws Exception {
        url = KeyboardHarness.serveSample(servers);
        KeyboardHarness.writeDefaultCatalog(url);
        KeyboardHarness harness = new KeyboardHarness(mimeTypes);
        harness.idleUntilShown();
        // The tab's load finishes on a background thread, so the grid is waited on again after the
        // tap.
        harness.tap(tab);
        harness.idleUntilShown();
        return harness;
    }

    private static byte[] sample(String path) throws Exception {
        return Files.readAllBytes(new File("stubs/sample/media", path).toPath());
    }

    /**
     * Reads through the app's ContentResolver, so a content URI is served by its provider, just as
     * a receiving app would read it.
     */
    private static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static boolean recent(String prefs, String id) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean(id, false);
    }

    @Test
    public void gifIsSentAsContentAndStickerAsItsUrl() throws Exception {
        KeyboardHarness harness = open(R.id.iv_export_gif, "image/gif");
        // The editor accepts only image/gif, so the GIF of O_2 is committed as content. The wait
        // covers the background download that comes first.
        harness.cell(0).performClick();
        KeyboardHarness.idleUntil(() -> !harness.committedContent.isEmpty());
        InputContentInfo sent = harness.committedContent.get(0);
        // The content URI's scheme and authority show the file is handed out through the app's
        // provider.
        assertEquals("content", sent.getContentUri().getScheme());
        assertEquals("com.fensanix.OjiisApp.provider", sent.getContentUri().getAuthority());
        assertEquals("image/gif", sent.getDescription().getMimeType(0));
        assertArrayEquals(sample("gifs/O_2.gif"), read(sent.getContentUri()));
        assertTrue(recent("gifRecents", "O_2"));

        // Stickers are PNGs, which this editor does not accept, so O_1's sticker URL is typed into
        // the editor as text.
        harness.tap(R.id.iv_export_sticker);
        harness.idleUntilShown();
        harness.cell(1).performClick();
        assertEquals(url + "stickers/O_1.png", harness.editor.getText().toString());
        assertTrue(recent("stickerRecents", "O_1"));
        // Analytics logs each send as type then id, in send order.
        assertEquals(List.of("Shared_Interacted_K2 Gif O_2", "Shared_Interacted_K2 Sticker O_1"), ShadowFirebaseAnalytics.events);
    }

    @Test
    public void stickerAndVideoAreSentAsContentWhenAccepted() throws Exception {
        // Both the PNG sticker and the MP4 video are accepted here, so both go out as content and
        // the editor gets no text.
        KeyboardHarness harness = open(R.id.iv_export_sticker, "image/png", "video/mp4");
        harness.cell(0).performClick();
        KeyboardHarness.idleUntil(() -> !harness.committedContent.isEmpty());
        assertEquals("image/png", harness.committedContent.get(0).getDescription().getMimeType(0));
        assertTrue(recent("stickerRecents", "O_2"));

        harness.tap(R.id.iv_export_animation);
        harness.idleUntilShown();
        harness.cell(1).performClick();
        KeyboardHarness.idleUntil(() -> harness.committedContent.size() == 2);
        InputContentInfo video = harness.committedContent.get(1);
        assertEquals("video/mp4", video.getDescription().getMimeType(0));
        assertArrayEquals(sample("videos/O_1.mp4"), read(video.getContentUri()));
        assertTrue(recent("animationRecents", "O_1"));
        assertEquals("", harness.editor.getText().toString());
    }

    @Test
    public void aTextEditorAfterAContentEditorGetsUrls() throws Exception {
        KeyboardHarness harness = open(R.id.iv_export_gif, "image/gif", "video/mp4");
        // The input view restarts with a new EditorInfo that lists no content types. Commits still
        // go through the same connection, so both sends arrive as URL text, appended with no
        // separator.
        harness.keyboard.onStartInputView(new EditorInfo(), false);
        harness.cell(0).performClick();
        harness.tap(R.id.iv_export_animation);
        harness.idleUntilShown();
        harness.cell(0).performClick();
        KeyboardHarness.idleUntil(() -> true);
        assertTrue(harness.committedContent.isEmpty());
        assertEquals(url + "gifs/O_2.gif" + url + "videos/O_2.mp4", harness.editor.getText().toString());
        assertTrue(recent("animationRecents", "O_2"));
    }

    @Test
    public void recentsListWhatWasSent() throws Exception {
        // No content types are given, so sends here go out as URL text. Recents are kept per type,
        // so the GIF tab's recents stay empty after an animation send.
        KeyboardHarness harness = open(R.id.iv_export_animation);
        harness.tap(R.id.iv_category_recents);
        assertEquals(View.VISIBLE, harness.view(R.id.tv_no_ojii_found).getVisibility());
        harness.tap(R.id.iv_category_all);
        // Cell 1 is O_1, which is then the only item in animation recents.
        harness.cell(1).performClick();
        harness.tap(R.id.iv_category_recents);
        assertEquals(List.of("O_1"), harness.shownIds());
        assertEquals(View.VISIBLE, harness.grid().getVisibility());
        harness.tap(R.id.iv_export_gif);
        harness.idleUntilShown();
        harness.tap(R.id.iv_category_recents);
        assertEquals(View.VISIBLE, harness.view(R.id.tv_no_ojii_found).getVisibility());
    }

    @Test
    public void fileSenderTaskTellsWhetherTheResponseOpened() throws Exception {
        String base = KeyboardHarness.serveSample(servers);
        Context context = RuntimeEnvironment.getApplication();
        // get() blocks until the task ends. It gives true for a served file, and false for a 404
        // and for a refused connection.
        assertTrue(new FileSenderTask(context).execute(base + "stickers/O_1.png").get());
        assertFalse(new FileSenderTask(context).execute(base + "stickers/none.png").get());
        int closedPort;
        // The socket is opened only to obtain a port number, then closed, so nothing is listening
        // on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(new FileSenderTask(context).execute("http://127.0.0.1:" + closedPort + "/").get());
    }

    @Test
    public void imageHelpers() throws Exception {
        // The file goes under Pictures/Ojiis, named by the given prefix, an underscore and six
        // digit groups of 2, 2, 4, 2, 2 and 2 digits.
        File path = Keyboard.generateImagePath("cat", "png");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(new File(pictures, "Ojiis"), path.getParentFile());
        assertTrue(Pattern.matches("cat_\\d\\d-\\d\\d-\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.png", path.getName()));

        Keyboard keyboard = new KeyboardHarness().keyboard;
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Returns true once a file is written, and false when its folder does not exist.
        assertTrue(keyboard.compressAndSaveImage(path, bitmap));
        assertTrue(path.length() > 0);
        assertFalse(keyboard.compressAndSaveImage(new File("/nonexistent/dir/x.png"), bitmap));
        // Robolectric's own MediaStore refuses _data, as Android 10 and later do: record the insert instead.
        ContentValues[] inserted = new ContentValues[1];
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            @Override public String getType(Uri uri) { return null; }
            // The insert keeps the values it received and returns id 7, so the URI and the values
            // can be checked.
            @Override public Uri insert(Uri uri, ContentValues values) { inserted[0] = values; return ContentUris.withAppendedId(uri, 7); }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        Uri uri = keyboard.addImageToGallery(RuntimeEnvironment.getApplication().getContentResolver(), "png", path);
        // The URI comes from the provider's insert under the external images URI; its MIME type is
        // built from the extension argument.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7), uri);
        assertEquals("image/png", inserted[0].getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(path.toString(), inserted[0].getAsString(MediaStore.Images.Media.DATA));

        // An array shorter than 8 bytes is padded with zeros at the front up to 8: three bytes 1,
        // 2, 3 give five zeros followed by 1, 2, 3.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 1, 2, 3}, Keyboard.extendByteArray(new byte[] {1, 2, 3}));
        byte[] longer = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // At 9 bytes, already past 8, the contents come back unchanged.
        assertArrayEquals(longer, Keyboard.extendByteArray(longer));
    }
}
