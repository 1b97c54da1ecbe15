/*
 * Translates the program's internal status, type, movement, event and scan codes into German
 * display labels, and adds small helpers for formatting quantities and finding ids. Each label
 * method returns an empty string for null and passes unknown codes through unchanged, so callers
 * can display any value without checking it first. All methods are static and keep no state, so
 * they can be called in any order.
 */
package de.tornera.material;

import java.util.List;

import org.json.JSONObject;

final class MaterialLabels {
    private MaterialLabels() {}

    static String statusLabel(String status) {
        // A switch on a null String throws NullPointerException, so null must be handled before
        // the switch.
        if (status == null) return "";
        return switch (status) {
            case "present" -> "Vorhanden";
            case "issued" -> "Ausgegeben";
            case "returned" -> "Zurückgegeben";
            case "partially_returned" -> "Teilweise zurückgegeben";
            case "missing" -> "Fehlt";
            // "pending" and "open" share the label "Offen", and "signed" and "completed" share
            // "Abgeschlossen", so a label cannot be mapped back to a single code.
            case "pending" -> "Offen";
            case "open" -> "Offen";
            case "signed" -> "Abgeschlossen";
            case "completed" -> "Abgeschlossen";
            case "declined" -> "Abgelehnt";
            case "cancelled" -> "Storniert";
            case "reserved" -> "Reserviert";
            case "defective" -> "Defekt";
            case "maintenance" -> "Wartung";
            case "expired" -> "Abgelaufen";
            case "consumed" -> "Verbraucht";
            case "retired" -> "Ausgesondert";
            case "lost" -> "Verloren";
            case "available" -> "Verfügbar";
            default -> status;
        };
    }

    static String controlTypeLabel(String type) {
        // Calling equals on the literal lets a null type fall through without an exception to the
        // final null check.
        if ("temperature".equals(type)) return "Temperatur";
        if ("haccp".equals(type)) return "HACCP-Kontrolle";
        return type == null ? "" : type;
    }

    static String controlStatusLabel(String status) {
        if ("ok".equals(status)) return "In Ordnung";
        if ("deviation".equals(status)) return "Abweichung";
        if ("not_applicable".equals(status)) return "Nicht anwendbar";
        return status == null ? "" : status;
    }

    static String itemTypeLabel(String type) {
        if ("serialized".equals(type)) return "Einzelinventar / Seriengerät";
        if ("consumable".equals(type)) return "Verbrauchsmaterial";
        if ("reusable".equals(type)) return "Wiederverwendbar";
        return type == null ? "" : type;
    }

    static String movementLabel(String type) {
        // The guard is needed before this switch for the same reason as in statusLabel.
        if (type == null) return "";
        return switch (type) {
            case "issue" -> "Ausgabe";
            case "return" -> "Rückgabe";
            case "consume" -> "Verbrauch";
            case "transfer" -> "Umlagerung";
            case "adjustment" -> "Bestandsbuchung";
            case "writeoff" -> "Abschrift / Bestandsabgang";
            case "inventory_adjustment" -> "Inventurausgleich";
            case "inventory_lot_adjustment" -> "Chargen-Inventurausgleich";
            case "merge_serialized" -> "Seriengerät zusammengeführt";
            case "merge_out" -> "Zusammenführung (Quelle)";
            case "merge_in" -> "Zusammenführung (Ziel)";
            case "goods_receipt" -> "Wareneingang";
            default -> type;
        };
    }

    static String eventLabel(String type) {
        if (type == null) return "";
        return switch (type) {
            case "inspection" -> "Prüfung";
            case "maintenance" -> "Wartung";
            case "repair" -> "Reparatur";
            case "defect" -> "Defekt";
            case "retirement" -> "Aussonderung";
            default -> type;
        };
    }

    static String scanTypeLabel(String type) {
        if ("employee".equals(type)) return "Mitarbeiter";
        if ("catalog_product".equals(type)) return "Katalogprodukt";
        if ("serialized_unit".equals(type)) return "Einzelinventar";
        if ("package_level".equals(type)) return "Gebinde";
        if ("item".equals(type)) return "Artikel";
        if ("location".equals(type)) return "Lager";
        return type == null ? "" : type;
    }

    // Rounds a decimal string (comma or dot) to a whole number; unparsable input is returned unchanged.
    static String whole(String value) {
        // Null or blank input counts as zero, so it yields "0" instead of falling into the catch
        // block.
        if (value == null || value.trim().isEmpty()) value = "0";
        // For example, "2,5" becomes 2.5 and rounds to "3", while "-2,5" rounds up to "-2" because
        // Math.round rounds halves toward positive infinity.
        try { return String.valueOf(Math.round(Double.parseDouble(value.replace(',', '.')))); }
        catch (Exception ignored) { return value; }
    }

    /**
     * Linear scan that returns the position of the first matching id, or -1 when none matches.
     */
    static int indexOfId(List<Integer> ids, int id) {
        for (int i = 0; i < ids.size(); i++) if (ids.get(i) == id) return i;
        return -1;
    }

    // Quantity not yet returned, rounded and never below zero.
    static String remaining(JSONObject row) {
        // Missing keys default to zero. For example, quantity 5 and returned_quantity 2.6 give
        // 2.4, shown as "2". An over-return of 7 gives -2, which is clamped to "0".
        return String.valueOf(Math.max(0, Math.round(row.optDouble("quantity", 0) - row.optDouble("returned_quantity", 0))));
    }
}
