/*
 * Tests MaterialQuantity: display() turns a plain dot-decimal stock amount into German display
 * text, and adjustment() parses a whole, signed booking amount and bounds it against a factor.
 * Both throw IllegalArgumentException with German messages, which the loop and the rejects helper
 * check.
 */
package de.tornera.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MaterialQuantityTest {
    @Test
    public void displayStripsZerosWithoutExponentAndRejectsNonPlainDecimals() {
        // Trailing zeros are dropped and the dot becomes a comma; "100" stays as is rather than
        // turning into an exponent form.
        assertEquals("1,5", MaterialQuantity.display("1.500"));
        assertEquals("100", MaterialQuantity.display("100"));
        assertEquals("-0,25", MaterialQuantity.display("-0.250"));
        // Null, a comma decimal, exponent notation, a missing leading digit and a leading space
        // are all refused.
        for (String bad : new String[]{null, "1,5", "1e3", ".5", " 1"}) {
            try {
                MaterialQuantity.display(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("Ungültige Bestandsmenge.", expected.getMessage());
            }
        }
    }

    @Test
    public void adjustmentAcceptsTrimmedSignedWholeAmounts() {
        // Spaces are trimmed and the sign is kept; the result is the amount itself, not the amount
        // times the factor.
        assertEquals(-12L, MaterialQuantity.adjustment(" -12 ", 12));
        // Amounts beyond int range are accepted while within the limit.
        assertEquals(99_999_999_999L, MaterialQuantity.adjustment("+99999999999", 1));
    }

    @Test
    public void adjustmentRejectsNonWholeZeroAndAmountsBeyondStockLimit() {
        rejects("1.5", 1, "Bitte eine ganze Buchungsmenge angeben.");
        rejects(null, 1, "Bitte eine ganze Buchungsmenge angeben.");
        // Minus zero counts as zero.
        rejects("-0", 1, "Buchungsmenge darf nicht 0 sein.");
        // amount x factor is bounded, also for negative amounts and amounts beyond long range
        assertEquals(-9_999_999_999L, MaterialQuantity.adjustment("-9999999999", 10));
        rejects("-10000000000", 10, "Die Buchungsmenge ist zu groß.");
        // A number too long for a long gets the size message, not the whole-number one.
        rejects("99999999999999999999999", 1, "Die Buchungsmenge ist zu groß.");
        // A factor of 0 is refused with the same size message.
        rejects("1", 0, "Die Buchungsmenge ist zu groß.");
    }

    private static void rejects(String value, long factor, String message) {
        try {
            MaterialQuantity.adjustment(value, factor);
            fail(value + " x " + factor);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
