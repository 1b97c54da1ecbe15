/*
 * Tests MaterialPurchaseOrderHeader, which holds a purchase order header, normalises its input in
 * the constructor and fromJson, and validates it when payload() builds the JSON sent to the
 * server. payload() checks supplier, date, currency and text lengths and throws
 * IllegalArgumentException with a German message; the rejects helper expects such a throw.
 */
package de.tornera.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class MaterialPurchaseOrderHeaderTest {
    private static final String DATE = "Bitte ein gültiges Lieferdatum als JJJJ-MM-TT angeben oder das Feld leeren.";
    private static final String LENGTH = "Referenz oder Notiz ist zu lang. Bitte den Text kürzen.";

    @Test
    public void constructorTrimsNullsAndUpperCasesCurrencyIndependentOfDeviceLanguage() throws Exception {
        Locale before = Locale.getDefault();
        // Under the Turkish locale a default-locale toUpperCase turns i into a dotted capital I,
        // so "idr" would not become "IDR"; the check proves upper-casing does not depend on the
        // device language.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            // Arguments are supplier id, expected date, external reference, currency and note:
            // surrounding spaces are trimmed and the null reference becomes an empty string.
            // 2024-02-29 is a valid leap day.
            JSONObject payload = new MaterialPurchaseOrderHeader(7, " 2024-02-29 ", null, " idr ", "  Tor 3 ").payload();
            assertEquals("{\"supplier_id\":7,\"expected_date\":\"2024-02-29\",\"external_reference\":\"\","
                + "\"currency\":\"IDR\",\"note\":\"Tor 3\"}", payload.toString());
        } finally {
            // The default locale is global, so it is restored even when an assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void fromJsonFallsBackToEurOnlyWhenCurrencyIsMissing() throws Exception {
        // Missing date, reference and note become empty strings, and only a missing currency
        // defaults to EUR.
        MaterialPurchaseOrderHeader missing = MaterialPurchaseOrderHeader.fromJson(new JSONObject("{\"supplier_id\":4}"));
        assertEquals(4, missing.supplierId);
        assertEquals("EUR", missing.currency);
        assertEquals("", missing.expectedDate + missing.externalReference + missing.note);
        // A lower-case currency is upper-cased when read.
        assertEquals("USD", MaterialPurchaseOrderHeader.fromJson(new JSONObject("{\"currency\":\"usd\"}")).currency);
        // present but blank is not replaced, so payload refuses it instead of silently choosing EUR
        rejects(MaterialPurchaseOrderHeader.fromJson(new JSONObject("{\"supplier_id\":4,\"currency\":\"\"}")),
            "Die Währung muss aus drei Buchstaben bestehen, z. B. EUR.");
    }

    @Test
    public void payloadRefusesMissingSupplierAndMalformedOrImpossibleDates() {
        rejects(new MaterialPurchaseOrderHeader(0, "", "", "EUR", ""), "Bitte einen aktiven Lieferanten auswählen.");
        // February 30 in a non-leap year, year 0000 and a one-digit month all fail the same date
        // check.
        for (String date : new String[]{"2023-02-30", "0000-01-01", "2024-2-01"}) {
            rejects(new MaterialPurchaseOrderHeader(1, date, "", "EUR", ""), DATE);
        }
        // A digit in the currency is refused; exactly three letters are required.
        rejects(new MaterialPurchaseOrderHeader(1, "", "", "EU1", ""), "Die Währung muss aus drei Buchstaben bestehen, z. B. EUR.");
    }

    @Test
    public void payloadCountsTextLimitsInUtf8Bytes() {
        // ä takes two UTF-8 bytes: 60 of them (120 bytes) fit the reference while 61 (122 bytes)
        // do not. The note accepts 1000 one-byte characters but not 500 ä plus x, which is 1001
        // bytes though only 501 characters.
        new MaterialPurchaseOrderHeader(1, "", "ä".repeat(60), "EUR", "x".repeat(1000)).payload();
        rejects(new MaterialPurchaseOrderHeader(1, "", "ä".repeat(61), "EUR", ""), LENGTH);
        rejects(new MaterialPurchaseOrderHeader(1, "", "", "EUR", "ä".repeat(500) + "x"), LENGTH);
    }

    private static void rejects(MaterialPurchaseOrderHeader header, String message) {
        try {
            header.payload();
            // Reached only if payload() did not throw; the message shows date and currency.
            fail(header.expectedDate + "|" + header.currency);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
