/*
 * Checks the static helpers of MaterialAuditScreen: the permission gate read from a logged-in
 * activity, the field reader that tolerates missing and null JSON values, the label lookups for
 * actions and entities, the quantity format check, and the multi-line movement text built from a
 * JSON row. Only the permission test needs a device session, which it gets from JobSupport.login
 * and closes at its end; the other tests work on literal JSON and strings.
 */
package de.tornera.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.device.MaterialDevice;

@RunWith(RobolectricTestRunner.class)
public class MaterialAuditScreenTest {
    @Test
    @SuppressWarnings("unchecked")
    public void allowedNeedsBothViewAndAuditPermission() throws Exception {
        // This user's login answer grants both material.view and material.audit.view, so allowed
        // starts out true.
        MaterialDevice device = JobSupport.login("leser@demo.test");
        MaterialActivity activity = device.activity();
        assertTrue(MaterialAuditScreen.allowed(activity));
        // the login answer's permissions, reduced to one of the two
        Field field = MaterialActivity.class.getDeclaredField("permissions");
        field.setAccessible(true);
        Set<String> permissions = (Set<String>) field.get(activity);
        // Each permission is removed in turn while the other is present, which shows that lacking
        // either one is enough to deny.
        permissions.remove("material.audit.view");
        assertFalse(MaterialAuditScreen.allowed(activity));
        permissions.add("material.audit.view");
        permissions.remove("material.view");
        assertFalse(MaterialAuditScreen.allowed(activity));
        device.close();
    }

    @Test
    public void valueTurnsMissingAndJsonNullIntoEmptyText() throws Exception {
        // A JSON null and a missing key both give empty text, while a number comes back as its
        // string form, e.g. 5 gives "5".
        JSONObject row = new JSONObject("{\"note\":null,\"id\":5}");
        assertEquals("", MaterialAuditScreen.value(row, "note"));
        assertEquals("", MaterialAuditScreen.value(row, "missing"));
        assertEquals("5", MaterialAuditScreen.value(row, "id"));
    }

    @Test
    public void actionAndEntityLabelSharedKeysAlikeAndShowUnknownKeysUnchanged() {
        // Two different keys map to one label, and a key without a label is shown exactly as
        // given.
        assertEquals("Abgeschlossen", MaterialAuditScreen.action("complete"));
        assertEquals("Abgeschlossen", MaterialAuditScreen.action("finalize"));
        assertEquals("Herausgeber unterschrieben", MaterialAuditScreen.action("sign_issuer"));
        assertEquals("archive", MaterialAuditScreen.action("archive"));
        assertEquals("Ausgabe", MaterialAuditScreen.entity("assignment_group"));
        assertEquals("Ausgabe", MaterialAuditScreen.entity("issue_request"));
        assertEquals("supplier", MaterialAuditScreen.entity("supplier"));
    }

    @Test
    public void validQuantityAcceptsExactlyWhatDisplayFormats() {
        // A leading sign with a dot decimal passes; a comma decimal fails; null gives false
        // instead of throwing.
        assertTrue(MaterialAuditScreen.validQuantity("-1.50"));
        assertFalse(MaterialAuditScreen.validQuantity("1,5"));
        assertFalse(MaterialAuditScreen.validQuantity(null));
    }

    @Test
    public void movementDetailsJoinsTargetAndSubjectOnlyWhenBothDiffer() throws Exception {
        // Quantity "12.000" is shown as "12", and because target and subject differ they are
        // joined with " · ".
        assertEquals("Zeit: 2024-05-02 10:00\nMenge: 12 Flasche\nVon: Hauptlager\n"
                + "Nach / Zuordnung: Halle 2 · Bohrer\nNotiz: Abholung",
            MaterialAuditScreen.movementDetails(new JSONObject("{\"created_at\":\"2024-05-02 10:00\","
                + "\"quantity\":\"12.000\",\"unit\":\"Flasche\",\"source_location\":\"Hauptlager\","
                + "\"target_location\":\"Halle 2\",\"subject_snapshot\":\"Bohrer\",\"note\":\"Abholung\"}")));
        // Without a unit the line reads "Basiseinheiten", and "1.5" is shown as "1,5". A missing
        // time gives empty text, while missing source and note show "–". A subject alone fills the
        // target line.
        assertEquals("Zeit: \nMenge: 1,5 Basiseinheiten\nVon: –\nNach / Zuordnung: Bohrer\nNotiz: –",
            MaterialAuditScreen.movementDetails(new JSONObject("{\"quantity\":\"1.5\",\"subject_snapshot\":\"Bohrer\"}")));
        // When target and subject are equal, the name appears only once.
        assertTrue(MaterialAuditScreen.movementDetails(new JSONObject("{\"quantity\":\"1\","
            + "\"target_location\":\"Bohrer\",\"subject_snapshot\":\"Bohrer\"}")).contains("\nNach / Zuordnung: Bohrer\n"));
        assertTrue(MaterialAuditScreen.movementDetails(new JSONObject("{\"quantity\":\"1\",\"target_location\":\"Halle 2\"}"))
            .contains("\nNach / Zuordnung: Halle 2\n"));
        // A JSON null target with no subject falls back to "–".
        assertTrue(MaterialAuditScreen.movementDetails(new JSONObject("{\"quantity\":\"1\",\"target_location\":null}"))
            .contains("\nNach / Zuordnung: –\n"));
        // A comma quantity, which validQuantity refuses, makes movementDetails throw rather than
        // format it.
        try {
            MaterialAuditScreen.movementDetails(new JSONObject("{\"quantity\":\"1,5\"}"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
