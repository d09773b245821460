/*
 * Robolectric tests that open the keyboard on a sample catalog served from loopback, then drive
 * the type tabs, category tabs and long presses the way a user would. Each test builds a
 * KeyboardHarness, which serves the catalog's media, starts the service and lays out its input
 * view. The tests then check the adapter's list, the grid's geometry and the tab icons. Tabs that
 * start a background load are followed by idleUntilShown, since tap idles the looper only once.
 * Servers started by a test are kept in servers and stopped after it.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Every loopback server a test starts goes here, so stopServers can release its port even when
     * the test fails.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    /**
     * Serves the sample media, writes the default catalog pointing at it and waits for the first
     * grid. Of its five items only O_1 and O_2 are expected: O_3 is paid, O_4 has batch 3 against
     * active batch 2, and O_5 has no batch.
     */
    private KeyboardHarness open() throws Exception {
        KeyboardHarness.writeDefaultCatalog(KeyboardHarness.serveSample(servers));
        KeyboardHarness harness = new KeyboardHarness();
        harness.idleUntilShown();
        return harness;
    }

    /**
     * Gives the resource id the ImageView's drawable was created from, so icon state is compared
     * by resource rather than by pixels.
     */
    private static int image(KeyboardHarness harness, int id) {
        return shadowOf(((ImageView) harness.view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void typeTabsLoadEachTypeWithItsGridAndIcons() throws Exception {
        KeyboardHarness harness = open();
        // A category is picked before switching type, so the icon checks below show the category
        // falling back to All on a type change.
        harness.tap(R.id.iv_category_pets);
        harness.tap(R.id.iv_export_sticker);
        harness.idleUntilShown();
        GridView grid = harness.grid();
        // O_2 comes before O_1 because "Apple" sorts before "zebra" when case is ignored, as
        // OjiiTest pins down.
        assertEquals(List.of("O_2", "O_1"), harness.shownIds());
        // Stickers use 6 columns and GIFs 5, each with its own spacing dimensions; the same
        // GridView object is reused between types.
        assertEquals(6, grid.getNumColumns());
        assertEquals(harness.root.getResources().getDimensionPixelSize(R.dimen.item_vertical_spacing_sticker), grid.getVerticalSpacing());
        assertEquals(harness.root.getResources().getDimensionPixelSize(R.dimen.item_horizontal_spacing_sticker), grid.getHorizontalSpacing());
        assertEquals(R.drawable.sticker_selected, image(harness, R.id.iv_export_sticker));
        assertEquals(R.drawable.animation, image(harness, R.id.iv_export_animation));
        assertEquals(R.drawable.all_selected, image(harness, R.id.iv_category_all));
        assertEquals(R.drawable.pets_unselected, image(harness, R.id.iv_category_pets));

        harness.tap(R.id.iv_export_gif);
        harness.idleUntilShown();
        assertEquals(5, grid.getNumColumns());
        assertEquals(harness.root.getResources().getDimensionPixelSize(R.dimen.item_vertical_spacing_gif), grid.getVerticalSpacing());
        assertEquals(R.drawable.gif_selected, image(harness, R.id.iv_export_gif));
        // sticker_1 is the sticker tab's unselected icon, just as animation is the animation
        // tab's.
        assertEquals(R.drawable.sticker_1, image(harness, R.id.iv_export_sticker));
        assertEquals(OjiiType.GIF, ((MyBaseAdapter) grid.getAdapter()).getType());
    }

    /**
     * The animation type is loaded at start. The catalog is then rewritten, so a type that reads
     * it again sees only O_9, while a type served from cache still shows the old items.
     */
    @Test
    public void eachTypeIsReadOnceThenServedFromItsCache() throws Exception {
        KeyboardHarness harness = open();
        // O_9 has no keywords of its own and sits in a category no tab filters on; only its id
        // matters here.
        KeyboardHarness.writeCatalog("http://127.0.0.1:9/", KeyboardHarness.item("O_9", "other", true, 1, ""));
        harness.tap(R.id.iv_export_animation);
        // Still the start catalog's items, so the animation type was not read again. No idle is
        // needed because nothing loads.
        assertEquals(List.of("O_2", "O_1"), harness.shownIds());
        assertEquals(harness.root.getResources().getDimensionPixelSize(R.dimen.item_horizontal_spacing_animation), harness.grid().getHorizontalSpacing());

        harness.tap(R.id.iv_export_gif);
        harness.idleUntilShown();
        assertEquals(List.of("O_9"), harness.shownIds());
    }

    /**
     * Two clicks run back to back without idling, so both loads are in flight at once. The sleep
     * and the extra idle let a late second result arrive before the list is checked for
     * duplicates.
     */
    @Test
    public void aTabTappedTwiceWhileLoadingListsEachItemOnce() throws Exception {
        KeyboardHarness harness = open();
        harness.view(R.id.iv_export_sticker).performClick();
        harness.view(R.id.iv_export_sticker).performClick();
        harness.idleUntilShown();
        Thread.sleep(300);
        KeyboardHarness.idleUntil(() -> true);
        assertEquals(List.of("O_2", "O_1"), harness.shownIds());
        harness.tap(R.id.iv_category_all);
        assertEquals(List.of("O_2", "O_1"), harness.shownIds());
    }

    /**
     * The list passed in is the adapter's own list object, so the setter gets the same instance it
     * already holds. The test expects the items to survive that.
     */
    @Test
    public void settingTheHeldListKeepsItsItems() throws Exception {
        KeyboardHarness harness = open();
        MyBaseAdapter adapter = (MyBaseAdapter) harness.grid().getAdapter();
        adapter.setOjiiList(adapter.ojiiList);
        assertEquals(List.of("O_2", "O_1"), harness.shownIds());
    }

    /**
     * idleUntilShown is not used here: it would throw after its 10 second limit, because the grid
     * never fills. The sleep and one idle give a load the chance to finish before the empty list
     * is checked.
     */
    @Test
    public void noConfigDocumentLoadsNothing() throws Exception {
        System.setProperty("firestore.data", "/nonexistent/catalog.json");
        KeyboardHarness harness = new KeyboardHarness();
        Thread.sleep(200);
        KeyboardHarness.idleUntil(() -> true);
        assertTrue(harness.shownIds().isEmpty());
        // With nothing loaded, the spinner is expected to stay visible rather than give way to an
        // empty grid.
        assertEquals(View.VISIBLE, harness.view(R.id.loading_spinner).getVisibility());
    }

    /**
     * Pets shows the ANIMAL item O_1. New and thematics each show O_2, and All restores both items
     * in sorted order.
     */
    @Test
    public void categoriesFilterTheCurrentType() throws Exception {
        KeyboardHarness harness = open();
        harness.tap(R.id.iv_category_pets);
        assertEquals(List.of("O_1"), harness.shownIds());
        assertEquals(R.drawable.pets_selected, image(harness, R.id.iv_category_pets));
        assertEquals(R.drawable.all_unselected, image(harness, R.id.iv_category_all));
        harness.tap(R.id.iv_category_new);
        assertEquals(List.of("O_2"), harness.shownIds());
        assertEquals(R.drawable.new_selected, image(harness, R.id.iv_category_new));
        harness.tap(R.id.iv_category_thematics);
        assertEquals(List.of("O_2"), harness.shownIds());
        assertEquals(R.drawable.thematics_selected, image(harness, R.id.iv_category_thematics));
        harness.tap(R.id.iv_category_all);
        assertEquals(List.of("O_2", "O_1"), harness.shownIds());
        assertEquals(View.VISIBLE, harness.grid().getVisibility());
    }

    /**
     * The catalog holds only O_1 in ANIMAL, so the thematics tab has nothing to list. The empty
     * text must replace the grid, then hide again when All is picked.
     */
    @Test
    public void categoryWithNoItemShowsTheEmptyText() throws Exception {
        KeyboardHarness.writeCatalog(KeyboardHarness.serveSample(servers), KeyboardHarness.item("O_1", "dog", true, 1, "ANIMAL"));
        KeyboardHarness harness = new KeyboardHarness();
        harness.idleUntilShown();
        harness.tap(R.id.iv_category_thematics);
        assertEquals(View.GONE, harness.grid().getVisibility());
        assertEquals(View.VISIBLE, harness.view(R.id.tv_no_ojii_found).getVisibility());
        harness.tap(R.id.iv_category_all);
        assertEquals(View.GONE, harness.view(R.id.tv_no_ojii_found).getVisibility());
    }

    /**
     * The expected list is O_2 then O_1, so cell 1 is O_1. The start type is animation, so
     * favourites go to animationFavourites and analytics names the type Video.
     */
    @Test
    public void longPressTogglesAFavourite() throws Exception {
        KeyboardHarness harness = open();
        harness.tap(R.id.iv_category_favourites);
        assertEquals(View.VISIBLE, harness.view(R.id.tv_no_ojii_found).getVisibility());
        assertEquals(R.drawable.favourites_selected, image(harness, R.id.iv_category_favourites));
        harness.tap(R.id.iv_category_all);

        assertTrue(harness.cell(1).performLongClick());
        // Favourites are stored as boolean flags keyed by item id, in one preferences file per
        // type.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("animationFavourites", Context.MODE_PRIVATE).getBoolean("O_1", false));
        assertEquals(View.VISIBLE, harness.view(R.id.rl_favourite_view).getVisibility());
        assertEquals(View.VISIBLE, harness.view(R.id.iv_favourite_icon).getVisibility());
        assertNotNull(harness.view(R.id.iv_favourite_icon).getAnimation());
        assertEquals(List.of("Favorite_Interacted_K2 Video O_1"), ShadowFirebaseAnalytics.events);
        // The favourite overlay is gone once one second of main looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, harness.view(R.id.rl_favourite_view).getVisibility());

        harness.tap(R.id.iv_category_favourites);
        assertEquals(List.of("O_1"), harness.shownIds());

        // In the favourites tab O_1 is the only cell, at position 0.
        assertTrue(harness.cell(0).performLongClick());
        // The default here is true, so the assertion only passes if a false value was explicitly
        // stored for O_1.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("animationFavourites", Context.MODE_PRIVATE).getBoolean("O_1", true));
        assertEquals(View.VISIBLE, harness.view(R.id.iv_unfavourite_icon).getVisibility());
        assertEquals(View.GONE, harness.view(R.id.iv_favourite_icon).getVisibility());
    }

    /**
     * The animation long press marks O_2 there only. The sticker favourites tab must still be
     * empty, and a sticker long press then writes to stickerFavourites.
     */
    @Test
    public void favouritesAreKeptPerType() throws Exception {
        KeyboardHarness harness = open();
        harness.cell(0).performLongClick();
        harness.tap(R.id.iv_export_sticker);
        harness.idleUntilShown();
        harness.tap(R.id.iv_category_favourites);
        assertEquals(View.VISIBLE, harness.view(R.id.tv_no_ojii_found).getVisibility());
        harness.tap(R.id.iv_category_all);
        harness.cell(0).performLongClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("stickerFavourites", Context.MODE_PRIVATE).getBoolean("O_2", false));
        // Index 0 holds the animation event from the first long press, so the sticker event is
        // second.
        assertEquals("Favorite_Interacted_K2 Sticker O_2", ShadowFirebaseAnalytics.events.get(1));
    }
}
