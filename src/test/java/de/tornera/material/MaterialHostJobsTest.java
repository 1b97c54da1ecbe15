/*
 * Drives the whole app through MaterialDevice, which runs text commands such as type, tap, pick,
 * scan, sign, allow and file, and renders the current screen as text that tests search through
 * show. JobSupport starts or logs in a device and opens menu entries by label; each test closes
 * its devices at its end, and a test that changes a system property restores it in finally. The
 * tests cover failed and good logins, permission filtering, token refresh and a refused refresh,
 * logout, menu paging, code scanning, and creating, signing and cancelling issues. They also cover
 * continuous scanning and opening receipt and delivery-note PDFs through a content URI.
 */
package de.tornera.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.device.MaterialDevice;

/** Jobs 1 to 11: login, session, menu, scan, issues and the documents, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MaterialHostJobsTest {
    /**
     * Labels are separated by pipes; theMenuOffersEveryScreen splits them, while laidOutEntries
     * tests button text with contains on the whole string, so any button whose text occurs inside
     * it counts as an entry.
     */
    private static final String MENU = "Ausgabe|Code scannen|Materialbelege|Artikel & Inventar|Globaler Katalog|Kategorien|Lager|Bestand"
            + "|Reservierungen|Wartung & Prüfungen|Belegeinstellungen|Änderungsprotokoll|Bewegungshistorie|Warenwirtschaft & Gastro|Abmelden";

    private static int count(String text, String part) {
        // The quoted pattern takes part literally, and limit -1 keeps trailing empty pieces, so
        // pieces minus one equals occurrences: "a·b·" splits into 3 pieces, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static void has(MaterialDevice device, String... parts) {
        // The failure message carries the whole screen text, so a missing part can be seen in
        // context.
        for (String part : parts) assertTrue(part + "\n" + device.show(), device.show().contains(part));
    }

    /** Counts the menu's entries under the view and asserts that each is laid out, so a person sees it. */
    private static int laidOutEntries(View view) {
        int entries = 0;
        if (view instanceof ViewGroup) {
            // Walks the view tree depth-first and sums the entries found in every child.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) entries += laidOutEntries(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof Button && MENU.contains(((Button) view).getText())) {
            // A width and height above zero means layout placed the button, not just added it.
            assertTrue(((Button) view).getText() + " is not laid out", view.getWidth() > 0 && view.getHeight() > 0);
            entries++;
        }
        return entries;
    }

    private static void menuLaidOut(MaterialDevice device) {
        // Starts from the window's decor view so menus in any container are found; at least one
        // laid-out entry must exist.
        assertTrue(device.show(), laidOutEntries(device.activity().getWindow().getDecorView()) > 0);
    }

    /** Opens the new-issue dialog from the issue list. */
    private static void newIssue(MaterialDevice device) {
        JobSupport.menu(device, "Ausgabe");
        // The list's button opens the dialog, whose title confirms it is shown before the caller
        // goes on.
        JobSupport.run(device, "tap Neue Materialausgabe");
        has(device, "Material ausgeben");
    }

    @Test
    public void logInShowsTheMenuOrTheServersMessage() {
        MaterialDevice device = JobSupport.start();
        // A wrong password first must leave the server's message and the login button on screen,
        // with no session.
        JobSupport.run(device, "type Firmencode = DEMO", "type E-Mail = admin@demo.test", "type Passwort = falsch", "tap Anmelden");
        has(device, "Firmencode, E-Mail oder Passwort ist falsch.", "[button] Anmelden");
        assertFalse(device.activity().supplyApi().loggedIn());
        JobSupport.run(device, "type Passwort = demo1234", "tap Anmelden");
        has(device, "Firma DEMO");
        // Permissions and features come from the login answer; both a booking permission and a
        // feature flag must be present.
        assertTrue(device.activity().supplyCan("material.stock.book") && device.activity().supplyHasFeature("package_levels"));
        device.close();
    }

    @Test
    public void loginKeepsOnlyTheUsersPermissions() {
        // This user has view rights only, so the goods-receipt screen must not offer a receipt
        // without an order.
        MaterialDevice device = JobSupport.login("leser@demo.test");
        assertTrue(device.activity().supplyCan("material.view"));
        assertFalse(device.activity().supplyCan("material.issue.manage"));
        JobSupport.menu(device, "Warenwirtschaft & Gastro");
        JobSupport.run(device, "tap Wareneingänge");
        assertFalse(device.show(), device.show().contains("Wareneingang ohne Bestellung"));
        device.close();
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnceAndTheCallSucceeds() throws Exception {
        String before = System.getProperty("material.backend.accessSeconds");
        try {
            // An access lifetime of 1 second and a 1500 ms sleep make the stored token expire
            // before the stock screen loads.
            System.setProperty("material.backend.accessSeconds", "1");
            MaterialDevice device = JobSupport.login("admin@demo.test");
            SecureMaterialSessionStore store = new SecureMaterialSessionStore(device.activity());
            String access = store.get("access");
            Thread.sleep(1500);
            JobSupport.menu(device, "Bestand");
            has(device, "Hauptlager");
            // The stock screen still loads, and the stored access token changes, which shows the
            // refresh saved a new one.
            assertNotEquals(access, store.get("access"));
            device.close();
        } finally {
            // Restores the property exactly, clearing it if it was unset, so later tests in the
            // JVM keep the backend's default lifetime.
            if (before == null) System.clearProperty("material.backend.accessSeconds");
            else System.setProperty("material.backend.accessSeconds", before);
        }
    }

    @Test
    public void aRefusedRefreshEndsTheSession() throws Exception {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        String access = new SecureMaterialSessionStore(device.activity()).get("access");
        // Logs the session out on the backend directly with the app's own token, so the app still
        // holds tokens the server no longer accepts.
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("material.api") + "?r=auth%2Flogout&company=DEMO").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Authorization", "Bearer " + access);
        try (OutputStream out = con.getOutputStream()) { out.write("{}".getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, con.getResponseCode());
        // The next call's refresh is refused, so the app must drop its session and ask for a new
        // login.
        JobSupport.menu(device, "Bestand");
        assertFalse(device.activity().supplyApi().loggedIn());
        has(device, "Bitte erneut anmelden");
        device.close();
    }

    @Test
    public void logOutReturnsToTheLoginForm() {
        MaterialDevice device = JobSupport.login("lager@demo.test");
        JobSupport.menu(device, "Abmelden");
        has(device, "[input Firmencode]", "[button] Anmelden");
        assertFalse(device.activity().supplyApi().loggedIn());
        device.close();
    }

    @Test
    public void theMenuOffersEveryScreenAndComesBackFromOne() {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        menuLaidOut(device);
        StringBuilder seen = new StringBuilder(device.show());
        // Pages through the menu with "›". The loop stops when the button is gone, when a tap
        // fails, when a page was already seen, or when more than 20000 characters were collected,
        // as a guard against endless paging.
        while (device.show().contains("[button] ›\n") && device.run("tap ›").equals("ok") && seen.length() < 20000) {
            if (seen.toString().contains(device.show())) break;
            seen.append(device.show());
        }
        // Each label must appear as a button on some page, not just as text.
        for (String label : MENU.split("\\|")) assertTrue(label + "\n" + seen, seen.toString().contains("[button] " + label + "\n"));
        JobSupport.menu(device, "Kategorien");
        // After supplyMore and settle, the menu with the company header must be laid out again.
        device.activity().supplyMore();
        device.settle();
        has(device, "Firma DEMO");
        menuLaidOut(device);
        device.close();
    }

    @Test
    public void scanningACodeShowsItsTypeAndLabel() {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        JobSupport.menu(device, "Code scannen");
        // Code scannen starts the scan activity for a result; building that activity from the same
        // intent checks that it does not finish at once.
        Intent scan = shadowOf(device.activity()).peekNextStartedActivityForResult().intent;
        assertFalse(Robolectric.buildActivity(MaterialScanActivity.class, scan).setup().get().isFinishing());
        JobSupport.run(device, "scan MA-1001");
        has(device, "Mitarbeiter\nMax Mustermann", "Zurück zum Menü");
        JobSupport.run(device, "tap Zurück zum Menü");
        JobSupport.menu(device, "Code scannen");
        JobSupport.run(device, "scan UNBEKANNT-42");
        // An unknown code is reported by quoting it rather than failing silently.
        has(device, "Der Code „UNBEKANNT-42“ ist unbekannt.");
        device.close();
    }

    @Test
    public void theIssueListOffersCancellingOnlyWithThePermission() {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        newIssue(device);
        // Setting both choices to PC / Signaturpad instead of signing on the device leaves the
        // started issue open.
        JobSupport.run(device, "pick 4 = PC / Signaturpad", "pick 5 = PC / Signaturpad", "tap Ausgabe starten");
        has(device, "Offen ·", "[button] Offene Ausgabe stornieren");
        device.close();
        // A fresh login as a view-only user sees the same open issue but no cancel button.
        device = JobSupport.login("leser@demo.test");
        JobSupport.menu(device, "Ausgabe");
        has(device, "Offen ·");
        assertFalse(device.show(), device.show().contains("Offene Ausgabe stornieren"));
        device.close();
    }

    @Test
    public void aNewIssueSignedOnTheDeviceIsCompletedAndTheListReloads() {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        newIssue(device);
        // Completed issues are counted before, so the reload can be shown as exactly one more.
        int done = count(device.show(), "Abgeschlossen ·");
        JobSupport.run(device, "tap Ausgabe starten");
        // Starting without signatures is refused with a toast, and the dialog stays open.
        has(device, "toast: Bitte zuerst als Empfänger unterschreiben.", "Material ausgeben");
        JobSupport.run(device, "sign 1", "sign 2", "tap Ausgabe starten");
        has(device, "toast: Beide Unterschriften liegen vor. Materialausgabe und Beleg wurden abgeschlossen.");
        assertFalse(device.show(), device.show().contains("--- dialog ---"));
        // The dialog is gone and the list holds one more completed issue, which proves it
        // reloaded.
        assertEquals(device.show(), done + 1, count(device.show(), "Abgeschlossen ·"));
        device.close();
    }

    @Test
    public void continuousScanFillsTheIssueDialog() {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        newIssue(device);
        // The employee scan turns the assignment back to Mitarbeiter; the opening row gives way to scanned material.
        JobSupport.run(device, "pick 1 = Objekt", "tap Dauerscan starten", "allow camera", "scan MA-1002");
        has(device, "[camera] scanning", "Mitarbeiter gewählt: Erika Beispiel");
        JobSupport.run(device, "scan LAG-HL-01", "scan ART-HS-001", "scan PKG-HS-BOX", "scan INV-0003");
        has(device, "Einzelgerät hinzugefügt: Funkgerät XT420 · INV-0003");
        JobSupport.run(device, "tap Fertig");
        String dialog = device.show();
        // After Fertig, the employee scan must fill both person spinners, and the two scanned
        // positions must each have a remove button.
        assertTrue(dialog, dialog.contains("[spinner 2] Erika Beispiel") && dialog.contains("[spinner 3] Erika Beispiel"));
        assertTrue(dialog, dialog.contains("Einweghandschuhe Nitril · ARB-001 {") && dialog.contains("[input Menge] 101"));
        assertTrue(dialog, dialog.contains("] Funkgerät XT420 · INV-0003 {") && dialog.contains("Dauerscan beendet."));
        assertTrue(dialog, dialog.contains("[spinner 1] Mitarbeiter {") && count(dialog, "[button] Position entfernen") == 2);
        device.close();
    }

    @Test
    public void continuousScanRefusesCodesItCannotPlace() throws Exception {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        newIssue(device);
        // A denied camera permission must give a toast and never show the camera view.
        JobSupport.run(device, "tap Dauerscan starten", "deny camera");
        has(device, "toast: Kameraberechtigung ist für Dauerscan erforderlich.");
        assertFalse(device.show(), device.show().contains("[camera]"));
        JobSupport.run(device, "tap Abbrechen");
        // A second request in the same activity would be answered empty: the device stand-in
        // answers without ending the framework's pending request, so a new session asks again.
        device.close();
        device = JobSupport.login("admin@demo.test");
        newIssue(device);
        // With no source location scanned yet, an article scan is refused.
        JobSupport.run(device, "tap Dauerscan starten", "allow camera", "scan ART-HS-001");
        has(device, "Nicht übernommen: Bitte zuerst das Quelllager scannen.");
        JobSupport.run(device, "scan LAG-HL-01", "scan ART-FG-001");
        // A serial-tracked article is refused until a single device is scanned.
        has(device, "Nicht übernommen: Seriengeführter Artikel: bitte das konkrete Einzelgerät scannen.");
        JobSupport.run(device, "scan 4006380000049");
        has(device, "Nicht übernommen: Dieser Code kann für die Materialausgabe nicht verwendet werden.");
        // A location added after the dialog opened is not among its choices: the item scan leaves no row behind.
        device.activity().supplyApi().post("locations/save", new org.json.JSONObject()
                .put("name", "Außenlager").put("location_code", "LAG-AUS-01"), r -> { });
        // settle lets the location save finish before the next scans.
        device.settle();
        JobSupport.run(device, "scan LAG-AUS-01", "scan ART-HS-001");
        has(device, "Nicht übernommen: Quelllager des Scans ist nicht auswählbar.");
        assertFalse(device.show(), device.show().contains("] Einweghandschuhe Nitril · ARB-001 {"));
        device.close();
    }

    @Test
    public void aPendingIssueIsCancelled() {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        newIssue(device);
        // Cancelled issues are counted first, so a cancel shows as exactly one more.
        int cancelled = count(device.show(), "Storniert ·");
        JobSupport.run(device, "pick 4 = PC / Signaturpad", "pick 5 = PC / Signaturpad", "tap Ausgabe starten");
        // The reason goes into the field named issue-cancel-reason before the confirming tap.
        JobSupport.run(device, "tap Offene Ausgabe stornieren", "type issue-cancel-reason = Test", "tap Ausgabe stornieren");
        assertFalse(device.show(), device.show().contains("--- dialog ---"));
        assertEquals(device.show(), cancelled + 1, count(device.show(), "Storniert ·"));
        device.close();
    }

    @Test
    public void cancellingAnIssueNoLongerPendingShowsTheServersMessage() {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        newIssue(device);
        JobSupport.run(device, "pick 4 = PC / Signaturpad", "pick 5 = PC / Signaturpad", "tap Ausgabe starten");
        JobSupport.run(device, "tap Offene Ausgabe stornieren");
        // Someone else cancels it meanwhile: the list's first issue is the newest, ours.
        MaterialApi api = device.activity().supplyApi();
        // The array lets the callback store the id; settle waits for the answer, so id[0] is set
        // before the cancel URL is built.
        long[] id = {0};
        api.get("issues/list", r -> id[0] = r.data.optJSONArray("issues").optJSONObject(0).optLong("id"));
        device.settle();
        // Cancels through the API, bypassing the open dialog, so the dialog's later cancel meets
        // an issue that is no longer open.
        api.post("issues/" + id[0] + "/cancel", new org.json.JSONObject(), r -> { });
        device.settle();
        JobSupport.run(device, "tap Ausgabe stornieren");
        // The server's status message is shown, and the dialog stays open.
        has(device, "Die Ausgabe ist nicht mehr offen (Status: cancelled).", "--- dialog ---");
        device.close();
    }

    @Test
    public void theSignedReceiptPdfIsHandedToTheViewer() throws Exception {
        MaterialDevice device = JobSupport.login("admin@demo.test");
        newIssue(device);
        JobSupport.run(device, "sign 1", "sign 2", "tap Ausgabe starten");
        // A fresh login after closing loads the receipt list anew, including the just-signed
        // receipt.
        device.close();
        device = JobSupport.login("admin@demo.test");
        JobSupport.menu(device, "Materialbelege");
        has(device, "Zwei Unterschriften");
        JobSupport.run(device, "tap Beleg-PDF öffnen");
        has(device, "Materialbeleg geöffnet.");
        assertPdfHandedOff(device);
        device.close();
    }

    @Test
    public void aBookedGoodsReceiptIsListedWithValueAndItsDeliveryNoteOpens() throws Exception {
        // The temp file holds a minimal PDF, which becomes the delivery note document.
        File pdf = File.createTempFile("lieferschein", ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n1 0 obj << >> endobj\ntrailer << >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        // nanoTime makes the delivery note number unique, so the row found belongs to this run.
        String note = "LS-" + System.nanoTime();
        MaterialDevice device = JobSupport.login("admin@demo.test");
        JobSupport.menu(device, "Warenwirtschaft & Gastro");
        // A quantity of 3 at a price of 2,50 yields the listed total of 7,50 EUR.
        JobSupport.run(device, "tap Wareneingänge", "tap Wareneingang ohne Bestellung",
                "pick 2 = Einweghandschuhe Nitril · ARB-001", "type 1 = 3", "type 0,00 = 2,50", "tap Position übernehmen",
                "type Lieferscheinnummer = " + note, "tap Lieferscheindokument wählen", "file " + pdf + " application/pdf",
                "tap Gesamten Wareneingang buchen");
        has(device, note + " · 1 Positionen · 7,50 EUR");
        JobSupport.run(device, "tap Lieferschein öffnen");
        has(device, "Lieferschein geöffnet.");
        assertPdfHandedOff(device);
        device.close();
    }

    private static void assertPdfHandedOff(MaterialDevice device) throws Exception {
        // The document must leave as an ACTION_VIEW intent with a content URI, not a file path.
        Intent view = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        try (InputStream in = device.activity().getContentResolver().openInputStream(view.getData())) {
            // Reading the first five bytes through the content resolver shows the URI serves the
            // stored PDF.
            assertEquals("%PDF-", new String(in.readNBytes(5), StandardCharsets.US_ASCII));
        }
    }
}
