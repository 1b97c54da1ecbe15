/*
 * Builds two item screens: a global catalog lookup and the tenant's own item list. A lookup sends
 * a trimmed barcode to "catalog/lookup" and shows the product with an adopt button. Adopting
 * checks permission and barcode, loads "items/list" to reject a barcode already in use, then posts
 * a new consumable item to "items/save" and opens the active item list. The item list loads
 * "items/list" once and re-renders locally on every search keystroke, filtering by mode (0 active,
 * 1 archived, 2 all) and grouping items into collapsible category panels. Archive, reactivate and
 * delete actions rebuild the list in the same mode once they finish.
 */
package de.tornera.material;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaterialItemCatalogScreens {

    private MaterialItemCatalogScreens() {
    }

    static void showGlobalCatalog(MaterialActivity activity) {
        activity.itemUiClear("Globaler Getränkekatalog", "EAN / GTIN nachschlagen und als eigenen Artikel übernehmen");
        EditText code = activity.itemUiInput("EAN / GTIN / Barcode");
        activity.itemUiBody().addView(code, new LinearLayout.LayoutParams(-1, activity.dp(48)));

        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        activity.itemUiBody().addView(result);

        Button search = activity.itemUiButton("Im Katalog suchen");
        // The field is read at click time, so whatever is typed when the button is pressed is what
        // gets looked up.
        search.setOnClickListener(v -> lookupGlobalCatalog(activity, code.getText().toString(), result));
        activity.itemUiBody().addView(search, new LinearLayout.LayoutParams(-1, activity.dp(48)));

        Button scan = activity.itemUiSecondaryButton("Barcode scannen");
        // Each scanned code is written into the field and looked up on the UI thread, replacing
        // the previous result.
        scan.setOnClickListener(v -> activity.startContinuousScan("Getränk scannen", scanned -> activity.runOnUiThread(() -> {
            code.setText(scanned);
            lookupGlobalCatalog(activity, scanned, result);
        }), null));
        activity.itemUiBody().addView(scan, new LinearLayout.LayoutParams(-1, activity.dp(46)));

        activity.itemUiBody().addView(activity.supplySmallText(
            "Der globale Katalog dient als Vorlage. Erst mit „Als Artikel übernehmen“ wird ein eigener Mandantenartikel angelegt."
        ));
    }

    /**
     * Null or blank input shows an error without sending a request. Every call and every response
     * clears the result area first, so only one outcome is shown at a time.
     */
    private static void lookupGlobalCatalog(MaterialActivity activity, String rawCode, LinearLayout result) {
        String normalized = rawCode == null ? "" : rawCode.trim();
        result.removeAllViews();
        if (normalized.isEmpty()) {
            result.addView(activity.itemUiError("Bitte EAN, GTIN oder Barcode eingeben."));
            return;
        }
        JSONObject query = new JSONObject();
        // JSONObject.put fails only for a null key or a non-finite number, and neither can occur
        // with this constant key and string value.
        try { query.put("code", normalized); } catch (Exception ignored) { /* fixed key */ }
        LinearLayout loading = activity.itemUiCard();
        loading.addView(activity.itemUiText("Katalog wird durchsucht …", 14, MaterialTheme.MUTED, false));
        result.addView(loading);
        // The response data object is itself the product; the loading card is removed before
        // either the error or the product card is added.
        activity.itemUiApi().get("catalog/lookup", query, response -> activity.runOnUiThread(() -> {
            result.removeAllViews();
            if (!response.ok) {
                result.addView(activity.itemUiError(response.message));
                return;
            }
            JSONObject product = response.data;
            LinearLayout card = activity.itemUiCard();
            card.addView(activity.itemUiText(product.optString("label", "Katalogprodukt"), 17, MaterialTheme.NAVY, true));
            String details = "EAN/GTIN: " + product.optString("barcode");
            // optString returns "" for absent keys, so only filled fields add a line; a product
            // with only a brand reads "EAN/GTIN: …\nMarke: …".
            if (!product.optString("brand_name").isEmpty()) details += "\nMarke: " + product.optString("brand_name");
            if (!product.optString("manufacturer_name").isEmpty()) details += "\nHersteller: " + product.optString("manufacturer_name");
            if (!product.optString("category_name").isEmpty()) details += "\nKategorie: " + product.optString("category_name");
            if (!product.optString("package_label").isEmpty()) details += "\nGebinde: " + product.optString("package_label");
            if (!product.optString("sale_unit_label").isEmpty()) details += "\nVerkaufseinheit: " + product.optString("sale_unit_label");
            card.addView(activity.itemUiText(details, 12, MaterialTheme.MUTED, false));
            Button adopt = activity.itemUiButton("Als Artikel übernehmen");
            adopt.setOnClickListener(v -> adoptGlobalCatalogProduct(activity, product));
            card.addView(adopt, new LinearLayout.LayoutParams(-1, activity.dp(46)));
            result.addView(card);
        }));
    }

    /**
     * Adoption stops with a toast when the user lacks the manage permission or the product has no
     * usable barcode; otherwise it continues through two chained requests.
     */
    private static void adoptGlobalCatalogProduct(MaterialActivity activity, JSONObject product) {
        if (!activity.supplyCan("material.items.manage")) {
            activity.toast("Für die Artikelübernahme fehlt die Berechtigung.");
            return;
        }
        // The empty default makes a missing barcode hit the check below.
        String barcode = product.optString("barcode", "").trim();
        if (barcode.isEmpty()) {
            activity.toast("Katalogprodukt besitzt keinen verwendbaren Barcode.");
            return;
        }
        // The whole item list is fetched so duplicates can be found on the client by an exact
        // string match against each stored barcode.
        activity.itemUiApi().get("items/list", response -> activity.runOnUiThread(() -> {
            if (!response.ok) {
                activity.toast(response.message);
                return;
            }
            JSONArray items = response.data.optJSONArray("items");
            for (int i = 0; i < (items == null ? 0 : items.length()); i++) {
                JSONObject existing = items.optJSONObject(i);
                if (existing != null && barcode.equals(existing.optString("barcode"))) {
                    activity.toast("Dieser Barcode ist bereits als eigener Artikel vorhanden.");
                    // Mode 2 lists both active and archived items, so the existing item is visible
                    // even if it is archived.
                    showItems(activity, 2);
                    return;
                }
            }
            JSONObject item = new JSONObject();
            try {
                // The name falls back from variant_name to label and finally to "Getränkeartikel";
                // the manufacturer falls back from brand_name to manufacturer_name and may stay
                // empty.
                String name = product.optString("variant_name").trim();
                if (name.isEmpty()) name = product.optString("label", "Getränkeartikel").trim();
                String manufacturer = product.optString("brand_name").trim();
                if (manufacturer.isEmpty()) manufacturer = product.optString("manufacturer_name").trim();
                // For family "Cola" and package "6 x 0,5 l" this builds "Aus globalem
                // Produktkatalog übernommen · Cola · 6 x 0,5 l".
                String description = "Aus globalem Produktkatalog übernommen";
                if (!product.optString("family_name").isEmpty()) {
                    description += " · " + product.optString("family_name");
                }
                if (!product.optString("package_label").isEmpty()) {
                    description += " · " + product.optString("package_label");
                }
                item.put("id", 0);
                item.put("name", name);
                // The SKU is derived from the barcode, e.g. barcode 4001234567890 gives
                // "GTIN-4001234567890".
                item.put("sku", "GTIN-" + barcode);
                item.put("item_type", "consumable");
                item.put("category_id", 0);
                item.put("unit", "Stück");
                item.put("unit_dimension", "piece");
                item.put("barcode", barcode);
                item.put("manufacturer", manufacturer);
                item.put("model", product.optString("variant_name"));
                item.put("default_min_stock", 0);
                item.put("default_reorder_quantity", 0);
                item.put("description", description);
                item.put("requires_signature", false);
            } catch (Exception ignored) { /* fixed fields */ }
            activity.itemUiApi().post("items/save", item, saveResponse -> activity.runOnUiThread(() -> {
                if (!saveResponse.ok) {
                    activity.toast(saveResponse.message);
                    return;
                }
                activity.toast("Katalogprodukt wurde als eigener Artikel übernommen.");
                // Mode 0 shows active items, which is where the newly saved item is listed.
                showItems(activity, 0);
            }));
        }));
    }

    /**
     * Mode 1 shows archived items, 2 shows all items, and any other value shows active items,
     * matching the subtitle. Each tab rebuilds the entire screen, which also clears the search
     * field.
     */
    static void showItems(MaterialActivity activity, int mode) {
        activity.itemUiClear("Artikel & Inventar", mode == 1 ? "Archivierte Artikel" : mode == 2 ? "Aktive und archivierte Artikel" : "Aktive Artikel");
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        Button active = activity.itemUiSecondaryButton("Aktiv");
        Button archived = activity.itemUiSecondaryButton("Archiviert");
        Button all = activity.itemUiSecondaryButton("Alle");
        active.setOnClickListener(v -> showItems(activity, 0));
        archived.setOnClickListener(v -> showItems(activity, 1));
        all.setOnClickListener(v -> showItems(activity, 2));
        tabs.addView(active, new LinearLayout.LayoutParams(0, activity.dp(42), 1));
        tabs.addView(archived, new LinearLayout.LayoutParams(0, activity.dp(42), 1));
        tabs.addView(all, new LinearLayout.LayoutParams(0, activity.dp(42), 1));
        activity.itemUiBody().addView(tabs);

        EditText search = activity.itemUiInput("Artikel suchen …");
        activity.itemUiBody().addView(search, new LinearLayout.LayoutParams(-1, activity.dp(46)));
        LinearLayout groups = new LinearLayout(activity);
        groups.setOrientation(LinearLayout.VERTICAL);
        activity.itemUiBody().addView(groups);

        LinearLayout loading = activity.itemUiCard();
        loading.addView(activity.itemUiText("Artikel werden geladen …", 14, MaterialTheme.MUTED, false));
        groups.addView(loading);
        // The list is requested only once per screen build; searching filters this cached array
        // and never sends a new request.
        activity.itemUiApi().get("items/list", response -> activity.runOnUiThread(() -> {
            groups.removeAllViews();
            if (!response.ok) {
                groups.addView(activity.itemUiError(response.message));
                return;
            }
            JSONArray items = response.data.optJSONArray("items");
            // The text is read on each run, so anything typed before the response arrives is
            // already applied by the first render below.
            Runnable render = () -> renderItemGroups(activity, groups, items, mode, search.getText().toString());
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) { render.run(); }
                public void afterTextChanged(Editable s) {}
            });
            render.run();
        }));
    }

    /**
     * Filters the items by mode and search text, groups them by category, and renders a header
     * button with a collapsible panel of item cards for each group.
     */
    private static void renderItemGroups(MaterialActivity activity, LinearLayout container, JSONArray items, int mode, String rawQuery) {
        container.removeAllViews();
        // Query and searchable text are both lowercased with the German locale, so the match
        // ignores case.
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.GERMANY);
        LinkedHashMap<String, ArrayList<JSONObject>> byCategory = new LinkedHashMap<>();
        for (int i = 0; i < (items == null ? 0 : items.length()); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // A missing "active" field counts as active, and any non-zero value does too; mode 2
            // skips neither check.
            boolean active = item.optInt("active", 1) != 0;
            if (mode == 0 && !active) continue;
            if (mode == 1 && active) continue;
            // The query matches any substring of name, SKU, category, manufacturer and model
            // joined by spaces, so "cola" finds an item whose SKU or category contains it.
            String text = (item.optString("name") + " " + item.optString("sku") + " "
                + item.optString("category_name") + " " + item.optString("manufacturer") + " "
                + item.optString("model")).toLowerCase(Locale.GERMANY);
            if (!query.isEmpty() && !text.contains(query)) continue;
            String category = item.optString("category_name", "").trim();
            // Items with a blank or missing category are grouped under "Ohne Kategorie".
            if (category.isEmpty()) category = "Ohne Kategorie";
            byCategory.computeIfAbsent(category, ignored -> new ArrayList<>()).add(item);
        }
        if (byCategory.isEmpty()) {
            container.addView(activity.itemUiRowCard("Keine Artikel", query.isEmpty()
                ? "Für diesen Filter sind keine Artikel vorhanden."
                : "Keine Treffer für „" + rawQuery.trim() + "“."));
            return;
        }
        ArrayList<String> categories = new ArrayList<>(byCategory.keySet());
        // Categories are sorted without regard to case, while items inside a category keep the
        // order in which the server returned them.
        Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);
        for (String category : categories) {
            ArrayList<JSONObject> categoryItems = byCategory.get(category);
            if (categoryItems == null) continue;
            Button header = activity.itemUiSecondaryButton(category + " (" + categoryItems.size() + ")");
            header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            // Without a query every panel starts collapsed; with a query all panels open so the
            // matches are visible, and the arrow icon shows the same state.
            panel.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
            header.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                query.isEmpty() ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float, 0);
            header.setOnClickListener(v -> {
                // The click inverts the panel's current visibility, so the toggle also works for
                // panels that started open during a search.
                boolean visible = panel.getVisibility() != View.VISIBLE;
                panel.setVisibility(visible ? View.VISIBLE : View.GONE);
                header.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    visible ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float, 0);
            });
            container.addView(header, new LinearLayout.LayoutParams(-1, activity.dp(44)));
            for (JSONObject item : categoryItems) {
                int itemId = item.optInt("id");
                boolean active = item.optInt("active", 1) != 0;
                LinearLayout card = activity.itemUiCard();
                card.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
                card.addView(activity.itemUiText(
                    item.optString("name", "Artikel"),
                    16,
                    MaterialTheme.NAVY,
                    true
                ));
                card.addView(activity.itemUiText(
                    item.optString("sku") + " · " + MaterialLabels.itemTypeLabel(item.optString("item_type"))
                        + " · " + (active ? "Aktiv" : "Archiviert"),
                    11,
                    MaterialTheme.MUTED,
                    false
                ));
                // The stock line appears only when the minimum or the reorder quantity is
                // positive; e.g. 5 and 0 read "Mindestbestand 5".
                int stockMinimum = item.optInt("default_min_stock", 0);
                int reorderQuantity = item.optInt("default_reorder_quantity", 0);
                if (stockMinimum > 0 || reorderQuantity > 0) {
                    card.addView(activity.itemUiText(
                        "Mindestbestand " + stockMinimum
                            + (reorderQuantity > 0 ? " · Nachbestellung " + reorderQuantity : ""),
                        11,
                        MaterialTheme.MUTED,
                        false
                    ));
                }
                LinearLayout actions = new LinearLayout(activity);
                actions.setOrientation(LinearLayout.HORIZONTAL);
                Button edit = activity.itemUiSecondaryButton("Bearbeiten");
                edit.setOnClickListener(v -> activity.itemUiEditItemDialog(item));
                actions.addView(edit, new LinearLayout.LayoutParams(0, activity.dp(40), 1));
                Button more = activity.itemUiSecondaryButton("Mehr");
                more.setOnClickListener(v -> {
                    // Choice index 0 is archive or reactivate depending on the item's state, and
                    // index 1 is delete.
                    String[] choices = new String[]{
                        active ? "Archivieren" : "Reaktivieren",
                        "Löschen"
                    };
                    new AlertDialog.Builder(activity)
                        .setTitle(item.optString("name", "Artikel"))
                        .setItems(choices, (dialog, which) -> {
                            if (which == 0) {
                                String action = active ? "deactivate" : "activate";
                                // Posts an empty body to items/{id}/deactivate or
                                // items/{id}/activate; itemId comes from optInt, which gives 0
                                // when "id" is missing.
                                activity.itemUiApi().post("items/" + itemId + "/" + action, new JSONObject(), response -> activity.runOnUiThread(() -> {
                                    if (!response.ok) {
                                        activity.toast(response.message);
                                        return;
                                    }
                                    activity.toast(active ? "Artikel archiviert." : "Artikel reaktiviert.");
                                    // The screen is rebuilt in the same mode, so the changed item
                                    // moves into or out of the current filter.
                                    showItems(activity, mode);
                                }));
                            } else {
                                // Deletion is handed over together with the current mode.
                                activity.itemUiConfirmItemRemoval(itemId, item.optString("name", "Artikel"), mode);
                            }
                        })
                        .show();
                });
                actions.addView(more, new LinearLayout.LayoutParams(0, activity.dp(40), 1));
                card.addView(actions);
                panel.addView(card);
            }
            container.addView(panel);
        }
    }
}
