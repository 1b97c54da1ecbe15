/*
 * Builds a screen that loads the company data and receipt settings, shows them as editable fields
 * and two checkboxes, and posts the edited values back. KEYS, LABELS and LIMITS are parallel
 * arrays read by the same index, so they must keep the same length and order. Both network
 * callbacks run on the UI thread and ignore their result when the view generation or the session
 * changed after the screen was built. While a save is in flight every input is disabled, and the
 * inputs are enabled again when a current reply arrives.
 */
package de.tornera.material;

import android.text.InputFilter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class MaterialReceiptSettingsScreen {
    static final String[] KEYS = {
        "legal_name",
        "street",
        "postal_code",
        "city",
        "country",
        "logo_url",
        "title",
        "subtitle",
        "footer_text"
    };
    static final String[] LABELS = {
        "Firmenname",
        "Straße / Hausnummer",
        "Postleitzahl",
        "Ort",
        "Land",
        "Firmenlogo · Pfad oder URL",
        "Belegtitel",
        "Untertitel",
        "Fußtext"
    };
    static final int[] LIMITS = {
        190,
        190,
        30,
        120,
        80,
        500,
        190,
        190,
        500
    };

    static void show(MaterialActivity activity) {
        activity.supplyClear(
            "Belegeinstellungen",
            "Firmendaten für zukünftige Materialbelege"
        );
        MaterialApi api = activity.supplyApi();
        // The session version and view generation are captured now, so the callbacks can tell
        // whether their result still belongs to this screen.
        long sessionVersion = api.sessionVersion();
        int generation = activity.supplyViewGeneration();
        // Without the permission, only an error is shown and nothing is loaded.
        if (!activity.supplyHasPermission("material.issue.manage")) {
            activity.supplyBody().addView(
                activity.supplyError("Das Ausgaberecht fehlt.")
            );
            return;
        }
        LinearLayout card = activity.supplyCard();
        activity.supplyBody().addView(card);
        TextView status = activity.supplySmallText(
            "Belegeinstellungen werden geladen …"
        );
        card.addView(status);
        api.getForSession("receipt-settings", sessionVersion, result -> activity.runOnUiThread(() -> {
            // A reply for a replaced view or an old session is dropped without touching the views.
            if (!activity.supplyViewVisible(generation)
                || !api.isCurrentSession(sessionVersion)) return;
            if (!result.ok) {
                status.setText(result.message);
                return;
            }
            JSONObject company = result.data.optJSONObject("company");
            JSONObject settings = result.data.optJSONObject("settings");
            if (company == null || settings == null) {
                status.setText("Belegeinstellungen fehlen. Bitte erneut laden.");
                return;
            }
            status.setText(
                "Diese Firmendaten gelten zentral für die Firma. Bereits "
                    + "abgeschlossene Belege bleiben unverändert."
            );
            EditText[] fields = new EditText[KEYS.length];
            for (int index = 0; index < KEYS.length; index++) {
                card.addView(activity.supplySmallText(
                    LABELS[index]
                ));
                EditText field = activity.supplyInput(LABELS[index]);
                field.setTag("receipt-setting-" + KEYS[index]);
                field.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(LIMITS[index])
                });
                // The first six keys belong to the company, the rest to the receipt settings.
                field.setText((index < 6 ? company : settings).optString(
                    KEYS[index],
                    index == 4 ? "DE" : ""
                ));
                // Only the last key, the footer text, gets a multi-line field.
                if (index == KEYS.length - 1) {
                    field.setSingleLine(false);
                    field.setMinLines(3);
                }
                fields[index] = field;
                card.addView(field);
            }
            CheckBox showLogo = new CheckBox(activity);
            showLogo.setText("Firmenlogo anzeigen");
            showLogo.setChecked(flag(settings, "show_company_logo"));
            showLogo.setTag("receipt-show-logo");
            card.addView(showLogo);
            CheckBox showAddress = new CheckBox(activity);
            showAddress.setText("Firmenanschrift anzeigen");
            showAddress.setChecked(
                flag(settings, "show_company_address")
            );
            showAddress.setTag("receipt-show-address");
            card.addView(showAddress);
            Button save = activity.supplyButton(
                "Firmendaten und Belegeinstellungen speichern"
            );
            save.setTag("receipt-settings-save");
            card.addView(save);
            save.setOnClickListener(view -> {
                // Clicks during a save, or after the view or session changed, do nothing.
                if (!save.isEnabled()
                    || !activity.supplyViewVisible(generation)
                    || !api.isCurrentSession(sessionVersion)) return;
                // The permission is checked again at save time, because it may have changed since
                // loading.
                if (!activity.supplyHasPermission("material.issue.manage")) {
                    status.setText("Das Ausgaberecht fehlt.");
                    return;
                }
                JSONObject payload = new JSONObject();
                try {
                    // All nine keys go into one flat object, trimmed, alongside the two checkbox
                    // values.
                    for (int index = 0; index < KEYS.length; index++) {
                        payload.put(
                            KEYS[index],
                            fields[index].getText().toString().trim()
                        );
                    }
                    // Only these three fields are required; the others may be sent empty.
                    if (payload.optString("legal_name").isEmpty()
                        || payload.optString("title").isEmpty()
                        || payload.optString("subtitle").isEmpty()) {
                        status.setText(
                            "Firmenname, Belegtitel und Untertitel sind erforderlich."
                        );
                        return;
                    }
                    payload.put(
                        "show_company_logo",
                        showLogo.isChecked()
                    );
                    payload.put(
                        "show_company_address",
                        showAddress.isChecked()
                    );
                } catch (JSONException error) {
                    status.setText("Eingaben konnten nicht gelesen werden.");
                    return;
                }
                save.setEnabled(false);
                for (EditText field : fields) field.setEnabled(false);
                showLogo.setEnabled(false);
                showAddress.setEnabled(false);
                status.setText("Wird gespeichert …");
                api.postForSession(
                    "receipt-settings",
                    payload,
                    sessionVersion,
                    saved -> activity.runOnUiThread(() -> {
                        // For a stale reply the inputs stay disabled, and the screen is expected
                        // to be rebuilt.
                        if (!activity.supplyViewVisible(generation)
                            || !api.isCurrentSession(sessionVersion)) return;
                        // The inputs are enabled again whether or not the save succeeded, so a
                        // failed save can be retried.
                        status.setText(saved.ok
                            ? "Firmendaten und Belegeinstellungen wurden gespeichert."
                            : saved.message);
                        save.setEnabled(true);
                        for (EditText field : fields) {
                            field.setEnabled(true);
                        }
                        showLogo.setEnabled(true);
                        showAddress.setEnabled(true);
                    })
                );
            });
        }));
    }

    /**
     * A missing key or JSON null counts as true, as does Boolean true or any value whose string
     * form is "1". A value of false, 0 or the string "true" gives false.
     */
    static boolean flag(JSONObject settings, String field) {
        Object value = settings.opt(field);
        return value == null
            || value == JSONObject.NULL
            || Boolean.TRUE.equals(value)
            || "1".equals(String.valueOf(value));
    }
}
