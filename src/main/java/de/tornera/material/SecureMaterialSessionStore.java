package de.tornera.material;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Company code and tokens in the app's private storage. Writes are synchronous; a failed write
 * throws IllegalStateException.
 */
final class SecureMaterialSessionStore {
    private final SharedPreferences preferences;

    SecureMaterialSessionStore(Context context) {
        preferences = context.getSharedPreferences("material-session", Context.MODE_PRIVATE);
    }

    String get(String key) {
        return preferences.getString(key, "");
    }

    void save(String company, String access, String refresh) {
        commit(preferences.edit().putString("company", company).putString("access", access)
                .putString("refresh", refresh));
    }

    void clear() {
        commit(preferences.edit().clear());
    }

    private static void commit(SharedPreferences.Editor editor) {
        if (!editor.commit()) throw new IllegalStateException("Sitzung konnte nicht gespeichert werden.");
    }
}
