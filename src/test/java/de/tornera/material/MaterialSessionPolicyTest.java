/*
 * Checks that MaterialSessionPolicy.shouldForgetSession is true for a 401 with each of
 * AUTH_EXPIRED, MFA_REQUIRED and ACCOUNT_LOCKED. It is false for the same codes under 403, and for
 * a 401 with AUTH_REQUIRED or a null code.
 */
package de.tornera.material;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaterialSessionPolicyTest {
    @Test
    public void onlyA401WithAnEndingCodeForgetsTheSession() {
        for (String code : new String[]{"AUTH_EXPIRED", "MFA_REQUIRED", "ACCOUNT_LOCKED"}) {
            assertTrue(code, MaterialSessionPolicy.shouldForgetSession(401, code));
            assertFalse(code, MaterialSessionPolicy.shouldForgetSession(403, code));
        }
        assertFalse(MaterialSessionPolicy.shouldForgetSession(401, "AUTH_REQUIRED"));
        assertFalse(MaterialSessionPolicy.shouldForgetSession(401, null));
    }
}
