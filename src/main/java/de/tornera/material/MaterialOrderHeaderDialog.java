/*
 * Shows a dialog that edits the header of a purchase order: supplier, expected delivery date,
 * reference, currency and note. Editing is allowed only for a draft order with a positive id and
 * the update permission; otherwise every input and the save button stay disabled and the reason is
 * shown. The supplier list holds the active suppliers plus the order's current supplier, even when
 * that one is inactive. Saving builds a MaterialPurchaseOrderHeader and hands it to
 * api.updatePurchaseOrderHeader with the order's status and session version. The reply is handled
 * on the UI thread, which either shows an error or dismisses the dialog and runs saved.
 */
package de.tornera.material;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaterialOrderHeaderDialog {
    static AlertDialog show(
        Activity activity,
        MaterialApi api,
        JSONObject detail,
        JSONArray suppliers,
        boolean orderUpdatePermission,
        long sessionVersion,
        Runnable saved,
        BooleanSupplier viewVisible
    ) {
        long orderId = detail.optLong("id");
        String status = detail.optString("status");
        // The status must be exactly "draft". When any of the three conditions fails, the controls
        // are disabled further down and a message names the missing permission or the wrong
        // status.
        boolean editAllowed = orderUpdatePermission
            && orderId > 0
            && "draft".equals(status);
        // The header as loaded pre-fills the inputs, and its supplierId keeps the current supplier
        // selectable.
        MaterialPurchaseOrderHeader original =
            MaterialPurchaseOrderHeader.fromJson(detail);
        // A one-element array lets the click and reply lambdas share a mutable flag. It is true
        // while a request is in flight, which blocks repeated saves and closing through the cancel
        // button.
        boolean[] submitting = new boolean[1];

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 density-independent units to pixels. For example, a density of 2 gives 40 px
        // of padding on each side.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        TextView intro = new TextView(activity);
        intro.setText(detail.optString("order_number", "Bestellung"));
        intro.setTextSize(18);
        form.addView(intro);
        TextView hint = new TextView(activity);
        hint.setText("Vorhandene Positionen behalten ihre Preise und Lieferanten-Artikelnummern. Ein Währungswechsel ändert die Einheit der Preisangaben.");
        form.addView(hint);

        ArrayList<Supplier> supplierItems = new ArrayList<>();
        int selected = -1;
        // A null supplier array is treated as an empty list.
        JSONArray supplierRows = suppliers == null ? new JSONArray() : suppliers;
        for (int index = 0; index < supplierRows.length(); index++) {
            JSONObject supplier = supplierRows.optJSONObject(index);
            if (supplier == null) continue;
            long supplierId = supplier.optLong("id");
            // Accepts the string "1" or "true". optString turns a JSON boolean true or a number 1
            // into those same strings.
            boolean active = "1".equals(supplier.optString("active"))
                || "true".equals(supplier.optString("active"));
            // Skips rows with a non-positive id. It also skips inactive suppliers, except the one
            // the order already uses, so an existing order still shows its supplier.
            if (supplierId <= 0 || (!active && supplierId != original.supplierId)) continue;
            supplierItems.add(new Supplier(
                supplierId,
                supplier.optString("name", "Lieferant " + supplierId),
                active
            ));
            if (supplierId == original.supplierId) selected = supplierItems.size() - 1;
        }
        // If the current supplier was not in the list at all, a placeholder entry marked inactive
        // is added and selected. The save handler refuses it until an active supplier is picked.
        if (selected < 0 && original.supplierId > 0) {
            supplierItems.add(new Supplier(original.supplierId, "Bisheriger Lieferant " + original.supplierId, false));
            selected = supplierItems.size() - 1;
        }
        Spinner supplier = new Spinner(activity);
        supplier.setTag("order-header-supplier");
        supplier.setAdapter(new ArrayAdapter<>(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            supplierItems
        ));
        supplier.setSelection(selected);
        field(activity, form, "Lieferant", supplier);

        EditText expected = input(
            activity,
            "order-header-date",
            original.expectedDate,
            10,
            false
        );
        // The date input type only selects a date keyboard. The field still takes free text, so
        // the JJJJ-MM-TT format is not enforced here.
        expected.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        EditText reference = input(
            activity,
            "order-header-reference",
            original.externalReference,
            120,
            false
        );
        EditText currency = input(
            activity,
            "order-header-currency",
            original.currency,
            3,
            false
        );
        EditText note = input(
            activity,
            "order-header-note",
            original.note,
            1000,
            true
        );
        field(activity, form, "Erwartetes Lieferdatum (JJJJ-MM-TT, optional)", expected);
        field(activity, form, "Referenz (optional)", reference);
        field(activity, form, "Währung, z. B. EUR", currency);
        field(activity, form, "Notiz (optional)", note);

        TextView error = new TextView(activity);
        error.setTag("order-header-error");
        form.addView(error);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);

        // The buttons get null listeners here, and the real ones are set after show(). getButton
        // only returns the buttons once the dialog is shown. Listeners set directly on the buttons
        // replace the default that dismisses on every click, so a failed save keeps the dialog
        // open.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Bestellkopf bearbeiten")
            .setView(scroll)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Bestellkopf speichern", null)
            .create();
        dialog.show();
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Cancel is kept out of this array so that a read-only dialog can still be closed.
        View[] controls = {supplier, expected, reference, currency, note, save};
        for (View control : controls) control.setEnabled(editAllowed);
        if (!editAllowed) {
            error.setText(!orderUpdatePermission
                ? "Die Berechtigung zur Bestellbearbeitung fehlt."
                : "Nur Entwurfsbestellungen können bearbeitet werden.");
        }
        cancel.setOnClickListener(view -> {
            if (!submitting[0]) dialog.dismiss();
        });
        save.setOnClickListener(view -> {
            // Ignores clicks while a request runs, and clicks on a read-only or disabled form.
            if (submitting[0] || !editAllowed || !save.isEnabled()) return;
            // The login session or the screen may have changed while the dialog was open. In that
            // case nothing is sent and the form is locked for good.
            if (!api.isCurrentSession(sessionVersion) || !viewVisible.getAsBoolean()) {
                error.setText("Die Anmeldung oder Ansicht wurde inzwischen geändert. Bitte die Bestellung neu öffnen.");
                for (View control : controls) control.setEnabled(false);
                return;
            }
            // Rejects an empty spinner and the inactive or placeholder entries.
            if (!(supplier.getSelectedItem() instanceof Supplier)
                || !((Supplier) supplier.getSelectedItem()).active) {
                error.setText("Bitte einen aktiven Lieferanten auswählen.");
                return;
            }
            // The constructor trims every text and upper-cases the currency, so " eur " is sent as
            // "EUR".
            MaterialPurchaseOrderHeader changed = new MaterialPurchaseOrderHeader(
                ((Supplier) supplier.getSelectedItem()).id,
                expected.getText().toString(),
                reference.getText().toString(),
                currency.getText().toString(),
                note.getText().toString()
            );
            submitting[0] = true;
            for (View control : controls) control.setEnabled(false);
            cancel.setEnabled(false);
            // Besides disabling the buttons, this stops back-press and outside taps from closing
            // the dialog during the request.
            dialog.setCancelable(false);
            error.setText("Änderung wird gespeichert …");
            api.updatePurchaseOrderHeader(
                orderId,
                status,
                changed,
                sessionVersion,
                result -> activity.runOnUiThread(() -> {
                    // If the activity or the dialog is already gone, no view is touched.
                    if (activity.isFinishing()
                        || activity.isDestroyed()
                        || !dialog.isShowing()) return;
                    // Cancel is unlocked before the later checks, so the user can still close the
                    // dialog after a stale or failed reply.
                    submitting[0] = false;
                    cancel.setEnabled(true);
                    dialog.setCancelable(true);
                    if (!api.isCurrentSession(sessionVersion) || !viewVisible.getAsBoolean()) {
                        error.setText("Die Anmeldung oder Ansicht wurde inzwischen geändert. Bitte die Bestellung neu öffnen.");
                        return;
                    }
                    if (!result.ok) {
                        error.setText(result.message);
                        // editAllowed is true on this path, so the form becomes editable again for
                        // a corrected retry.
                        for (View control : controls) control.setEnabled(editAllowed);
                        return;
                    }
                    // Dismisses first and then runs saved, so the caller can reload the order
                    // after the dialog has closed.
                    dialog.dismiss();
                    saved.run();
                })
            );
        });
        return dialog;
    }

    /**
     * Builds a tagged text input. It is single-line unless multiline is set, in which case it
     * shows between 2 and 4 lines.
     */
    private static EditText input(
        Activity activity,
        String tag,
        String value,
        int maxLength,
        boolean multiline
    ) {
        EditText input = new EditText(activity);
        input.setTag(tag);
        input.setSingleLine(!multiline);
        if (multiline) {
            input.setMinLines(2);
            input.setMaxLines(4);
        }
        // The filter is set before the text, so a longer pre-filled value is also cut to maxLength
        // characters.
        input.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(maxLength)
        });
        input.setText(value);
        return input;
    }

    private static void field(
        Activity activity,
        LinearLayout form,
        String text,
        View input
    ) {
        // A generated id lets setLabelFor tie the label to its input for accessibility services.
        input.setId(View.generateViewId());
        TextView label = new TextView(activity);
        label.setText(text);
        label.setLabelFor(input.getId());
        form.addView(label);
        form.addView(input);
    }

    /**
     * A spinner entry. ArrayAdapter shows its toString(), which marks inactive suppliers in the
     * list.
     */
    static final class Supplier {
        final long id;
        final String name;
        final boolean active;

        Supplier(long id, String name, boolean active) {
            this.id = id;
            this.name = name;
            this.active = active;
        }

        @Override
        public String toString() {
            return name + (active ? "" : " (inaktiv / nicht verfügbar)");
        }
    }
}
