/*
 * Holds the editable header fields of a purchase order and turns them into the JSON body of an
 * update. The constructor normalises the texts, and fromJson reads an order object with defaults.
 * payload() checks each rule in turn and throws IllegalArgumentException with a user-facing
 * message for the first one that fails.
 */
package de.tornera.material;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONObject;

final class MaterialPurchaseOrderHeader {
    final long supplierId;
    final String expectedDate;
    final String externalReference;
    final String currency;
    final String note;

    MaterialPurchaseOrderHeader(
        long supplierId,
        String expectedDate,
        String externalReference,
        String currency,
        String note
    ) {
        this.supplierId = supplierId;
        // clean turns null into "" and trims, so no text field is ever null.
        this.expectedDate = clean(expectedDate);
        this.externalReference = clean(externalReference);
        // Locale.ROOT keeps upper-casing independent of the device language.
        this.currency = clean(currency).toUpperCase(Locale.ROOT);
        this.note = clean(note);
    }

    /**
     * A missing supplier_id becomes 0 and a missing currency becomes "EUR".
     */
    static MaterialPurchaseOrderHeader fromJson(JSONObject order) {
        return new MaterialPurchaseOrderHeader(
            order.optLong("supplier_id"),
            order.optString("expected_date", ""),
            order.optString("external_reference", ""),
            order.optString("currency", "EUR"),
            order.optString("note", "")
        );
    }

    JSONObject payload() {
        if (supplierId <= 0) {
            throw new IllegalArgumentException("Bitte einen aktiven Lieferanten auswählen.");
        }
        if (!expectedDate.isEmpty()) {
            try {
                // The pattern requires exactly four, two and two digits, and year 0000 is
                // rejected. LocalDate.parse then rejects a month or day that does not exist.
                if (!expectedDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    || expectedDate.startsWith("0000")) {
                    throw new DateTimeParseException(
                        "invalid",
                        expectedDate,
                        0
                    );
                }
                LocalDate.parse(expectedDate);
            } catch (DateTimeParseException error) {
                throw new IllegalArgumentException("Bitte ein gültiges Lieferdatum als JJJJ-MM-TT angeben oder das Feld leeren.");
            }
        }
        if (!currency.matches("[A-Z]{3}")) {
            throw new IllegalArgumentException("Die Währung muss aus drei Buchstaben bestehen, z. B. EUR.");
        }
        // The limits count UTF-8 bytes, not characters. For example, 120 two-byte letters are 240
        // bytes and fail.
        if (externalReference.getBytes(StandardCharsets.UTF_8).length > 120
            || note.getBytes(StandardCharsets.UTF_8).length > 1_000) {
            throw new IllegalArgumentException("Referenz oder Notiz ist zu lang. Bitte den Text kürzen.");
        }
        try {
            return new JSONObject()
                .put("supplier_id", supplierId)
                .put("expected_date", expectedDate)
                .put("external_reference", externalReference)
                .put("currency", currency)
                .put("note", note);
        } catch (Exception error) {
            throw new IllegalArgumentException("Bestelldaten konnten nicht übernommen werden.", error);
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
