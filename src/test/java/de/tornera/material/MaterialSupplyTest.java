/*
 * Drives the supply screens of the material module through Robolectric the way a user would. Each
 * test logs in, opens an entry of the supply menu, and passes step strings (tap, pick, type,
 * check, file) to JobSupport.run. It then asserts on the text that MaterialDevice.show() renders.
 * The first tests walk whole jobs: package levels, suppliers, purchase orders, goods receipts,
 * lots, HACCP points and reports. The later ones check refusals, many of which must leave the
 * dialog open, shown by the --- dialog --- marker next to the toast. Each test closes its device
 * at the end.
 */
package de.tornera.material;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.device.MaterialDevice;

/** Jobs 25-31: the supply area ("Warenwirtschaft & Gastro"), driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MaterialSupplyTest {
    /**
     * Item labels in the form name · SKU, used in pick steps. MILK needs a lot on receipt and
     * GLOVES books without one, as receiptNeedsTheLotAndDropsAnOversizedDeliveryNote shows.
     */
    private static final String GLOVES = "Einweghandschuhe Nitril · ARB-001", MILK = "Vollmilch 1 l · LEB-001";

    @Test
    public void packageLevelIsCreatedEditedAndArchived() {
        // nanoTime makes the level name differ from any earlier one, so the card texts checked
        // below can only match this level.
        String name = "Tray" + System.nanoTime(), renamed = name + "B";
        MaterialDevice d = open("admin@demo.test", "Gebinde");
        JobSupport.run(d, "tap Gebindestufe anlegen", "pick 1 = Apfelschorle 0,5 l · GET-002", "type z. B. Kiste = " + name,
                "pick 2 = Kiste", "type 24 = 3", "tap Speichern");
        // The expected 60 bottles equal the typed factor 3 times 20, the content of the picked
        // Kiste underneath; after the edit to 4 the same rule gives 80.
        see(d, name + " · 60 Flasche · Unterbau Kiste · Aktiv");
        tapIn(d, name + " ·", "Bearbeiten");
        // The edit dialog shows the stored values as hints; the user types them again.
        JobSupport.run(d, "type " + name + " = " + renamed, "type 3 = 4", "tap Speichern");
        see(d, renamed + " · 80 Flasche · Unterbau Kiste · Aktiv");
        tapIn(d, renamed + " ·", "Archivieren");
        // The second tap on Archivieren confirms in the dialog the first one opened; the level
        // stays listed, now as Archiviert.
        JobSupport.run(d, "tap Archivieren");
        see(d, renamed + " · 80 Flasche · Unterbau Kiste · Archiviert");
        d.close();
    }

    @Test
    public void supplierIsCreatedGetsAConditionAndIsEdited() {
        // Supplier numbers must be unique, as the refusal test below shows, so each run builds a
        // fresh one.
        String number = "L-" + System.nanoTime(), name = "Molkerei " + number;
        MaterialDevice d = open("admin@demo.test", "Lieferanten");
        JobSupport.run(d, "tap Lieferant anlegen", "type L-0001 = " + number, "type Name = " + name, "type Ort = Bonn", "tap Speichern");
        see(d, number + " · Bonn · Aktiv");
        // Two fields carry the hint 0; the refusal test shows they are lead time and minimum order
        // quantity, so the two type 0 steps fill one each. The price 1,25 reappears on the
        // condition card.
        JobSupport.run(d, "tap Artikelkondition zuordnen", "pick 1 = " + name + " · " + number, "pick 2 = " + MILK, "type 0,00 = 1,25", "type 0 = 2", "type 0 = 12",
                "check Bevorzugter Lieferant", "tap Speichern");
        see(d, "Artikelkonditionen", name + " · Basiseinheit · 1,25 EUR · bevorzugt");
        tapIn(d, name, "Bearbeiten");
        // check toggles the active box, which starts ticked, so this single edit both moves the
        // supplier to Köln and makes it Inaktiv.
        JobSupport.run(d, "type Ort = Köln", "check Lieferant aktiv", "tap Speichern");
        see(d, number + " · Köln · Inaktiv");
        d.close();
    }

    @Test
    public void purchaseOrderIsDraftedPlacedShortClosedAndAnotherCancelled() {
        String reference = "REF-" + System.nanoTime();
        MaterialDevice d = open("admin@demo.test", "Bestellungen");
        JobSupport.run(d, "tap Neue Bestellung", "type externe Referenz = " + reference, "tap Anlegen");
        see(d, "Entwurf", "Referenz: " + reference + " · Währung: EUR");
        // The currency is typed as usd and expected as USD, and the ISO date 2030-01-15 is
        // expected back as 15.01.2030.
        JobSupport.run(d, "tap Bestellkopf bearbeiten", "type order-header-date = 2030-01-15", "type order-header-currency = usd",
                "type order-header-note = Rampe 2", "tap Bestellkopf speichern");
        see(d, "Entwurf · erwartet 15.01.2030", "Währung: USD\nRampe 2");
        // The first line orders 2 boxes of 100 at 6,90 per box, shown as bestellt 200. The second
        // picks no package and no price, so it orders 10 in the base unit.
        JobSupport.run(d, "tap Position hinzufügen", "pick 1 = " + GLOVES, "pick 2 = Box", "type 1 = 2", "type 0,00 = 6,90", "tap Hinzufügen",
                "tap Position hinzufügen", "pick 1 = " + GLOVES, "type 1 = 10", "tap Hinzufügen");
        see(d, "Box × 100 · bestellt 200 ·", "Basiseinheit × 1 · bestellt 10 ·");
        tapIn(d, "Box × 100", "Position bearbeiten");
        JobSupport.run(d, "type 2 = 3", "tap Speichern");
        // Editing the box line to 3 gives 3 × 100 = 300 ordered.
        see(d, "Box × 100 · bestellt 300 ·");
        tapIn(d, "Basiseinheit × 1", "Position löschen");
        // Each confirming tap presses the button of the dialog that the tap before it opened; the
        // base-unit line is gone before the order is placed.
        JobSupport.run(d, "tap Löschen", "tap Bestellung auslösen", "tap Auslösen");
        assertFalse(d.show(), d.show().contains("Basiseinheit × 1"));
        see(d, "Bestellt · erwartet 15.01.2030");
        // Short-closing books the whole open 300 as shortfall with the reason ausverkauft, so
        // nothing stays open.
        JobSupport.run(d, "tap Rest als Minderlieferung schließen", "type Begründung = ausverkauft", "tap Abschließen");
        see(d, "Minderlieferung abgeschlossen", "geliefert 0 · Minderlieferung 300 · offen 0");
        JobSupport.run(d, "tap Zur Bestellübersicht");
        // Only the box line is left: 3 boxes × 6,90 = 20,70, in the header currency USD.
        see(d, "Minderlieferung abgeschlossen · 1 Positionen · 20,70 USD");
        // A second order is created without lines only to be cancelled with the optional reason.
        JobSupport.run(d, "tap Neue Bestellung", "tap Anlegen", "tap Bestellung stornieren",
                "type Stornogrund (optional) = doppelt", "tap Stornieren");
        see(d, "Storniert");
        d.close();
    }

    @Test
    public void directGoodsReceiptStoresThePickedDeliveryNote() throws Exception {
        String note = "LS-" + System.nanoTime();
        File file = File.createTempFile("lieferschein", ".png");
        file.deleteOnExit();
        // ISO-8859-1 turns each character into exactly one byte, so png.length, which is checked
        // on screen below, equals the string length.
        byte[] png = "\u0089PNG\r\n\u001a\nbild".getBytes("ISO-8859-1");
        Files.write(file.toPath(), png);
        MaterialDevice d = open("admin@demo.test", "Wareneingänge");
        // Two boxes at 5,00 give the 10,00 EUR total expected after booking; the file step hands
        // the temp file and its MIME type to the picker.
        JobSupport.run(d, "tap Wareneingang ohne Bestellung", "pick 2 = " + GLOVES, "pick 4 = Box × 100", "type 1 = 2", "type 0,00 = 5,00",
                "tap Position übernehmen", "type Lieferscheinnummer = " + note, "tap Lieferscheindokument wählen",
                "file " + file + " image/png");
        see(d, "Einweghandschuhe Nitril · ARB-001 · 2 Box × 100", file.getName() + " · " + png.length + " Bytes");
        JobSupport.run(d, "tap Gesamten Wareneingang buchen");
        see(d, note + " · 1 Positionen · 10,00 EUR");
        tapIn(d, note, "Lieferschein öffnen");
        Intent view;
        // Robolectric queues every activity the app started, and this loop skips them until a VIEW
        // intent appears. If none does, getNextStartedActivity gives null and the test fails with
        // a NullPointerException.
        do view = shadowOf(d.activity()).getNextStartedActivity(); while (!Intent.ACTION_VIEW.equals(view.getAction()));
        // Reading the data back through the content resolver proves that the stored document holds
        // the picked bytes, not just that a link exists.
        try (InputStream in = d.activity().getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(png, in.readAllBytes());
        }
        d.close();
    }

    @Test
    public void orderLinesAreReceivedOneAndThenSeveralAtOnce() {
        MaterialDevice d = placedGloveOrder();
        tapIn(d, "Box × 100", "Wareneingang buchen");
        // Receiving 1 of the 2 boxes books 100, which leaves 100 open and the order Teilweise
        // geliefert.
        JobSupport.run(d, "type 1 = 1", "tap Position übernehmen", "tap Gesamten Wareneingang buchen");
        see(d, "Teilweise geliefert", "Box × 100 · bestellt 200 · geliefert 100 · Minderlieferung 0 · offen 100");
        // The multi-line receipt takes the last box and all 50 single pairs, so both lines end at
        // offen 0 and the order becomes Geliefert; the toast counts the 2 lines.
        JobSupport.run(d, "tap Mehrere Positionen gemeinsam empfangen", "type 1 = 1", "tap Position übernehmen",
                "pick 2 = Einweghandschuhe Nitril · offen 50 Paar", "type 1 = 50", "tap Position übernehmen", "tap Gesamten Wareneingang buchen");
        see(d, "Geliefert", "geliefert 200 · Minderlieferung 0 · offen 0", "geliefert 50 · Minderlieferung 0 · offen 0",
                "toast: 2 Wareneingangspositionen gebucht.");
        d.close();
    }

    @Test
    public void receivedLotShowsBestBeforeWarningAndIsWrittenOff() {
        String lot = "L" + System.nanoTime();
        // Best before three days ahead, so the expiry list shows 3 Tage. The date is typed in ISO
        // form through LocalDate.toString and expected back as dd.MM.yyyy.
        LocalDate bestBefore = LocalDate.now().plusDays(3);
        MaterialDevice d = open("admin@demo.test", "Wareneingänge");
        JobSupport.run(d, "tap Wareneingang ohne Bestellung", "pick 2 = " + MILK, "pick 3 = Kühlraum · KR", "type 1 = 6", "type Charge = " + lot,
                "type Datum wählen = " + bestBefore, "tap Position übernehmen", "tap Gesamten Wareneingang buchen");
        // The receipt is booked on one device, and the lot is checked on a fresh one opened at MHD
        // & Chargen.
        d.close();
        d = open("admin@demo.test", "MHD & Chargen");
        String shown = bestBefore.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        see(d, "Charge " + lot + " · MHD " + shown + " · 3 Tage · 6 Packung", "Charge " + lot + " · MHD " + shown + " · Bestand 6 · verfügbar 6");
        // Writing off 2 of the 6 packs of this lot as Verderb leaves 4 in stock and 4 available.
        JobSupport.run(d, "tap Schwund / Bruch / Verderb / Abschrift buchen", "pick 1 = " + MILK, "pick 2 = Kühlraum · KR",
                "pick 4 = " + lot + " · MHD " + shown + " · verfügbar 6", "type 1 = 2", "pick 5 = Verderb", "type Begründung = Kühlung defekt", "tap Buchen");
        see(d, "Charge " + lot + " · MHD " + shown + " · Bestand 4 · verfügbar 4", "toast: Bestandsabgang gebucht.");
        d.close();
    }

    @Test
    public void haccpControlPointRecordsDeviationOutsideItsRange() {
        String name = "Kühlraum Sensor " + System.nanoTime();
        MaterialDevice d = open("admin@demo.test", "HACCP & Temperatur");
        JobSupport.run(d, "tap Kontrollpunkt anlegen", "type Kontrollpunkt = " + name, "pick 1 = Kühlraum · KR", "type 2,0 = 2,0",
                "type 7,0 = 7,0", "tap Speichern");
        see(d, name + "\nTemperatur · Soll 2,0 °C bis 7,0 °C");
        tapIn(d, name, "Kontrolle dokumentieren");
        // 9,5 lies above the upper limit 7,0, so the check is stored as Abweichung with the typed
        // measure. The reading 4,2 below lies inside the range and gives In Ordnung.
        JobSupport.run(d, "type z. B. 4,2 = 9,5", "type Maßnahme bei Abweichung = umgelagert", "tap Speichern");
        see(d, name + " · Abweichung", "9,5 °C · umgelagert");
        tapIn(d, name, "Kontrolle dokumentieren");
        JobSupport.run(d, "type z. B. 4,2 = 4,2", "tap Speichern");
        see(d, name + " · In Ordnung");
        d.close();
    }

    @Test
    public void reportsNeedTheExportPermission() {
        MaterialDevice d = open("admin@demo.test", "Auswertungen");
        see(d, "Bestandswert", "Abgelaufene Chargen", "Offene Bestellpositionen", "Lieferantenvergleich", "Getränke Schmidt GmbH");
        d.close();
        // The reader opens the same menu; the HACCP button proves the menu loaded, yet no
        // Auswertungen entry appears.
        d = JobSupport.login("leser@demo.test");
        JobSupport.menu(d, "Warenwirtschaft & Gastro");
        see(d, "[button] HACCP & Temperatur");
        assertFalse(d.show(), d.show().contains("Auswertungen"));
        d.close();
    }

    // Rules and error paths the jobs rest on.

    @Test
    public void refusedPackageAndSupplierInputKeepsTheDialogOpen() {
        MaterialDevice d = open("admin@demo.test", "Gebinde");
        // A factor of 1 is refused because the level needs a whole number of 2 or more, and the
        // dialog marker shows the dialog stayed open.
        JobSupport.run(d, "tap Gebindestufe anlegen", "type z. B. Kiste = Sixpack", "type 24 = 1", "tap Speichern");
        see(d, "--- dialog ---", "toast: Gebindefaktor muss eine ganze Zahl ab 2 sein.");
        JobSupport.run(d, "tap Abbrechen");
        d.close();
        d = open("admin@demo.test", "Lieferanten");
        // The number l-0001 is refused as already taken. Abbrechen closes the supplier dialog
        // before the condition dialog is opened.
        JobSupport.run(d, "tap Lieferant anlegen", "type L-0001 = l-0001", "type Name = Doppelt", "tap Speichern");
        see(d, "--- dialog ---", "toast: „l-0001“ ist bereits vergeben.");
        // The lead time -1 is refused, while the minimum order quantity 0 passes the rule of whole
        // numbers of 0 or more.
        JobSupport.run(d, "tap Abbrechen", "tap Artikelkondition zuordnen", "type 0,00 = 1,00", "type 0 = -1", "type 0 = 0",
                "tap Speichern");
        see(d, "--- dialog ---", "toast: Lieferzeit und Mindestbestellmenge müssen ganze Zahlen ab 0 sein.");
        JobSupport.run(d, "tap Abbrechen");
        d.close();
    }

    @Test
    public void orderIsNotPlacedEmptyNorGetsAZeroLine() {
        MaterialDevice d = open("admin@demo.test", "Bestellungen");
        // Placing an order without lines is refused and it stays a draft; no dialog is expected
        // here.
        JobSupport.run(d, "tap Neue Bestellung", "tap Anlegen", "tap Bestellung auslösen", "tap Auslösen");
        see(d, "Entwurf", "toast: Eine Bestellung ohne Positionen kann nicht ausgelöst werden.");
        JobSupport.run(d, "tap Position hinzufügen", "type 1 = 0", "tap Hinzufügen");
        see(d, "--- dialog ---", "toast: Menge muss eine ganze Zahl größer 0 sein.");
        JobSupport.run(d, "tap Abbrechen");
        d.close();
    }

    @Test
    public void overdeliveryIsRefusedUntilExplicitlyAllowed() {
        MaterialDevice d = placedGloveOrder();
        tapIn(d, "Box × 100", "Wareneingang buchen");
        // 3 boxes are 300 against 200 open on that line, so booking is refused while the dialog
        // and its booking button stay.
        JobSupport.run(d, "type 1 = 3", "tap Position übernehmen", "tap Gesamten Wareneingang buchen");
        see(d, "--- dialog ---", "[button] Gesamten Wareneingang buchen\n",
                "toast: Die Liefermenge von 300 Paar übersteigt die offene Menge von 200. Überlieferung bitte ausdrücklich zulassen.");
        // Removing the refused line empties the list before the same line is taken again with
        // overdelivery allowed.
        JobSupport.run(d, "tap Letzte Position entfernen");
        see(d, "Noch keine Position übernommen.");
        JobSupport.run(d, "type 1 = 3", "check Überlieferung ausdrücklich zulassen", "tap Position übernehmen", "tap Gesamten Wareneingang buchen");
        // The order stays Teilweise geliefert although the box line shows offen 0, because its
        // 50-pair line is untouched.
        see(d, "Teilweise geliefert", "Box × 100 · bestellt 200 · geliefert 300 · Minderlieferung 0 · offen 0");
        d.close();
    }

    @Test
    public void receiptNeedsTheLotAndDropsAnOversizedDeliveryNote() throws Exception {
        String note = "LS-" + System.nanoTime();
        File big = File.createTempFile("gross", ".pdf");
        big.deleteOnExit();
        // After a PDF header, setLength grows the file to 10 × 1024 × 1024 + 1 = 10485761 bytes,
        // one byte over 10 MB, so the message below names the size.
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(big, "rw")) { out.write("%PDF-".getBytes()); out.setLength(10 * 1024 * 1024 + 1); }
        MaterialDevice d = open("admin@demo.test", "Wareneingänge");
        // MILK has no lot here, so booking is refused; the line is then removed and replaced by
        // gloves, which book without a lot.
        JobSupport.run(d, "tap Wareneingang ohne Bestellung", "pick 2 = " + MILK, "type 1 = 1", "tap Position übernehmen", "tap Gesamten Wareneingang buchen");
        see(d, "--- dialog ---", "toast: Für „Vollmilch 1 l“ ist eine Charge erforderlich.");
        JobSupport.run(d, "tap Letzte Position entfernen", "pick 2 = " + GLOVES, "type 1 = 1", "tap Position übernehmen",
                "type Lieferscheinnummer = " + note, "tap Lieferscheindokument wählen", "file " + big + " application/pdf");
        see(d, "Kein gültiges Lieferscheindokument gewählt", "Datei ist größer als 10 MB.");
        // Only the oversized document is dropped: the receipt is booked without a delivery note,
        // and at 0,00 EUR because no price was typed.
        JobSupport.run(d, "tap Gesamten Wareneingang buchen");
        see(d, note + " · 1 Positionen · 0,00 EUR\nKein Lieferschein hinterlegt.");
        d.close();
    }

    @Test
    public void writeoffNeedsAReasonAndCannotTakeMoreThanTheStock() {
        MaterialDevice d = open("admin@demo.test", "MHD & Chargen");
        // The write-off is refused without a reason even though the quantity 1 is valid.
        JobSupport.run(d, "tap Schwund / Bruch / Verderb / Abschrift buchen", "pick 1 = Warnweste gelb · ARB-010", "type 1 = 1", "tap Buchen");
        see(d, "--- dialog ---", "toast: Ganze Menge größer 0 und Begründung sind erforderlich.");
        JobSupport.run(d, "type 1 = 99999", "type Begründung = verloren", "tap Buchen");
        // Only the start of the message is checked, since the current stock count follows it.
        see(d, "--- dialog ---", "toast: Der Bestand darf nicht unter 0 fallen: „Warnweste gelb“ in Hauptlager hat ");
        JobSupport.run(d, "tap Abbrechen");
        d.close();
    }

    @Test
    public void haccpRefusesAnInvertedRangeAndRecordsAChosenResult() {
        String name = "Wareneingangskontrolle " + System.nanoTime();
        MaterialDevice d = open("admin@demo.test", "HACCP & Temperatur");
        // A minimum of 8,0 above a maximum of 2,0 is refused.
        JobSupport.run(d, "tap Kontrollpunkt anlegen", "type Kontrollpunkt = verkehrt", "type 2,0 = 8,0", "type 7,0 = 2,0", "tap Speichern");
        see(d, "--- dialog ---", "toast: Min. °C darf nicht über Max. °C liegen.");
        // The still open dialog is saved again with a new name and the kind HACCP from the second
        // picker; the card then shows HACCP-Kontrolle instead of a temperature range.
        JobSupport.run(d, "type Kontrollpunkt = " + name, "pick 2 = HACCP", "tap Speichern");
        see(d, name + "\nHACCP-Kontrolle");
        tapIn(d, name, "Kontrolle dokumentieren");
        // Here the result is chosen from a picker, not derived from a typed reading.
        JobSupport.run(d, "pick 1 = Abweichung", "tap Speichern");
        see(d, name + " · Abweichung");
        d.close();
    }

    @Test
    public void orderHeaderKeepsAnInactiveSupplierVisibleButSavesOnlyAnActiveOne() {
        String number = "L-" + System.nanoTime(), name = "Saisonhof " + number;
        MaterialDevice d = open("admin@demo.test", "Lieferanten");
        JobSupport.run(d, "tap Lieferant anlegen", "type L-0001 = " + number, "type Name = " + name, "tap Speichern");
        d.close();
        d = open("admin@demo.test", "Bestellungen");
        JobSupport.run(d, "tap Neue Bestellung", "pick 1 = " + name + " · " + number, "tap Anlegen");
        d.close();
        d = open("admin@demo.test", "Lieferanten");
        tapIn(d, name, "Bearbeiten");
        // check toggles the supplier off, as in supplierIsCreatedGetsAConditionAndIsEdited.
        JobSupport.run(d, "check Lieferant aktiv", "tap Speichern");
        d.close();
        d = open("admin@demo.test", "Bestellungen");
        tapIn(d, name, "Öffnen");
        JobSupport.run(d, "tap Bestellkopf bearbeiten");
        // The header picker keeps the now inactive supplier, marked as such, but saving with it is
        // refused; once an active supplier is picked, saving succeeds and the dialog closes.
        see(d, "[spinner 1] " + name + " (inaktiv / nicht verfügbar)");
        JobSupport.run(d, "tap Bestellkopf speichern");
        see(d, "--- dialog ---", "Bitte einen aktiven Lieferanten auswählen.");
        JobSupport.run(d, "pick 1 = Frischedienst Nord", "tap Bestellkopf speichern");
        see(d, " · Frischedienst Nord\nEntwurf");
        assertFalse(d.show(), d.show().contains("--- dialog ---"));
        d.close();
    }

    @Test
    public void readerSeesSupplyWithoutActionsAndOthersGetTheRefusal() {
        MaterialDevice d = open("leser@demo.test", "Gebinde");
        // The reader sees the Kiste level with 12 Flasche, but neither the create button nor any
        // Bearbeiten button.
        see(d, "Kiste · 12 Flasche · Aktiv");
        assertFalse(d.show(), d.show().contains("[button] Gebindestufe anlegen") || d.show().contains("[button] Bearbeiten"));
        d.close();
        d = open("ohne@demo.test", "Lieferanten");
        // A user without material.view gets a refusal that names the permission.
        see(d, "Für diese Funktion fehlt die Berechtigung (material.view).");
        d.close();
    }

    // Helpers.

    private static MaterialDevice open(String email, String entry) {
        // Logs in, opens the supply menu and taps one entry; every test starts its device here.
        MaterialDevice d = JobSupport.login(email);
        JobSupport.menu(d, "Warenwirtschaft & Gastro");
        JobSupport.run(d, "tap " + entry);
        return d;
    }

    /** A placed order for gloves: 2 boxes of 100 and 50 single pairs. */
    private static MaterialDevice placedGloveOrder() {
        MaterialDevice d = open("admin@demo.test", "Bestellungen");
        JobSupport.run(d, "tap Neue Bestellung", "tap Anlegen", "tap Position hinzufügen", "pick 1 = " + GLOVES, "pick 2 = Box", "type 1 = 2",
                "tap Hinzufügen", "tap Position hinzufügen", "pick 1 = " + GLOVES, "type 1 = 50", "type 0,00 = 0,07", "tap Hinzufügen",
                "tap Bestellung auslösen", "tap Auslösen");
        see(d, "Bestellt");
        return d;
    }

    private static void see(MaterialDevice d, String... texts) {
        String screen = d.show();
        // The failure message carries the whole screen after a separator, so a failed check shows
        // what was rendered instead.
        for (String text : texts) assertTrue(text + "\n---\n" + screen, screen.contains(text));
    }

    /** Taps the button of the card (on the screen) that shows the text. */
    private static void tapIn(MaterialDevice d, String card, String button) {
        // Searches the window depth first from the decor view. The first group whose direct
        // children include both the card text and a matching button gets the click.
        boolean tapped = walk(d.activity().getWindow().getDecorView(), view -> {
            if (!(view instanceof ViewGroup)) return false;
            ViewGroup group = (ViewGroup) view;
            Button hit = null;
            boolean mine = false;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Button extends TextView, so it must be tested first, or a caption would count as
                // card text. The caption must match exactly, and the last matching button among
                // the children wins.
                if (child instanceof Button) { if (button.equals(((Button) child).getText().toString())) hit = (Button) child; }
                else if (child instanceof TextView) mine |= ((TextView) child).getText().toString().contains(card);
            }
            // performClick is false when the button has no click listener, and then the search
            // goes on to later groups.
            return mine && hit != null && hit.performClick();
        });
        assertTrue(card + " / " + button + "\n" + d.show(), tapped);
        // settle runs after the click and before any further step or check.
        d.settle();
    }

    private interface Visit { boolean at(View view); }

    private static boolean walk(View view, Visit visit) {
        // A view is visited before its children, and the first true ends the whole walk, so at
        // most one button is clicked.
        if (visit.at(view)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (walk(((ViewGroup) view).getChildAt(i), visit)) return true;
        return false;
    }
}
