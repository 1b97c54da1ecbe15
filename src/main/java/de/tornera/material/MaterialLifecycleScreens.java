/*
 * Builds two screens on the host activity's shared body layout: a reservation list with a create
 * dialog and a cancel action, and a maintenance/inspection list with a create dialog and a
 * complete action. Each static entry point makes a fresh instance that borrows the activity's API
 * client and body container. Each screen clears the body, adds a create button and a loading card,
 * then fetches its list with api.get and, on the UI thread, swaps the loading card for one card
 * per row. Dialogs gather input and send a JSON payload with api.post. On success they call the
 * matching show method again, so the list is rebuilt from the server.
 */
package de.tornera.material;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond the three references taken in the constructor, so an instance is only as
 * long-lived as the callbacks it registers.
 */
final class MaterialLifecycleScreens {
    private final MaterialActivity activity;
    /**
     * Fetched once per instance; every request callback below switches to runOnUiThread before
     * touching views, so results are treated as arriving off the UI thread.
     */
    private final MaterialApi api;
    /**
     * Every screen and every refresh appends to this container right after clear, so rebuilding a
     * screen means calling its show method again.
     */
    private final LinearLayout body;

    private MaterialLifecycleScreens(MaterialActivity activity) {
        this.activity = activity;
        this.api = activity.supplyApi();
        this.body = activity.supplyBody();
    }

    /**
     * A new instance per call means nothing carries over between visits to a screen.
     */
    static void showReservations(MaterialActivity activity) {
        new MaterialLifecycleScreens(activity).showReservations();
    }

    static void showMaintenance(MaterialActivity activity) {
        new MaterialLifecycleScreens(activity).showMaintenance();
    }

    /**
     * These one-line helpers forward to the activity so the screen code reads as plain
     * view-building calls; all styling and widget setup happen on the activity side.
     */
    private int dp(int value) { return activity.dp(value); }
    private void clear(String title, String subtitle) {
        activity.supplyClear(title, subtitle); }
    private LinearLayout card() { return activity.supplyCard(); }
    private TextView text(String value, int size, int color, boolean bold) { return activity.supplyText(value, size, color, bold); }
    private TextView smallText(String value) { return activity.supplySmallText(value); }
    private Button button(String label) { return activity.supplyButton(label);
 }
    private Button secondaryButton(String label) {
        return activity.supplySecondaryButton(label); }
    private EditText input(String hint) { return activity.supplyInput(hint);
 }
    private View error(String message) { return activity.supplyError(message);
 }
    private View rowCard(String heading, String meta) { return activity.supplyRowCard(heading, meta); }
    private void toast(String message) { activity.toast(message); }
    /**
     * reservationCreateDialog calls this with a message while its lookups run and with an empty
     * string once all of them have arrived.
     */
    private void setBusy(String message) { activity.setBusy(message);
}
    private void showError(String message) { activity.showError(message);
 }
    private void runOnUiThread(Runnable runnable) { activity.runOnUiThread(runnable);
}

    /**
     * The create button and spacer are added before the request starts, so they stay at the top
     * while the loading card below them is replaced by the result.
     */
    private void showReservations() {
        clear("Reservierungen", "Material für Mitarbeiter, Objekt oder Einsatz blockieren");
        Button create = button("Neue Reservierung");
        create.setOnClickListener(v -> reservationCreateDialog());
        // -1 is LayoutParams.MATCH_PARENT, so the button spans the body width at a fixed 50dp
        // height.
        body.addView(create, new LinearLayout.LayoutParams(-1, dp(50)));
        Space gap = new Space(activity);
        body.addView(gap, new LinearLayout.LayoutParams(1,dp(10)));
        LinearLayout loading = card();
        loading.addView(text("Reservierungen werden geladen …", 14, MaterialTheme.MUTED, false));
        body.addView(loading);
        // The loading card is removed first in the callback, so it disappears in the error, empty
        // and list branches alike.
        api.get("reservations/list", result -> runOnUiThread(() -> {
            body.removeView(loading);
            if (!result.ok) { body.addView(error(result.message)); return; }
            JSONArray rows = result.data.optJSONArray("reservations");
            // A missing reservations array and an empty one both end in a single placeholder row.
            if (rows == null || rows.length() == 0) { body.addView(rowCard("Keine Reservierungen", "")); return; }
            for (int index = 0; index < rows.length(); index++) {
                JSONObject item = rows.optJSONObject(index);
                if (item == null) continue;
                LinearLayout card = card();
                card.addView(text(item.optString("title", "Reservierung"), 16, MaterialTheme.NAVY, true));
                // The meta line adds a separator only when text already exists, e.g. snapshot
                // "Lager A" plus reserved_for "X" gives "Lager A · für X", while an empty snapshot
                // gives just "für X"; the status label is always appended last.
                String target = item.optString("target_snapshot", "");
                if (!item.optString("reserved_for", "").isEmpty()) target += (target.isEmpty()?"":" · ") + "für " + item.optString("reserved_for");
                if (!item.optString("expires_at", "").isEmpty()) target += (target.isEmpty()?"":" · ") + "Ablauf " + item.optString("expires_at");
                card.addView(text(target+(target.isEmpty()?"":" · ")+MaterialLabels.statusLabel(item.optString("status", "")), 12, MaterialTheme.MUTED, false));
                // Only rows with status "open" get a cancel button; a missing id reads as 0, which
                // reservationCancel ignores.
                if ("open".equals(item.optString("status"))) {
                    Button cancel = secondaryButton("Reservierung stornieren");
                    cancel.setOnClickListener(v -> reservationCancel(item.optInt("id")));
                    card.addView(cancel, new LinearLayout.LayoutParams(-1, dp(44)));
                }
                body.addView(card);
            }
        }));
    }

