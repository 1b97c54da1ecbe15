/*
 * Drives the material app end to end under Robolectric across master data screens: items, the
 * global catalog, categories, locations, stock, reservations, maintenance, receipt settings and
 * history. Each test logs in through JobSupport, opens a menu entry, feeds text commands to run
 * and asserts on the rendered screen text with sees and lacks. Setup and read-back go through the
 * app's own MaterialApi via api, so stored state is checked against the same backend the screens
 * use. Created names carry a tag so rows from seed data or earlier runs do not match, and the
 * device is closed after each test.
 */
package de.tornera.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.device.MaterialDevice;

/** Jobs 12-24: items, catalog, categories, locations, stock, reservations, maintenance, settings, history. */
@RunWith(RobolectricTestRunner.class)
public class MaterialMasterDataTest {
    /**
     * Base-36 form of System.nanoTime(), upper-cased; JUnit builds a new instance per test, so
     * each test gets its own tag for names and codes.
     */
    private final String tag = Long.toString(System.nanoTime(), 36).toUpperCase();
    private MaterialDevice device;

    @After
    public void close() {
        // Null when a test failed before logging in; tests that switch accounts close the earlier
        // device themselves, leaving only the last one for here.
        if (device != null) device.close();
    }

    /**
     * Stores the device in the field so the helpers and close() act on it.
     */
    private MaterialDevice open(String email, String menu) {
        device = JobSupport.login(email);
        JobSupport.menu(device, menu);
        return device;
    }

    private void run(String... commands) {
        JobSupport.run(device, commands);
    }

    private String screen() {
        return device.show();
    }

    private void sees(String... texts) {
        // screen() is rendered for the check and again for the failure message, which then shows
        // the whole current screen text.
        for (String text : texts) assertTrue(text + " missing in\n" + screen(), screen().contains(text));
    }

    private void lacks(String... texts) {
        for (String text : texts) assertFalse(text + " present in\n" + screen(), screen().contains(text));
    }

    /** Setup and read-back through the app's own MaterialApi (GET when body is null). */
    private JSONObject api(String route, Map<String, ?> body) {
        // The result only arrives through the callback, so it is parked here.
        AtomicReference<MaterialApi.Result> out = new AtomicReference<>();
        MaterialApi api = device.activity().supplyApi();
        if (body == null) api.get(route, out::set);
        else api.post(route, new JSONObject(body), out::set);
        // settle() lets the pending request finish so the callback has stored its result before it
        // is read.
        device.settle();
        // Any refused call fails the test with the server message, so setup never continues on
        // data that was not written.
        assertTrue(route + ": " + out.get().message, out.get().ok);
        return out.get().data;
    }

    /**
     * Creates a new (id 0) consumable item whose name and SKU are both the given name, and returns
     * its new id.
     */
    private int item(String name, int category) {
        return api("items/save", Map.of("id", 0, "name", name, "sku", name, "item_type", "consumable",
                "category_id", category)).optInt("id");
    }

    /**
     * Returns the first row whose field, read as a string, equals value, or null when none does;
     * ids are therefore passed as text, e.g. "" + id.
     */
    private JSONObject stored(String table, String key, String value) {
        JSONArray rows = api(table, null).optJSONArray("items");
        for (int i = 0; i < rows.length(); i++) if (value.equals(rows.optJSONObject(i).optString(key))) return rows.optJSONObject(i);
        return null;
    }

    /** Taps the button of the card that shows the marker text. */
    private void tapIn(String marker, String label) {
        assertTrue("no " + label + " at " + marker + "\n" + screen(), tapIn(device.activity().supplyBody(), marker, label));
        device.settle();
    }

