/*
 * Modal dialog that books a signed change to physical stock for one item at one location. The
 * constructor builds the form and start shows it. load then chains GET requests: items, then
 * locations, then package levels and lots when those features are on, and fills the spinners.
 * dependencies narrows the package and lot choices to the selected item and location. submit
 * validates the form, posts to "stock/adjust", and on success dismisses the dialog and runs the
 * saved callback. The loading, ready and saving flags gate these steps, and every callback
 * rechecks current() and allowed() before it touches the form.
 */
package de.tornera.material;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaterialStockAdjustmentDialog {
    /**
     * Construction only builds the widgets; start shows the dialog and begins loading, and the
     * caller gets the dialog back.
     */
    static AlertDialog show(MaterialActivity activity, MaterialApi api, long version,
            BooleanSupplier current, Runnable saved) {
        return new MaterialStockAdjustmentDialog(activity, api, version, current, saved).start();
    }

    final MaterialActivity activity;
    final MaterialApi api;
    /**
     * Session version captured by the caller; every request is sent with it, and current()
     * compares it against the live session.
     */
    final long version;
    /**
     * Caller-supplied check that the owning view is still the one on screen.
     */
    final BooleanSupplier current;
    final Runnable saved;
    /**
     * Feature flags are read once here and decide the form layout and the request fields;
     * allowed() compares them with the live flags.
     */
    final boolean lotsEnabled;
    final boolean packagesEnabled;
    final LinearLayout panel;
    final Spinner item;
    final Spinner location;
    final Spinner pack;
    final Spinner lot;
    final EditText delta;
    final EditText note;
    final EditText lotNumber;
    final EditText mhd;
    final TextView status;
    final Button retry;
    final AlertDialog dialog;
    /**
     * Holds every spinner and input plus the submit button, so enable() switches them together;
     * the retry and cancel buttons are handled separately.
     */
    final List<View> fields = new ArrayList<>();
    /**
     * These start empty so dependencies() works before anything is loaded; a successful fetch
     * replaces each one as a whole.
     */
    JSONArray packages = new JSONArray();
    JSONArray lots = new JSONArray();
    /**
     * loading is true while the fetch chain runs, ready only after the whole chain succeeded, and
     * saving while the post is pending; submit needs ready and neither of the other two.
     */
    boolean loading;
    boolean ready;
    boolean saving;

    MaterialStockAdjustmentDialog(MaterialActivity activity, MaterialApi api, long version,
            BooleanSupplier current, Runnable saved) {
        this.activity = activity;
        this.api = api;
        this.version = version;
        this.current = current;
        this.saved = saved;
        lotsEnabled = activity.supplyHasFeature("lot_expiry_tracking");
        // Package levels are used only when lot tracking is also on, so package_levels alone adds
        // no Gebinde field.
        packagesEnabled = lotsEnabled && activity.supplyHasFeature("package_levels");

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        panel.addView(activity.supplySmallText(
                "Positive Menge = Zugang, negative Menge = Abgang. Die Buchung "
                        + "ändert den physischen Bestand. Reservierungen und Chargen werden "
                        + "vom Server geprüft."));
        item = spinner("stock-adjust-item");
        location = spinner("stock-adjust-location");
        pack = spinner("stock-adjust-package");
        lot = spinner("stock-adjust-lot");
        delta = input("stock-adjust-delta", 24);
        // The keyboard allows a minus sign but no decimal point; the text is still parsed by
        // MaterialQuantity.adjustment on submit.
        delta.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        note = input("stock-adjust-note", 500);
        lotNumber = input("stock-adjust-lot-number", 120);
        mhd = input("stock-adjust-mhd", 10);
        field("Lager", location);
        field("Artikel", item);
        // Hidden controls are still created and kept in fields; only the visible ones are added to
        // the panel.
        if (packagesEnabled) field("Gebinde", pack);
        field("Menge (+ Zugang / − Abgang)", delta);
        if (lotsEnabled) {
            field("Charge bei Zugang", lotNumber);
            field("MHD bei Zugang (JJJJ-MM-TT)", mhd);
            field("Charge für Abgang (optional, sonst FEFO)", lot);
        }
        field("Grund / Notiz", note);
        status = activity.supplySmallText("");
        status.setTag("stock-adjust-status");
        panel.addView(status);
        retry = activity.supplySecondaryButton("Auswahl neu laden");
        retry.setTag("stock-adjust-retry");
        panel.addView(retry);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
        // Both buttons are created without listeners; start replaces the positive button's click
        // handling, so the dialog closes only through dialog.dismiss() after a successful save.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Bestand buchen")
                .setView(scroll)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Bestand buchen", null)
                .create();

        // Any change of item or location rebuilds the package and lot choices, because both are
        // filtered by the current selection.
        AdapterView.OnItemSelectedListener selection = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
                dependencies();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        item.setOnItemSelectedListener(selection);
        location.setOnItemSelectedListener(selection);
        retry.setOnClickListener(click -> load());
    }

    AlertDialog start() {
        dialog.show();
        // getButton returns the button only once the dialog is shown, which is why this follows
        // dialog.show().
        Button submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        fields.add(submit);
        submit.setOnClickListener(click -> submit());
        load();
        return dialog;
    }

    /**
     * All conditions must hold: dialog shown, activity alive, owning view current, and the session
     * unchanged since the dialog opened.
     */
    boolean current() {
        return dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()
                && current.getAsBoolean() && api.isCurrentSession(version);
    }

    /**
     * Besides the booking permission, the feature flags must match those read at construction,
     * because the form and the request were laid out from them.
     */
    boolean allowed() {
        return MaterialStockScreen.canBook(activity)
                && lotsEnabled == activity.supplyHasFeature("lot_expiry_tracking")
                && packagesEnabled == (lotsEnabled && activity.supplyHasFeature("package_levels"));
    }

    void enable(boolean enabled) {
        for (View field : fields) field.setEnabled(enabled);
    }

    void load() {
        // Prevents a second fetch chain, and any reload while a booking is pending.
        if (loading || saving) return;
        ready = false;
        enable(false);
        // Retry stays off here, since reloading cannot clear a changed login, view or permission.
        if (!current() || !allowed()) {
            status.setText("Die Anmeldung, Ansicht oder Berechtigung wurde geändert. "
                    + "Bitte neu öffnen.");
            retry.setEnabled(false);
            return;
        }
        loading = true;
        retry.setEnabled(false);
        status.setText("Auswahl wird geladen …");
        get("items/list", itemResult -> get("locations/list", locationResult -> {
            JSONArray sourceItems = itemResult.optJSONArray("items");
            JSONArray sourceLocations = locationResult.optJSONArray("items");
            if (sourceItems == null || sourceLocations == null) {
                failed("Auswahldaten fehlen.");
                return;
            }
            List<Choice> itemChoices = new ArrayList<>();
            List<Choice> locationChoices = new ArrayList<>();
            // Index 0 of each spinner is a placeholder with id 0, which submit rejects as no
            // selection.
            itemChoices.add(empty("Artikel wählen"));
            locationChoices.add(empty("Lager wählen"));
            for (int index = 0; index < sourceItems.length(); index++) {
                JSONObject row = sourceItems.optJSONObject(index);
                // An item is offered only with a positive id, an active flag and an item_type
                // other than "serialized".
                if (row != null && row.optLong("id") > 0 && active(row)
                        && !"serialized".equals(row.optString("item_type"))) {
                    itemChoices.add(new Choice(row.optLong("id"),
                            row.optString("name") + " · " + row.optString("sku")
                                    + " · " + row.optString("unit"), row));
                }
            }
            for (int index = 0; index < sourceLocations.length(); index++) {
                JSONObject row = sourceLocations.optJSONObject(index);
                if (row != null && row.optLong("id") > 0 && active(row)) {
                    locationChoices.add(new Choice(row.optLong("id"),
                            row.optString("name"), row));
                }
            }
            set(item, itemChoices);
            set(location, locationChoices);
            // dependencies() runs only after packages and lots have arrived, so the package and
            // lot spinners show the fetched data.
            Runnable finished = () -> {
                dependencies();
                loading = false;
                ready = true;
                retry.setEnabled(true);
                enable(true);
                // Each list always holds its placeholder, so a size of 1 means no usable entry.
                status.setText(itemChoices.size() == 1 || locationChoices.size() == 1
                        ? "Keine aktiven Mengenartikel oder Lager vorhanden."
                        : "Artikel, Lager und Buchungsmenge auswählen.");
            };
            Runnable finishSelection = () -> {
                if (lotsEnabled) {
                    get("supply/lots", lotResult -> {
                        JSONArray values = lotResult.optJSONArray("items");
                        if (values == null) {
                            failed("Chargen fehlen.");
                            return;
                        }
                        lots = values;
                        finished.run();
                    });
                } else {
                    finished.run();
                }
            };
            if (packagesEnabled) {
                get("supply/packages", packageResult -> {
                    JSONArray values = packageResult.optJSONArray("items");
                    if (values == null) {
                        failed("Gebinde fehlen.");
                        return;
                    }
                    packages = values;
                    finishSelection.run();
                });
            } else {
                finishSelection.run();
            }
        }));
    }

    /**
     * Checks before sending and again in the callback, because the session, view or flags can
     * change while the request is in flight; success runs on the UI thread.
     */
    void get(String path, Consumer<JSONObject> success) {
        if (!current() || !allowed()) {
            failed("Die Anmeldung, Ansicht oder Berechtigung wurde geändert.");
            return;
        }
        api.getForSession(path, version, result -> activity.runOnUiThread(() -> {
            // Once the dialog or activity is gone there is no form left to update, so the result
            // is dropped without calling failed().
            if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
            if (!current() || !allowed()) {
                failed("Die Anmeldung, Ansicht oder Berechtigung wurde geändert.");
                return;
            }
            if (!result.ok) {
                failed(result.message);
                return;
            }
            success.accept(result.data);
        }));
    }

    /**
     * Clearing loading and ready makes a new load possible and blocks submit; retry is enabled
     * only if reloading could succeed.
     */
    void failed(String message) {
        loading = false;
        ready = false;
        enable(false);
        retry.setEnabled(current() && allowed());
        status.setText(message);
    }

    /**
     * With the placeholder item selected, its empty row gives an empty unit, and no package whose
     * item_id is positive matches id 0.
     */
    void dependencies() {
        Choice selected = chosen(item);
        Choice selectedLocation = chosen(location);
        List<Choice> packageChoices = new ArrayList<>();
        List<Choice> lotChoices = new ArrayList<>();
        // For example, an item with unit "Stk" shows "Basiseinheit Stk" as the base-unit choice,
        // which has id 0.
        packageChoices.add(empty("Basiseinheit " + selected.row.optString("unit")));
        lotChoices.add(empty("Automatisch FEFO"));
        for (int index = 0; index < packages.length(); index++) {
            JSONObject row = packages.optJSONObject(index);
            if (row == null || !active(row) || row.optLong("id") <= 0
                    || row.optLong("item_id") != selected.id) continue;
            packageChoices.add(new Choice(row.optLong("id"), row.optString("name")
                    + " × " + row.optString("factor_to_base"), row));
        }
        for (int index = 0; index < lots.length(); index++) {
            JSONObject row = lots.optJSONObject(index);
            // Lots are offered only for the selected item at the selected location with positive
            // quantity; unlike packages, they are not checked for the active flag.
            if (row == null || row.optLong("id") <= 0
                    || row.optLong("item_id") != selected.id
                    || row.optLong("location_id") != selectedLocation.id
                    || row.optLong("quantity") <= 0) continue;
            lotChoices.add(new Choice(row.optLong("id"), row.optString("lot_number")
                    + " · " + row.optString("best_before_date"), row));
        }
        set(pack, packageChoices);
        set(lot, lotChoices);
    }

    /**
     * Any exception in the try block stops the booking, including those from
     * MaterialQuantity.adjustment and JSONObject.put. Its message is shown, and the form stays
     * enabled for correction.
     */
    void submit() {
        if (saving || !ready || loading) return;
        if (!current() || !allowed()) {
            failed("Die Anmeldung, Ansicht oder Berechtigung wurde geändert. "
                    + "Bitte neu öffnen.");
            return;
        }
        JSONObject request = new JSONObject();
        try {
            Choice selected = chosen(item);
            Choice selectedLocation = chosen(location);
            Choice selectedPackage = chosen(pack);
            Choice selectedLot = chosen(lot);
            if (selected.id <= 0 || selectedLocation.id <= 0) {
                throw new IllegalArgumentException("Bitte einen aktiven Artikel und ein Lager auswählen.");
            }
            // The base unit, id 0, uses factor 1; any other package level uses its factor_to_base,
            // which is passed on to the quantity conversion.
            long factor = selectedPackage.id == 0 ? 1 : selectedPackage.row.optLong("factor_to_base");
            long adjustment = MaterialQuantity.adjustment(delta.getText().toString(), factor);
            String noteText = note.getText().toString().trim();
            String lotNumberText = lotNumber.getText().toString().trim();
            String mhdText = mhd.getText().toString().trim();
            if (noteText.isEmpty()) {
                throw new IllegalArgumentException("Grund / Notiz ist erforderlich.");
            }
            // The input filters count characters, but this limit counts UTF-8 bytes: 500
            // characters such as "ä" take 1000 bytes and are rejected.
            if (noteText.getBytes(StandardCharsets.UTF_8).length > 500
                    || lotNumberText.getBytes(StandardCharsets.UTF_8).length > 120) {
                throw new IllegalArgumentException("Notiz oder Charge ist zu lang.");
            }
            if (!mhdText.isEmpty()) {
                try {
                    // Both a parse failure and text that formats back differently end in the same
                    // date-format message; the inner throw only reaches the catch.
                    if (!LocalDate.parse(mhdText).toString().equals(mhdText)) {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    throw new IllegalArgumentException(
                            "MHD muss ein gültiges Datum im Format JJJJ-MM-TT sein.");
                }
            }
            // Lot and expiry rules apply only to incoming stock with lot tracking on; an
            // expiry-tracked item needs both a lot number and an expiry date.
            if (lotsEnabled && adjustment > 0) {
                if ((flag(selected.row, "lot_tracking_enabled")
                        || flag(selected.row, "expiry_tracking_enabled"))
                        && lotNumberText.isEmpty()) {
                    throw new IllegalArgumentException("Bei diesem Artikel ist eine Charge erforderlich.");
                }
                if (flag(selected.row, "expiry_tracking_enabled") && mhdText.isEmpty()) {
                    throw new IllegalArgumentException("Bei diesem Artikel ist ein MHD erforderlich.");
                }
            }
            request.put("item_id", selected.id);
            request.put("location_id", selectedLocation.id);
            request.put("delta", adjustment);
            request.put("note", noteText);
            // package_level_id 0 stands for the base unit.
            if (packagesEnabled) request.put("package_level_id", selectedPackage.id);
            if (lotsEnabled) {
                // Incoming stock sends the typed lot and expiry date, and outgoing stock sends the
                // chosen lot id, where 0 means automatic FEFO; the other side is sent blank.
                request.put("lot_number", adjustment > 0 ? lotNumberText : "");
                request.put("best_before_date", adjustment > 0 ? mhdText : "");
                request.put("lot_id", adjustment < 0 ? selectedLot.id : 0);
            }
        } catch (Exception validationFailure) {
            status.setText(validationFailure.getMessage());
            return;
        }
        // While the post is pending, the form, retry and cancel are disabled and the dialog cannot
        // be cancelled, so it cannot close before the outcome is known.
        saving = true;
        enable(false);
        retry.setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        dialog.setCancelable(false);
        status.setText("Bestand wird gebucht …");
        api.postForSession("stock/adjust", request, version, result -> activity.runOnUiThread(() -> {
            // A result arriving after the dialog closed updates nothing and does not run saved.
            if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
            // Unlocking comes before the checks, so every branch below leaves the dialog closable.
            saving = false;
            dialog.setCancelable(true);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            if (!current() || !allowed()) {
                failed("Die Anmeldung, Ansicht oder Berechtigung wurde geändert. "
                        + "Bitte den Bestand neu laden.");
                return;
            }
            if (!result.ok) {
                // No response or a server error: the booking may or may not have been applied.
                if (result.status == 0 || result.status >= 500) {
                    failed("Der Buchungsstatus ist unklar. Bitte den Dialog schließen und "
                            + "den Bestand prüfen, bevor Sie erneut buchen.");
                    // Overrides the retry state that failed() just set, so an unclear booking
                    // cannot be followed by a reload in this dialog.
                    retry.setEnabled(false);
                } else {
                    // Another error status means the request was rejected; ready is still true, so
                    // the user can correct the form and submit again.
                    status.setText(result.message);
                    enable(true);
                    retry.setEnabled(true);
                }
                return;
            }
            // Clearing ready first makes a stray submit a no-op; saved runs only after the dialog
            // is dismissed.
            ready = false;
            dialog.dismiss();
            saved.run();
        }));
    }

    static boolean active(JSONObject row) {
        return flag(row, "active");
    }

    /**
     * True for a value that prints as "1", such as the number 1 or the string "1", or for boolean
     * true; a missing field prints "null" and gives false, and so does the string "true".
     */
    static boolean flag(JSONObject row, String field) {
        return "1".equals(String.valueOf(row.opt(field)))
                || Boolean.TRUE.equals(row.opt(field));
    }

    static Choice empty(String label) {
        return new Choice(0, label, new JSONObject());
    }

    /**
     * When nothing is selected, the result is a placeholder with id 0 and an empty row, so callers
     * never get null.
     */
    static Choice chosen(Spinner control) {
        return control.getSelectedItem() instanceof Choice
                ? (Choice) control.getSelectedItem() : empty("");
    }

    /**
     * Replacing the adapter resets the selection to the placeholder, so a reload or a dependency
     * rebuild drops earlier choices.
     */
    void set(Spinner control, List<Choice> values) {
        control.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, values));
        control.setSelection(0);
    }

    Spinner spinner(String tag) {
        Spinner value = new Spinner(activity);
        value.setTag(tag);
        fields.add(value);
        return value;
    }

    /**
     * The length filter limits characters, not bytes; submit checks the byte length separately.
     */
    EditText input(String tag, int limit) {
        EditText value = activity.supplyInput("");
        value.setTag(tag);
        value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
        fields.add(value);
        return value;
    }

    void field(String label, View field) {
        panel.addView(activity.supplySmallText(label));
        // The label is also set as content description, so accessibility services read it for the
        // control.
        field.setContentDescription(label);
        panel.addView(field);
    }

    /**
     * ArrayAdapter shows each entry through toString, meaning its label; id 0 marks a placeholder,
     * and row keeps the source JSON for later checks.
     */
    static final class Choice {
        final long id;
        final String label;
        final JSONObject row;

        Choice(long identifier, String text, JSONObject value) {
            id = identifier;
            label = text;
            row = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
