/*
 * Robolectric tests of the keyboard's usage record and its app icon: opening an input view
 * rewrites AnalyticsData.json with a running count and a UTC timestamp to the second, the count
 * carries over between keyboards through the file, and tapping the icon starts UnityPlayerActivity
 * in a new task.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UsageAndAppIconTest {
    @Before
    public void catalog() throws Exception {
        KeyboardHarness.writeDefaultCatalog("http://127.0.0.1:9/");
    }

    private static File usage() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("VersionFiles/Jsons"), "AnalyticsData.json");
    }

    private static int count() throws Exception {
        JSONObject data = new JSONObject(Files.readString(usage().toPath()));
        assertTrue(data.getString("lastTimeKeyboardUsed").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        return data.getInt("count");
    }

    @Test
    public void eachInputViewCountsOneUse() throws Exception {
        KeyboardHarness harness = new KeyboardHarness();
        // Building a harness alone already counts one use, before any explicit onCreateInputView
        // call.
        assertEquals(1, count());
        harness.keyboard.onCreateInputView();
        assertEquals(2, count());
        new KeyboardHarness();
        assertEquals(3, count());
    }

    @Test
    public void aFileThatIsNotJsonStartsAgainAtOne() throws Exception {
        usage().getParentFile().mkdirs();
        // A file that does not parse as JSON is replaced, and counting restarts at 1 rather than
        // failing.
        Files.writeString(usage().toPath(), "not json");
        new KeyboardHarness();
        assertEquals(1, count());
    }

    @Test
    public void appIconOpensTheApp() throws Exception {
        KeyboardHarness harness = new KeyboardHarness();
        harness.tap(R.id.iv_app_icon);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // Activity, so without it the start would fail.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
