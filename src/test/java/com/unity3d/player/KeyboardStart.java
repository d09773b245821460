/*
 * Opens the keyboard as a phone would, on a real catalog file and its media, and records what it
 * shows. It reads the media URL from the catalog's config and serves the media folder beside the
 * catalog on that URL's port and path, so the catalog's links resolve. It then builds a harness
 * accepting PNG, GIF and MP4 content. It waits until the spinner is gone and every visible cell
 * has an image, then prints the grid's items and draws the input view into target/keyboard.png.
 * Native graphics mode makes that drawing real pixels.
 */
package com.unity3d.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;

/**
 * The start (README: mvn -q test -Pstart): plays Android's part in opening the keyboard on a phone
 * screen, with the catalog of -Dfirestore.data (stubs/sample/catalog.json by default) and its media
 * folder served on loopback. Prints what the grid shows and saves target/keyboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardStart {
    @Test
    public void start() throws Exception {
        // The path is made absolute and written back, so the keyboard reads the same file this
        // method parses.
        File catalog = new File(System.getProperty("firestore.data", "stubs/sample/catalog.json")).getAbsoluteFile();
        System.setProperty("firestore.data", catalog.getPath());
        // The URL must name an explicit port: URI.getPort gives -1 when none is given, and binding
        // to -1 throws.
        URI url = URI.create(new JSONObject(Files.readString(catalog.toPath())).getJSONObject("config")
                .getJSONObject("aFN8WjmAA0zaSqikjFlF").getString("url"));
        File media = new File(catalog.getParentFile(), "media");
        // Serving under the URL's own path means a catalog whose media lives below a path prefix
        // still resolves.
        HttpServer server = KeyboardHarness.serve(media, url.getPort(), url.getPath());
        try {
            KeyboardHarness keyboard = new KeyboardHarness("image/png", "image/gif", "video/mp4");
            // The layout is redone on each poll, because cells only exist after layout and their
            // images arrive from background loads.
            KeyboardHarness.idleUntil(() -> {
                keyboard.layout();
                if (keyboard.view(R.id.loading_spinner).getVisibility() != View.GONE) {
                    return false;
                }
                for (int i = 0; i < keyboard.grid().getChildCount(); i++) {
                    // A cell with no drawable yet means its media is still loading, so polling
                    // continues.
                    if (((ImageView) keyboard.grid().getChildAt(i).findViewById(R.id.imageView)).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            });
            MyBaseAdapter adapter = (MyBaseAdapter) keyboard.grid().getAdapter();
            System.out.println("Keyboard open, showing type " + adapter.getType() + ":");
            for (Ojii ojii : adapter.ojiiList) {
                System.out.println("  " + ojii.getId() + "  " + ojii.getName() + "  " + ojii.getCategories());
            }
            // The bitmap takes the root's laid-out size, which layout sets to the screen width and
            // the view's natural height.
            Bitmap picture = Bitmap.createBitmap(keyboard.root.getWidth(), keyboard.root.getHeight(), Bitmap.Config.ARGB_8888);
            keyboard.root.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/keyboard.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the input view: target/keyboard.png");
        } finally {
            // The server is stopped even when waiting or drawing throws, which frees the catalog's
            // fixed port for the next run.
            server.stop(0);
        }
    }
}