    /**
     * The six lookups run one after another, each sent from the success branch of the previous
     * callback, so all six results are in scope when the form is built. The first failing request
     * shows its error and the remaining requests are never sent.
     */
    private void reservationCreateDialog() {
        setBusy("Reservierungsdaten werden geladen …");
        api.get("references/employees", employees -> {
            if (!employees.ok) { showError(employees.message); return; }
            api.get("references/objects", objects -> {
                if (!objects.ok) { showError(objects.message); return; }
                api.get("references/shifts", shifts -> {
                    if (!shifts.ok) { showError(shifts.message); return; }
                    api.get("locations/list", locations -> {
                        if (!locations.ok) { showError(locations.message); return; }
                        api.get("items/list", items -> {
                            if (!items.ok) { showError(items.message); return; }
                            api.get("serialized/list", serialized -> {
                                if (!serialized.ok) { showError(serialized.message); return; }
                                runOnUiThread(() -> {
                                    setBusy("");
                                    // All three lists are read from an "items" key; a missing
                                    // array counts as zero rows in the loops below.
                                    JSONArray itemRows = items.data.optJSONArray("items");
                                    JSONArray locationRows = locations.data.optJSONArray("items");
                                    JSONArray serializedRows = serialized.data.optJSONArray("items");
                                    LinearLayout form = new LinearLayout(activity);
                                    form.setOrientation(LinearLayout.VERTICAL);
                                    form.setPadding(dp(18), dp(4), dp(18), dp(4));
                                    EditText title = input("Titel der Reservierung");
                                    Spinner targetType = new Spinner(activity);
                                    // The position in this spinner selects the target kind: 0
                                    // none, 1 employee, 2 object, 3 shift. loadTargets and the
                                    // submit handler both rely on that order.
                                    targetType.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"Keine Zuordnung", "Mitarbeiter", "Objekt", "Einsatz"}));
                                    Spinner target = new Spinner(activity);
                                    Spinner item = new Spinner(activity);
                                    Spinner storage = new Spinner(activity);
                                    Spinner unit = new Spinner(activity);
                                    EditText quantity = input("Menge");
                                    quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    quantity.setText("1");
                                    EditText reservedFor = input("Reserviert für, z. B. 2026-09-28 08:00:00");
                                    EditText expiresAt = input("Ablauf, z. B. 2026-09-28 18:00:00");
                                    EditText note = input("Notiz (optional)");
                                    // Labels and ids are parallel lists, so a spinner position
                                    // indexes straight into the id list. Rows with active == 0 are
                                    // skipped, and a missing active field counts as active because
                                    // its default is 1.
                                    ArrayList<String> itemLabels = new ArrayList<>(); ArrayList<Integer> itemIds = new ArrayList<>();
                                    for (int i = 0; i < (itemRows == null ? 0 : itemRows.length()); i++) {
                                        JSONObject row = itemRows.optJSONObject(i); if (row == null || row.optInt("active", 1) == 0) continue;
                                        itemLabels.add(row.optString("name") + " · " + row.optString("sku")); itemIds.add(row.optInt("id"));
                                    }
                                    ArrayList<String> locationLabels = new ArrayList<>(); ArrayList<Integer> locationIds = new ArrayList<>();
                                    for (int i = 0; i < (locationRows == null ? 0 : locationRows.length()); i++) {
                                        JSONObject row = locationRows.optJSONObject(i); if (row == null || row.optInt("active", 1) == 0) continue;
                                        locationLabels.add(row.optString("name")); locationIds.add(row.optInt("id"));
                                    }
                                    ArrayList<String> unitLabels = new ArrayList<>(); ArrayList<Integer> unitIds = new ArrayList<>();
                                    // Position 0 holds a placeholder with id 0, so leaving the
                                    // spinner at its first entry means no serialized unit and the
                                    // submit omits serialized_unit_id.
                                    unitLabels.add("Kein Einzelinventar"); unitIds.add(0);
                                    for (int i = 0; i < (serializedRows == null ? 0 : serializedRows.length()); i++) {
                                        // Only units whose status is exactly "available" are
                                        // offered for reservation.
                                        JSONObject row = serializedRows.optJSONObject(i); if (row == null || !"available".equals(row.optString("status"))) continue;
                                        unitLabels.add(row.optString("item_name") + " · " + row.optString("inventory_number")); unitIds.add(row.optInt("id"));
                                    }
                                    item.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, itemLabels));
                                    storage.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, locationLabels));
                                    unit.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, unitLabels));
                                    // Declared outside the lambda and changed in place with
                                    // clear/addAll, because the captured reference must stay
                                    // effectively final while both loadTargets and the submit
                                    // handler read its current contents.
                                    ArrayList<Integer> targetIds = new ArrayList<>();
                                    // Refills the target spinner with the entries of the chosen assignment type.
                                    Runnable loadTargets = () -> {
                                        // Kind 0 leaves rows null and yields one placeholder with
                                        // id 0, as does a lookup whose items array is missing.
                                        // Shift rows are labelled "object_name · starts_at ·
                                        // location", while employees and objects use their name.
                                        JSONArray rows = null; ArrayList<String> labels = new ArrayList<>(); ArrayList<Integer> ids = new ArrayList<>();
                                        int kind = targetType.getSelectedItemPosition();
                                        if (kind == 1) rows = employees.data.optJSONArray("items"); else if (kind == 2) rows = objects.data.optJSONArray("items"); else if (kind == 3) rows = shifts.data.optJSONArray("items");
                                        if (rows == null) { labels.add("Keine"); ids.add(0); }
                                        else for (int i = 0; i < rows.length(); i++) {
                                            JSONObject row = rows.optJSONObject(i); if (row == null) continue;
                                            labels.add(kind == 1 || kind == 2 ? row.optString("name") : row.optString("object_name") + " · " + row.optString("starts_at") + " · " + row.optString("location"));
                                            ids.add(row.optInt("id"));
                                        }
                                        targetIds.clear(); targetIds.addAll(ids); target.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
                                    };
                                    // Every new selection rebuilds the target adapter, so the
                                    // target spinner goes back to its first entry whenever the
                                    // kind changes.
                                    targetType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p,View v,int i,long id){loadTargets.run();} public void onNothingSelected(AdapterView<?> p){} });
                                    // Run once now so the target spinner has entries before any
                                    // selection callback fires.
                                    loadTargets.run();
                                    form.addView(smallText("Titel")); form.addView(title);
                                    form.addView(smallText("Zuordnung")); form.addView(targetType);
                                    form.addView(smallText("Ziel")); form.addView(target);
                                    form.addView(smallText("Artikel")); form.addView(item);
                                    form.addView(smallText("Lagerplatz")); form.addView(storage);
                                    form.addView(smallText("Einzelinventar (optional)")); form.addView(unit);
                                    form.addView(smallText("Menge")); form.addView(quantity);
                                    form.addView(reservedFor); form.addView(expiresAt); form.addView(note);
                                    ScrollView scroll = new ScrollView(activity); scroll.addView(form);
                                    // The positive button gets a null listener here and its real
                                    // handler in the show listener, which replaces the default
                                    // dismiss-on-click; a validation failure therefore keeps the
                                    // dialog open.
                                    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Material reservieren").setView(scroll)
                                            .setNegativeButton("Abbrechen", null).setPositiveButton("Reservieren", null).create();
                                    dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                                        try {
                                            // Fails when the title is blank or when no active item
                                            // or location exists; every exception in this block
                                            // ends in the catch below, which toasts its message.
                                            if (title.getText().toString().trim().isEmpty() || itemIds.isEmpty() || locationIds.isEmpty()) throw new IllegalArgumentException("Titel, Artikel und Lagerplatz sind erforderlich.");
                                            // parseInt throws NumberFormatException on empty or
                                            // non-numeric text; a value such as "0" parses but is
                                            // rejected by the explicit check.
                                            int amount = Integer.parseInt(quantity.getText().toString().trim()); if (amount <= 0) throw new IllegalArgumentException("Menge muss eine ganze Zahl größer als 0 sein.");
                                            String type = targetType.getSelectedItemPosition() == 1 ? "employee" : targetType.getSelectedItemPosition() == 2 ? "object" : targetType.getSelectedItemPosition() == 3 ? "shift" : "none";
                                            // Math.max turns a position of -1 (nothing selected)
                                            // into 0. With kind 0 the list is [0], so targetId is
                                            // 0 and target_id is left out of the payload.
                                            int targetId = targetIds.isEmpty()?0:targetIds.get(Math.max(0,target.getSelectedItemPosition()));
                                            // The request always carries exactly one line. The
                                            // emptiness check above guarantees both id lists have
                                            // entries for the selected positions.
                                            JSONObject line = new JSONObject(); line.put("item_id", itemIds.get(item.getSelectedItemPosition())); line.put("location_id", locationIds.get(storage.getSelectedItemPosition())); line.put("quantity", amount);
                                            int selectedUnit = unitIds.get(unit.getSelectedItemPosition()); if (selectedUnit > 0) line.put("serialized_unit_id", selectedUnit);
                                            JSONArray lines = new JSONArray(); lines.put(line);
                                            // reserved_for and expires_at are sent as typed, only
                                            // trimmed, with no format check here; the note is sent
                                            // untrimmed.
                                            JSONObject payload = new JSONObject(); payload.put("title",title.getText().toString().trim()); payload.put("target_type",type); if(targetId>0)payload.put("target_id",targetId); payload.put("reserved_for",reservedFor.getText().toString().trim()); payload.put("expires_at",expiresAt.getText().toString().trim()); payload.put("note",note.getText().toString()); payload.put("items",lines);
                                            // Disabled while the request is in flight to block
                                            // repeat submits; it is enabled again only when the
                                            // request fails.
                                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                            api.post("reservations/create", payload, response -> runOnUiThread(() -> {
                                                if(!response.ok){dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); toast(response.message); return;}
                                                // On success the dialog closes and the list screen
                                                // is rebuilt, so the new reservation comes from a
                                                // fresh server read.
                                                dialog.dismiss(); toast("Material wurde reserviert."); showReservations();
                                            }));
                                        } catch (Exception e) { toast(e.getMessage()==null ? "Reservierung prüfen." : e.getMessage()); }
                                    }));
                                    dialog.show();
                                });
                            });
                        });
                    });
                });
            });
        });
    }

    /**
     * Non-positive ids, which come from rows without an id, are ignored. The confirm button keeps
     * the default listener, so the dialog closes before the request completes. An empty JSON body
     * is posted to the id-specific path, and success reloads the list.
     */
    private void reservationCancel(int id) {
        if (id <= 0) return;
        new AlertDialog.Builder(activity).setTitle("Reservierung stornieren").setMessage("Reservierter Bestand wird wieder freigegeben.")
                .setNegativeButton("Abbrechen", null).setPositiveButton("Stornieren", (d,w)->
                        api.post("reservations/"+id+"/cancel", new JSONObject(), response -> runOnUiThread(() -> {
                            if(!response.ok){toast(response.message); return;} toast("Reservierung storniert."); showReservations();
                        }))).show();
    }

    /**
     * Follows the same layout and loading sequence as showReservations, but reads rows from the
     * "events" key.
     */
    private void showMaintenance() {
        clear("Wartung & Prüfung", "Serieninventar sperren, prüfen, reparieren oder aussondern");
        Button create = button("Neuen Vorgang anlegen");
        create.setOnClickListener(v -> maintenanceCreateDialog());
        body.addView(create, new LinearLayout.LayoutParams(-1, dp(50)));
        Space gap = new Space(activity);
        body.addView(gap, new LinearLayout.LayoutParams(1,dp(10)));
        LinearLayout loading = card();
        loading.addView(text("Wartungsvorgänge werden geladen …", 14, MaterialTheme.MUTED, false));
        body.addView(loading);
        api.get("maintenance/list", result -> runOnUiThread(() -> {
            body.removeView(loading);
            if (!result.ok) { body.addView(error(result.message)); return; }
            JSONArray rows = result.data.optJSONArray("events");
            if (rows == null || rows.length()==0) { body.addView(rowCard("Keine Wartungs- oder Prüfvorgänge", "")); return; }
            for (int i=0;i<rows.length();i++) {
                JSONObject row = rows.optJSONObject(i); if(row==null) continue;
                // The header falls back to "Material" when item_name is missing; inventory_number
                // defaults to an empty string.
                LinearLayout card = card(); card.addView(text(row.optString("item_name","Material")+" · "+row.optString("inventory_number"),16,MaterialTheme.NAVY,true));
                // Event and status labels are always present, and due date and provider are
                // appended only when non-empty, e.g. "<event> · <status> · fällig <due_date> ·
                // <provider>".
                String meta = MaterialLabels.eventLabel(row.optString("event_type"))+" · "+MaterialLabels.statusLabel(row.optString("status"));
                if(!row.optString("due_date","").isEmpty()) meta += " · fällig "+row.optString("due_date");
                if(!row.optString("provider","").isEmpty()) meta += " · "+row.optString("provider");
                card.addView(text(meta,12,MaterialTheme.MUTED,false));
                // Only events with status "open" get a complete button, and maintenanceComplete
                // ignores ids that are 0 or below.
                if("open".equals(row.optString("status"))){Button complete=secondaryButton("Vorgang abschließen");complete.setOnClickListener(v->maintenanceComplete(row.optInt("id")));card.addView(complete,new LinearLayout.LayoutParams(-1,dp(44)));}
                body.addView(card);
            }
        }));
    }

    /**
     * Unlike the reservation form, this lists serialized units of every status, with the status
     * shown in each label. If there are no units, only a toast appears and no dialog opens.
     */
    private void maintenanceCreateDialog() {
        api.get("serialized/list", units -> runOnUiThread(() -> {
            if(!units.ok){toast(units.message); return;}
            JSONArray rows = units.data.optJSONArray("items"); ArrayList<String> labels=new ArrayList<>(); ArrayList<Integer> ids=new ArrayList<>();
            for(int i=0;i<(rows==null?0:rows.length());i++){JSONObject r=rows.optJSONObject(i);if(r==null)continue;labels.add(r.optString("item_name")+" · "+r.optString("inventory_number")+" · "+MaterialLabels.statusLabel(r.optString("status")));ids.add(r.optInt("id"));}
            if(ids.isEmpty()){toast("Kein Einzelinventar vorhanden.");return;}
            // typeValues is parallel to the type spinner's labels in the same order, so the
            // selected position picks the event_type value sent to the server.
            LinearLayout form=new LinearLayout(activity);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(dp(18),dp(4),dp(18),dp(4));Spinner unit=new Spinner(activity);unit.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,labels));Spinner type=new Spinner(activity);type.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"Prüfung","Wartung","Reparatur","Defekt","Aussonderung"}));String[] typeValues={"inspection","maintenance","repair","defect","retirement"};EditText due=input("Fällig am, z. B. 2026-10-01");EditText provider=input("Dienstleister (optional)");EditText note=input("Notiz (optional)");
            form.addView(smallText("Einzelinventar"));form.addView(unit);form.addView(smallText("Vorgang"));form.addView(type);form.addView(due);form.addView(provider);form.addView(note);
            AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Wartung / Prüfung").setView(form).setNegativeButton("Abbrechen",null).setPositiveButton("Speichern",null).create();
            // The unit id and event type are looked up by spinner position, due date and provider
            // are trimmed, and the note is sent as typed. The button stays disabled during the
            // request and is re-enabled only on failure; success closes the dialog and reloads the
            // maintenance list.
            dialog.setOnShowListener(d->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{JSONObject p=new JSONObject();try{p.put("serialized_unit_id",ids.get(unit.getSelectedItemPosition()));p.put("event_type",typeValues[type.getSelectedItemPosition()]);p.put("due_date",due.getText().toString().trim());p.put("provider",provider.getText().toString().trim());p.put("note",note.getText().toString());}catch(Exception ignored){}dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);api.post("maintenance/save",p,r->runOnUiThread(()->{if(!r.ok){dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);toast(r.message);return;}dialog.dismiss();toast("Wartungs-/Prüfvorgang gespeichert.");showMaintenance();}));}));
            dialog.show();
        }));
    }

    /**
     * Ignores non-positive ids, asks for an optional closing note, posts it to the id-specific
     * complete path and reloads the maintenance list on success; failures only show a toast.
     */
    private void maintenanceComplete(int id){if(id<=0)return;EditText note=input("Abschlussnotiz (optional)");new AlertDialog.Builder(activity).setTitle("Vorgang abschließen").setView(note).setNegativeButton("Abbrechen",null).setPositiveButton("Abschließen",(d,w)->{JSONObject p=new JSONObject();try{p.put("note",note.getText().toString());}catch(Exception ignored){}api.post("maintenance/"+id+"/complete",p,r->runOnUiThread(()->{if(!r.ok){toast(r.message);return;}toast("Vorgang abgeschlossen.");showMaintenance();}));}).show();}
}
