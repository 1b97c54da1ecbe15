/*
 * Builds the supply screens of the material app: packaging levels, suppliers and item conditions,
 * purchase orders, goods receipts, best-before lots and write-offs, HACCP control points, reports
 * and storage locations. Each show method clears the activity body through supplyClear, adds
 * action buttons gated by supplyCan permissions, and shows a loading card. It then fetches JSON
 * through supplyApi and renders cards on the UI thread via runOnUiThread. Dialogs load master data
 * with chained GET calls, fill Spinners with Choice wrappers, validate in a button listener, POST
 * a JSON body and re-render the owning screen on success. Order screens drop or reject responses
 * that arrive after navigation or a login change. The goods receipt dialog and
 * handleActivityResult share static fields that hold the picked delivery-note document.
 */
package de.tornera.material;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MaterialSupplyScreens {
    /**
     * Private and empty, so the class holds only static screen builders and is never instantiated.
     */
    private MaterialSupplyScreens() {
    }

    /**
     * Entry screen of the supply area. Every entry is built by menu(), so all buttons share one
     * look and height. The reports entry is added only when the user holds the export permission,
     * and showReports repeats that check for callers that reach it another way. The last button
     * hands control back to the activity's supplyMore screen.
     */
    static void showMenu(MaterialActivity a) {
        a.supplyClear("Warenwirtschaft & Gastro",
                "Gebinde, Einkauf, MHD, Chargen und HACCP");
        menu(a, "Gebinde",
                () -> showPackages(a));
        menu(a, "Lieferanten",
                () -> showSuppliers(a));
        menu(a, "Bestellungen",
                () -> showOrders(a));
        menu(a, "Wareneingänge",
                () -> showGoodsReceipts(a));
        menu(a, "MHD & Chargen",
                () -> showLots(a));
        menu(a, "HACCP & Temperatur",
                () -> showControls(a));
        if (a.supplyCan("material.export")) {
            menu(a, "Auswertungen",
                    () -> showReports(a));
        }
        menu(a, "Zurück zu weiteren Bereichen",
                a::supplyMore);
    }

    /**
     * Creates a full-width secondary button 50dp tall and runs the given action on click. The
     * button is appended to the current body, so menu entries appear in call order.
     */
    private static void menu(MaterialActivity a, String label, Runnable action) {
        Button button = a.supplySecondaryButton(label);
        button.setOnClickListener(view -> action.run());
        a.supplyBody().addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                a.dp(50)));
    }

    /**
     * Appends a muted placeholder card to the body and returns it, so the response callback can
     * remove exactly this card once data or an error arrives.
     */
    private static LinearLayout loading(MaterialActivity a, String text) {
        LinearLayout card = a.supplyCard();
        card.addView(a.supplyText(text, 14, MaterialTheme.MUTED,
                false));
        a.supplyBody().addView(card);
        return card;
    }

    /**
     * Swaps the loading card for an error view. Screens that chain two requests use this when the
     * first request fails, because the second request never starts.
     */
    private static void fail(MaterialActivity a, LinearLayout loading, String message) {
        a.supplyBody().removeView(loading);
        a.supplyBody().addView(a.supplyError(message));
    }

    /**
     * Adds a small caption and then the field, so each caption sits directly above its input in
     * the vertical dialog box.
     */
    private static void label(MaterialActivity a, LinearLayout parent, String label, View field) {
        parent.addView(a.supplySmallText(label));
        parent.addView(field);
    }

    /**
     * The ArrayAdapter displays each Choice through its toString, which returns the label.
     * Position 0 is selected only for a non-empty list. An empty spinner has no selection, so
     * getSelectedItem returns null, and callers either test with instanceof or let the cast and
     * the later field access fail inside a try block.
     */
    private static Spinner spinner(MaterialActivity a, ArrayList<Choice> choices) {
        Spinner spinner = new Spinner(a);
        spinner.setAdapter(new ArrayAdapter<>(a,
                android.R.layout.simple_spinner_dropdown_item, choices));
        if (!choices.isEmpty())
            spinner.setSelection(0);
        return spinner;
    }

    /**
     * Turns a JSON array of rows into spinner entries and keeps the source row on each entry for
     * later filtering. A null array yields an empty list. Null rows and rows whose id is missing
     * or not positive are dropped.
     */
    private static ArrayList<Choice> choices(JSONArray rows, String labelKey, String secondKey) {
        ArrayList<Choice> result = new ArrayList<>();
        if (rows == null)
            return result;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null)
                continue;
            // optInt returns 0 for a missing or non-numeric id, so such rows fall under the check
            // below. This keeps id 0 free for the synthetic entries that callers add themselves,
            // such as the base unit or FEFO options.
            int id = row.optInt("id");
            if (id <= 0)
                continue;
            // The second key, when given and non-empty, is appended after a middle dot. A row with
            // name "Kiste" and sku "K-1" becomes "Kiste · K-1", and with an empty sku it stays
            // "Kiste".
            String label = row.optString(labelKey);
            if (secondKey != null && !row.optString(secondKey).isEmpty())
                label += " · " + row.optString(secondKey);
            result.add(new Choice(id, label, row));
        }
        return result;
    }

    /**
     * Vertical container for dialog forms with 18dp side padding and 4dp top and bottom padding,
     * so the fields do not touch the dialog edges.
     */
    private static LinearLayout dialogBox(MaterialActivity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(4));
        return box;
    }

    /**
     * Wraps a form in a ScrollView so long dialogs stay usable on small screens. A few short
     * dialogs pass their box directly instead.
     */
    private static ScrollView scroll(MaterialActivity a, View child) {
        ScrollView scroll = new ScrollView(a);
        scroll.addView(child);
        return scroll;
    }

    /**
     * Turns an ISO-style value into German day.month.year order by slicing fixed positions. Any
     * string of at least ten characters is sliced, so a full timestamp keeps only its date part.
     * Shorter non-empty input is returned unchanged, and null or empty input gives a dash.
     */
    private static String date(String raw) {
        if (raw == null || raw.isEmpty())
            return "–";
        if (raw.length() >= 10) {
            return raw.substring(8, 10) + "." + raw.substring(5, 7) + "." + raw.substring(0, 4);
        }
        return raw;
    }

    /**
     * Turns a text field into a date picker. The field loses focus so no keyboard opens, and a
     * click opens the picker instead. A long click clears the field, which is the only way to
     * remove a chosen date. Values are always written as yyyy-MM-dd.
     */
    private static void datePicker(MaterialActivity a, EditText target) {
        target.setFocusable(false);
        target.setClickable(true);
        target.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            String value = target.getText().toString().trim();
            // The picker starts on the field's current date only when the text has the exact
            // yyyy-MM-dd shape; otherwise it starts on today's date.
            if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
                try {
                    // Calendar months are zero-based, hence the minus one here and the plus one
                    // when the picked date is written back.
                    calendar.set(Integer.parseInt(value.substring(0, 4)),
                            Integer.parseInt(value.substring(5, 7)) - 1,
                            Integer.parseInt(value.substring(8, 10)));
                } catch (Exception ignored) {
                }
            }
            // Locale.ROOT keeps the digits ASCII and the format locale-independent, so the server
            // always receives the same pattern.
            DatePickerDialog picker = new DatePickerDialog(a, (dialog, year, month, day) -> target.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            picker.show();
        });
        target.setOnLongClickListener(view -> {
            target.setText("");
            return true;
        });
    }

    /**
     * Formats integer cents as a decimal amount with German separators. For example, 1999 cents
     * with currency "EUR" gives "19,99 EUR". A null or empty currency falls back to EUR, so the
     * unit is never blank.
     */
    private static String money(long cents, String currency) {
        return String.format(
                Locale.GERMANY, "%.2f %s", cents
                        / 100d,
                currency == null || currency.isEmpty()
                        ? "EUR"
                        : currency);
    }

    /**
     * Temperatures are stored as tenths of a degree. For example, 42 renders as "4,2 °C" and -185
     * as "-18,5 °C". isNull is true both for a missing key and for a JSON null, and either case
     * shows a dash instead of a misleading 0,0 °C.
     */
    private static String temp(JSONObject row, String key) {
        if (row.isNull(key))
            return "–";
        return String.format(Locale.GERMANY, "%.1f °C",
                row.optInt(key)
                        / 10d);
    }

    /**
     * Maps server order status codes to German labels. Unknown codes, including an empty string,
     * are shown as they arrive, so a new status stays visible rather than being hidden.
     */
    private static String orderStatus(String s) {
        if ("draft".equals(s))
            return "Entwurf";
        if ("ordered".equals(s))
            return "Bestellt";
        if ("partially_received".equals(s))
            return "Teilweise geliefert";
        if ("received".equals(s))
            return "Geliefert";
        if ("closed_short".equals(s))
            return "Minderlieferung abgeschlossen";
        if ("cancelled".equals(s))
            return "Storniert";
        return s;
    }

    /**
     * Known control types get a German label, and any other type is shown unchanged.
     */
    private static String controlTypeLabel(String type) {
        if ("temperature".equals(type))
            return "Temperatur";
        if ("haccp".equals(type))
            return "HACCP-Kontrolle";
        return type;
    }

    /**
     * Labels the stored result of a control record. These codes match the ones
     * openControlRecordDialog sends.
     */
    private static String controlStatusLabel(String status) {
        if ("ok".equals(status))
            return "In Ordnung";
        if ("deviation".equals(status))
            return "Abweichung";
        if ("not_applicable".equals(status))
            return "Nicht anwendbar";
        return status;
    }

    /**
     * Several movement codes collapse onto one label, for example both inventory adjustment
     * variants and both issue variants. Any other code is shown with underscores replaced by
     * spaces, so "stock_take" would render as "stock take".
     */
    private static String movementLabel(String type) {
        if ("goods_receipt".equals(type))
            return "Wareneingang";
        if ("transfer".equals(type))
            return "Umlagerung";
        if ("inventory_adjustment".equals(type)
                || "inventory_lot_adjustment".equals(type))
            return "Inventurkorrektur";
        if ("writeoff".equals(type))
            return "Bestandsabgang";
        if ("issue".equals(type)
                || "issue_complete".equals(type))
            return "Ausgabe";
        if ("return".equals(type))
            return "Rückgabe";
        if ("stock_adjustment".equals(type)
                || "adjustment".equals(type))
            return "Bestandskorrektur";
        if ("reservation".equals(type))
            return "Reservierung";
        return type.replace('_', ' ');
    }

    /**
     * Short factory for an empty request body or an empty row behind synthetic spinner entries.
     */
    private static JSONObject json() {
        return new JSONObject();
    }

    /**
     * Hides JSONException from JSONObject.put so the many body-building call sites stay one line
     * each. If put rejects a value, for example a non-finite double, that key is simply absent
     * from the body.
     */
    private static void put(JSONObject row, String key, Object value) {
        try {
            row.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists all package levels. Management buttons appear only with the items permission, and the
     * per-row edit and archive buttons appear only on active rows. Archiving posts to the level's
     * deactivate endpoint with an empty body, and a successful reply re-renders this screen.
     */
    static void showPackages(MaterialActivity a) {
        a.supplyClear("Gebinde",
                "Mehrstufige Gebinde mit ganzzahligen Faktoren");
        if (a.supplyCan("material.items.manage")) {
            Button create = a.supplyButton("Gebindestufe anlegen");
            create.setOnClickListener(view -> openPackageDialog(a, null));
            a.supplyBody().addView(create,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            a.dp(50)));
        }
        LinearLayout loading = loading(a, "Gebinde werden geladen …");
        // The loading card is removed first, before the result is checked, so neither the success
        // path nor the error path leaves it behind.
        a.supplyApi().get("supply/packages", result -> a.runOnUiThread(() -> {
            a.supplyBody().removeView(loading);
            if (!result.ok) {
                a.supplyBody().addView(a.supplyError(result.message));
                return;
            }
            JSONArray rows = result.data.optJSONArray("items");
            if (rows == null || rows.length() == 0) {
                a.supplyBody().addView(card(a, "Keine Gebinde",
                        "Legen Sie z. B. Flasche → Kiste → Palette an."));
                return;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null)
                    continue;
                LinearLayout card = a.supplyCard();
                // factor_to_base is the number of base units per package as delivered by the
                // server, and it is shown next to the base unit. A level named Kiste with
                // factor_to_base 24 and base unit Flasche renders as "Kiste · 24 Flasche".
                String subtitle = row.optString("name")
                        + " · " + row.optInt("factor_to_base")
                        + " " + row.optString("base_unit");
                String parent = row.optString("parent_name");
                if (!parent.isEmpty())
                    subtitle += " · Unterbau " + parent;
                subtitle += " · "
                        + (row.optInt("active", 1) == 1
                                ? "Aktiv"
                                : "Archiviert");
                card.addView(a.supplyText(row.optString("item_name"), 15,
                        MaterialTheme.NAVY, true));
                card.addView(a.supplyText(subtitle, 12, MaterialTheme.MUTED,
                        false));
                if (a.supplyCan("material.items.manage")
                        && row.optInt("active", 1) == 1) {
                    Button edit = a.supplySecondaryButton("Bearbeiten");
                    edit.setOnClickListener(view -> openPackageDialog(a, row));
                    card.addView(edit, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            a.dp(44)));
                    Button archive = a.supplySecondaryButton("Archivieren");
                    // The id is read once per row so each archive button posts for its own level.
                    // The lambda captures this value, not the loop index.
                    int id = row.optInt("id");
                    archive.setOnClickListener(view -> new AlertDialog.Builder(a)
                            .setTitle("Gebinde archivieren")
                            .setMessage("Historische Bestellungen und Wareneingänge behalten ihren gespeicherten Faktor.")
                            .setNegativeButton("Abbrechen", null)
                            .setPositiveButton("Archivieren",
                                    (dialog, which) -> a.supplyApi().post("supply/packages/" + id + "/deactivate",
                                            json(),
                                            deactivation -> a.runOnUiThread(() -> {
                                                if (!deactivation.ok)
                                                    a.toast(deactivation.message);
                                                else
                                                    showPackages(a);
                                            })))
                            .show());
                    card.addView(archive, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            a.dp(44)));
                }
                a.supplyBody().addView(card);
            }
        }));
    }

    /**
     * Opens the create dialog when packageRow is null and the edit dialog otherwise. It loads the
     * item list and then all package levels one after another, and either failure shows a toast
     * and stops before any dialog appears. Only active, non-serialized items can get package
     * levels. The parent choices depend on the chosen item and are rebuilt whenever the item
     * selection changes.
     */
    private static void openPackageDialog(MaterialActivity a, JSONObject packageRow) {
        a.supplyApi().get("items/list", itemsResult -> a.runOnUiThread(() -> {
            if (!itemsResult.ok) {
                a.toast(itemsResult.message);
                return;
            }
            a.supplyApi().get("supply/packages", packagesResult -> a.runOnUiThread(() -> {
                if (!packagesResult.ok) {
                    a.toast(packagesResult.message);
                    return;
                }
                JSONArray items = itemsResult.data.optJSONArray("items");
                JSONArray levels = packagesResult.data.optJSONArray("items");
                ArrayList<Choice> itemChoices = new ArrayList<>();
                for (Choice choice : choices(items, "name", "sku")) {
                    if (!"serialized".equals(choice.row.optString("item_type"))
                            && choice.row.optInt("active", 1) == 1) {
                        itemChoices.add(choice);
                    }
                }
                LinearLayout box = dialogBox(a);
                Spinner itemSpinner = spinner(a, itemChoices);
                // The argument differs by mode: a sample name and factor for a new level, and the
                // stored name and factor_to_parent for an existing one. A stored row without a
                // factor falls back to 2, the smallest value the save check accepts.
                EditText name = a.supplyInput(
                        packageRow == null ? "z. B. Kiste" : packageRow.optString("name"));
                EditText factor = a.supplyInput(
                        packageRow == null ? "24" : String.valueOf(packageRow.optInt("factor_to_parent", 2)));
                // Number input brings up a digits keyboard. The save handler still parses the text
                // and checks the range.
                factor.setInputType(InputType.TYPE_CLASS_NUMBER);
                Spinner parentSpinner = new Spinner(a);
                EditText barcode = a.supplyInput("optional");
                if (packageRow != null)
                    barcode.setText(packageRow.optString("barcode"));
                // In edit mode the spinner is set to the row's item and then disabled, so an
                // existing level cannot be moved to another item.
                if (packageRow != null) {
                    for (int i = 0; i < itemChoices.size(); i++) {
                        if (itemChoices.get(i).id == packageRow.optInt("item_id"))
                            itemSpinner.setSelection(i);
                    }
                    itemSpinner.setEnabled(false);
                }
                // Rebuilds the parent choices. The first entry is a synthetic base unit with id 0,
                // followed by every active level of the selected item except the level being
                // edited, so a level can never pick itself as its parent. A new level preselects
                // id 0, and an edited level preselects its stored parent_level_id when that level
                // is still offered.
                Runnable refreshParents = () -> {
                    ArrayList<Choice> parentChoices = new ArrayList<>();
                    parentChoices.add(new Choice(0, "Basiseinheit", json()));
                    Choice selectedItem = itemSpinner.getSelectedItem() instanceof Choice
                            ? (Choice) itemSpinner.getSelectedItem()
                            : null;
                    if (selectedItem != null && levels != null) {
                        for (Choice level : choices(levels, "name", null)) {
                            if (level.row.optInt("item_id") == selectedItem.id
                                    && level.row.optInt("active", 1) == 1
                                    && (packageRow == null
                                            || level.id != packageRow.optInt("id"))) {
                                parentChoices.add(level);
                            }
                        }
                    }
                    parentSpinner.setAdapter(new ArrayAdapter<>(a,
                            android.R.layout.simple_spinner_dropdown_item,
                            parentChoices));
                    int target = packageRow == null ? 0 : packageRow.optInt("parent_level_id");
                    for (int i = 0; i < parentChoices.size(); i++) {
                        if (parentChoices.get(i).id == target)
                            parentSpinner.setSelection(i);
                    }
                };
                // Picking another item rebuilds the parent list, because parents must belong to
                // the same item.
                itemSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                    int position, long id) {
                                refreshParents.run();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                // Called once directly so the parent spinner has an adapter before the dialog is
                // shown, without waiting for the first selection callback.
                refreshParents.run();
                label(a, box, "Artikel", itemSpinner);
                label(a, box, "Gebindename", name);
                label(a, box, "Direkter Unterbau", parentSpinner);
                label(a, box, "Faktor zum Unterbau", factor);
                label(a, box, "Strichcode (optional)", barcode);
                if (packageRow != null) {
                    box.addView(a.supplyText(
                            "Änderungen gelten nur für neue Vorgänge. Historische Bestellungen und Wareneingänge behalten ihren gespeicherten Faktor.",
                            12, MaterialTheme.MUTED, false));
                }
                AlertDialog dialog = new AlertDialog.Builder(a)
                        .setTitle(packageRow == null
                                ? "Gebindestufe anlegen"
                                : "Gebindestufe bearbeiten")
                        .setView(scroll(a, box))
                        .setNegativeButton("Abbrechen", null)
                        .setPositiveButton("Speichern", null)
                        .create();
                // The positive button is rewired after the dialog is shown. The builder's own
                // listener would close the dialog on every click, whereas this handler keeps it
                // open on validation or server errors and dismisses it only after a successful
                // save.
                dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    Choice selectedItem = itemSpinner.getSelectedItem() instanceof Choice
                            ? (Choice) itemSpinner.getSelectedItem()
                            : null;
                    if (selectedItem == null || name.getText().toString().trim().isEmpty()) {
                        a.toast("Artikel und Gebindename sind erforderlich.");
                        return;
                    }
                    // The factor must parse as an integer and be at least 2. Input "1" and input
                    // "abc" both land in the catch: the first through the explicit throw, the
                    // second through NumberFormatException. Both show the same toast.
                    int factorValue;
                    try {
                        factorValue = Integer.parseInt(factor.getText().toString().trim());
                        if (factorValue < 2)
                            throw new Exception();
                    } catch (Exception error) {
                        a.toast("Gebindefaktor muss eine ganze Zahl ab 2 sein.");
                        return;
                    }
                    // If the parent spinner has no selection, a synthetic base-unit choice with id
                    // 0 is used, so parent_level_id always gets a value.
                    Choice parent = parentSpinner.getSelectedItem() instanceof Choice
                            ? (Choice) parentSpinner.getSelectedItem()
                            : new Choice(0, "", json());
                    JSONObject body = json();
                    // The id is sent only in edit mode, and this is the only difference between
                    // the create body and the update body posted to the same save endpoint.
                    if (packageRow != null)
                        put(body, "id", packageRow.optInt("id"));
                    put(body, "item_id", selectedItem.id);
                    put(body, "name", name.getText().toString().trim());
                    put(body, "factor_to_parent", factorValue);
                    put(body, "parent_level_id", parent.id);
                    put(body, "barcode", barcode.getText().toString().trim());
                    a.supplyApi().post("supply/packages/save", body, result -> a.runOnUiThread(() -> {
                        if (!result.ok) {
                            a.toast(result.message);
                            return;
                        }
                        dialog.dismiss();
                        a.toast("Gebindestufe gespeichert.");
                        showPackages(a);
                    }));
                }));
                dialog.show();
            }));
        }));
    }

    /**
     * Shows suppliers and then item conditions. The two lists come from two chained requests, and
     * nothing is rendered until both succeed. A failed first request swaps the loading card for an
     * error through fail(). A failed second request removes the loading card and shows its own
     * error. The create and condition buttons, and each edit button, require the stock booking
     * permission.
     */
    static void showSuppliers(MaterialActivity a) {
        a.supplyClear("Lieferanten",
                "Lieferantenstamm und Artikelkonditionen");
        if (a.supplyCan("material.stock.book")) {
            LinearLayout actions = new LinearLayout(a);
            actions.setOrientation(LinearLayout.VERTICAL);
            Button create = a.supplyButton("Lieferant anlegen");
            create.setOnClickListener(view -> openSupplierDialog(a, null));
            actions.addView(create, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    a.dp(48)));
            Button condition = a.supplySecondaryButton("Artikelkondition zuordnen");
            condition.setOnClickListener(view -> openItemSupplierDialog(a));
            actions.addView(condition, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    a.dp(48)));
            a.supplyBody().addView(actions);
        }
        LinearLayout loading = loading(a, "Lieferanten werden geladen …");
        a.supplyApi().get("supply/suppliers", suppliers -> a.runOnUiThread(() -> {
            if (!suppliers.ok) {
                fail(a, loading, suppliers.message);
                return;
            }
            a.supplyApi().get("supply/item-suppliers", conditions -> a.runOnUiThread(() -> {
                a.supplyBody().removeView(loading);
                if (!conditions.ok) {
                    a.supplyBody().addView(a.supplyError(conditions.message));
                    return;
                }
                JSONArray supplierRows = suppliers.data.optJSONArray("items");
                if (supplierRows == null || supplierRows.length() == 0) {
                    a.supplyBody().addView(card(a, "Keine Lieferanten", "Legen Sie den ersten Lieferanten an."));
                } else {
                    for (int i = 0; i < supplierRows.length(); i++) {
                        JSONObject row = supplierRows.optJSONObject(i);
                        if (row == null)
                            continue;
                        LinearLayout card = a.supplyCard();
                        card.addView(a.supplyText(row.optString("name"), 15, MaterialTheme.NAVY,
                                true));
                        // The supplier number always comes first, even when empty. Customer number
                        // and city are appended only when present, and the active state always
                        // comes last.
                        String subtitle = row.optString("supplier_number");
                        if (!row.optString("customer_number").isEmpty())
                            subtitle += " · Kundennr. " + row.optString("customer_number");
                        if (!row.optString("city").isEmpty())
                            subtitle += " · " + row.optString("city");
                        subtitle += " · " + (row.optInt("active", 1) == 1 ? "Aktiv" : "Inaktiv");
                        card.addView(a.supplyText(subtitle, 12, MaterialTheme.MUTED, false));
                        if (a.supplyCan("material.stock.book")) {
                            Button edit = a.supplySecondaryButton("Bearbeiten");
                            edit.setOnClickListener(view -> openSupplierDialog(a, row));
                            card.addView(edit, new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44)));
                        }
                        a.supplyBody().addView(card);
                    }
                }
                // The conditions heading and cards appear only when at least one condition exists.
                // The supplier section above already has its own empty-state card.
                JSONArray conditionRows = conditions.data.optJSONArray("items");
                if (conditionRows != null && conditionRows.length() > 0) {
                    a.supplyBody().addView(a.supplyText("Artikelkonditionen", 18, MaterialTheme.NAVY, true));
                    for (int i = 0; i < conditionRows.length(); i++) {
                        JSONObject row = conditionRows.optJSONObject(i);
                        if (row == null)
                            continue;
                        // A condition without a package name refers to the base unit. The price is
                        // formatted from cents with the row's currency, defaulting to EUR, so 1250
                        // cents gives "12,50 EUR".
                        String packageName = row.optString("package_name");
                        if (packageName.isEmpty())
                            packageName = "Basiseinheit";
                        String subtitle = row.optString("supplier_name") + " · " + packageName
                                + " · " + money(row.optLong("purchase_price_cents"), row.optString("currency", "EUR"));
                        if (row.optInt("preferred", 0) == 1)
                            subtitle += " · bevorzugt";
                        a.supplyBody().addView(card(a, row.optString("item_name") + " · " + row.optString("sku"),
                                subtitle));
                    }
                }
            }));
        }));
    }

    /**
     * Shared create and edit form for a supplier, shown without any network request. In edit mode
     * the fields are filled from the row, with country defaulting to DE. New suppliers start with
     * country DE and the active box checked. Only the supplier number and the name are required;
     * every other field is sent trimmed, even when empty.
     */
    private static void openSupplierDialog(MaterialActivity a, JSONObject row) {
        LinearLayout box = dialogBox(a);
        EditText number = a.supplyInput("L-0001");
        EditText name = a.supplyInput("Name");
        EditText customerNumber = a.supplyInput("eigene Kundennummer");
        EditText street = a.supplyInput("Straße");
        EditText postalCode = a.supplyInput("PLZ");
        EditText city = a.supplyInput("Ort");
        EditText country = a.supplyInput("Land");
        EditText contact = a.supplyInput("Ansprechpartner");
        EditText email = a.supplyInput("E-Mail");
        EditText phone = a.supplyInput("Telefon");
        EditText note = a.supplyInput("Notiz");
        CheckBox active = new CheckBox(a);
        active.setText("Lieferant aktiv");
        if (row != null) {
            number.setText(row.optString("supplier_number"));
            name.setText(row.optString("name"));
            customerNumber.setText(row.optString("customer_number"));
            street.setText(row.optString("street"));
            postalCode.setText(row.optString("postal_code"));
            city.setText(row.optString("city"));
            country.setText(row.optString("country_code", "DE"));
            contact.setText(row.optString("contact_name"));
            email.setText(row.optString("email"));
            phone.setText(row.optString("phone"));
            note.setText(row.optString("note"));
            active.setChecked(row.optInt("active", 1) == 1);
        } else {
            country.setText("DE");
            active.setChecked(true);
        }
        label(a, box, "Lieferantennummer", number);
        label(a, box, "Name", name);
        label(a, box, "Kundennummer", customerNumber);
        label(a, box, "Straße", street);
        label(a, box, "PLZ", postalCode);
        label(a, box, "Ort", city);
        label(a, box, "Land (2-stellig)", country);
        label(a, box, "Ansprechpartner", contact);
        label(a, box, "E-Mail", email);
        label(a, box, "Telefon", phone);
        label(a, box, "Notiz", note);
        box.addView(active);
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(row == null ? "Lieferant anlegen" : "Lieferant bearbeiten")
                .setView(scroll(a, box))
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Speichern", null)
                .create();
        // Same rewired positive button as the other forms: the dialog closes only after the server
        // accepts the save, and the list is then rebuilt.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (number.getText().toString().trim().isEmpty()
                    || name.getText().toString().trim().isEmpty()) {
                a.toast("Lieferantennummer und Name sind erforderlich.");
                return;
            }
            JSONObject body = json();
            if (row != null)
                put(body, "id", row.optInt("id"));
            put(body, "supplier_number", number.getText().toString().trim());
            put(body, "name", name.getText().toString().trim());
            put(body, "customer_number", customerNumber.getText().toString().trim());
            put(body, "street", street.getText().toString().trim());
            put(body, "postal_code", postalCode.getText().toString().trim());
            put(body, "city", city.getText().toString().trim());
            put(body, "country_code", country.getText().toString().trim());
            put(body, "contact_name", contact.getText().toString().trim());
            put(body, "email", email.getText().toString().trim());
            put(body, "phone", phone.getText().toString().trim());
            put(body, "note", note.getText().toString().trim());
            // active is sent as a JSON boolean, while rows read it back as 0 or 1 through optInt.
            put(body, "active", active.isChecked());
            a.supplyApi().post("supply/suppliers/save", body, result -> a.runOnUiThread(() -> {
                if (!result.ok) {
                    a.toast(result.message);
                    return;
                }
                dialog.dismiss();
                a.toast("Lieferant gespeichert.");
                showSuppliers(a);
            }));
        }));
        dialog.show();
    }

    /**
     * Assigns a supplier condition to an item. It chains three requests, for suppliers, items and
     * package levels, and stops with a toast at the first failure. Only active suppliers and
     * active consumable items are offered, and if either list is empty a toast replaces the
     * dialog. The package choices follow the selected item.
     */
    private static void openItemSupplierDialog(MaterialActivity a) {
        a.supplyApi().get("supply/suppliers", suppliers -> a.runOnUiThread(() -> {
            if (!suppliers.ok) {
                a.toast(suppliers.message);
                return;
            }
            a.supplyApi().get("items/list", items -> a.runOnUiThread(() -> {
                if (!items.ok) {
                    a.toast(items.message);
                    return;
                }
                a.supplyApi().get("supply/packages", packages -> a.runOnUiThread(() -> {
                    if (!packages.ok) {
                        a.toast(packages.message);
                        return;
                    }
                    ArrayList<Choice> supplierChoices = new ArrayList<>();
                    for (Choice choice : choices(suppliers.data.optJSONArray("items"),
                            "name", "supplier_number")) {
                        if (choice.row.optInt("active", 1) == 1)
                            supplierChoices.add(choice);
                    }
                    ArrayList<Choice> itemChoices = new ArrayList<>();
                    for (Choice choice : choices(items.data.optJSONArray("items"), "name", "sku")) {
                        if ("consumable".equals(choice.row.optString("item_type"))
                                && choice.row.optInt("active", 1) == 1) {
                            itemChoices.add(choice);
                        }
                    }
                    if (supplierChoices.isEmpty() || itemChoices.isEmpty()) {
                        a.toast("Aktiver Lieferant und Verbrauchsartikel sind erforderlich.");
                        return;
                    }
                    JSONArray levels = packages.data.optJSONArray("items");
                    LinearLayout box = dialogBox(a);
                    Spinner supplierSpinner = spinner(a, supplierChoices);
                    Spinner itemSpinner = spinner(a, itemChoices);
                    Spinner packageSpinner = new Spinner(a);
                    EditText sku = a.supplyInput("Lieferanten-Artikelnr.");
                    EditText price = a.supplyInput("0,00");
                    EditText lead = a.supplyInput("0");
                    EditText minimum = a.supplyInput("0");
                    lead.setInputType(InputType.TYPE_CLASS_NUMBER);
                    minimum.setInputType(InputType.TYPE_CLASS_NUMBER);
                    CheckBox preferred = new CheckBox(a);
                    preferred.setText("Bevorzugter Lieferant");
                    // Rebuilds the package choices for the selected item: the base unit with id 0
                    // first, then that item's active levels. The selection resets to the base unit
                    // on every item change, so a level from the previous item is never left
                    // selected.
                    Runnable refresh = () -> {
                        ArrayList<Choice> packageChoices = new ArrayList<>();
                        packageChoices.add(new Choice(0, "Basiseinheit", json()));
                        Choice item = itemSpinner.getSelectedItem() instanceof Choice
                                ? (Choice) itemSpinner.getSelectedItem()
                                : null;
                        if (item != null && levels != null) {
                            for (Choice level : choices(levels, "name", null)) {
                                if (level.row.optInt("item_id") == item.id
                                        && level.row.optInt("active", 1) == 1) {
                                    packageChoices.add(level);
                                }
                            }
                        }
                        packageSpinner.setAdapter(new ArrayAdapter<>(a,
                                android.R.layout.simple_spinner_dropdown_item,
                                packageChoices));
                        packageSpinner.setSelection(0);
                    };
                    itemSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent,
                                        View view, int position, long id) {
                                    refresh.run();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                    refresh.run();
                    label(a, box, "Lieferant", supplierSpinner);
                    label(a, box, "Artikel", itemSpinner);
                    label(a, box, "Gebinde", packageSpinner);
                    label(a, box, "Lieferanten-Artikelnr.", sku);
                    label(a, box, "Einkaufspreis je Gebinde", price);
                    label(a, box, "Lieferzeit Tage", lead);
                    label(a, box, "Mindestbestellmenge Basiseinheiten", minimum);
                    box.addView(preferred);
                    AlertDialog dialog = new AlertDialog.Builder(a)
                            .setTitle("Artikelkondition")
                            .setView(scroll(a, box))
                            .setNegativeButton("Abbrechen", null)
                            .setPositiveButton("Speichern", null)
                            .create();
                    // All parsing and field access sits inside one try block. An empty or
                    // non-numeric lead time or minimum quantity, or a negative one, ends in the
                    // catch and its toast. The price is sent as the raw trimmed text, for example
                    // "12,50", and is not converted to cents here.
                    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                        try {
                            Choice supplier = (Choice) supplierSpinner.getSelectedItem();
                            Choice item = (Choice) itemSpinner.getSelectedItem();
                            Choice level = (Choice) packageSpinner.getSelectedItem();
                            int leadTime = Integer.parseInt(lead.getText().toString().trim());
                            int minimumQuantity = Integer.parseInt(minimum.getText().toString().trim());
                            if (leadTime < 0 || minimumQuantity < 0)
                                throw new Exception();
                            JSONObject body = json();
                            put(body, "supplier_id", supplier.id);
                            put(body, "item_id", item.id);
                            put(body, "package_level_id", level.id);
                            put(body, "supplier_sku", sku.getText().toString().trim());
                            put(body, "purchase_price", price.getText().toString().trim());
                            // The currency is fixed to EUR for every condition created here.
                            put(body, "currency", "EUR");
                            put(body, "lead_time_days", leadTime);
                            put(body, "min_order_base_quantity", minimumQuantity);
                            put(body, "preferred", preferred.isChecked());
                            a.supplyApi().post("supply/item-suppliers/save", body, result -> a.runOnUiThread(() -> {
                                if (!result.ok) {
                                    a.toast(result.message);
                                    return;
                                }
                                dialog.dismiss();
                                showSuppliers(a);
                            }));
                        } catch (Exception error) {
                            a.toast("Lieferzeit und Mindestbestellmenge müssen ganze Zahlen ab 0 sein.");
                        }
                    }));
                    dialog.show();
                }));
            }));
        }));
    }

    /**
     * Lists purchase orders. The view generation and session version are captured before the
     * request and checked in the callback. If the user has left this screen, the callback returns
     * without touching the body, which may already belong to another screen. If the login changed,
     * the loading card is replaced with a re-login message. The open buttons check both values
     * again before navigating.
     */
    static void showOrders(MaterialActivity a) {
        a.supplyClear("Bestellungen",
                "Einkauf, offene Mengen und Teillieferungen");
        int viewGeneration = a.supplyViewGeneration();
        long sessionVersion = a.supplyApi().sessionVersion();
        if (a.supplyCan("material.stock.book")) {
            Button create = a.supplyButton("Neue Bestellung");
            create.setOnClickListener(view -> openOrderDialog(a));
            a.supplyBody().addView(create, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    a.dp(50)));
        }
        LinearLayout loading = loading(a, "Bestellungen werden geladen …");
        a.supplyApi().getForSession("supply/purchase-orders", sessionVersion, result -> a.runOnUiThread(() -> {
            // Visibility is checked first, so a stale response never removes or adds views on a
            // screen that has since replaced this one.
            if (!a.supplyViewVisible(viewGeneration))
                return;
            if (!a.supplyApi().isCurrentSession(sessionVersion)) {
                a.supplyBody().removeView(loading);
                a.supplyBody().addView(a.supplyError("Die Anmeldung wurde geändert. Bitte erneut anmelden."));
                return;
            }
            a.supplyBody().removeView(loading);
            if (!result.ok) {
                a.supplyBody().addView(a.supplyError(result.message));
                return;
            }
            JSONArray rows = result.data.optJSONArray("items");
            if (rows == null || rows.length() == 0) {
                a.supplyBody().addView(card(a, "Keine Bestellungen", "Legen Sie die erste Bestellung an."));
                return;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null)
                    continue;
                LinearLayout card = a.supplyCard();
                card.addView(a.supplyText(row.optString("order_number") + " · "
                        + row.optString("supplier_name"), 16, MaterialTheme.NAVY, true));
                // The status label, line count and order value in cents are combined into one
                // line, for example "Bestellt · 3 Positionen · 45,00 EUR".
                card.addView(a.supplyText(orderStatus(row.optString("status")) + " · "
                        + row.optInt("line_count") + " Positionen · "
                        + money(row.optLong("order_value_cents"), row.optString("currency", "EUR")),
                        12, MaterialTheme.MUTED, false));
                Button open = a.supplySecondaryButton("Öffnen");
                int id = row.optInt("id");
                // The captured session version is passed on, so the detail screen rejects data if
                // the login changed between the list and the click.
                open.setOnClickListener(view -> {
                    if (a.supplyViewCurrent(viewGeneration, sessionVersion))
                        showOrder(a, id, sessionVersion);
                });
                card.addView(open, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44)));
                a.supplyBody().addView(card);
            }
        }));
    }

    /**
     * Starts a new draft order after loading active suppliers. Without any active supplier only a
     * toast is shown. The expected date comes from the date picker and may stay empty. A
     * successful create opens the new order through the two-argument showOrder, using the id
     * returned by the server.
     */
    private static void openOrderDialog(MaterialActivity a) {
        a.supplyApi().get("supply/suppliers", result -> a.runOnUiThread(() -> {
            if (!result.ok) {
                a.toast(result.message);
                return;
            }
            ArrayList<Choice> suppliers = new ArrayList<>();
            for (Choice choice : choices(result.data.optJSONArray("items"),
                    "name", "supplier_number")) {
                if (choice.row.optInt("active", 1) == 1)
                    suppliers.add(choice);
            }
            if (suppliers.isEmpty()) {
                a.toast("Zuerst einen aktiven Lieferanten anlegen.");
                return;
            }
            LinearLayout box = dialogBox(a);
            Spinner supplier = spinner(a, suppliers);
            EditText expected = a.supplyInput("Datum wählen");
            EditText reference = a.supplyInput("externe Referenz");
            EditText note = a.supplyInput("Notiz");
            datePicker(a, expected);
            label(a, box, "Lieferant", supplier);
            label(a, box, "Erwartetes Datum", expected);
            label(a, box, "Referenz", reference);
            label(a, box, "Notiz", note);
            AlertDialog dialog = new AlertDialog.Builder(a)
                    .setTitle("Neue Bestellung")
                    .setView(box)
                    .setNegativeButton("Abbrechen", null)
                    .setPositiveButton("Anlegen", null)
                    .create();
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                // The supplier spinner is never empty here, because the dialog is only built after
                // the non-empty check above, and it starts at position 0.
                Choice selected = (Choice) supplier.getSelectedItem();
                JSONObject body = json();
                put(body, "supplier_id", selected.id);
                put(body, "expected_date", expected.getText().toString().trim());
                put(body, "external_reference", reference.getText().toString().trim());
                put(body, "note", note.getText().toString().trim());
                a.supplyApi().post("supply/purchase-orders/create", body, created -> a.runOnUiThread(() -> {
                    if (!created.ok) {
                        a.toast(created.message);
                        return;
                    }
                    dialog.dismiss();
                    showOrder(a, created.data.optInt("id"));
                }));
            }));
            dialog.show();
        }));
    }

    /**
     * Convenience overload for code paths that have just changed the order themselves. It reads
     * the current session version at call time instead of one captured earlier.
     */
    private static void showOrder(MaterialActivity a, int id) {
        showOrder(a, id, a.supplyApi().sessionVersion());
    }

    /**
     * Order detail screen. It applies the same stale-view and session checks as the list and also
     * rejects a reply for a different order id. The buttons depend on status: a draft gets header
     * editing, adding, editing and deleting lines, and placing the order. Ordered or partially
     * received orders get receipt and short-close actions per open line. Draft, ordered and
     * partially received orders can be cancelled. A back button always ends the screen.
     */
    private static void showOrder(MaterialActivity a, int id, long sessionVersion) {
        a.supplyClear("Bestellung", "Bestellpositionen und Wareneingang");
        int viewGeneration = a.supplyViewGeneration();
        LinearLayout loading = loading(a, "Bestellung wird geladen …");
        a.supplyApi().getForSession("supply/purchase-orders/" + id, sessionVersion, result -> a.runOnUiThread(() -> {
            if (!a.supplyViewVisible(viewGeneration))
                return;
            if (!a.supplyApi().isCurrentSession(sessionVersion)) {
                a.supplyBody().removeView(loading);
                a.supplyBody().addView(a.supplyError("Die Anmeldung wurde geändert. Bitte erneut anmelden."));
                return;
            }
            a.supplyBody().removeView(loading);
            if (!result.ok) {
                a.supplyBody().addView(a.supplyError(result.message));
                return;
            }
            JSONObject order = result.data.optJSONObject("order");
            JSONArray lines = result.data.optJSONArray("lines");
            if (order == null) {
                a.supplyBody().addView(a.supplyError("Bestellung nicht gefunden."));
                return;
            }
            // Compares the returned order id with the requested one, so a mismatched reply renders
            // an error instead of another order's lines and buttons.
            if (order.optLong("id") != id) {
                a.supplyBody().addView(a.supplyError("Die Bestellantwort passt nicht zur ausgewählten Bestellung."));
                return;
            }
            String status = order.optString("status");
            a.supplyBody().addView(card(a,
                    order.optString("order_number") + " · " + order.optString("supplier_name"),
                    orderStatus(status)
                            + (order.optString("expected_date").isEmpty()
                                    ? ""
                                    : " · erwartet " + date(order.optString("expected_date")))));
            // Missing reference and note appear as empty text, and a missing currency shows EUR.
            a.supplyBody().addView(card(a, "Bestellkopfdaten",
                    "Referenz: " + order.optString("external_reference", "")
                            + " · Währung: " + order.optString("currency", "EUR")
                            + "\n" + order.optString("note", "")));
            // Header editing needs its own permission check in addition to draft status.
            if (a.supplyCanEditOrderHeader() && "draft".equals(status)) {
                Button edit = a.supplySecondaryButton("Bestellkopf bearbeiten");
                edit.setOnClickListener(view -> {
                    if (!a.supplyViewCurrent(viewGeneration, sessionVersion))
                        return;
                    // The button stays disabled while the suppliers load, so repeated taps cannot
                    // open several header dialogs. It is re-enabled only once the response passes
                    // the visibility and session checks.
                    edit.setEnabled(false);
                    a.supplyApi().getForSession("supply/suppliers", sessionVersion,
                            suppliersResult -> a.runOnUiThread(() -> {
                                if (!a.supplyViewVisible(viewGeneration))
                                    return;
                                if (!a.supplyApi().isCurrentSession(sessionVersion)) {
                                    a.toast("Die Anmeldung wurde geändert. Bitte erneut anmelden.");
                                    return;
                                }
                                edit.setEnabled(true);
                                if (!suppliersResult.ok) {
                                    a.toast(suppliersResult.message);
                                    return;
                                }
                                // The header dialog gets the current order row, the supplier rows,
                                // a callback that reloads this screen under the same session
                                // version, and a predicate the dialog can use to check whether
                                // this screen is still current.
                                MaterialOrderHeaderDialog.show(a, a.supplyApi(), order,
                                        suppliersResult.data.optJSONArray("items"),
                                        a.supplyCanEditOrderHeader(), sessionVersion,
                                        () -> showOrder(a, id, sessionVersion),
                                        () -> a.supplyViewCurrent(viewGeneration, sessionVersion));
                            }));
                });
                a.supplyBody().addView(edit, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
            }
            if (a.supplyCan("material.stock.book") && "draft".equals(status)) {
                Button addLine = a.supplyButton("Position hinzufügen");
                addLine.setOnClickListener(view -> openOrderLineDialog(a, id));
                a.supplyBody().addView(addLine, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
                Button place = a.supplySecondaryButton("Bestellung auslösen");
                place.setOnClickListener(view -> confirmPlace(a, id));
                a.supplyBody().addView(place, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
            }
            // The multi-receipt button appears only when at least one line still has an open base
            // quantity. The scan stops at the first such line.
            if (a.supplyCan("material.stock.book")
                    && ("ordered".equals(status) || "partially_received".equals(status))
                    && lines != null) {
                boolean anyOpen = false;
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    if (line != null && line.optInt("open_base_quantity") > 0) {
                        anyOpen = true;
                        break;
                    }
                }
                if (anyOpen) {
                    Button multi = a.supplyButton("Mehrere Positionen gemeinsam empfangen");
                    multi.setOnClickListener(view -> openOrderMultiReceiptDialog(a, order, lines));
                    a.supplyBody().addView(multi, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
                }
            }
            if (lines != null) {
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    if (line == null)
                        continue;
                    LinearLayout card = a.supplyCard();
                    card.addView(a.supplyText(line.optString("item_name_snapshot") + " · "
                            + line.optString("sku_snapshot"), 15, MaterialTheme.NAVY, true));
                    // All quantities are in base units, and the package snapshot shows the factor
                    // frozen on the line. A Kiste × 24 line ordered twice shows ordered 48; after
                    // one delivered crate it shows received 24 and open 24.
                    card.addView(a.supplyText(line.optString("package_name_snapshot")
                            + " × " + line.optInt("factor_to_base_snapshot")
                            + " · bestellt " + line.optInt("ordered_base_quantity")
                            + " · geliefert " + line.optInt("received_base_quantity")
                            + " · Minderlieferung " + line.optInt("short_closed_base_quantity")
                            + " · offen " + line.optInt("open_base_quantity"),
                            12, MaterialTheme.MUTED, false));
                    // Draft lines can be edited or deleted. Lines of a placed order get receive
                    // and short-close buttons only while their open quantity is above zero. Every
                    // other line is shown without buttons.
                    if (a.supplyCan("material.stock.book") && "draft".equals(status)) {
                        Button editLine = a.supplySecondaryButton("Position bearbeiten");
                        editLine.setOnClickListener(view -> openOrderLineEditDialog(a, id, line));
                        card.addView(editLine, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44)));
                        Button removeLine = a.supplySecondaryButton("Position löschen");
                        removeLine.setOnClickListener(view -> confirmDeleteOrderLine(a, id, line.optInt("id")));
                        card.addView(removeLine, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44)));
                    } else if (a.supplyCan("material.stock.book")
                            && ("ordered".equals(status) || "partially_received".equals(status))
                            && line.optInt("open_base_quantity") > 0) {
                        Button receive = a.supplyButton("Wareneingang buchen");
                        receive.setOnClickListener(view -> openOrderReceiptDialog(a, order, line));
                        card.addView(receive, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44)));
                        Button close = a.supplySecondaryButton("Rest als Minderlieferung schließen");
                        // The open quantity is passed only for display in the short-close dialog.
                        // The request itself carries only the reason.
                        close.setOnClickListener(view -> openShortCloseDialog(a, id, line.optInt("id"),
                                line.optInt("open_base_quantity")));
                        card.addView(close, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44)));
                    }
                    a.supplyBody().addView(card);
                }
            }
            if (a.supplyCan("material.stock.book") && ("draft".equals(status)
                    || "ordered".equals(status) || "partially_received".equals(status))) {
                Button cancel = a.supplySecondaryButton("Bestellung stornieren");
                cancel.setOnClickListener(view -> openCancelOrderDialog(a, id));
                a.supplyBody().addView(cancel, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
            }
            Button back = a.supplySecondaryButton("Zur Bestellübersicht");
            back.setOnClickListener(view -> showOrders(a));
            a.supplyBody().addView(back, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
        }));
    }

    /**
     * Edits one draft line. Item and package level are sent back unchanged from the line, so only
     * the package count, price, supplier article number and note can change. The price field
     * starts from unit_price_cents in German format, so 1250 shows as "12,50". A successful update
     * reloads the order.
     */
    private static void openOrderLineEditDialog(MaterialActivity a, int orderId,
                                                JSONObject line) {
        LinearLayout box = dialogBox(a);
        EditText quantity = a.supplyInput(String.valueOf(line.optInt("ordered_packages", 1)));
        EditText price = a.supplyInput(String.format(Locale.GERMANY, "%.2f",
                line.optLong("unit_price_cents") / 100d));
        EditText sku = a.supplyInput(line.optString("supplier_sku_snapshot"));
        EditText note = a.supplyInput(line.optString("note"));
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        label(a, box, "Anzahl Gebinde", quantity);
        label(a, box, "Preis je Gebinde", price);
        label(a, box, "Lieferanten-Artikelnr.", sku);
        label(a, box, "Notiz", note);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Bestellposition bearbeiten")
                .setView(box).setNegativeButton("Abbrechen", null)
                .setPositiveButton("Speichern", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                int quantityValue = Integer.parseInt(quantity.getText().toString().trim());
                // A count of zero, a negative count or non-numeric text ends in the catch below
                // with the same message.
                if (quantityValue <= 0) throw new Exception();
                JSONObject body = json();
                put(body, "item_id", line.optInt("item_id"));
                put(body, "package_level_id", line.optInt("package_level_id"));
                put(body, "quantity", quantityValue);
                put(body, "unit_price", price.getText().toString().trim());
                put(body, "supplier_sku", sku.getText().toString().trim());
                put(body, "note", note.getText().toString().trim());
                a.supplyApi().post("supply/purchase-orders/" + orderId + "/lines/"
                        + line.optInt("id") + "/update", body, result -> a.runOnUiThread(() -> {
                    if (!result.ok) {
                        a.toast(result.message);
                        return;
                    }
                    dialog.dismiss();
                    showOrder(a, orderId);
                }));
            } catch (Exception error) {
                a.toast("Menge muss eine ganze Zahl größer 0 sein.");
            }
        }));
        dialog.show();
    }

    /**
     * Asks for confirmation and then posts the delete with an empty body. Success reloads the
     * order, and failure shows the server message.
     */
    private static void confirmDeleteOrderLine(MaterialActivity a, int orderId,
                                               int lineId) {
        new AlertDialog.Builder(a).setTitle("Bestellposition löschen")
                .setMessage("Position wirklich aus dem Entwurf entfernen?")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Löschen", (dialog, which) -> a.supplyApi().post("supply/purchase-orders/"
                        + orderId + "/lines/" + lineId + "/delete", json(), result -> a.runOnUiThread(() -> {
                    if (!result.ok)
                        a.toast(result.message);
                    else
                        showOrder(a, orderId);
                }))).show();
    }

    /**
     * Closes a line's remaining quantity as a short delivery. A reason is mandatory and is the
     * only field in the request body. The dialog stays open until the server accepts.
     */
    private static void openShortCloseDialog(MaterialActivity a, int orderId,
                                             int lineId, int openQuantity) {
        LinearLayout box = dialogBox(a);
        EditText reason = a.supplyInput("Begründung");
        box.addView(a.supplyText("Offene Restmenge: " + openQuantity + " Basiseinheiten", 13,
                MaterialTheme.MUTED, false));
        label(a, box, "Begründung für Minderlieferung", reason);
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("Minderlieferung abschließen").setView(box)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Abschließen", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (reason.getText().toString().trim().isEmpty()) {
                a.toast("Begründung ist erforderlich.");
                return;
            }
            JSONObject body = json();
            put(body, "reason", reason.getText().toString().trim());
            a.supplyApi().post("supply/purchase-orders/" + orderId + "/lines/"
                    + lineId + "/close-short", body, result -> a.runOnUiThread(() -> {
                if (!result.ok) {
                    a.toast(result.message);
                    return;
                }
                dialog.dismiss();
                showOrder(a, orderId);
            }));
        }));
        dialog.show();
    }

    /**
     * The reason field is the dialog's whole content and may stay empty. The builder's own
     * positive listener is used here, so the dialog closes at once and a server error appears only
     * as a toast.
     */
    private static void openCancelOrderDialog(MaterialActivity a, int orderId) {
        EditText reason = a.supplyInput("Stornogrund (optional)");
        new AlertDialog.Builder(a).setTitle("Bestellung stornieren")
                .setView(reason).setNegativeButton("Abbrechen", null)
                .setPositiveButton("Stornieren", (dialog, which) -> {
                    JSONObject body = json();
                    put(body, "reason", reason.getText().toString().trim());
                    a.supplyApi().post("supply/purchase-orders/" + orderId
                            + "/cancel", body, result -> a.runOnUiThread(() -> {
                        if (!result.ok)
                            a.toast(result.message);
                        else
                            showOrder(a, orderId);
                    }));
                }).show();
    }

    /**
     * Adds a line to a draft order after loading items and package levels. Only active consumables
     * are offered, and the package choices follow the selected item starting with the base unit.
     * The count must be a whole number above zero, and the price goes as raw text. A successful
     * post reloads the order.
     */
    private static void openOrderLineDialog(MaterialActivity a, int orderId) {
        a.supplyApi().get("items/list", items -> a.runOnUiThread(() -> {
            if (!items.ok) {
                a.toast(items.message);
                return;
            }
            a.supplyApi().get("supply/packages", packages -> a.runOnUiThread(() -> {
                if (!packages.ok) {
                    a.toast(packages.message);
                    return;
                }
                ArrayList<Choice> consumables = new ArrayList<>();
                for (Choice choice : choices(items.data.optJSONArray("items"), "name", "sku")) {
                    if ("consumable".equals(choice.row.optString("item_type"))
                            && choice.row.optInt("active", 1) == 1) {
                        consumables.add(choice);
                    }
                }
                JSONArray levels = packages.data.optJSONArray("items");
                LinearLayout box = dialogBox(a);
                Spinner item = spinner(a, consumables);
                Spinner level = new Spinner(a);
                EditText quantity = a.supplyInput("1");
                EditText price = a.supplyInput("0,00");
                EditText sku = a.supplyInput("Lieferanten-Artikelnr.");
                Runnable refresh = () -> {
                    ArrayList<Choice> levelChoices = new ArrayList<>();
                    levelChoices.add(new Choice(0, "Basiseinheit", json()));
                    Choice selectedItem = item.getSelectedItem() instanceof Choice
                            ? (Choice) item.getSelectedItem() : null;
                    if (selectedItem != null && levels != null) {
                        for (Choice choice : choices(levels, "name", null)) {
                            if (choice.row.optInt("item_id") == selectedItem.id
                                    && choice.row.optInt("active", 1) == 1) levelChoices.add(choice);
                        }
                    }
                    level.setAdapter(new ArrayAdapter<>(a,
                            android.R.layout.simple_spinner_dropdown_item, levelChoices));
                    level.setSelection(0);
                };
                item.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view,
                                               int position, long id) {
                        refresh.run();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                });
                refresh.run();
                label(a, box, "Artikel", item);
                label(a, box, "Gebinde", level);
                label(a, box, "Anzahl Gebinde", quantity);
                label(a, box, "Preis je Gebinde", price);
                label(a, box, "Lieferanten-Artikelnr.", sku);
                AlertDialog dialog = new AlertDialog.Builder(a)
                        .setTitle("Bestellposition")
                        .setView(scroll(a, box))
                        .setNegativeButton("Abbrechen", null)
                        .setPositiveButton("Hinzufügen", null)
                        .create();
                // Casting and field access on the selections sit inside the try, so a missing
                // selection lands in the same catch as a bad count.
                dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    try {
                        Choice selectedItem = (Choice) item.getSelectedItem();
                        Choice selectedLevel = (Choice) level.getSelectedItem();
                        int quantityValue = Integer.parseInt(
                                quantity.getText().toString().trim());
                        if (quantityValue <= 0)
                            throw new Exception();
                        JSONObject body = json();
                        put(body, "item_id", selectedItem.id);
                        put(body, "package_level_id", selectedLevel.id);
                        put(body, "quantity", quantityValue);
                        put(body, "unit_price", price.getText().toString().trim());
                        put(body, "supplier_sku", sku.getText().toString().trim());
                        a.supplyApi().post("supply/purchase-orders/" + orderId
                                + "/lines", body, result -> a.runOnUiThread(() -> {
                            if (!result.ok) {
                                a.toast(result.message);
                                return;
                            }
                            dialog.dismiss();
                            showOrder(a, orderId);
                        }));
                    } catch (Exception error) {
                        a.toast("Menge muss eine ganze Zahl größer 0 sein.");
                    }
                }));
                dialog.show();
            }));
        }));
    }

    /**
     * Places the order after confirmation with an empty body. The dialog text says the package
     * factors are frozen as snapshots from this point. Success reloads the order, and failure
     * shows a toast.
     */
    private static void confirmPlace(MaterialActivity a, int orderId) {
        new AlertDialog.Builder(a)
                .setTitle("Bestellung auslösen")
                .setMessage("Bestellung verbindlich auslösen? Die Gebindefaktoren werden als historische Snapshots festgeschrieben.")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Auslösen", (dialog, which) -> a.supplyApi().post("supply/purchase-orders/" + orderId + "/place",
                        json(),
                        result -> a.runOnUiThread(() -> {
                            if (!result.ok)
                                a.toast(result.message);
                            else
                                showOrder(a, orderId);
                        })))
                .show();
    }

    /**
     * Request code passed to startActivityForResult for the delivery-note picker and matched in
     * handleActivityResult to recognise that result.
     */
    private static final int PICK_DELIVERY_NOTE = 8841;
    /**
     * Label inside the open receipt dialog that shows the chosen file. It is set when the dialog
     * opens and cleared on dismiss, so a picker result arriving later does not write into a
     * discarded view.
     */
    private static TextView deliveryFileState;
    /**
     * The picked document is kept in static fields because its bytes arrive through
     * handleActivityResult, outside the dialog's closures. The dialog reads them on submit. Both
     * opening and dismissing the dialog reset them, so a document never carries over to another
     * receipt.
     */
    private static byte[] deliveryBytes;
    private static String deliveryName = "";
    private static String deliveryMime = "";

    /**
     * The receipts list itself is built by MaterialGoodsReceiptDocuments.
     */
    static void showGoodsReceipts(MaterialActivity activity) {
        MaterialGoodsReceiptDocuments.show(activity);
    }

    /**
     * Receipt without an order: the user picks any active consumable and any of its package
     * levels.
     */
    static void openDirectReceiptDialog(MaterialActivity activity) {
        loadReceiptMasters(activity, (suppliers, consumables,
                                      locations, packages) -> openReceiptDialog(activity, null,
                null, null, suppliers, consumables, locations, packages));
    }

    /**
     * Receipt for one order line: the supplier and item are locked, and the package level is fixed
     * to the line's snapshot.
     */
    private static void openOrderReceiptDialog(MaterialActivity activity,
                                               JSONObject order, JSONObject orderLine) {
        loadReceiptMasters(activity, (suppliers, consumables,
                                      locations, packages) -> openReceiptDialog(activity, order,
                orderLine, null, suppliers, consumables, locations, packages));
    }

    /**
     * Receipt for several lines of one order: the item spinner lists the order's open lines
     * instead of consumables.
     */
    private static void openOrderMultiReceiptDialog(MaterialActivity activity,
                                                    JSONObject order, JSONArray orderLines) {
        loadReceiptMasters(activity, (suppliers, consumables,
                                      locations, packages) -> openReceiptDialog(activity, order,
                null, orderLines, suppliers, consumables, locations, packages));
    }

    /**
     * Callback that hands the filtered master data to the receipt dialog once all four requests
     * have succeeded.
     */
    interface ReceiptMasters {
        void ready(ArrayList<Choice> suppliers, ArrayList<Choice> consumables,
                   ArrayList<Choice> locations, JSONArray packages);
    }

    /**
     * Chains four GET requests for suppliers, items, locations and package levels, each started
     * only after the previous one succeeded. The first failure shows a toast and the callback is
     * never called. Suppliers and locations are reduced to active rows and items to active
     * consumables. The package rows are passed unfiltered, because the dialog filters them per
     * item.
     */
    private static void loadReceiptMasters(MaterialActivity a, ReceiptMasters ready) {
        a.supplyApi().get("supply/suppliers", suppliers -> a.runOnUiThread(() -> {
            if (!suppliers.ok) {
                a.toast(suppliers.message);
                return;
            }
            a.supplyApi().get("items/list", items -> a.runOnUiThread(() -> {
                if (!items.ok) {
                    a.toast(items.message);
                    return;
                }
                a.supplyApi().get("locations/list", locations -> a.runOnUiThread(() -> {
                    if (!locations.ok) {
                        a.toast(locations.message);
                        return;
                    }
                    a.supplyApi().get("supply/packages", packages -> a.runOnUiThread(() -> {
                        if (!packages.ok) {
                            a.toast(packages.message);
                            return;
                        }
                        ArrayList<Choice> supplierChoices = new ArrayList<>();
                        for (Choice choice : choices(suppliers.data.optJSONArray("items"),
                                "name", "supplier_number")) {
                            if (choice.row.optInt("active", 1) == 1)
                                supplierChoices.add(choice);
                        }
                        ArrayList<Choice> itemChoices = new ArrayList<>();
                        for (Choice choice : choices(items.data.optJSONArray("items"), "name", "sku")) {
                            if ("consumable".equals(choice.row.optString("item_type"))
                                    && choice.row.optInt("active", 1) == 1)
                                itemChoices.add(choice);
                        }
                        ArrayList<Choice> locationChoices = new ArrayList<>();
                        for (Choice choice : choices(locations.data.optJSONArray("items"),
                                "name", "location_code")) {
                            if (choice.row.optInt("active", 1) == 1)
                                locationChoices.add(choice);
                        }
                        ready.ready(supplierChoices, itemChoices, locationChoices,
                                packages.data.optJSONArray("items"));
                    }));
                }));
            }));
        }));
    }

    /**
     * One dialog for three receipt modes, chosen by which order arguments are non-null. Lines are
     * collected locally in collectedLines with matching entries in pendingLabels, and a single
     * submit posts the whole receipt. The dialog has no positive button, so it stays open until
     * the submit succeeds or the user cancels.
     */
    private static void openReceiptDialog(MaterialActivity a, JSONObject selectedOrder,
                                          JSONObject selectedOrderLine, JSONArray selectedOrderLines, ArrayList<Choice> suppliers,
                                          ArrayList<Choice> consumables, ArrayList<Choice> locations,
                                          JSONArray packages) {
        // Clears any document left in the static fields before this dialog can receive a new one.
        deliveryBytes = null;
        deliveryName = "";
        deliveryMime = "";
        // orderMode means the multi-line case only. With a single order line, orderMode stays
        // false and the spinner shows consumables locked to that line's item.
        boolean orderMode = selectedOrder != null && selectedOrderLines != null;
        ArrayList<Choice> lines = new ArrayList<>();
        if (orderMode) {
            // Only lines with an open quantity become choices, labelled for example "Mehl · offen
            // 24 kg". If none remain, a toast replaces the dialog.
            for (int i = 0; i < selectedOrderLines.length(); i++) {
                JSONObject line = selectedOrderLines.optJSONObject(i);
                if (line != null && line.optInt("open_base_quantity") > 0)
                    lines.add(new Choice(line.optInt("id"),
                            line.optString("item_name_snapshot") + " · offen "
                                    + line.optInt("open_base_quantity") + " "
                                    + line.optString("base_unit"), line));
            }
            if (lines.isEmpty()) {
                a.toast("Keine offene Bestellposition vorhanden.");
                return;
            }
        }
        // In order mode the items come from the order lines, so an empty consumable list does not
        // block it. Suppliers and locations are required in every mode.
        if (suppliers.isEmpty() || locations.isEmpty()
                || (!orderMode && consumables.isEmpty())) {
            a.toast("Aktiver Lieferant, Verbrauchsartikel und Lager sind erforderlich.");
            return;
        }
        LinearLayout box = dialogBox(a);
        Spinner supplier = spinner(a, suppliers);
        Spinner line = spinner(a, orderMode ? lines : consumables);
        Spinner location = spinner(a, locations);
        Spinner level = new Spinner(a);
        EditText quantity = a.supplyInput("1");
        EditText price = a.supplyInput("0,00");
        EditText lot = a.supplyInput("Charge");
        EditText bestBefore = a.supplyInput("Datum wählen");
        EditText delivery = a.supplyInput("Lieferscheinnummer");
        EditText note = a.supplyInput("Notiz");
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        datePicker(a, bestBefore);
        CheckBox overdelivery = new CheckBox(a);
        overdelivery.setText("Überlieferung ausdrücklich zulassen");
        deliveryFileState = a.supplyText("Kein Lieferscheindokument gewählt",
                12, MaterialTheme.MUTED, false);
        Button chooseFile = a.supplySecondaryButton("Lieferscheindokument wählen");
        JSONArray collectedLines = new JSONArray();
        ArrayList<String> pendingLabels = new ArrayList<>();
        TextView pendingList = a.supplyText("Noch keine Position übernommen.", 12,
                MaterialTheme.MUTED, false);
        // With an order, the supplier is preselected from the order and locked, so the receipt
        // always goes to the order's supplier.
        if (selectedOrder != null) {
            for (int i = 0; i < suppliers.size(); i++) {
                if (suppliers.get(i).id == selectedOrder.optInt("supplier_id")) {
                    supplier.setSelection(i);
                }
            }
            supplier.setEnabled(false);
        }
        if (selectedOrderLine != null) {
            for (int i = 0; i < consumables.size(); i++) {
                if (consumables.get(i).id == selectedOrderLine.optInt("item_id"))
                    line.setSelection(i);
            }
            line.setEnabled(false);
        }
        // Rebuilds the package choices whenever the line selection changes. When an order line
        // applies, the only choice is its locked package level, labelled from the snapshot, for
        // example "Kiste × 24", and the price field is reset to the line's unit price. Without a
        // line, the base unit comes first, followed by the item's active levels with their factor.
        Runnable refresh = () -> {
            JSONObject selectedLine = selectedOrderLine;
            if (orderMode && line.getSelectedItem() instanceof Choice)
                selectedLine = ((Choice) line.getSelectedItem()).row;
            // The item id comes from the order line when one applies, otherwise from the selected
            // consumable, and is 0 when nothing is selected.
            int itemId = selectedLine != null ? selectedLine.optInt("item_id")
                    : line.getSelectedItem() instanceof Choice
                    ? ((Choice) line.getSelectedItem()).id : 0;
            ArrayList<Choice> levels = new ArrayList<>();
            if (selectedLine != null) {
                int lockedLevelId = selectedLine.optInt("package_level_id");
                String packageLabel = selectedLine.optString(
                        "package_name_snapshot", "Basiseinheit")
                        + " × " + selectedLine.optInt("factor_to_base_snapshot", 1);
                levels.add(new Choice(lockedLevelId, packageLabel, selectedLine));
                price.setText(String.format(Locale.GERMANY, "%.2f",
                        selectedLine.optLong("unit_price_cents") / 100d));
            } else {
                levels.add(new Choice(0, "Basiseinheit", json()));
                if (packages != null) {
                    for (Choice choice : choices(packages, "name", null)) {
                        if (choice.row.optInt("item_id") == itemId
                                && choice.row.optInt("active", 1) == 1)
                            levels.add(new Choice(choice.id,
                                    choice.label + " × " + choice.row.optInt("factor_to_base"),
                                    choice.row));
                    }
                }
            }
            level.setAdapter(new ArrayAdapter<>(a,
                    android.R.layout.simple_spinner_dropdown_item, levels));
            if (!levels.isEmpty())
                level.setSelection(0);
        };
        line.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view,
                                       int position, long id) {
                refresh.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
        refresh.run();
        chooseFile.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/pdf", "image/jpeg", "image/png",
                    "image/webp"});
            a.startActivityForResult(intent, PICK_DELIVERY_NOTE);
        });
        label(a, box, "Lieferant", supplier);
        label(a, box, orderMode ? "Bestellposition" : "Artikel", line);
        label(a, box, "Lager", location);
        label(a, box, "Gebinde", level);
        label(a, box, "Anzahl Gebinde", quantity);
        label(a, box, "Preis je Gebinde", price);
        label(a, box, "Charge", lot);
        label(a, box, "MHD", bestBefore);
        // The overdelivery checkbox is shown only for order receipts, which matches the condition
        // under which allow_overdelivery is sent.
        if (selectedOrder != null) {
            box.addView(overdelivery);
        }
        Button addLine = a.supplySecondaryButton("Position übernehmen");
        Button removeLine = a.supplySecondaryButton("Letzte Position entfernen");
        box.addView(addLine);
        box.addView(removeLine);
        box.addView(a.supplyText("Übernommene Positionen", 14, MaterialTheme.NAVY, true));
        box.addView(pendingList);
        label(a, box, "Lieferscheinnummer", delivery);
        box.addView(chooseFile);
        box.addView(deliveryFileState);
        label(a, box, "Notiz", note);
        Button submit = a.supplyButton("Gesamten Wareneingang buchen");
        box.addView(submit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(selectedOrder == null
                        ? "Wareneingang" : "Wareneingang zur Bestellung")
                .setView(scroll(a, box))
                .setNegativeButton("Abbrechen", null).create();
        // Validates the current form and appends one receipt line. The package level is taken from
        // the order line when one applies, so the snapshot factor cannot be changed here. Order
        // lines also get purchase_order_line_id and the overdelivery flag. Afterwards count, lot,
        // best-before date and overdelivery reset for the next line, while supplier, location,
        // level and price stay as they are.
        addLine.setOnClickListener(view -> {
            try {
                Choice selectedItem = (Choice) line.getSelectedItem();
                Choice selectedLocation = (Choice) location.getSelectedItem();
                Choice selectedLevel = (Choice) level.getSelectedItem();
                int quantityValue = Integer.parseInt(quantity.getText().toString().trim());
                if (quantityValue <= 0)
                    throw new Exception();
                JSONObject selectedLine = orderMode ? selectedItem.row : selectedOrderLine;
                int itemId = selectedLine != null
                        ? selectedLine.optInt("item_id") : selectedItem.id;
                JSONObject lineBody = json();
                put(lineBody, "item_id", itemId);
                put(lineBody, "location_id", selectedLocation.id);
                put(lineBody, "package_level_id",
                        selectedLine != null
                                ? selectedLine.optInt("package_level_id")
                                : selectedLevel.id);
                put(lineBody, "quantity", quantityValue);
                put(lineBody, "unit_price", price.getText().toString().trim());
                put(lineBody, "lot_number", lot.getText().toString().trim());
                put(lineBody, "best_before_date", bestBefore.getText().toString().trim());
                if (selectedLine != null)
                    put(lineBody, "purchase_order_line_id", selectedLine.optInt("id"));
                if (selectedOrder != null)
                    put(lineBody, "allow_overdelivery", overdelivery.isChecked());
                collectedLines.put(lineBody);
                // Visible summary of the line just added, for example "Mehl · 2 Kiste × 24 ·
                // Charge A1". The lot part appears only when a lot was entered.
                pendingLabels.add((selectedLine != null
                        ? selectedLine.optString("item_name_snapshot")
                        : selectedItem.label) + " · " + quantityValue + " " + selectedLevel.label
                        + (lot.getText().toString().trim().isEmpty()
                        ? "" : " · Charge " + lot.getText().toString().trim()));
                pendingList.setText(TextUtils.join("\n", pendingLabels));
                quantity.setText("1");
                lot.setText("");
                bestBefore.setText("");
                overdelivery.setChecked(false);
            } catch (Exception error) {
                a.toast("Artikel/Bestellposition, Lager, Gebinde und ganze Menge größer 0 sind erforderlich.");
            }
        });
        // Removes the newest entry from both lists together, so collectedLines and pendingLabels
        // always stay the same length.
        removeLine.setOnClickListener(view -> {
            if (collectedLines.length() == 0)
                return;
            collectedLines.remove(collectedLines.length() - 1);
            pendingLabels.remove(pendingLabels.size() - 1);
            pendingList.setText(pendingLabels.isEmpty()
                    ? "Noch keine Position übernommen."
                    : TextUtils.join("\n", pendingLabels));
        });
        // Builds the whole receipt: supplier, optional order id, delivery note number, note and
        // every collected line. The submit button is disabled while the request runs, so a double
        // tap cannot book twice, and it is re-enabled only after a failure. A success with one
        // line says "Wareneingangsposition", and with three lines "3 Wareneingangspositionen".
        submit.setOnClickListener(view -> {
            if (collectedLines.length() == 0) {
                a.toast("Bitte zuerst mindestens eine Position übernehmen.");
                return;
            }
            Choice selectedSupplier = (Choice) supplier.getSelectedItem();
            JSONObject body = json();
            put(body, "supplier_id", selectedSupplier.id);
            if (selectedOrder != null)
                put(body, "purchase_order_id", selectedOrder.optInt("id"));
            put(body, "delivery_note_number", delivery.getText().toString().trim());
            put(body, "note", note.getText().toString().trim());
            put(body, "lines", collectedLines);
            // A document is attached only when handleActivityResult stored bytes. NO_WRAP keeps
            // the Base64 text on one line inside the JSON value.
            if (deliveryBytes != null) {
                JSONObject document = json();
                put(document, "name", deliveryName);
                put(document, "mime_type", deliveryMime);
                put(document, "data_base64",
                        Base64.encodeToString(deliveryBytes, Base64.NO_WRAP));
                put(body, "delivery_note_document", document);
            }
            submit.setEnabled(false);
            a.supplyApi().post("supply/goods-receipts/create", body, result -> a.runOnUiThread(() -> {
                if (!result.ok) {
                    submit.setEnabled(true);
                    a.toast(result.message);
                    return;
                }
                dialog.dismiss();
                a.toast(collectedLines.length()
                        + " Wareneingangsposition" + (collectedLines.length() == 1 ? "" : "en")
                        + " gebucht.");
                // After a successful booking, an order receipt returns to the order and a direct
                // receipt returns to the receipts list.
                if (selectedOrder != null)
                    showOrder(a, selectedOrder.optInt("id"));
                else
                    showGoodsReceipts(a);
            }));
        });
        // Runs on every dismissal, including cancel, and clears the shared document state and the
        // label reference.
        dialog.setOnDismissListener(ignored -> {
            deliveryFileState = null;
            deliveryBytes = null;
            deliveryName = "";
            deliveryMime = "";
        });
        dialog.show();
    }

    /**
     * Returns false for foreign request codes so the caller can route them elsewhere. Returns true
     * once the delivery-note result is handled, including cancel and read errors. On success it
     * stores MIME type, display name and bytes in the static fields and updates the label of a
     * still-open receipt dialog.
     */
    static boolean handleActivityResult(MaterialActivity activity,
                                        int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_DELIVERY_NOTE)
            return false;
        if (resultCode != android.app.Activity.RESULT_OK
                || data == null || data.getData() == null) {
            activity.toast("Kein Lieferscheindokument ausgewählt.");
            return true;
        }
        try {
            Uri uri = data.getData();
            // getType can return null for an unknown type, in which case the generic octet-stream
            // type is used.
            deliveryMime = activity.getContentResolver().getType(uri);
            if (deliveryMime == null)
                deliveryMime = "application/octet-stream";
            // Default name used when the provider offers no display name column or no row.
            deliveryName = "Lieferschein";
            try (Cursor cursor = activity.getContentResolver()
                    .query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0)
                        deliveryName = cursor.getString(index);
                }
            }
            try (InputStream input = activity.getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                // Reads in 8 KiB chunks until read returns -1 at the end of the stream.
                while ((read = input.read(buffer)) > 0) {
                    total += read;
                    // The running total is checked before each write, so the buffer never holds
                    // more than MaterialDeliveryNote.MAX_BYTES. One byte more aborts the read
                    // through the catch below.
                    if (total > MaterialDeliveryNote.MAX_BYTES)
                        throw new IllegalArgumentException("Datei ist größer als 10 MB.");
                    output.write(buffer, 0, read);
                }
                // The bytes are stored only after the whole stream was read within the limit, so a
                // file that fails partway never leaves partial content behind.
                deliveryBytes = output.toByteArray();
            }
            if (deliveryFileState != null)
                deliveryFileState.setText(deliveryName + " · "
                        + deliveryBytes.length + " Bytes");
            activity.toast("Lieferscheindokument gewählt: " + deliveryName);
        } catch (Exception exception) {
            // After any failure the bytes are cleared, so submit attaches no document, even though
            // the name and type from this attempt may remain.
            deliveryBytes = null;
            if (deliveryFileState != null)
                deliveryFileState.setText("Kein gültiges Lieferscheindokument gewählt");
            activity.toast("Lieferscheindokument konnte nicht gelesen werden: "
                    + exception.getMessage());
        }
        return true;
    }

    /**
     * Shows best-before warnings above the lot list sorted for FEFO. It chains two requests,
     * warnings and then lots, and renders nothing until both succeed. The warnings heading appears
     * only when warnings exist. The lot heading always appears, even when the server returns no
     * lot array.
     */
    static void showLots(MaterialActivity a) {
        a.supplyClear("MHD & Chargen",
                "FEFO, Warnungen und Chargenbestände");
        if (a.supplyCan("material.stock.book")) {
            Button writeoff = a.supplyButton("Schwund / Bruch / Verderb / Abschrift buchen");
            writeoff.setOnClickListener(view -> openWriteoffDialog(a));
            a.supplyBody().addView(writeoff, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
        }
        LinearLayout loading = loading(a, "Chargen werden geladen …");
        a.supplyApi().get("supply/warnings", warnings -> a.runOnUiThread(() -> {
            if (!warnings.ok) {
                fail(a, loading, warnings.message);
                return;
            }
            a.supplyApi().get("supply/lots", lots -> a.runOnUiThread(() -> {
                a.supplyBody().removeView(loading);
                if (!lots.ok) {
                    a.supplyBody().addView(a.supplyError(lots.message));
                    return;
                }
                JSONArray expiry = warnings.data.optJSONArray("expiry");
                if (expiry != null && expiry.length() > 0) {
                    a.supplyBody().addView(a.supplyText("MHD-Warnungen", 18,
                            MaterialTheme.NAVY, true));
                    for (int i = 0; i < expiry.length(); i++) {
                        JSONObject row = expiry.optJSONObject(i);
                        if (row == null)
                            continue;
                        // Each warning shows lot, best-before date, days until expiry and quantity
                        // in the base unit.
                        a.supplyBody().addView(card(a, row.optString("item_name")
                                        + " · " + row.optString("location_name"),
                                "Charge " + row.optString("lot_number")
                                        + " · MHD " + date(row.optString("best_before_date"))
                                        + " · " + row.optInt("days_to_expiry") + " Tage"
                                        + " · " + row.optInt("quantity") + " "
                                        + row.optString("base_unit")));
                    }
                }
                JSONArray rows = lots.data.optJSONArray("items");
                a.supplyBody().addView(a.supplyText("Chargenbestand · FEFO", 18,
                        MaterialTheme.NAVY, true));
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        if (row == null)
                            continue;
                        a.supplyBody().addView(card(a, row.optString("item_name") + " · "
                                        + row.optString("location_name"),
                                "Charge " + row.optString("lot_number")
                                        + " · MHD " + date(row.optString("best_before_date"))
                                        + " · Bestand " + row.optInt("quantity")
                                        + " · verfügbar " + row.optInt("available_quantity")));
                    }
                }
            }));
        }));
    }

    /**
     * Books a stock loss after four chained requests for items, locations, package levels and
     * lots. Active non-serialized items and active locations are offered. The lot list depends on
     * both item and location, and its first entry, id 0, leaves the lot choice to FEFO. Quantity
     * and reason text are both mandatory.
     */
    private static void openWriteoffDialog(MaterialActivity a) {
        a.supplyApi().get("items/list", items -> a.runOnUiThread(() -> {
            if (!items.ok) {
                a.toast(items.message);
                return;
            }
            a.supplyApi().get("locations/list", locations -> a.runOnUiThread(() -> {
                if (!locations.ok) {
                    a.toast(locations.message);
                    return;
                }
                a.supplyApi().get("supply/packages", packages -> a.runOnUiThread(() -> {
                    if (!packages.ok) {
                        a.toast(packages.message);
                        return;
                    }
                    a.supplyApi().get("supply/lots", lots -> a.runOnUiThread(() -> {
                        if (!lots.ok) {
                            a.toast(lots.message);
                            return;
                        }
                        ArrayList<Choice> itemChoices = new ArrayList<>();
                        for (Choice choice : choices(items.data.optJSONArray("items"), "name", "sku")) {
                            if (choice.row.optInt("active", 1) == 1
                                    && !"serialized".equals(choice.row.optString("item_type")))
                                itemChoices.add(choice);
                        }
                        ArrayList<Choice> locationChoices = new ArrayList<>();
                        for (Choice choice : choices(locations.data.optJSONArray("items"),
                                "name", "location_code")) {
                            if (choice.row.optInt("active", 1) == 1)
                                locationChoices.add(choice);
                        }
                        if (itemChoices.isEmpty() || locationChoices.isEmpty()) {
                            a.toast("Aktiver Mengenartikel und Lager sind erforderlich.");
                            return;
                        }
                        JSONArray levels = packages.data.optJSONArray("items");
                        JSONArray lotRows = lots.data.optJSONArray("items");
                        LinearLayout box = dialogBox(a);
                        Spinner item = spinner(a, itemChoices);
                        Spinner location = spinner(a, locationChoices);
                        Spinner level = new Spinner(a);
                        Spinner lot = new Spinner(a);
                        EditText quantity = a.supplyInput("1");
                        EditText note = a.supplyInput("Begründung");
                        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Reason codes that run in parallel with the German labels below, by
                        // index. Reordering one array without the other would send the wrong code.
                        String[] reasons = {"shrinkage", "breakage", "spoilage",
                                "writeoff", "correction"};
                        Spinner reason = new Spinner(a);
                        reason.setAdapter(new ArrayAdapter<>(a,
                                android.R.layout.simple_spinner_dropdown_item,
                                new String[]{"Schwund", "Bruch / Beschädigung",
                                        "Verderb", "Abschrift", "Korrektur"}));
                        // Rebuilds the package and lot choices for the current item and location.
                        // Lots are matched on both item_id and location_id and show their
                        // best-before date and available quantity. Both spinners reset to their
                        // first, synthetic entry.
                        Runnable refresh = () -> {
                            ArrayList<Choice> levelChoices = new ArrayList<>();
                            levelChoices.add(new Choice(0, "Basiseinheit", json()));
                            ArrayList<Choice> lotChoices = new ArrayList<>();
                            lotChoices.add(new Choice(0, "Automatisch per FEFO", json()));
                            Choice selectedItem = item.getSelectedItem() instanceof Choice
                                    ? (Choice) item.getSelectedItem() : null;
                            if (selectedItem != null) {
                                if (levels != null) {
                                    for (Choice choice : choices(levels, "name", null)) {
                                        if (choice.row.optInt("item_id") == selectedItem.id
                                                && choice.row.optInt("active", 1) == 1)
                                            levelChoices.add(new Choice(choice.id,
                                                    choice.label + " × " + choice.row.optInt("factor_to_base"),
                                                    choice.row));
                                    }
                                }
                                Choice selectedLocation =
                                        location.getSelectedItem() instanceof Choice
                                                ? (Choice) location.getSelectedItem() : null;
                                if (selectedLocation != null && lotRows != null) {
                                    for (Choice choice : choices(lotRows, "lot_number", null)) {
                                        if (choice.row.optInt("item_id") == selectedItem.id
                                                && choice.row.optInt("location_id") == selectedLocation.id)
                                            lotChoices.add(new Choice(choice.id,
                                                    choice.label + " · MHD "
                                                            + date(choice.row.optString("best_before_date"))
                                                            + " · verfügbar "
                                                            + choice.row.optInt("available_quantity"),
                                                    choice.row));
                                    }
                                }
                            }
                            level.setAdapter(new ArrayAdapter<>(a,
                                    android.R.layout.simple_spinner_dropdown_item, levelChoices));
                            level.setSelection(0);
                            lot.setAdapter(new ArrayAdapter<>(a,
                                    android.R.layout.simple_spinner_dropdown_item, lotChoices));
                            lot.setSelection(0);
                        };
                        AdapterView.OnItemSelectedListener selected =
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapter, View view,
                                                               int position, long id) {
                                        refresh.run();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapter) {
                                    }
                                };
                        // One listener serves both spinners, because a change of item or of
                        // location changes which lots apply.
                        item.setOnItemSelectedListener(selected);
                        location.setOnItemSelectedListener(selected);
                        refresh.run();
                        label(a, box, "Artikel", item);
                        label(a, box, "Lager", location);
                        label(a, box, "Gebinde", level);
                        label(a, box, "Menge", quantity);
                        label(a, box, "Charge (optional, sonst FEFO)", lot);
                        label(a, box, "Grund", reason);
                        label(a, box, "Begründung", note);
                        AlertDialog dialog = new AlertDialog.Builder(a)
                                .setTitle("Bestandsabgang")
                                .setView(scroll(a, box))
                                .setNegativeButton("Abbrechen", null)
                                .setPositiveButton("Buchen", null)
                                .create();
                        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                            try {
                                Choice selectedItem = (Choice) item.getSelectedItem();
                                Choice selectedLocation = (Choice) location.getSelectedItem();
                                Choice selectedLevel = (Choice) level.getSelectedItem();
                                Choice selectedLot = (Choice) lot.getSelectedItem();
                                int quantityValue = Integer.parseInt(
                                        quantity.getText().toString().trim());
                                if (quantityValue <= 0 || note.getText().toString().trim().isEmpty())
                                    throw new Exception();
                                JSONObject body = json();
                                put(body, "item_id", selectedItem.id);
                                put(body, "location_id", selectedLocation.id);
                                put(body, "package_level_id", selectedLevel.id);
                                put(body, "lot_id", selectedLot.id);
                                put(body, "quantity", quantityValue);
                                // getSelectedItemPosition returns -1 when nothing is selected; the
                                // clamp turns that into index 0, "shrinkage", and never reads past
                                // the end of the array.
                                put(body, "reason", reasons[Math.max(0,
                                        Math.min(reason.getSelectedItemPosition(), reasons.length - 1))]);
                                put(body, "note", note.getText().toString().trim());
                                a.supplyApi().post("supply/writeoffs/create", body, result -> a.runOnUiThread(() -> {
                                    if (!result.ok) {
                                        a.toast(result.message);
                                        return;
                                    }
                                    dialog.dismiss();
                                    a.toast("Bestandsabgang gebucht.");
                                    showLots(a);
                                }));
                            } catch (Exception error) {
                                a.toast("Ganze Menge größer 0 und Begründung sind erforderlich.");
                            }
                        }));
                        dialog.show();
                    }));
                }));
            }));
        }));
    }

    /**
     * Shows control points and the latest records from two chained requests. Control points with
     * active 0 are skipped, while rows without the field count as active. Temperature points show
     * their target range. The record button and the create button require the inventory
     * permission.
     */
    static void showControls(MaterialActivity a) {
        a.supplyClear("HACCP & Temperatur",
                "Kontrollpunkte, Messwerte und Maßnahmen");
        if (a.supplyCan("material.inventory.manage")) {
            Button create = a.supplyButton("Kontrollpunkt anlegen");
            create.setOnClickListener(view -> openControlPointDialog(a));
            a.supplyBody().addView(create, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
        }
        LinearLayout loading = loading(a, "Kontrollen werden geladen …");
        a.supplyApi().get("supply/controls", controls -> a.runOnUiThread(() -> {
            if (!controls.ok) {
                fail(a, loading, controls.message);
                return;
            }
            a.supplyApi().get("supply/control-records", records -> a.runOnUiThread(() -> {
                a.supplyBody().removeView(loading);
                if (!records.ok) {
                    a.supplyBody().addView(a.supplyError(records.message));
                    return;
                }
                JSONArray controlRows = controls.data.optJSONArray("items");
                if (controlRows != null) {
                    for (int i = 0; i < controlRows.length(); i++) {
                        JSONObject row = controlRows.optJSONObject(i);
                        if (row == null || row.optInt("active", 1) == 0)
                            continue;
                        LinearLayout card = a.supplyCard();
                        card.addView(a.supplyText(row.optString("name"), 16, MaterialTheme.NAVY, true));
                        String subtitle = controlTypeLabel(row.optString("control_type"));
                        if ("temperature".equals(row.optString("control_type"))) {
                            subtitle += " · Soll " + temp(row, "min_temperature_tenths")
                                    + " bis " + temp(row, "max_temperature_tenths");
                        }
                        card.addView(a.supplyText(subtitle, 12, MaterialTheme.MUTED, false));
                        if (a.supplyCan("material.inventory.manage")) {
                            Button record = a.supplyButton("Kontrolle dokumentieren");
                            record.setOnClickListener(view -> openControlRecordDialog(a, row));
                            card.addView(record, new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44)));
                        }
                        a.supplyBody().addView(card);
                    }
                }
                JSONArray recordRows = records.data.optJSONArray("items");
                a.supplyBody().addView(a.supplyText("Letzte Kontrollen", 18, MaterialTheme.NAVY, true));
                if (recordRows != null) {
                    // Only the first 50 records are rendered, however many the server returns.
                    for (int i = 0; i < Math.min(recordRows.length(), 50); i++) {
                        JSONObject row = recordRows.optJSONObject(i);
                        if (row == null)
                            continue;
                        // The temperature part is left empty when no value was measured, so a
                        // HACCP record shows its check time, an empty middle segment and the
                        // measure text.
                        a.supplyBody().addView(card(a, row.optString("control_name")
                                        + " · " + controlStatusLabel(row.optString("status")),
                                row.optString("checked_at") + " · "
                                        + (row.isNull("measured_temperature_tenths")
                                        ? "" : temp(row, "measured_temperature_tenths"))
                                        + " · " + row.optString("measure_text")));
                    }
                }
            }));
        }));
    }

    /**
     * Creates a control point. The location list starts with "Ohne Lagerbezug" at id 0 and is not
     * filtered by active state. Spinner position 0 sends temperature and anything else sends
     * haccp. Min and max go as raw text, for example "2,0", and are sent for HACCP points as well.
     */
    private static void openControlPointDialog(MaterialActivity a) {
        a.supplyApi().get("locations/list", locations -> a.runOnUiThread(() -> {
            if (!locations.ok) {
                a.toast(locations.message);
                return;
            }
            ArrayList<Choice> locationChoices = new ArrayList<>();
            locationChoices.add(new Choice(0, "Ohne Lagerbezug", json()));
            locationChoices.addAll(choices(locations.data.optJSONArray("items"),
                    "name", "location_code"));
            LinearLayout box = dialogBox(a);
            EditText name = a.supplyInput("Kontrollpunkt");
            Spinner location = spinner(a, locationChoices);
            Spinner type = new Spinner(a);
            type.setAdapter(new ArrayAdapter<>(a,
                    android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"Temperatur", "HACCP"}));
            EditText min = a.supplyInput("2,0");
            EditText max = a.supplyInput("7,0");
            EditText instructions = a.supplyInput("Prüfanweisung");
            label(a, box, "Name", name);
            label(a, box, "Lager", location);
            label(a, box, "Art", type);
            label(a, box, "Min. °C", min);
            label(a, box, "Max. °C", max);
            label(a, box, "Prüfanweisung", instructions);
            AlertDialog dialog = new AlertDialog.Builder(a)
                    .setTitle("Kontrollpunkt")
                    .setView(scroll(a, box))
                    .setNegativeButton("Abbrechen", null)
                    .setPositiveButton("Speichern", null)
                    .create();
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (name.getText().toString().trim().isEmpty()) {
                    a.toast("Name ist erforderlich.");
                    return;
                }
                Choice selectedLocation = (Choice) location.getSelectedItem();
                JSONObject body = json();
                put(body, "name", name.getText().toString().trim());
                put(body, "location_id", selectedLocation.id);
                put(body, "control_type", type.getSelectedItemPosition() == 0
                        ? "temperature" : "haccp");
                put(body, "min_temperature", min.getText().toString().trim());
                put(body, "max_temperature", max.getText().toString().trim());
                put(body, "instructions", instructions.getText().toString().trim());
                a.supplyApi().post("supply/controls/save", body, result -> a.runOnUiThread(() -> {
                    if (!result.ok) {
                        a.toast(result.message);
                        return;
                    }
                    dialog.dismiss();
                    showControls(a);
                }));
            }));
            dialog.show();
        }));
    }

    /**
     * Records a measurement for one control point. A temperature point shows the temperature field
     * and any other point shows the result spinner, but both values are always sent. For a
     * temperature point the hidden spinner stays at position 0, so result is "ok". For other
     * points the temperature is empty text.
     */
    private static void openControlRecordDialog(MaterialActivity a, JSONObject controlRow) {
        LinearLayout box = dialogBox(a);
        EditText temperature = a.supplyInput("z. B. 4,2");
        EditText measure = a.supplyInput("Maßnahme bei Abweichung");
        EditText note = a.supplyInput("Notiz");
        Spinner result = new Spinner(a);
        result.setAdapter(new ArrayAdapter<>(a,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"In Ordnung", "Abweichung", "Nicht anwendbar"}));
        if ("temperature".equals(controlRow.optString("control_type")))
            label(a, box, "Messwert °C", temperature);
        else
            label(a, box, "Ergebnis", result);
        label(a, box, "Maßnahme", measure);
        label(a, box, "Notiz", note);
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(controlRow.optString("name"))
                .setView(box)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Speichern", null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            JSONObject body = json();
            put(body, "measured_temperature", temperature.getText().toString().trim());
            // Positions map to codes: 1 to deviation, 2 to not_applicable, and everything else,
            // including 0, to ok.
            put(body, "result", result.getSelectedItemPosition() == 1
                    ? "deviation" : result.getSelectedItemPosition() == 2
                    ? "not_applicable" : "ok");
            put(body, "measure_text", measure.getText().toString().trim());
            put(body, "note", note.getText().toString().trim());
            a.supplyApi().post("supply/controls/" + controlRow.optInt("id")
                    + "/record", body, saved -> a.runOnUiThread(() -> {
                if (!saved.ok) {
                    a.toast(saved.message);
                    return;
                }
                dialog.dismiss();
                showControls(a);
            }));
        }));
        dialog.show();
    }

    /**
     * Summary report, checked again for the export permission so a direct call without it shows an
     * error and sends no request. The summary cards come first, then detail lists with display
     * caps: stock details 100, deviations 50, price history 50, movements 80. Open orders and the
     * supplier comparison are listed in full.
     */
    static void showReports(MaterialActivity a) {
        a.supplyClear("Auswertungen",
                "Bestand, Wert, Einkauf, MHD und Abweichungen");
        if (!a.supplyCan("material.export")) {
            a.supplyBody().addView(a.supplyError(
                    "Für Auswertungen fehlt die Berechtigung."));
            return;
        }
        LinearLayout loading = loading(a, "Auswertung wird geladen …");
        a.supplyApi().get("supply/reports", result -> a.runOnUiThread(() -> {
            a.supplyBody().removeView(loading);
            if (!result.ok) {
                a.supplyBody().addView(a.supplyError(result.message));
                return;
            }
            JSONObject stock = result.data.optJSONObject("stock");
            JSONObject lots = result.data.optJSONObject("lot_stock");
            JSONArray details = result.data.optJSONArray("stock_details");
            JSONArray openOrders = result.data.optJSONArray("open_orders");
            // low_stock sits inside an optional warnings object, and a missing object or array
            // counts as zero in the card below.
            JSONArray low = result.data.optJSONObject("warnings") == null
                    ? null : result.data.optJSONObject("warnings").optJSONArray("low_stock");
            // The number of stock positions is the length of stock_details, not a separate field,
            // and is 0 when the array is missing.
            a.supplyBody().addView(card(a, "Bestandspositionen",
                    String.valueOf(details == null ? 0 : details.length())));
            if (stock != null) {
                a.supplyBody().addView(card(a, "Bestandswert",
                        money(stock.optLong("value_cents"), "EUR")));
            }
            if (lots != null) {
                a.supplyBody().addView(card(a, "Abgelaufene Chargen",
                        String.valueOf(lots.optInt("expired_lots"))));
                a.supplyBody().addView(card(a, "MHD ≤ 7 Tage",
                        String.valueOf(lots.optInt("expiring_7d"))));
            }
            a.supplyBody().addView(card(a, "Mindestbestand unterschritten",
                    String.valueOf(low == null ? 0 : low.length())));
            a.supplyBody().addView(card(a, "Offene Bestellpositionen",
                    String.valueOf(openOrders == null ? 0 : openOrders.length())));
            if (details != null && details.length() > 0) {
                a.supplyBody().addView(a.supplyText("Artikelbestände", 18, MaterialTheme.NAVY, true));
                for (int i = 0; i < Math.min(details.length(), 100); i++) {
                    JSONObject row = details.optJSONObject(i);
                    if (row == null) continue;
                    a.supplyBody().addView(card(a, row.optString("item_name") + " · "
                                    + row.optString("location_name"),
                            "Bestand "
                                    + row.optInt("quantity") + " " + row.optString("unit")
                                    + " · verfügbar " + row.optInt("available_quantity")
                                    + " · Wert " + money(row.optLong("stock_value_cents"), "EUR")));
                }
            }
            if (openOrders != null && openOrders.length() > 0) {
                a.supplyBody().addView(a.supplyText("Offene Bestellmengen", 18, MaterialTheme.NAVY, true));
                for (int i = 0; i < openOrders.length(); i++) {
                    JSONObject row = openOrders.optJSONObject(i);
                    if (row == null) continue;
                    a.supplyBody().addView(card(a, row.optString("order_number") + " · "
                            + row.optString("supplier_name"),
                            row.optString("item_name_snapshot")
                                    + " · offen " + row.optInt("open_base_quantity")
                                    + " " + row.optString("base_unit")
                                    + " · erwartet " + date(row.optString("expected_date"))));
                }
            }
            JSONArray suppliers = result.data.optJSONArray("suppliers");
            if (suppliers != null && suppliers.length() > 0) {
                a.supplyBody().addView(a.supplyText("Lieferantenvergleich", 18,
                        MaterialTheme.NAVY, true));
                for (int i = 0; i < suppliers.length(); i++) {
                    JSONObject row = suppliers.optJSONObject(i);
                    if (row == null)
                        continue;
                    a.supplyBody().addView(card(a, row.optString("supplier_name"),
                            row.optInt("receipts") + " Wareneingänge · "
                                    + money(row.optLong("purchase_value_cents"), "EUR")));
                }
            }
            JSONArray variances = result.data.optJSONArray("purchase_deviations");
            if (variances != null && variances.length() > 0) {
                a.supplyBody().addView(a.supplyText("Bestellabweichungen", 18,
                        MaterialTheme.NAVY, true));
                for (int i = 0; i < Math.min(variances.length(), 50); i++) {
                    JSONObject row = variances.optJSONObject(i);
                    if (row == null)
                        continue;
                    // The two known deviation codes get German labels, and other codes are shown
                    // raw.
                    String deviationType = row.optString("deviation_type");
                    if ("short_delivery".equals(deviationType))
                        deviationType = "Minderlieferung";
                    else if ("overdelivery".equals(deviationType))
                        deviationType = "Überlieferung";
                    a.supplyBody().addView(card(a, deviationType + " · "
                                    + row.optString("order_number"),
                            row.optString("item_name_snapshot") + " · "
                                    + row.optString("reason")));
                }
            }
            JSONArray prices = result.data.optJSONArray("price_history");
            if (prices != null && prices.length() > 0) {
                a.supplyBody().addView(a.supplyText("Einkaufspreisverlauf", 18,
                        MaterialTheme.NAVY, true));
                for (int i = 0; i < Math.min(prices.length(), 50); i++) {
                    JSONObject row = prices.optJSONObject(i);
                    if (row == null)
                        continue;
                    a.supplyBody().addView(card(a, row.optString("item_name_snapshot")
                                    + " · " + row.optString("supplier_name"),
                            row.optString("package_name_snapshot") + " · "
                                    + money(row.optLong("purchase_price_cents"), "EUR")
                                    + " · " + row.optString("received_at")));
                }
            }
            JSONArray movements = result.data.optJSONArray("movements");
            if (movements != null && movements.length() > 0) {
                a.supplyBody().addView(a.supplyText("Warenbewegungen", 18,
                        MaterialTheme.NAVY, true));
                for (int i = 0; i < Math.min(movements.length(), 80); i++) {
                    JSONObject row = movements.optJSONObject(i);
                    if (row == null)
                        continue;
                    // The quantity is read as a string, so the server's own number format is shown
                    // as delivered, for example with decimals.
                    a.supplyBody().addView(card(a, row.optString("item_name") + " · "
                                    + movementLabel(row.optString("movement_type")),
                            row.optString("quantity") + " "
                                    + row.optString("unit") + " · "
                                    + row.optString("created_at")));
                }
            }
        }));
    }

    /**
     * Standard info card: a bold navy title and a muted detail line, where a null or empty detail
     * adds no second line.
     */
    private static View card(MaterialActivity a, String title, String detail) {
        LinearLayout card = a.supplyCard();
        card.addView(a.supplyText(title, 15, MaterialTheme.NAVY, true));
        if (detail != null && !detail.isEmpty())
            card.addView(a.supplyText(detail, 12, MaterialTheme.MUTED, false));
        return card;
    }

    /**
     * Lists storage locations with their storage type, target temperature and address. Every card
     * has edit and delete buttons. Deletion first asks the server whether the location can be
     * removed.
     */
    static void showLocations(MaterialActivity a) {
        a.supplyClear("Lager",
                "Lagerstammdaten, Anschrift, Lagerart und Temperaturbereich");
        Button create = a.supplyButton("Neues Lager");
        create.setOnClickListener(view -> editLocationDialog(a, null));
        a.supplyBody().addView(create, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(50)));
        LinearLayout loading = loading(a, "Lager werden geladen …");
        a.supplyApi().get("locations/list", result -> a.runOnUiThread(() -> {
            a.supplyBody().removeView(loading);
            if (!result.ok) {
                a.supplyBody().addView(a.supplyError(result.message));
                return;
            }
            JSONArray rows = result.data.optJSONArray("items");
            if (rows == null || rows.length() == 0) {
                a.supplyBody().addView(card(a, "Keine Lager", "Legen Sie das erste Lager an."));
                return;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null)
                    continue;
                LinearLayout card = a.supplyCard();
                card.addView(a.supplyText(row.optString("name") + " · "
                        + row.optString("location_code"), 16, MaterialTheme.NAVY, true));
                // A missing storage condition defaults to ambient, and any code other than
                // chilled, frozen or other also shows as the normal area.
                String condition = row.optString("storage_condition", "ambient");
                String subtitle = "chilled".equals(condition) ? "Kühlbereich"
                        : "frozen".equals(condition) ? "Tiefkühlbereich"
                        : "other".equals(condition) ? "Sonstiger Bereich" : "Normalbereich";
                // The range appears when at least one bound is set. A missing bound renders as a
                // dash, for example "Soll – bis 7,0 °C".
                if (!row.isNull("temperature_min_tenths")
                        || !row.isNull("temperature_max_tenths")) {
                    subtitle += " · Soll "
                            + temp(row, "temperature_min_tenths")
                            + " bis " + temp(row, "temperature_max_tenths");
                }
                String place = (row.optString("postal_code")
                        + " " + row.optString("city")).trim();
                // Street and place are joined with a middle dot, and the regex removes a dangling
                // separator at either end. With an empty street and "12345 Ort", the result is
                // "12345 Ort". With both parts empty, the lone " · " matches the leading
                // alternative and the address becomes empty.
                String address = row.optString("street")
                        + " \u00b7 " + place;
                address = address.replaceAll("(^ \u00b7 | \u00b7 $)", "");
                subtitle += address.isEmpty() ? "" : " \u00b7 " + address;
                card.addView(a.supplyText(subtitle, 12, MaterialTheme.MUTED, false));
                Button edit = a.supplySecondaryButton("Bearbeiten");
                edit.setOnClickListener(view -> editLocationDialog(a, row));
                card.addView(edit, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44)));
                Button remove = a.supplySecondaryButton("Löschen");
                int id = row.optInt("id");
                remove.setOnClickListener(view -> confirmLocationRemoval(a, id,
                        row.optString("name")));
                card.addView(remove, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44)));
                a.supplyBody().addView(card);
            }
        }));
    }

    /**
     * Create and edit form for a location. It first loads all locations so a parent can be chosen,
     * and excludes the edited location itself so it cannot be its own parent. In edit mode the
     * fields are filled, temperatures converted from tenths, so -185 becomes "-18,5". A new
     * location sends id 0 and defaults to country DE and active.
     */
    private static void editLocationDialog(MaterialActivity a, JSONObject location) {
        a.supplyApi().get("locations/list", result -> a.runOnUiThread(() -> {
            if (!result.ok) {
                a.toast(result.message);
                return;
            }
            JSONArray rows = result.data.optJSONArray("items");
            LinearLayout box = dialogBox(a);
            EditText name = a.supplyInput("Lagername");
            EditText code = a.supplyInput("Lagercode");
            EditText min = a.supplyInput("Temperatur min. °C");
            EditText max = a.supplyInput("Temperatur max. °C");
            EditText street = a.supplyInput("Straße / Hausnummer");
            EditText postalCode = a.supplyInput("PLZ");
            EditText city = a.supplyInput("Ort");
            EditText country = a.supplyInput("Land");
            EditText contact = a.supplyInput("Ansprechpartner");
            EditText email = a.supplyInput("E-Mail");
            EditText phone = a.supplyInput("Telefon");
            EditText barcode = a.supplyInput("Strichcode");
            EditText description = a.supplyInput("Beschreibung");
            Spinner condition = new Spinner(a);
            condition.setAdapter(new ArrayAdapter<>(a,
                    android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"Normalbereich", "Kühlbereich",
                            "Tiefkühlbereich", "Sonstiger Bereich"}));
            ArrayList<Choice> parentChoices = new ArrayList<>();
            parentChoices.add(new Choice(0, "Kein übergeordnetes Lager", json()));
            for (Choice choice : choices(rows, "name", "location_code")) {
                if (location == null || choice.id != location.optInt("id"))
                    parentChoices.add(choice);
            }
            Spinner parent = spinner(a, parentChoices);
            CheckBox active = new CheckBox(a);
            active.setText("Lager aktiv");
            active.setChecked(location == null || location.optInt("active", 1) == 1);
            if (location != null) {
                name.setText(location.optString("name"));
                code.setText(location.optString("location_code"));
                String currentCondition = location.optString("storage_condition", "ambient");
                // The index order here must match the label array above and the mapping used on
                // save, so chilled is 1, frozen 2, other 3, and everything else 0.
                condition.setSelection("chilled".equals(currentCondition) ? 1
                        : "frozen".equals(currentCondition) ? 2
                        : "other".equals(currentCondition) ? 3 : 0);
                if (!location.isNull("temperature_min_tenths"))
                    min.setText(String.format(Locale.GERMANY, "%.1f",
                            location.optInt("temperature_min_tenths") / 10d));
                if (!location.isNull("temperature_max_tenths"))
                    max.setText(String.format(Locale.GERMANY, "%.1f",
                            location.optInt("temperature_max_tenths") / 10d));
                street.setText(location.optString("street"));
                postalCode.setText(location.optString("postal_code"));
                city.setText(location.optString("city"));
                country.setText(location.optString("country_code", "DE"));
                contact.setText(location.optString("contact_name"));
                email.setText(location.optString("contact_email"));
                phone.setText(location.optString("contact_phone"));
                barcode.setText(location.optString("barcode"));
                description.setText(location.optString("description"));
                for (int i = 0; i < parentChoices.size(); i++) {
                    if (parentChoices.get(i).id == location.optInt("parent_id"))
                        parent.setSelection(i);
                }
            } else {
                country.setText("DE");
            }
            label(a, box, "Lagername", name);
            label(a, box, "Lagercode", code);
            label(a, box, "Übergeordnetes Lager", parent);
            label(a, box, "Lagerart", condition);
            label(a, box, "Temperatur min. °C", min);
            label(a, box, "Temperatur max. °C", max);
            label(a, box, "Straße / Hausnummer", street);
            label(a, box, "PLZ", postalCode);
            label(a, box, "Ort", city);
            label(a, box, "Land", country);
            label(a, box, "Ansprechpartner", contact);
            label(a, box, "E-Mail", email);
            label(a, box, "Telefon", phone);
            label(a, box, "Strichcode", barcode);
            label(a, box, "Beschreibung", description);
            box.addView(active);
            AlertDialog dialog = new AlertDialog.Builder(a)
                    .setTitle(location == null ? "Lager anlegen" : "Lager bearbeiten")
                    .setView(scroll(a, box))
                    .setNegativeButton("Abbrechen", null)
                    .setPositiveButton("Speichern", null)
                    .create();
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (name.getText().toString().trim().isEmpty()
                        || code.getText().toString().trim().isEmpty()) {
                    a.toast("Lagername und Lagercode sind erforderlich.");
                    return;
                }
                // The parent spinner always contains the "Kein übergeordnetes Lager" entry at id
                // 0, so a selection always exists.
                Choice selectedParent = (Choice) parent.getSelectedItem();
                JSONObject body = json();
                put(body, "id", location == null ? 0 : location.optInt("id"));
                put(body, "name", name.getText().toString().trim());
                put(body, "location_code", code.getText().toString().trim());
                put(body, "parent_id", selectedParent.id);
                // Maps the spinner position back to the storage code in the same order used when
                // filling the form.
                put(body, "storage_condition", condition.getSelectedItemPosition() == 1
                        ? "chilled" : condition.getSelectedItemPosition() == 2
                        ? "frozen" : condition.getSelectedItemPosition() == 3
                        ? "other" : "ambient");
                put(body, "temperature_min", min.getText().toString().trim());
                put(body, "temperature_max", max.getText().toString().trim());
                put(body, "street", street.getText().toString().trim());
                put(body, "postal_code", postalCode.getText().toString().trim());
                put(body, "city", city.getText().toString().trim());
                put(body, "country_code", country.getText().toString().trim());
                put(body, "contact_name", contact.getText().toString().trim());
                put(body, "contact_email", email.getText().toString().trim());
                put(body, "contact_phone", phone.getText().toString().trim());
                put(body, "barcode", barcode.getText().toString().trim());
                put(body, "description", description.getText().toString().trim());
                put(body, "active", active.isChecked());
                a.supplyApi().post("locations/save", body, saved -> a.runOnUiThread(() -> {
                    if (!saved.ok) {
                        a.toast(saved.message);
                        return;
                    }
                    dialog.dismiss();
                    showLocations(a);
                }));
            }));
            dialog.show();
        }));
    }

    /**
     * Deletes a location only when the lifecycle endpoint reports it deletable. Otherwise only the
     * first reason, if any, is shown in a toast and no confirmation appears. A successful delete
     * rebuilds the location list.
     */
    private static void confirmLocationRemoval(MaterialActivity a, int id, String name) {
        a.supplyApi().get("locations/" + id + "/lifecycle", status -> a.runOnUiThread(() -> {
            if (!status.ok) {
                a.toast(status.message);
                return;
            }
            if (!status.data.optBoolean("deletable")) {
                JSONArray reasons = status.data.optJSONArray("reasons");
                a.toast("Löschen nicht möglich"
                        + (reasons != null && reasons.length() > 0 ? ": " + reasons.optString(0)
                        : "."));
                return;
            }
            new AlertDialog.Builder(a).setTitle("Lager löschen")
                    .setMessage(name + " wirklich dauerhaft löschen?")
                    .setNegativeButton("Abbrechen", null)
                    .setPositiveButton("Löschen", (dialog, which) -> a.supplyApi().post("locations/" + id + "/delete",
                            json(), result -> a.runOnUiThread(() -> {
                                if (!result.ok)
                                    a.toast(result.message);
                                else
                                    showLocations(a);
                            }))).show();
        }));
    }

    /**
     * Spinner entry used throughout this class. id is the server id, or 0 for synthetic options
     * such as the base unit, FEFO or "no parent". label is what the ArrayAdapter shows through
     * toString. row is the source JSON that dialogs filter on, for example by item_id or active.
     */
    static final class Choice {
        final int id;
        final String label;
        final JSONObject row;

        Choice(int id, String label, JSONObject row) {
            this.id = id;
            this.label = label;
            this.row = row;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
