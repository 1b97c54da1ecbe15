/*
 * Provides category management: a list loaded from categories/list with an edit button per entry,
 * and a dialog that creates or updates a category through categories/save. show and edit both
 * check itemUiCanManageCategories first, and the dialog's save click checks it again. After a
 * successful save the dialog closes and show rebuilds the whole screen, which fetches the list
 * anew. An id of 0 in the saved data marks a new category.
 */
package de.tornera.material;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaterialCategoryScreens {
  private MaterialCategoryScreens() {}

  static void show(MaterialActivity activity) {
    if (!activity.itemUiCanManageCategories()) {
      activity.toast("Kategorienverwaltung ist für diesen Zugang nicht freigegeben.");
      return;
    }
    activity.itemUiClear("Materialkategorien",
        "Kategorien anlegen, bearbeiten und Aktivstatus festlegen");
    Button add = activity.itemUiButton("Neue Kategorie");
    // A null category makes edit open an empty dialog for a new entry.
    add.setOnClickListener(view -> edit(activity, null));
    activity.itemUiBody().addView(add, new LinearLayout.LayoutParams(-1, activity.dp(48)));
    Button toolsButton = activity.itemUiSecondaryButton("Weitere Bereiche");
    toolsButton.setOnClickListener(view -> activity.supplyMore());
    activity.itemUiBody().addView(toolsButton,
        new LinearLayout.LayoutParams(-1, activity.dp(44)));
    LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    list.addView(activity.supplySmallText("Kategorien werden geladen …"));
    activity.itemUiBody().addView(list);
    activity.itemUiApi().get("categories/list", result -> activity.runOnUiThread(() -> {
      // A list without a parent is no longer on screen, so the result is dropped together with
      // finishing or destroyed activities.
      if (activity.isFinishing() || activity.isDestroyed() || list.getParent() == null) return;
      // Removes the loading text before results or an error are added.
      list.removeAllViews();
      if (!result.ok) {
        list.addView(activity.itemUiError(result.message));
        return;
      }
      JSONArray items = result.data.optJSONArray("items");
      int visible = 0;
      // A missing items array counts as empty and leads to the placeholder card.
      for (int i = 0; i < (items == null ? 0 : items.length()); i++) {
        JSONObject category = items.optJSONObject(i);
        // Entries without a positive id are skipped and not counted in visible.
        if (category == null || category.optInt("id") <= 0) continue;
        visible++;
        // Accepts a boolean or a numeric flag: "active": 0 is not a boolean, so the fallback
        // optInt gives 0 and the entry is inactive; a missing field defaults to active.
        boolean active = category.optBoolean("active",
            category.optInt("active", 1) != 0);
        LinearLayout card = activity.itemUiCard();
        card.addView(activity.itemUiText(category.optString("name", "Kategorie"), 16,
            MaterialTheme.NAVY, true));
        card.addView(activity.supplySmallText(active ? "Aktiv" : "Inaktiv"));
        String description = category.optString("description", "");
        if (!description.trim().isEmpty())
          card.addView(activity.supplySmallText(description));
        Button change = activity.itemUiSecondaryButton("Bearbeiten");
        // The card's JSON object is passed on so the dialog can prefill name, description and
        // status.
        change.setOnClickListener(view -> edit(activity, category));
        card.addView(change, new LinearLayout.LayoutParams(-1, activity.dp(44)));
        list.addView(card);
      }
      if (visible == 0) list.addView(activity.itemUiRowCard("Keine Kategorien",
          "Mit „Neue Kategorie“ eine Kategorie anlegen."));
    }));
  }

  private static void edit(MaterialActivity activity, JSONObject category) {
    if (!activity.itemUiCanManageCategories()) {
      activity.toast("Kategorienverwaltung ist für diesen Zugang nicht freigegeben.");
      return;
    }
    // 0 marks a new category; the same id is sent with the save request.
    int id = category == null ? 0 : category.optInt("id");
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(14));
    EditText name = activity.itemUiInput("Kategoriename");
    name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(190) });
    EditText description = activity.itemUiInput("Beschreibung (optional)");
    description.setSingleLine(false);
    description.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    description.setMinLines(3);
    description.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
    CheckBox active = new CheckBox(activity);
    active.setText("Kategorie aktiv");
    // Uses the same active rule as the list; a new category starts checked.
    active.setChecked(category == null || category.optBoolean("active",
        category.optInt("active", 1) != 0));
    if (category != null) {
      name.setText(category.optString("name", ""));
      description.setText(category.optString("description", ""));
    }
    box.addView(activity.supplySmallText("Name"));
    box.addView(name, new LinearLayout.LayoutParams(-1, activity.dp(50)));
    box.addView(activity.supplySmallText("Beschreibung"));
    box.addView(description, new LinearLayout.LayoutParams(-1, -2));
    box.addView(active);
    ScrollView scroller = new ScrollView(activity);
    scroller.addView(box);
    // The positive button gets no listener here; the one set in the show listener replaces the
    // default auto-dismiss, so the dialog stays open on empty input or a failed save.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(category == null ? "Neue Kategorie" : "Kategorie bearbeiten")
        .setView(scroller)
        .setNegativeButton("Abbrechen", null)
        .setPositiveButton("Speichern", null)
        .create();
    // getButton only returns the buttons once the dialog has been shown, hence the listener is
    // installed on show.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(click -> {
          if (!activity.itemUiCanManageCategories()) {
            activity.toast("Kategorienverwaltung ist für diesen Zugang nicht freigegeben.");
            return;
          }
          String value = name.getText().toString().trim();
          if (value.isEmpty()) {
            name.setError("Bitte Kategoriename eingeben.");
            name.requestFocus();
            return;
          }
          // JSONObject.put declares a checked exception, which is caught so the click ends with a
          // message instead.
          JSONObject data = new JSONObject();
          try {
            data.put("id", id);
            data.put("name", value);
            data.put("description", description.getText().toString().trim());
            data.put("active", active.isChecked());
          } catch (Exception ex) {
            activity.toast("Kategorienangaben konnten nicht vorbereitet werden.");
            return;
          }
          // Buttons and cancelling are locked before the request, which stops a double submit and
          // closing the dialog mid-request.
          setPending(dialog, true);
          activity.itemUiApi().post("categories/save", data, result -> activity.runOnUiThread(() -> {
            // A result arriving after the activity or dialog is gone is ignored.
            if (activity.isFinishing() || activity.isDestroyed()
                || !dialog.isShowing()) return;
            if (!result.ok) {
              // On failure the dialog is unlocked so the user can correct the input and retry.
              setPending(dialog, false);
              activity.toast(result.message);
              return;
            }
            dialog.dismiss();
            activity.toast(id == 0 ? "Kategorie angelegt." : "Kategorie aktualisiert.");
            // Rebuilding the screen reloads the list so it shows the saved state.
            show(activity);
          }));
        }));
    dialog.show();
  }

  /**
   * pending true disables both buttons and blocks back and outside taps; false restores all four.
   */
  private static void setPending(AlertDialog dialog, boolean pending) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!pending);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!pending);
    dialog.setCancelable(!pending);
    dialog.setCanceledOnTouchOutside(!pending);
  }
}
