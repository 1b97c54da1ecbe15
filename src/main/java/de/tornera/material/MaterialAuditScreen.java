/*
 * Builds a read-only history screen that lists either audit events or stock movements, chosen by
 * one boolean at construction. The constructor clears the activity body and adds a status text, a
 * reload button and a row container; show or showMovements then calls load. load checks the view
 * generation, the session version and both permissions before the asynchronous fetch, and checks
 * them again when the answer arrives. It validates every returned row before drawing any, then
 * renders one card per row. The busy flag keeps a second load from starting while a request is
 * outstanding.
 */
package de.tornera.material;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Read-only chronology for inventory changes and stock movements. */
final class MaterialAuditScreen {
  final MaterialActivity activity;
  final MaterialApi api;
  /**
   * Session version captured at construction; load compares it before and after the request, so
   * answers that belong to a changed login are discarded.
   */
  final long version;
  /**
   * View generation captured when the screen is built; once the activity no longer reports it
   * visible, load and its callback do nothing, so a stale screen never writes into a newer one.
   */
  final int generation;
  final boolean movements;
  final TextView status;
  final Button reload;
  final LinearLayout rows;
  /**
   * Set in load just before the request and cleared in the callback.
   */
  boolean busy;
  /**
   * Tag prefix for the views, for example "material-movement-status" or "material-audit-reload".
   */
  final String prefix;
  final String noun;
  /**
   * Name of the JSON array read from the response data.
   */
  final String key;
  final String countLabel;

  /**
   * Both permissions are required; the callback checks this again because permissions may change
   * while a request is running.
   */
  static boolean allowed(MaterialActivity activity) {
    return activity.supplyHasPermission("material.view")
        && activity.supplyHasPermission("material.audit.view");
  }
  /**
   * A missing key or JSON null gives an empty string, and other values are stringified, so the
   * number 42 becomes "42"; callers test isEmpty to choose their fallback text.
   */
  static String value(JSONObject row, String key) {
    Object v = row.opt(key);
    return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
  }
  /**
   * Unknown action keys are returned unchanged, and "complete" and "finalize" share one label.
   */
  static String action(String key) {
    switch (key) {
      case "create": return "Angelegt";
      case "save": return "Gespeichert";
      case "update": return "Bearbeitet";
      case "delete": return "Gelöscht";
      case "adjust": return "Bestand gebucht";
      case "transfer": return "Umlagerung";
      case "sign": return "Unterschrieben";
      case "sign_recipient": return "Empfänger unterschrieben";
      case "sign_issuer": return "Herausgeber unterschrieben";
      case "return": return "Rückgabe";
      case "complete":
      case "finalize": return "Abgeschlossen";
      case "deactivate": return "Deaktiviert";
      case "cancel": return "Storniert";
      case "expire": return "Abgelaufen";
      case "rollback": return "Zurückgesetzt";
      default: return key;
    }
  }

  /**
   * Unknown entity types are returned unchanged; "assignment_group" and "issue_request" both map
   * to the same label.
   */
  static String entity(String key) {
    switch (key) {
      case "assignment": return "Zuordnung";
      case "assignment_group": return "Ausgabe";
      case "issue_request": return "Ausgabe";
      case "item": return "Artikel";
      case "serialized_unit": return "Einzelinventar";
      case "inventory_session": return "Inventur";
      case "location": return "Lager";
      case "maintenance_event": return "Wartung / Prüfung";
      case "receipt_settings": return "Belegeinstellungen";
      case "reservation": return "Reservierung";
      default: return key;
    }
  }
  static void show(MaterialActivity activity) { new MaterialAuditScreen(activity, false).load(); }
  static void showMovements(MaterialActivity activity) { new MaterialAuditScreen(activity, true).load(); }

  MaterialAuditScreen(MaterialActivity activity, boolean movements) {
    this.movements = movements;
    prefix = movements ? "material-movement" : "material-audit";
    noun = movements ? "Bewegungshistorie" : "Änderungsprotokoll";
    key = movements ? "movements" : "events";
    countLabel = movements ? "Bewegungen" : "Änderungen";
    this.activity = activity;
    // The body is cleared before any control is added, so the screen always starts empty.
    activity.supplyClear(noun, "Die bis zu 1.000 neuesten " + countLabel + " · nur lesbar");
    api = activity.supplyApi();
    version = api.sessionVersion();
    generation = activity.supplyViewGeneration();
    LinearLayout controls = activity.supplyCard();
    status = activity.supplySmallText("");
    status.setTag(prefix + "-status");
    controls.addView(status);
    reload = activity.supplySecondaryButton("Neu laden");
    reload.setTag(prefix + "-reload");
    controls.addView(reload);
    activity.supplyBody().addView(controls);
    rows = new LinearLayout(activity);
    rows.setOrientation(LinearLayout.VERTICAL);
    rows.setTag(prefix + "-rows");
    activity.supplyBody().addView(rows);
    // Reload simply calls load again; the busy flag and disabled button prevent overlapping
    // requests.
    reload.setOnClickListener(v -> load());
  }

