/*
 * Pins the rules of the material issue policy with plain JUnit assertions. validateLine returns
 * null for an acceptable line and a German message otherwise, addQuantity sums scan counts or
 * throws IllegalArgumentException, and signatureMethod maps an issue type number to a method code.
 * The private rejects helper runs addQuantity and checks the exception message.
 */
package de.tornera.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MaterialIssuePolicyTest {
    private static final String MISSING = "Artikel, Quelllager und eine ganze Menge größer 0 sind erforderlich.";

    @Test
    public void validateLineNeedsItemLocationQuantityAndSingleSerialUnit() {
        // Judging by these cases, the arguments go item, location, serial unit, quantity: a zero
        // serial unit allows any positive quantity, a nonzero one only exactly 1.
        assertNull(MaterialIssuePolicy.validateLine(1, 2, 0, 5));
        assertNull(MaterialIssuePolicy.validateLine(1, 2, 3, 1));
        // Zero item, zero location and zero quantity all give the same shared message, so the
        // message does not say which field was missing.
        assertEquals(MISSING, MaterialIssuePolicy.validateLine(0, 2, 0, 1));
        assertEquals(MISSING, MaterialIssuePolicy.validateLine(1, 0, 0, 1));
        assertEquals(MISSING, MaterialIssuePolicy.validateLine(1, 2, 0, 0));
        assertEquals("Einzelinventar kann nur mit Menge 1 ausgegeben werden.",
            MaterialIssuePolicy.validateLine(1, 2, 3, 2));
    }

    @Test
    public void addQuantityTreatsNegativeCurrentAsZeroAndRefusesOverflow() {
        // The current -3 counts as 0, so the result is just the scanned 2.
        assertEquals(2, MaterialIssuePolicy.addQuantity(-3, 2));
        // Sums right up to Integer.MAX_VALUE are allowed; one more is refused as too large instead
        // of wrapping around.
        assertEquals(Integer.MAX_VALUE, MaterialIssuePolicy.addQuantity(Integer.MAX_VALUE - 1, 1));
        rejects(Integer.MAX_VALUE, 1, "Scanmenge ist zu groß.");
        // A scanned count of 0 is refused with its own message, separate from the overflow case.
        rejects(1, 0, "Scanmenge ist ungültig.");
    }

    @Test
    public void signatureMethodFollowsIssueType() {
        assertEquals("pc_signature_pad", MaterialIssuePolicy.signatureMethod(1));
        assertEquals("company_app", MaterialIssuePolicy.signatureMethod(2));
        assertEquals("issuer_device", MaterialIssuePolicy.signatureMethod(0));
    }

    private static void rejects(int current, int scanned, String message) {
        try {
            MaterialIssuePolicy.addQuantity(current, scanned);
            // Reached only if no exception was thrown; the failure message shows both inputs.
            fail(current + " + " + scanned);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
