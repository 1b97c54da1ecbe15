/*
 * Checks the static helpers of MaterialLabels: label functions that turn stored codes into German
 * texts, whole-number formatting of decimal strings, an index lookup by id and the open quantity
 * of a JSON row. Each label function goes through the check helper, which asserts one known
 * mapping plus the shared fallbacks for unknown and null codes.
 */
package de.tornera.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.function.UnaryOperator;

import org.json.JSONObject;
import org.junit.Test;

public class MaterialLabelsTest {
    @Test
    public void labelsMapKnownCodesAndShowUnknownRawAndNullEmpty() {
        check(MaterialLabels::statusLabel, "partially_returned", "Teilweise zurückgegeben");
        check(MaterialLabels::controlTypeLabel, "haccp", "HACCP-Kontrolle");
        check(MaterialLabels::controlStatusLabel, "not_applicable", "Nicht anwendbar");
        check(MaterialLabels::itemTypeLabel, "serialized", "Einzelinventar / Seriengerät");
        check(MaterialLabels::movementLabel, "inventory_lot_adjustment", "Chargen-Inventurausgleich");
        check(MaterialLabels::eventLabel, "retirement", "Aussonderung");
        check(MaterialLabels::scanTypeLabel, "package_level", "Gebinde");
        // shared labels
        assertEquals(MaterialLabels.statusLabel("pending"), MaterialLabels.statusLabel("open"));
        assertEquals(MaterialLabels.statusLabel("signed"), MaterialLabels.statusLabel("completed"));
    }

    @Test
    public void wholeRoundsGermanOrDotDecimalsHalfUpAndKeepsUnparsableInput() {
        // Both comma and dot act as decimal separator; 2,5 rounds to 3 while -2,5 rounds to -2, so
        // halves go toward positive infinity rather than away from zero.
        assertEquals("3", MaterialLabels.whole("2,5"));
        assertEquals("-2", MaterialLabels.whole("-2,5"));
        assertEquals("7", MaterialLabels.whole("7.4"));
        // Null and blank input both give "0".
        assertEquals("0", MaterialLabels.whole(null));
        assertEquals("0", MaterialLabels.whole("  "));
        // Text that is not a number comes back unchanged rather than as 0.
        assertEquals("ca. 3", MaterialLabels.whole("ca. 3"));
    }

    @Test
    public void indexOfIdFindsFirstEqualValueAndThrowsOnNullEntry() {
        // 1000 lies outside the default cache of boxed Integer values, so this shows equal values
        // match; of the two equal entries the first, index 1, is returned.
        assertEquals(1, MaterialLabels.indexOfId(Arrays.asList(3, 1000, 1000), 1000));
        assertEquals(-1, MaterialLabels.indexOfId(Arrays.asList(3, 4), 5));
        try {
            // A null entry before the match makes the lookup throw NullPointerException instead of
            // skipping it; the test pins that behaviour.
            MaterialLabels.indexOfId(Arrays.asList(null, 5), 5);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void remainingRoundsOpenQuantityAndNeverGoesBelowZero() throws Exception {
        // Open quantity is quantity minus returned_quantity: 5 - 2.6 = 2.4, shown as "2".
        assertEquals("2", MaterialLabels.remaining(new JSONObject("{\"quantity\":5,\"returned_quantity\":2.6}")));
        // 5 - 7 = -2 is clamped to "0".
        assertEquals("0", MaterialLabels.remaining(new JSONObject("{\"quantity\":5,\"returned_quantity\":7}")));
        // A quantity stored as a JSON string is still read, and a missing returned_quantity counts
        // as 0, giving "3".
        assertEquals("3", MaterialLabels.remaining(new JSONObject("{\"quantity\":\"3\"}")));
        assertEquals("0", MaterialLabels.remaining(new JSONObject()));
    }

    /**
     * Every label function must map the given known code, return an unknown code unchanged and
     * turn null into an empty string.
     */
    private static void check(UnaryOperator<String> label, String known, String expected) {
        assertEquals(expected, label.apply(known));
        assertEquals("unbekannt_x", label.apply("unbekannt_x"));
        assertEquals("", label.apply(null));
    }
}