  void load() {
    if (busy || !activity.supplyViewVisible(generation)) return;
    // Old rows are removed before the checks, so a failed check leaves no outdated history
    // visible.
    rows.removeAllViews();
    // After a login change reload stays disabled, because only reopening the view captures the new
    // session version.
    if (!api.isCurrentSession(version)) {
      status.setText("Die Anmeldung wurde geändert. Bitte die Ansicht neu öffnen.");
      reload.setEnabled(false);
      return;
    }
    if (!allowed(activity)) {
      status.setText("Für diese Historie fehlt die Berechtigung.");
      reload.setEnabled(false);
      return;
    }
    busy = true;
    reload.setEnabled(false);
    status.setText(noun + " wird geladen …");
    api.getForSession(movements ? "movements/list" : "audit/list", version, result -> activity.runOnUiThread(() -> {
      // Returns before busy is reset: a view that is no longer visible is not touched at all.
      if (!activity.supplyViewVisible(generation)) return;
      busy = false;
      if (!api.isCurrentSession(version)) {
        status.setText("Die Anmeldung wurde geändert. Bitte die Ansicht neu öffnen.");
        return;
      }
      if (!allowed(activity)) {
        status.setText("Für diese Historie fehlt die Berechtigung.");
        return;
      }
      // Reload is re-enabled only after the session and permission checks pass, so a server error
      // or unreadable data can still be retried.
      reload.setEnabled(true);
      if (!result.ok) {
        status.setText(result.message);
        return;
      }
      JSONArray items = result.data.optJSONArray(key);
      if (items == null) {
        status.setText("Die Historie konnte nicht gelesen werden. Bitte erneut laden.");
        return;
      }
      // Every row must be an object with a positive id, and movement rows also need a quantity
      // that MaterialQuantity.display accepts. A single bad row aborts the whole list, so no
      // partial history is shown.
      for (int i = 0; i < items.length(); i++) {
        JSONObject rowObject = items.optJSONObject(i);
        if (rowObject == null || rowObject.optLong("id") <= 0
            || (movements && !validQuantity(value(rowObject, "quantity")))) {
          status.setText("Die Historie ist unvollständig. Bitte erneut laden.");
          return;
        }
      }
      // An empty array passes the validation loop without checks, so the empty case is handled
      // only afterwards.
      if (items.length() == 0) {
        status.setText(movements ? "Keine Bewegungen vorhanden." : "Keine Änderungen vorhanden.");
        return;
      }
      for (int i = 0; i < items.length(); i++) {
        JSONObject row = items.optJSONObject(i);
        LinearLayout card;
        if (movements) {
          card = activity.supplyRowCard(value(row, "item_name") + " · "
              + MaterialLabels.movementLabel(value(row, "movement_type")), movementDetails(row));
        } else {
          String actor = value(row, "actor_name");
          String identifier = value(row, "entity_id");
          String note = value(row, "note");
          // For action "delete", entity_type "item" and entity_id 17 the title reads "Gelöscht ·
          // Artikel #17"; without an entity_id the "#" part is omitted.
          card = activity.supplyRowCard(action(value(row, "action")) + " · "
              + entity(value(row, "entity_type")) + (identifier.isEmpty() ? "" : " #" + identifier),
              "Zeit: " + value(row, "created_at") + "\nBenutzer: "
              + (actor.isEmpty() ? "Nicht hinterlegt" : actor)
              + "\nNotiz: " + (note.isEmpty() ? "–" : note));
        }
        // The row id makes each card tag unique, for example "material-audit-event-17".
        card.setTag(prefix + "-event-" + row.optLong("id"));
        rows.addView(card);
      }
      status.setText(items.length() + " " + countLabel + " geladen · bis zu 1.000 neueste Einträge.");
    }));
  }

  /**
   * Relies on display throwing IllegalArgumentException for input it rejects; any other exception
   * is not caught here.
   */
  static boolean validQuantity(String value) {
    try {
      MaterialQuantity.display(value);
      return true;
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  /**
   * The target falls back to the subject snapshot; when both are present and differ they are
   * joined, so "Lager A" and "Team 3" give "Lager A · Team 3", while equal values are shown once.
   */
  static String movementDetails(JSONObject row) {
    String target = value(row, "target_location");
    String subject = value(row, "subject_snapshot");
    String source = value(row, "source_location");
    String note = value(row, "note");
    String unit = value(row, "unit");
    if (target.isEmpty()) target = subject;
    else if (!subject.isEmpty() && !target.equals(subject)) target = target + " · " + subject;
    // load has already checked every quantity with validQuantity, so this display call is not
    // expected to throw for rows reaching here.
    return "Zeit: " + value(row, "created_at")
        + "\nMenge: " + MaterialQuantity.display(value(row, "quantity")) + " "
          + (unit.isEmpty() ? "Basiseinheiten" : unit)
        + "\nVon: " + (source.isEmpty() ? "–" : source)
        + "\nNach / Zuordnung: " + (target.isEmpty() ? "–" : target)
        + "\nNotiz: " + (note.isEmpty() ? "–" : note);
  }
}
