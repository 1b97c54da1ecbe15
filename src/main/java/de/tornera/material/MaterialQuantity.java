/*
 * Parses and formats stock quantities. display turns a decimal string into a comma-separated
 * number without trailing zeros. adjustment checks a whole booking amount against MAX_STOCK,
 * scaled by a unit factor.
 */
package de.tornera.material;

import java.math.BigDecimal;
import java.math.BigInteger;

final class MaterialQuantity {
    static final BigInteger MAX_STOCK =
        new BigInteger("99999999999");

    static String display(String value) {
        if (value == null || !value.matches("[+-]?[0-9]+(?:\\.[0-9]+)?")) {
            throw new IllegalArgumentException("Ungültige Bestandsmenge.");
        }
        // For example, "12.500" becomes "12,5" and "100.00" becomes "100", because toPlainString
        // avoids the exponent form.
        return new BigDecimal(value)
            .stripTrailingZeros()
            .toPlainString()
            .replace('.', ',');
    }

    static long adjustment(String value, long unitFactor) {
        String trimmed = value == null ? "" : value.trim();
        if (!trimmed.matches("[+-]?[0-9]+")) {
            throw new IllegalArgumentException(
                "Bitte eine ganze Buchungsmenge angeben."
            );
        }
        BigInteger amount = new BigInteger(trimmed);
        if (amount.signum() == 0) {
            throw new IllegalArgumentException(
                "Buchungsmenge darf nicht 0 sein."
            );
        }
        // The scaled size is checked, but the unscaled amount is returned. For example, 12 with
        // factor 1000 gives 12000, which passes, and the method returns 12. The bound also keeps
        // longValue() exact.
        if (unitFactor < 1
            || amount.abs()
                .multiply(BigInteger.valueOf(unitFactor))
                .compareTo(MAX_STOCK) > 0) {
            throw new IllegalArgumentException(
                "Die Buchungsmenge ist zu groß."
            );
        }
        return amount.longValue();
    }
}
