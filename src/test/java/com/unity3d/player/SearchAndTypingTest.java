/*
 * Tests the search bar and the letter keyboard by feeding key codes straight to Keyboard.onKey and
 * reading the search field or the editor. Before each test a two-item catalog is written and the
 * grid waits for it; no media server is started, as only the item list is needed. Shift starts on
 * in both keyboards. Two shift presses close together lock capitals, while presses 600 ms apart
 * just turn shift on and off. The -6 key swaps to the second layout and back, and -111 closes the
 * search or the keyboard.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchAndTypingTest {
    private KeyboardHarness harness;
    private Keyboard keyboard;

    @Before
    public void open() throws Exception {
        // O_1 has the German keyword "katze", so a search for "Kat" can only match it through that
        // keyword, ignoring case.
        KeyboardHarness.writeCatalog("http://127.0.0.1:9/",
                KeyboardHarness.item("O_1", "Sleepy cat", true, 1, "ANIMAL", "katze"),
                KeyboardHarness.item("O_2", "dog", true, 1, "ANIMAL", "hund"));
        harness = new KeyboardHarness();
        harness.idleUntilShown();
        keyboard = harness.keyboard;
    }

    private void keys(String text) {
        for (char c : text.toCharArray()) {
            // Each character is sent as its own code, with a one-element codes array holding the
            // same value.
            keyboard.onKey(c, new int[] {c});
        }
    }

    private void key(int code) {
        keyboard.onKey(code, new int[] {code});
    }

    private String searchText() {
        return ((EditText) harness.view(R.id.et_search_bar)).getText().toString();
    }

    private int visibility(int id) {
        return harness.view(id).getVisibility();
    }

    @Test
    public void searchFindsItemsByKeywordIgnoringCase() throws Exception {
        harness.tap(R.id.iv_search);
        assertEquals(View.GONE, visibility(R.id.ll_top_bar));
        assertEquals(View.GONE, visibility(R.id.grid_view));
        assertEquals(View.VISIBLE, visibility(R.id.ll_search_bar));
        assertSame(keyboard.systemKeyboardSearch, keyboard.systemKeyboardView.getKeyboard());

        // Shift is on when the search opens, so the first letter comes out capitalised.
        keys("kat");
        assertEquals("Kat", searchText());
        // 10 is the newline code; in search it runs the query instead of typing.
        key(10);
        assertEquals(List.of("O_1"), harness.shownIds());
        assertEquals(View.VISIBLE, visibility(R.id.grid_view));
        assertEquals(View.GONE, visibility(R.id.custom_keyboard));

        // Search is opened again and cleared, so the next query starts from an empty field.
        harness.tap(R.id.iv_search);
        harness.tap(R.id.btn_clear_search);
        keys("bird");
        key(10);
        assertEquals(View.GONE, visibility(R.id.grid_view));
        assertEquals(View.VISIBLE, visibility(R.id.tv_no_ojii_found));
    }

    @Test
    public void searchShiftCapsLockAndSymbols() throws Exception {
        harness.tap(R.id.iv_search);
        // One letter uses up the opening shift: "ab" becomes "Ab".
        assertTrue(keyboard.systemKeyboardSearch.isShifted());
        keys("ab");
        assertFalse(keyboard.systemKeyboardSearch.isShifted());
        key(-1);
        assertTrue(keyboard.systemKeyboardSearch.isShifted());
        keys("cd");
        // Two shift presses 5 ms apart lock capitals, so "ef" becomes "EF" and shift stays on
        // after it. The next press releases the lock, and "g" is typed lower case.
        key(-1);
        Thread.sleep(5);
        key(-1);
        keys("ef");
        assertTrue(keyboard.systemKeyboardSearch.isShifted());
        key(-1);
        keys("g");
        assertEquals("AbCdEFg", searchText());

        // With 600 ms between them, the two presses count as separate taps: the first turns shift
        // on, the second turns it off, so "h" stays lower case.
        key(-1);
        Thread.sleep(600);
        key(-1);
        keys("h");
        assertEquals("AbCdEFgh", searchText());

        // The second search layout is checked by identity; the "1" typed there is not checked
        // against the field.
        key(-6);
        assertSame(keyboard.systemKeyboardSearchSecond, keyboard.systemKeyboardView.getKeyboard());
        keys("1");
        key(-6);
        assertSame(keyboard.systemKeyboardSearch, keyboard.systemKeyboardView.getKeyboard());
    }

    @Test
    public void searchDeleteClearAndClose() throws Exception {
        harness.tap(R.id.iv_search);
        keys("abc");
        // Delete removes the last character: "Abc" becomes "Ab", and the delete icon then gives
        // "A".
        key(-5);
        assertEquals("Ab", searchText());
        harness.tap(R.id.iv_delete);
        assertEquals("A", searchText());
        harness.tap(R.id.btn_clear_search);
        assertEquals("", searchText());
        // Delete on an empty field leaves it empty.
        key(-5);
        assertEquals("", searchText());
        key(-111);
        assertEquals(View.GONE, visibility(R.id.ll_search_bar));
        assertEquals(View.VISIBLE, visibility(R.id.ll_top_bar));
        assertEquals(View.VISIBLE, visibility(R.id.grid_view));
        assertEquals(View.GONE, visibility(R.id.custom_keyboard));
    }

    @Test
    public void letterKeyboardTypesIntoTheEditor() throws Exception {
        harness.tap(R.id.iv_native_keyboard);
        assertEquals(View.GONE, visibility(R.id.ll_top_bar));
        assertEquals(View.GONE, visibility(R.id.grid_view));
        assertEquals(View.VISIBLE, visibility(R.id.custom_keyboard));
        // The letter keyboard also starts shifted, so "hi" becomes "Hi" and the shift after it
        // gives "Yo". Space, the "1" from the second layout and newline then give "HiYo 1\n".
        keys("hi");
        key(-1);
        keys("yo");
        key(32);
        key(-6);
        assertSame(keyboard.systemKeyboardSecond, keyboard.systemKeyboardView.getKeyboard());
        keys("1");
        key(-6);
        key(10);
        assertEquals("HiYo 1\n", harness.editor.getText().toString());
        // The delete key removes the newline and the delete icon removes the "1", leaving the
        // trailing space.
        key(-5);
        harness.tap(R.id.iv_delete);
        assertEquals("HiYo ", harness.editor.getText().toString());
        key(-111);
        assertEquals(View.GONE, visibility(R.id.custom_keyboard));
        assertEquals(View.VISIBLE, visibility(R.id.grid_view));
    }

    @Test
    public void deleteRemovesTheSelectionOrOneCharacter() throws Exception {
        harness.tap(R.id.iv_native_keyboard);
        // Selecting 1 to 4 covers "ell", so one delete leaves "ho". The next selection covers only
        // "o". A bare cursor at 1 then deletes the "h" before it.
        harness.editor.setText("hello");
        harness.editor.setSelection(1, 4);
        key(-5);
        assertEquals("ho", harness.editor.getText().toString());
        harness.editor.setSelection(1, 2);
        harness.tap(R.id.iv_delete);
        assertEquals("h", harness.editor.getText().toString());
        harness.editor.setSelection(1);
        key(-5);
        assertEquals("", harness.editor.getText().toString());
    }

    @Test
    public void letterKeyboardCapsLock() throws Exception {
        harness.tap(R.id.iv_native_keyboard);
        keys("a");
        // "a" uses up the opening shift, then two fast presses lock capitals for "bc". One more
        // press releases the lock, giving "ABCd".
        key(-1);
        Thread.sleep(5);
        key(-1);
        assertTrue(keyboard.systemKeyboard.isShifted());
        keys("bc");
        key(-1);
        assertFalse(keyboard.systemKeyboard.isShifted());
        keys("d");
        assertEquals("ABCd", harness.editor.getText().toString());
    }
}
