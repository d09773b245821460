/*
 * Unit tests of the Ojii sort order, with no Android runtime. Items are built with only name, free
 * flag and categories varying, then sorted with Collections.sort, which uses compareTo. The order
 * checked is free before paid, then NEW before the rest within each of those groups, then name
 * ignoring case.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OjiiTest {
    private static Ojii ojii(String name, boolean free, String... categories) {
        // The name doubles as the id; batch, keyword lists and base URL are fixed and play no part
        // in the ordering.
        return new Ojii(name, name, new ArrayList<>(Arrays.asList(categories)), free, 1, List.of(), List.of(), List.of(), List.of(), "base/");
    }

    private static List<String> sorted(Ojii... ojiis) {
        List<Ojii> list = new ArrayList<>(Arrays.asList(ojiis));
        Collections.sort(list);
        List<String> names = new ArrayList<>();
        list.forEach(ojii -> names.add(ojii.getName()));
        return names;
    }

    @Test
    public void freeComesBeforePaidWhateverTheName() {
        // The paid item is NEW and its name comes first alphabetically, yet the free one still
        // leads. compareTo is expected to return exactly -1.
        assertEquals(List.of("z", "a"), sorted(ojii("a", false, "NEW"), ojii("z", true)));
        assertEquals(-1, ojii("z", true).compareTo(ojii("a", false, "NEW")));
    }

    @Test
    public void newComesFirstAmongFreeAndAmongPaid() {
        // Expected: y (free, NEW), b (free), z (paid, NEW), a (paid). Being NEW counts even when
        // other categories are present.
        assertEquals(List.of("y", "b", "z", "a"),
                sorted(ojii("a", false), ojii("b", true), ojii("z", false, "NEW"), ojii("y", true, "ANIMAL", "NEW")));
    }

    @Test
    public void sameGroupIsOrderedByNameIgnoringCase() {
        assertEquals(List.of("apple", "Banana", "cherry"), sorted(ojii("cherry", true), ojii("Banana", true), ojii("apple", true)));
        // Among paid NEW items, "Apple" comes before "banana" although one is capitalised and the
        // other is not.
        assertEquals(List.of("Apple", "banana"), sorted(ojii("banana", false, "NEW"), ojii("Apple", false, "NEW")));
    }

    @Test
    public void equalItemsCompareAsZero() {
        // Both are free and NEW and their names differ only in case, so they compare equal. An
        // extra ANIMAL category has no effect.
        assertEquals(0, ojii("Cat", true, "NEW").compareTo(ojii("cat", true, "NEW", "ANIMAL")));
        assertEquals(0, ojii("Cat", false).compareTo(ojii("cat", false)));
    }
}