    /**
     * Depth first: nested groups are searched before the current one is judged, and the first
     * match clicks. A group matches only when its own direct children include a TextView
     * containing the marker and a Button whose text equals the label, so the button of the right
     * card is hit. With several such buttons the last wins; a Button with other text can count as
     * the marker, since Button extends TextView. performClick returns true only when a click
     * listener ran.
     */
    private static boolean tapIn(ViewGroup group, String marker, String label) {
        Button button = null;
        boolean marked = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup && tapIn((ViewGroup) child, marker, label)) return true;
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) button = (Button) child;
            else if (child instanceof TextView && ((TextView) child).getText().toString().contains(marker)) marked = true;
        }
        return marked && button != null && button.performClick();
    }

    // Job 12: modes, collapsed groups, search.
    @Test
    public void itemListShowsModesGroupsAndSearch() {
        open("admin@demo.test", "Artikel & Inventar");
        // The category name also serves as search text and, with its item count in brackets, as
        // the collapsed group header that must be tapped to open the group.
        String group = "Gruppe " + tag;
        int category = api("categories/save", Map.of("id", 0, "name", group)).optInt("id");
        item("Aktiv " + tag, category);
        // The second item is deactivated, giving one active and one archived item in the same
        // category.
        api("items/" + item("Alt " + tag, category) + "/deactivate", Map.of());
        run("tap Alle", "tap " + group + " (2)");
        sees("Aktiv " + tag, "Alt " + tag, "Alt " + tag + " · Verbrauchsmaterial · Archiviert");
        run("tap Aktiv");
        // After switching to mode Aktiv the group is shut again, so the item row is gone until the
        // header, now counting one item, is tapped.
        lacks("Aktiv " + tag + "\n");
        run("tap " + group + " (1)");
        sees("Aktiv " + tag + " · Verbrauchsmaterial · Aktiv");
        lacks("Alt " + tag);
        run("tap Archiviert", "tap " + group + " (1)");
        sees("Alt " + tag);
        lacks("Aktiv " + tag);
        // The lower-cased category name still matches, so search ignores case and covers category
        // names; both items show under a header counting two.
        run("tap Alle", "type Artikel suchen … = " + group.toLowerCase());
        sees(group + " (2)", "Aktiv " + tag + "\n", "Alt " + tag + "\n");
        run("type Artikel suchen … = kein " + tag);
        sees("Keine Treffer für „kein " + tag + "“.");
    }

    // Job 13: edit an item; required fields and server refusals keep the dialog open.
    @Test
    public void editItemSavesFieldsAndCategory() {
        open("admin@demo.test", "Artikel & Inventar");
        String category = "Kat " + tag;
        int categoryId = api("categories/save", Map.of("id", 0, "name", category)).optInt("id");
        // One inactive category used by the item and one inactive unused category test which
        // inactive categories the dialog offers.
        int old = api("categories/save", Map.of("id", 0, "name", "Alt " + tag, "active", false)).optInt("id");
        api("categories/save", Map.of("id", 0, "name", "Aus " + tag, "active", false));
        int id = item("Edit " + tag, old);
        run("tap Alle", "type Artikel suchen … = Edit " + tag, "tap Bearbeiten");
        // The dialog keeps the item's own inactive category selectable, while the unused inactive
        // one must not appear at all.
        sees("[input Name] Edit " + tag, "[spinner 2] Alt " + tag + " {Ohne Kategorie | ");
        lacks("Aus " + tag);
        // Spinner 1 is the item type, spinner 2 the category; checking the box stores
        // requires_signature as 1.
        run("type Name = Neu " + tag, "pick 1 = Wiederverwendbar", "pick 2 = " + category, "type Einheit = Karton",
                "type Mindestbestand = 7", "check Unterschrift bei Ausgabe erforderlich", "tap Speichern");
        sees("toast: Artikel gespeichert.", "Aktive Artikel");
        JSONObject saved = stored("items/list", "id", "" + id);
        assertEquals("Neu " + tag, saved.optString("name"));
        assertEquals(categoryId, saved.optInt("category_id"));
        assertEquals("reusable|Karton|7|1", saved.optString("item_type") + "|" + saved.optString("unit") + "|"
                + saved.optInt("default_min_stock") + "|" + saved.optInt("requires_signature"));
        run("type Artikel suchen … = Neu " + tag);
        sees(category + " (1)", "Mindestbestand 7");
        run("tap Bearbeiten", "type Name =  ", "tap Speichern");
        sees("toast: Name und Artikelnummer sind erforderlich.", "--- dialog ---");
        // GET-001 already belongs to another item, so the server refuses it, the dialog stays open
        // and the stored SKU keeps the value item() gave it.
        run("type Name = Neu " + tag, "type Artikelnummer = GET-001", "tap Speichern");
        sees("toast: „GET-001“ ist bereits vergeben.", "--- dialog ---");
        assertEquals("Edit " + tag, stored("items/list", "id", "" + id).optString("sku"));
    }

    // Job 14: archive and reactivate through "Mehr".
    @Test
    public void archiveAndReactivateMoveTheItemBetweenModes() {
        open("admin@demo.test", "Artikel & Inventar");
        int id = item("Arch " + tag, 0);
        // Archiving through the Mehr menu reloads the list in mode Aktiv, where the item no longer
        // turns up.
        run("tap Aktiv", "type Artikel suchen … = Arch " + tag, "tap Mehr", "tap Archivieren");
        sees("toast: Artikel archiviert.", "Aktive Artikel");
        assertEquals(0, stored("items/list", "id", "" + id).optInt("active"));
        run("type Artikel suchen … = Arch " + tag);
        sees("Keine Treffer");
        // Saving an archived item keeps the list in archived mode; reactivating also stays there
        // while active becomes 1.
        run("tap Archiviert", "type Artikel suchen … = Arch " + tag, "tap Bearbeiten", "tap Speichern");
        sees("toast: Artikel gespeichert.", "Archivierte Artikel");
        run("type Artikel suchen … = Arch " + tag, "tap Mehr", "tap Reaktivieren");
        sees("toast: Artikel reaktiviert.", "Archivierte Artikel");
        assertEquals(1, stored("items/list", "id", "" + id).optInt("active"));
    }

    // Job 15: delete after the lifecycle check and the confirmation.
    @Test
    public void deleteItemAfterConfirmationReloadsItsMode() {
        open("admin@demo.test", "Artikel & Inventar");
        int id = item("Del " + tag, 0);
        // Deactivated first, because deletion is started from the archived list.
        api("items/" + id + "/deactivate", Map.of());
        run("tap Archiviert", "type Artikel suchen … = Del " + tag, "tap Mehr", "tap Löschen");
        sees("Artikel löschen", "Del " + tag + " wirklich dauerhaft löschen?");
        run("tap Abbrechen");
        assertTrue(stored("items/list", "id", "" + id) != null);
        // The second Löschen is the confirm button of the dialog; the list then reloads in
        // archived mode and the row is gone.
        run("tap Mehr", "tap Löschen", "tap Löschen");
        sees("Archivierte Artikel");
        lacks("--- dialog ---");
        assertEquals(null, stored("items/list", "id", "" + id));
    }

    @Test
    public void deleteRefusalShowsTheFirstReasonWithoutAsking() {
        open("admin@demo.test", "Artikel & Inventar");
        // ARB-010 is a seed item the server will not delete; the expected toast is built from the
        // first reason of its lifecycle route, and no confirmation dialog opens.
        int id = stored("items/list", "sku", "ARB-010").optInt("id");
        String reason = api("items/" + id + "/lifecycle", null).optJSONArray("reasons").optString(0);
        run("type Artikel suchen … = ARB-010", "tap Mehr", "tap Löschen");
        sees("toast: Löschen nicht möglich: " + reason);
        lacks("--- dialog ---");
        assertTrue(stored("items/list", "sku", "ARB-010") != null);
    }

    // Job 16: look up a GTIN and adopt it.
    @Test
    public void globalCatalogLooksUpAndAdoptsAProduct() {
        open("admin@demo.test", "Globaler Katalog");
        // The adoption toast depends on whether a previous run already adopted this barcode, so
        // the test can be repeated on the same data.
        boolean had = stored("items/list", "barcode", "4006380000056") != null;
        run("type EAN / GTIN / Barcode = 4006380000056", "tap Im Katalog suchen");
        sees("Orangensaft 1 l", "EAN/GTIN: 4006380000056", "Marke: Sonnenhof", "Gebinde: Karton 6 × 1 l");
        run("tap Als Artikel übernehmen");
        sees(had ? "toast: Dieser Barcode ist bereits als eigener Artikel vorhanden." : "toast: Katalogprodukt wurde als eigener Artikel übernommen.");
        JSONObject item = stored("items/list", "barcode", "4006380000056");
        // The adopted item takes name and manufacturer from the catalog and a SKU built from the
        // GTIN.
        assertEquals("Orangensaft 100 % · GTIN-4006380000056 · Sonnenhof", item.optString("name") + " · "
                + item.optString("sku") + " · " + item.optString("manufacturer"));
    }

    @Test
    public void globalCatalogRefusesEmptyUnknownDuplicateAndUnpermitted() {
        open("admin@demo.test", "Globaler Katalog");
        run("tap Im Katalog suchen");
        sees("Bitte EAN, GTIN oder Barcode eingeben.");
        // The tag makes a code no catalog product has; the empty-input hint from before is
        // replaced by the not-found message.
        run("type EAN / GTIN / Barcode = 999" + tag, "tap Im Katalog suchen");
        sees("Kein Katalogprodukt zu „999" + tag + "“ gefunden.");
        lacks("Bitte EAN");
        // This barcode already belongs to an item of the company, so adoption is refused with the
        // duplicate toast.
        run("type EAN / GTIN / Barcode = 4006380000018", "tap Im Katalog suchen", "tap Als Artikel übernehmen");
        sees("toast: Dieser Barcode ist bereits als eigener Artikel vorhanden.", "Aktive und archivierte Artikel");
        device.close();
        // The reader account may look up a product but not adopt it, and stays on the catalog
        // page.
        open("leser@demo.test", "Globaler Katalog");
        run("type EAN / GTIN / Barcode = 4006380000063", "tap Im Katalog suchen", "tap Als Artikel übernehmen");
        sees("toast: Für die Artikelübernahme fehlt die Berechtigung.", "Globaler Getränkekatalog");
    }

    // Job 17: categories.
    @Test
    public void categoriesAreCreatedAndEdited() {
        open("admin@demo.test", "Kategorien");
        run("tap Neue Kategorie", "type Kategoriename = Kat " + tag, "type Beschreibung (optional) = Erst", "tap Speichern");
        // Card texts are joined by line breaks: name, status, then description.
        sees("toast: Kategorie angelegt.", "Kat " + tag + "\nAktiv\nErst");
        tapIn("Kat " + tag, "Bearbeiten");
        sees("[input Kategoriename] Kat " + tag, "[x] Kategorie aktiv");
        // Checking the box toggles it, so the category becomes inactive and is stored with active
        // 0.
        run("type Beschreibung (optional) = Zweit", "check Kategorie aktiv", "tap Speichern");
        sees("toast: Kategorie aktualisiert.", "Kat " + tag + "\nInaktiv\nZweit");
        JSONObject saved = stored("categories/list", "name", "Kat " + tag);
        assertEquals("Zweit|0", saved.optString("description") + "|" + saved.optInt("active"));
    }

    @Test
    public void categoryDialogKeepsInputOnRefusalAndReadersAreTurnedAway() {
        open("admin@demo.test", "Kategorien");
        run("tap Neue Kategorie", "tap Speichern");
        sees("--- dialog ---", "Neue Kategorie");
        // A name the server reports as taken leaves the typed text and an enabled Speichern button
        // in place.
        run("type Kategoriename = getränke", "tap Speichern");
        sees("toast: „getränke“ ist bereits vergeben.", "[input Kategoriename] getränke", "[button] Speichern\n");
        run("tap Abbrechen");
        device.close();
        open("leser@demo.test", "Kategorien");
        // The reader account is turned away with a toast and lands on a screen that shows the
        // company name.
        sees("toast: Kategorienverwaltung ist für diesen Zugang nicht freigegeben.", "Firma DEMO");
    }

    // Job 18: locations.
    @Test
    public void locationsAreCreatedEditedAndDeleted() {
        open("admin@demo.test", "Lager");
        // Temperatures use a decimal comma; spinner 2 is the storage condition.
        run("tap Neues Lager", "type Lagername = Lager " + tag, "type Lagercode = C" + tag, "pick 2 = Kühlbereich",
                "type Temperatur min. °C = 2,5", "type Temperatur max. °C = 8", "type Ort = Bonn", "tap Speichern");
        sees("Lager " + tag + " · C" + tag + "\nKühlbereich · Soll 2,5 °C bis 8,0 °C · Bonn");
        tapIn("Lager " + tag, "Bearbeiten");
        sees("[input Temperatur min. °C] 2,5", "[spinner 2] Kühlbereich");
        run("type Lagername = Lager2 " + tag, "pick 1 = Hauptlager · HL", "tap Speichern");
        JSONObject saved = stored("locations/list", "location_code", "C" + tag);
        // Temperatures are stored in tenths of a degree, so 2,5 becomes 25 and 8 becomes 80;
        // Kühlbereich is stored as chilled and the picked parent has id 1.
        assertEquals("Lager2 " + tag + "|1|chilled|25|80", saved.optString("name") + "|" + saved.optInt("parent_id") + "|"
                + saved.optString("storage_condition") + "|" + saved.optInt("temperature_min_tenths") + "|" + saved.optInt("temperature_max_tenths"));
        tapIn("Lager2 " + tag, "Löschen");
        sees("Lager löschen", "Lager2 " + tag + " wirklich dauerhaft löschen?");
        run("tap Löschen");
        lacks("Lager2 " + tag);
        assertEquals(null, stored("locations/list", "location_code", "C" + tag));
    }

    @Test
    public void locationRefusalsAreShown() {
        open("admin@demo.test", "Lager");
        // The main location cannot be deleted: a refusal toast appears and no confirmation dialog
        // opens.
        tapIn("Hauptlager · HL", "Löschen");
        sees("toast: Löschen nicht möglich: ");
        lacks("--- dialog ---");
        // Minimum 9 above maximum 3 is refused, the dialog keeps the input and nothing is stored.
        run("tap Neues Lager", "type Lagername = Kalt " + tag, "type Lagercode = K" + tag,
                "type Temperatur min. °C = 9", "type Temperatur max. °C = 3", "tap Speichern");
        sees("toast: Die Mindesttemperatur liegt über der Höchsttemperatur.", "[input Lagername] Kalt " + tag);
        assertEquals(null, stored("locations/list", "name", "Kalt " + tag));
    }

    // Job 19: stock list and booking.
    @Test
    public void stockBookingReloadsTheListAndReadersCannotBook() {
        open("admin@demo.test", "Bestand");
        item("Stock " + tag, 0);
        // Spinner 1 is the location, spinner 2 the item; a delta of 5 books five units in and the
        // list reloads.
        run("tap Bestand buchen", "pick 1 = Hauptlager", "pick 2 = Stock " + tag + " · Stock " + tag + " · Stück",
                "type stock-adjust-delta = 5", "type stock-adjust-note = Zugang " + tag, "tap Bestand buchen");
        lacks("--- dialog ---");
        sees("Stock " + tag + " · Stock " + tag + "\nHauptlager · 5 Stück");
        // A negative delta books out: 5 - 2 leaves 3.
        run("tap Bestand buchen", "pick 1 = Hauptlager", "pick 2 = Stock " + tag + " · Stock " + tag + " · Stück",
                "type stock-adjust-delta = -2", "type stock-adjust-note = Abgang", "tap Bestand buchen");
        sees("Hauptlager · 3 Stück");
        device.close();
        open("leser@demo.test", "Bestand");
        // The reader sees the same stock but gets no booking button.
        sees("Stock " + tag + " · Stock " + tag + "\nHauptlager · 3 Stück");
        lacks("Bestand buchen");
    }

    @Test
    public void stockBookingChecksInputPackagesLotsAndServerRefusals() {
        open("admin@demo.test", "Bestand");
        // The current stock is read first so the checks hold whatever earlier runs booked.
        long before = stockAt("Mineralwasser still 0,75 l", "Hauptlager");
        String water = "pick 2 = Mineralwasser still 0,75 l · GET-001 · Flasche";
        // Each refusal keeps the dialog open, so later steps only add the missing piece: first the
        // note, then the lot, then a valid date.
        run("tap Bestand buchen", "pick 1 = Hauptlager", water, "type stock-adjust-delta = 1", "tap Bestand buchen");
        sees("Grund / Notiz ist erforderlich.");
        run("type stock-adjust-note = Lieferung " + tag, "tap Bestand buchen");
        sees("Bei diesem Artikel ist eine Charge erforderlich.");
        // February 30 does not exist, so the date is refused even though its format is right.
        run("type stock-adjust-lot-number = L" + tag, "type stock-adjust-mhd = 2030-02-30", "tap Bestand buchen");
        sees("MHD muss ein gültiges Datum im Format JJJJ-MM-TT sein.");
        // Picking the package Kiste × 12 makes a delta of 1 book 12 units, as the stock check
        // below shows.
        run("pick 3 = Kiste × 12", "type stock-adjust-mhd = 2030-02-28", "tap Bestand buchen");
        lacks("--- dialog ---");
        assertEquals(before + 12, stockAt("Mineralwasser still 0,75 l", "Hauptlager"));
        // Spinner 4 picks the new lot; booking its 12 units out removes the lot row and returns
        // stock to the starting value.
        run("tap Bestand buchen", "pick 1 = Hauptlager", water, "pick 4 = L" + tag + " · 2030-02-28",
                "type stock-adjust-delta = -12", "type stock-adjust-note = Rückruf " + tag, "tap Bestand buchen");
        assertEquals(null, stored("supply/lots", "lot_number", "L" + tag));
        assertEquals(before, stockAt("Mineralwasser still 0,75 l", "Hauptlager"));
        // Booking out 13 more than the stock would go below 0; the server refuses, the dialog
        // keeps the typed delta and stock is unchanged.
        run("tap Bestand buchen", "pick 1 = Hauptlager", water, "type stock-adjust-delta = -" + (before + 13),
                "type stock-adjust-note = zu viel", "tap Bestand buchen");
        sees("Der Bestand darf nicht unter 0 fallen", "--- dialog ---");
        sees("[input stock-adjust-delta] -" + (before + 13) + "\n");
        assertEquals(before, stockAt("Mineralwasser still 0,75 l", "Hauptlager"));
        run("tap Abbrechen");
    }

    /**
     * Returns the quantity of the first row matching both names, or 0 when none does, so a missing
     * row and zero stock look the same.
     */
    private long stockAt(String item, String location) {
        JSONArray rows = api("stock/list", null).optJSONArray("items");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (item.equals(row.optString("item_name")) && location.equals(row.optString("location_name"))) return row.optLong("quantity");
        }
        return 0;
    }

    // Job 20: reservations.
    @Test
    public void reservationIsCreatedListedAndCancelled() {
        open("admin@demo.test", "Reservierungen");
        // Spinner 1 chooses the kind of holder, spinner 2 the person, spinner 3 the item; the
        // expiry uses the format the field hint shows.
        run("tap Neue Reservierung", "type Titel der Reservierung = Res " + tag, "pick 1 = Mitarbeiter", "pick 2 = Max Mustermann",
                "pick 3 = Einweghandschuhe Nitril · ARB-001", "type Menge = 2", "type Ablauf, z. B. 2026-09-28 18:00:00 = 2030-01-01 18:00:00",
                "tap Reservieren");
        sees("toast: Material wurde reserviert.", "Res " + tag + "\nMax Mustermann · Ablauf 2030-01-01 18:00:00 · Offen");
        // Opens the cancel dialog of this reservation's card; Stornieren confirms and the row then
        // shows status Storniert.
        tapIn("Res " + tag, "Reservierung stornieren");
        run("tap Stornieren");
        sees("toast: Reservierung storniert.", "Res " + tag + "\nMax Mustermann · Ablauf 2030-01-01 18:00:00 · Storniert");
    }

    @Test
    public void reservationDialogRefusesMissingTitleBadQuantityAndShortStock() {
        open("admin@demo.test", "Reservierungen");
        run("tap Neue Reservierung", "tap Reservieren");
        sees("toast: Titel, Artikel und Lagerplatz sind erforderlich.", "--- dialog ---");
        run("type Titel der Reservierung = Viel " + tag, "type Menge = 0", "tap Reservieren");
        sees("toast: Menge muss eine ganze Zahl größer als 0 sein.");
        // A quantity beyond available stock is refused by the server; the Reservieren button stays
        // enabled and no row with the title appears.
        run("type Menge = 99999999", "tap Reservieren");
        sees("toast: Nicht genug verfügbarer Bestand", "[button] Reservieren\n");
        lacks("Reservieren (disabled)", "\nViel " + tag + "\n");
    }

    // Job 21: maintenance.
    @Test
    public void maintenanceEventIsCreatedAndCompleted() {
        open("admin@demo.test", "Wartung & Prüfungen");
        // Spinner 2 picks the kind of event; the due date is in JJJJ-MM-TT form.
        run("tap Neuen Vorgang anlegen", "pick 2 = Prüfung",
                "type Fällig am, z. B. 2026-10-01 = 2031-10-01", "type Dienstleister (optional) = Prüfer " + tag, "tap Speichern");
        sees("toast: Wartungs-/Prüfvorgang gespeichert.", "Prüfung · Offen · fällig 2031-10-01 · Prüfer " + tag);
        tapIn("Prüfer " + tag, "Vorgang abschließen");
        run("type Abschlussnotiz (optional) = ok " + tag, "tap Abschließen");
        sees("toast: Vorgang abgeschlossen.", "Prüfung · Abgeschlossen · fällig 2031-10-01 · Prüfer " + tag);
        // A German style date is refused and the dialog stays open.
        run("tap Neuen Vorgang anlegen", "type Fällig am, z. B. 2026-10-01 = 01.10.2031", "tap Speichern");
        sees("toast: Fälligkeitsdatum muss ein gültiges Datum im Format JJJJ-MM-TT sein.", "[button] Speichern\n");
    }

    // Job 22: receipt settings.
    @Test
    public void receiptSettingsLoadAndSave() {
        open("admin@demo.test", "Belegeinstellungen");
        // The footer is read first so it can be put back at the end.
        String footer = api("receipt-settings", null).optJSONObject("settings").optString("footer_text");
        sees("[input Fußtext] " + footer, "[input Firmenname] ");
        run("type Firmenname =  ", "tap Firmendaten und Belegeinstellungen speichern");
        sees("Firmenname, Belegtitel und Untertitel sind erforderlich.");
        // Checking the address box toggles it off, stored as false.
        run("type Firmenname = Demo Gastro & Service GmbH", "type Fußtext = Fuß " + tag, "check Firmenanschrift anzeigen",
                "tap Firmendaten und Belegeinstellungen speichern");
        sees("Firmendaten und Belegeinstellungen wurden gespeichert.");
        JSONObject settings = api("receipt-settings", null).optJSONObject("settings");
        assertEquals("Fuß " + tag + "|false", settings.optString("footer_text") + "|" + settings.optBoolean("show_company_address"));
        device.close();
        open("admin@demo.test", "Belegeinstellungen");
        sees("[input Fußtext] Fuß " + tag, "[ ] Firmenanschrift anzeigen");
        // Restores the original footer and toggles the address flag back so later runs start from
        // the same settings.
        run("type Fußtext = " + footer, "check Firmenanschrift anzeigen", "tap Firmendaten und Belegeinstellungen speichern");
        device.close();
        open("leser@demo.test", "Belegeinstellungen");
        sees("Das Ausgaberecht fehlt.");
        lacks("[input Fußtext]");
    }

    // Jobs 23 and 24: change log and movement history.
    @Test
    public void changeLogAndMovementsShowTheLatestWrites() {
        // Logs in without opening a menu, since the item and booking must exist before the log
        // screen loads.
        device = JobSupport.login("admin@demo.test");
        int id = item("Hist " + tag, 0);
        // Location 1 appears as Hauptlager in the movement text below.
        api("stock/adjust", Map.of("item_id", id, "location_id", 1, "delta", 4, "note", "Notiz " + tag));
        JobSupport.menu(device, "Änderungsprotokoll");
        // The change log shows creation and booking for the new item, with the item name as note
        // of the creation.
        sees("Angelegt · Artikel #" + id + "\nZeit: ", "Benutzer: Anna Admin\nNotiz: Hist " + tag,
                "Bestand gebucht · Artikel #" + id);
        device.close();
        // The reader account may view movement history; the booking shows no source location and
        // the main location as target.
        open("leser@demo.test", "Bewegungshistorie");
        sees("Hist " + tag + " · Bestandsbuchung\nZeit: ", "Menge: 4 Stück\nVon: –\nNach / Zuordnung: Hauptlager\nNotiz: Notiz " + tag);
    }

    @Test
    public void historyAndStockRefuseWithoutPermission() {
        // An account without rights gets a refusal and a disabled reload button; the stock screen
        // names the missing permission.
        open("ohne@demo.test", "Änderungsprotokoll");
        sees("Für diese Historie fehlt die Berechtigung.", "[button] Neu laden (disabled)");
        device.close();
        open("ohne@demo.test", "Bestand");
        sees("Für diese Funktion fehlt die Berechtigung (material.view).");
        lacks("Bestand buchen");
    }
}
