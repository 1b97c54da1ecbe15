/*
 * Decides whether a failed response means the stored login should be dropped.
 */
package de.tornera.material;

public final class MaterialSessionPolicy {
    private MaterialSessionPolicy() {
    }

    /**
     * True only for status 401 with one of these three codes; a null code or any other status
     * keeps the session.
     */
    public static boolean shouldForgetSession(int status, String errorCode) {
        return status == 401
                && ("AUTH_EXPIRED".equals(errorCode)
                || "MFA_REQUIRED".equals(errorCode)
                || "ACCOUNT_LOCKED".equals(errorCode));
    }
}
