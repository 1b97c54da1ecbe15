/*
 * Runs a material issue from start to finish. It loads six reference lists one after another, then
 * opens a dialog with the assignment, recipient, signature routes, a note and editable material
 * rows. Rows are added by hand or by a continuous scan, and each resolved code fills a new row or
 * raises the quantity of an existing one. On submit, each row is checked with MaterialIssuePolicy
 * and the issue is posted. Signatures captured on this device are then posted, recipient before
 * issuer, and a cancel request is posted if either one fails. The reference lists, the rows in
 * lines, the scan flag and the remembered scan location are shared by all these steps, and
 * dialog() resets the last three each time it opens.
 */
package de.tornera.material;

import android.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MaterialIssueFlow {
    private final MaterialActivity activity;
    private final MaterialApi api;
    /**
     * Reference lists that show() fills from the "items" key of each response. They start as empty
     * arrays, so the choice builders never see null, and array() keeps a missing key empty as
     * well.
     */
    private JSONArray employees = new JSONArray(), objects = new JSONArray(), shifts = new JSONArray(), locations = new JSONArray(), items = new JSONArray(), units = new JSONArray();
    /**
     * Rows currently shown, in display order. Scan merging, duplicate unit checks and payload
     * building all iterate this list, and the remove buttons and the first scan take rows out of
     * it.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Set while a scan/resolve request is pending, so codes that arrive meanwhile are dropped. The
     * finally block of the response handler clears it.
     */
    private boolean scanBusy;
    /**
     * Source location remembered from the last location or serial unit scan, with zero meaning
     * none. Item and package scans use it for their rows.
     */
    private int scanLocationId;

    public MaterialIssueFlow(MaterialActivity activity, MaterialApi api) {
        this.activity = activity;
        this.api = api;
    }

    /**
     * Chains six GET requests, each started only from the previous one's callback. The first
     * response that is not ok shows its message and ends the chain, so the dialog opens only after
     * all six have succeeded. The dialog is then built through runOnUiThread.
     */
    public void show() {
        activity.setBusy("Ausgabeoptionen werden geladen …");
        api.get("references/employees", employeeResponse -> {
            if (!employeeResponse.ok) {
                activity.showError(employeeResponse.message);
                return;
            }
            employees = array(employeeResponse.data, "items");
            api.get("references/objects", objectResponse -> {
                if (!objectResponse.ok) {
                    activity.showError(objectResponse.message);
                    return;
                }
                objects = array(objectResponse.data, "items");
                api.get("references/shifts", shiftResponse -> {
                    if (!shiftResponse.ok) {
                        activity.showError(shiftResponse.message);
                        return;
                    }
                    shifts = array(shiftResponse.data, "items");
                    api.get("locations/list", locationResponse -> {
                        if (!locationResponse.ok) {
                            activity.showError(locationResponse.message);
                            return;
                        }
                        locations = array(locationResponse.data, "items");
                        api.get("items/list", itemResponse -> {
                            if (!itemResponse.ok) {
                                activity.showError(itemResponse.message);
                                return;
                            }
                            items = array(itemResponse.data, "items");
                            api.get("serialized/list", unitResponse -> {
                                if (!unitResponse.ok) {
                                    activity.showError(unitResponse.message);
                                    return;
                                }
                                units = array(unitResponse.data, "items");
                                activity.runOnUiThread(this::dialog);
                            });
                        });
                    });
                });
            });
        });
    }

    /**
     * optJSONArray returns null both when the key is absent and when its value is not an array, so
     * either case gives a new empty array here.
     */
    private static JSONArray array(JSONObject object, String key) {
        JSONArray result = object.optJSONArray(key);
        return result == null ? new JSONArray() : result;
    }

    /**
     * Scans the adapter positions in order and selects the first Choice whose id matches. It
     * returns false for an empty spinner, when no id matches, or when the entries are not Choice
     * objects, as in the plain string spinners.
     */
    private static boolean selectChoice(Spinner spinner, int id) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            if (item instanceof Choice && ((Choice) item).id == id) {
                spinner.setSelection(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The row is registered in lines and attached to target only after its preselection. A
     * preselected id that is not among the choices throws before that, and the scan handler shows
     * that as a rejected scan.
     */
    private Line addLine(LinearLayout target, int preselectedItem, int preselectedLocation,
            int preselectedUnit, int quantity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
        row.setBackgroundColor(0xFFF6F9FD);
        // Each row gets fresh spinners built from the current lists. Items and locations are
        // limited to active entries, and the unit list begins with an id 0 entry, so position 0
        // means no serial unit.
        Spinner itemSpinner = spinnerChoices(itemChoices());
        Spinner locationSpinner = spinnerChoices(locationChoices());
        Spinner unitSpinner = spinnerChoices(unitChoices());
        EditText quantityInput = input("Menge");
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Quantities below 1 are shown as 1, so a call with 0 or -3 still starts the field at 1.
        quantityInput.setText(String.valueOf(Math.max(1, quantity)));
        row.addView(label("Artikel"));
        row.addView(itemSpinner);
        row.addView(label("Quelllager"));
        row.addView(locationSpinner);
        row.addView(label("Einzelinventar (falls Seriengerät)"));
        row.addView(unitSpinner);
        row.addView(quantityInput);
        Button remove = activity.secondaryButton("Position entfernen");
        row.addView(remove);
        Line line = new Line(row, itemSpinner, locationSpinner, unitSpinner, quantityInput);
        // The last remaining row cannot be removed by hand.
        remove.setOnClickListener(view -> {
            if (lines.size() > 1) {
                lines.remove(line);
                target.removeView(row);
            }
        });
        // An id of 0 or less means no preselection, and the spinner stays on position 0.
        if (preselectedItem > 0 && !selectChoice(itemSpinner, preselectedItem)) {
            throw new IllegalArgumentException("Gescannter Artikel ist nicht auswählbar.");
        }
        if (preselectedLocation > 0 && !selectChoice(locationSpinner, preselectedLocation)) {
            throw new IllegalArgumentException("Quelllager des Scans ist nicht auswählbar.");
        }
        if (preselectedUnit > 0 && !selectChoice(unitSpinner, preselectedUnit)) {
            throw new IllegalArgumentException("Gescannter Inventargegenstand ist nicht auswählbar.");
        }
        lines.add(line);
        target.addView(row);
        return line;
    }

    /**
     * A plain item scan counts as one base unit.
     */
    private void addScannedQuantity(LinearLayout target, int itemId, int locationId) {
        addScannedQuantity(target, itemId, locationId, 1);
    }

    /**
     * Finds the first row with the same item and location and no serial unit, meaning a null unit
     * or an id of zero or less, and raises its quantity through MaterialIssuePolicy.addQuantity.
     * If no row matches, a new row is added with addQuantity(0, delta). For example, if a row for
     * item 7 at location 3 shows 4 and a package with factor 10 is scanned, this calls
     * addQuantity(4, 10).
     */
    private void addScannedQuantity(LinearLayout target, int itemId, int locationId, int quantityDelta) {
        for (Line line : lines) {
            Choice item = (Choice) line.item.getSelectedItem();
            Choice location = (Choice) line.location.getSelectedItem();
            Choice unit = (Choice) line.unit.getSelectedItem();
            if (item != null && location != null && item.id == itemId && location.id == locationId
                    && (unit == null || unit.id <= 0)) {
                int current = 0;
                // Empty or non-numeric text counts as 0, so a cleared field followed by a single
                // item scan calls addQuantity(0, 1).
                try { current = Integer.parseInt(line.quantity.getText().toString().trim()); } catch (Exception ignored) { }
                line.quantity.setText(String.valueOf(MaterialIssuePolicy.addQuantity(current, quantityDelta)));
                return;
            }
        }
        addLine(target, itemId, locationId, 0, MaterialIssuePolicy.addQuantity(0, quantityDelta));
    }

    /**
     * A serial unit may appear in only one row. If any row already selects this unit id, the scan
     * is rejected by exception and handleIssueScan shows the message. Otherwise a new row
     * preselects the item, location and unit with quantity 1.
     */
    private void addScannedUnit(LinearLayout target, int itemId, int locationId, int unitId) {
        for (Line line : lines) {
            Choice existing = (Choice) line.unit.getSelectedItem();
            if (existing != null && existing.id == unitId) {
                throw new IllegalArgumentException("Dieses Einzelgerät wurde bereits zur Ausgabe hinzugefügt.");
            }
        }
        addLine(target, itemId, locationId, unitId, 1);
    }

    /**
     * Posts the code to scan/resolve and handles the reply on the UI thread, branching on its
     * "type". Each rejection is thrown as an exception, and its message is shown with a prefix in
     * both the status line and the continuous scan status. scanBusy is cleared in finally, so the
     * next scan is accepted.
     */
    private void handleIssueScan(String code, Spinner assignment, Spinner target, Spinner signer,
            LinearLayout linesTarget, TextView status) {
        // A second code that arrives before the first is resolved is dropped silently.
        if (scanBusy) return;
        scanBusy = true;
        JSONObject body = new JSONObject();
        // Putting a string under a literal key cannot fail here, so the exception is ignored.
        try { body.put("code", code); } catch (Exception ignored) { }
        api.get("scan/resolve", body, response -> activity.runOnUiThread(() -> {
            try {
                // Puts the server message into the shared catch path.
                if (!response.ok) throw new IllegalArgumentException(response.message);
                String type = response.data.optString("type", "");
                if ("employee".equals(type)) {
                    int employeeId = response.data.optInt("id");
                    // An employee scan forces the employee assignment, then selects the scanned id
                    // in both the target and the signer.
                    assignment.setSelection(0);
                    // The listener would run only on the next layout pass and then reset the
                    // target, so the employee list is put in place now.
                    assignment.getOnItemSelectedListener().onItemSelected(assignment, null, 0, 0);
                    // Because of short-circuit evaluation, the signer is not touched when the
                    // target lacks the id. Either list missing the employee rejects the scan.
                    if (!selectChoice(target, employeeId) || !selectChoice(signer, employeeId)) {
                        throw new IllegalArgumentException("Mitarbeiter ist nicht in der aktiven Auswahlliste enthalten.");
                    }
                    String message = "Mitarbeiter gewählt: "
                            + response.data.optString("label", "Mitarbeiter") + " · jetzt Material scannen.";
                    status.setText(message);
                    activity.setContinuousScanStatus(message);
                } else if ("location".equals(type)) {
                    // "active" defaults to true when absent, so only an explicit false rejects the
                    // scan.
                    if (!response.data.optBoolean("active", true)) {
                        throw new IllegalArgumentException("Gescannter Lagerplatz ist deaktiviert.");
                    }
                    // A missing id stores 0, which the next line rejects. This also clears any
                    // location scanned earlier.
                    scanLocationId = response.data.optInt("id");
                    if (scanLocationId <= 0) throw new IllegalArgumentException("Lagerplatz konnte nicht übernommen werden.");
                    String message = "Quelllager gewählt: "
                            + response.data.optString("label", "Lager") + " · Material scannen.";
                    status.setText(message);
                    activity.setContinuousScanStatus(message);
                } else if ("item".equals(type)) {
                    if (!response.data.optBoolean("active", true)) {
                        throw new IllegalArgumentException("Gescannter Artikel ist archiviert.");
                    }
                    // Items of type "serialized" are refused here, so they can only enter through
                    // a serial unit scan that carries a unit id.
                    if ("serialized".equals(response.data.optString("item_type"))) {
                        throw new IllegalArgumentException("Seriengeführter Artikel: bitte das konkrete Einzelgerät scannen.");
                    }
                    int itemId = response.data.optInt("id");
                    // Without a scanned location, the only active location is used and remembered.
                    // With zero or several active locations, the scan is rejected until a location
                    // is scanned.
                    if (scanLocationId <= 0) {
                        List<Choice> availableLocations = locationChoices();
                        if (availableLocations.size() == 1) {
                            scanLocationId = availableLocations.get(0).id;
                        } else {
                            throw new IllegalArgumentException("Bitte zuerst das Quelllager scannen.");
                        }
                    }
                    addScannedQuantity(linesTarget, itemId, scanLocationId);
                    String message = "Hinzugefügt: "
                            + response.data.optString("label", "Material") + " · Menge erhöht · weiter scannen.";
                    status.setText(message);
                    activity.setContinuousScanStatus(message);
                } else if ("package_level".equals(type)) {
                    if (!response.data.optBoolean("active", true)
                            || !response.data.optBoolean("item_active", true)) {
                        throw new IllegalArgumentException("Gebinde oder Artikel ist archiviert.");
                    }
                    // A package level maps to its base item. The item is added factor_to_base
                    // times in a single step: a package with factor 12 for item 5 adds 12 to the
                    // item 5 row at the scan location. Missing keys read as 0 and are rejected.
                    int itemId = response.data.optInt("item_id");
                    int factor = response.data.optInt("factor_to_base");
                    if (itemId <= 0 || factor <= 0) {
                        throw new IllegalArgumentException("Gebinde enthält keine gültige Umrechnung.");
                    }
                    if (scanLocationId <= 0) {
                        List<Choice> availableLocations = locationChoices();
                        if (availableLocations.size() == 1) scanLocationId = availableLocations.get(0).id;
                        else throw new IllegalArgumentException("Bitte zuerst das Quelllager scannen.");
                    }
                    addScannedQuantity(linesTarget, itemId, scanLocationId, factor);
                    String message = "Gebinde hinzugefügt: "
                            + response.data.optString("package_name", "Gebinde") + " = "
                            + factor + " " + response.data.optString("unit") + " · weiter scannen.";
                    status.setText(message);
                    activity.setContinuousScanStatus(message);
                } else if ("serialized_unit".equals(type)) {
                    // A missing status reads as an empty string and is rejected like any status
                    // other than "available".
                    if (!"available".equals(response.data.optString("status"))) {
                        throw new IllegalArgumentException("Einzelgerät ist nicht verfügbar (Status: "
                                + response.data.optString("status") + ").");
                    }
                    if (!response.data.optBoolean("item_active", true)) {
                        throw new IllegalArgumentException("Artikelstamm des Einzelgeräts ist archiviert.");
                    }
                    int itemId = response.data.optInt("item_id");
                    int locationId = response.data.optInt("location_id");
                    int unitId = response.data.optInt("id");
                    if (itemId <= 0 || locationId <= 0 || unitId <= 0) {
                        throw new IllegalArgumentException("Einzelgerät besitzt keine vollständige Lagerzuordnung.");
                    }
                    // A unit scan also moves the remembered location to the unit's location, so
                    // later item scans default there.
                    scanLocationId = locationId;
                    addScannedUnit(linesTarget, itemId, locationId, unitId);
                    // An empty inventory number is left out of the message.
                    String inventory = response.data.optString("inventory_number", "");
                    String message = "Einzelgerät hinzugefügt: "
                            + response.data.optString("label", "Material")
                            + (inventory.isEmpty() ? "" : " · " + inventory) + " · weiter scannen.";
                    status.setText(message);
                    activity.setContinuousScanStatus(message);
                } else {
                    throw new IllegalArgumentException("Dieser Code kann für die Materialausgabe nicht verwendet werden.");
                }
            } catch (Exception exception) {
                // Exceptions without a message fall back to a generic text.
                String message = "Nicht übernommen: "
                        + (exception.getMessage() == null ? "Scan konnte nicht verarbeitet werden." : exception.getMessage());
                status.setText(message);
                activity.setContinuousScanStatus(message);
            } finally {
                scanBusy = false;
            }
        }));
    }

    /**
     * Builds the form, resets the row and scan state, and wires every listener. The positive
     * button gets its click handler in setOnShowListener, through getButton, because AlertDialog's
     * default button handling dismisses the dialog. Here a failed check only shows a toast and the
     * dialog stays open.
     */
    private void dialog() {
        // An empty text clears the busy indicator set by show().
        activity.setBusy("");
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(10));
        scrollView.addView(content);

        // Positions 0, 1 and 2 stand for employee, object and shift. The mode listener and the
        // target_type mapping both depend on this order.
        Spinner mode = spinner(new String[] { "Mitarbeiter", "Objekt", "Einsatz" });
        content.addView(label("Zuordnung"));
        content.addView(mode);
        // The target starts with the employee list to match mode position 0, while the signer
        // always lists employees whatever the mode.
        Spinner target = spinnerChoices(employeeChoices());
        content.addView(label("Ziel"));
        content.addView(target);
        Spinner signer = spinnerChoices(employeeChoices());
        content.addView(label("Empfänger"));
        content.addView(signer);
        // Both route spinners share these labels. MaterialIssuePolicy.signatureMethod maps a
        // position to the API value, and position 0 is the route that shows a pad here.
        String[] methodLabels = new String[] { "Auf diesem Ausgabegerät", "PC / Signaturpad", "Mitarbeiter App" };
        Spinner signatureMethod = spinner(methodLabels);
        content.addView(label("Unterschriftsweg Empfänger"));
        content.addView(signatureMethod);
        Spinner issuerSignatureMethod = spinner(methodLabels);
        content.addView(label("Unterschriftsweg Herausgeber"));
        content.addView(issuerSignatureMethod);
        EditText note = input("Notiz (optional)");
        content.addView(note);

        TextView lineHeader = label("Materialliste");
        lineHeader.setPadding(0, activity.dp(14), 0, activity.dp(5));
        content.addView(lineHeader);
        LinearLayout lineList = new LinearLayout(activity);
        lineList.setOrientation(LinearLayout.VERTICAL);
        content.addView(lineList);
        Button addLine = activity.secondaryButton("+ Materialposition");
        content.addView(addLine);
        TextView issueScanStatus = activity.smallText("Dauerscan: Mitarbeiter scannen, optional Quelllager scannen, danach Material nacheinander scannen.");
        issueScanStatus.setPadding(0, activity.dp(10), 0, activity.dp(4));
        content.addView(issueScanStatus);
        Button startIssueScan = activity.secondaryButton("Dauerscan starten");
        content.addView(startIssueScan);

        LinearLayout recipientBlock = signatureBlock(
                "Unterschrift Empfänger", "Der Empfänger bestätigt exakt die angezeigte Materialliste.");
        // Index 2 depends on the child order in signatureBlock: heading, description, pad, clear
        // button.
        SignaturePad recipientPad = (SignaturePad) recipientBlock.getChildAt(2);
        content.addView(recipientBlock);
        LinearLayout issuerBlock = signatureBlock(
                "Unterschrift Herausgeber", "Der Herausgeber bestätigt die Übergabe derselben unveränderbaren Materialliste.");
        SignaturePad issuerPad = (SignaturePad) issuerBlock.getChildAt(2);
        content.addView(issuerBlock);

        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The mode whose list the target holds; it starts with the employees.
            private int shown;
            @Override public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // An employee scan calls this at once; the later call from layout then keeps the
                // list and the scanned selection.
                if (position == shown) return;
                shown = position;
                // Any position other than 0 or 1 loads shifts. Setting a new adapter puts the
                // target back on its first entry.
                List<Choice> choices = position == 0 ? employeeChoices() : position == 1 ? objectChoices() : shiftChoices();
                target.setAdapter(choiceAdapter(choices));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Shared by both route spinners, so every change re-evaluates both blocks. A pad block is
        // visible only when its route is at position 0.
        AdapterView.OnItemSelectedListener methodListener = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                recipientBlock.setVisibility(signatureMethod.getSelectedItemPosition() == 0 ? View.VISIBLE : View.GONE);
                issuerBlock.setVisibility(issuerSignatureMethod.getSelectedItemPosition() == 0 ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
        signatureMethod.setOnItemSelectedListener(methodListener);
        issuerSignatureMethod.setOnItemSelectedListener(methodListener);
        // A blank row with no preselection and quantity 1, used for the button and for the opening
        // row.
        Runnable appendLine = () -> addLine(lineList, 0, 0, 0, 1);
        addLine.setOnClickListener(button -> appendLine.run());
        // These fields outlive a single dialog. Each opening therefore starts with no rows, no
        // pending scan and no scanned location.
        lines.clear();
        scanBusy = false;
        scanLocationId = 0;
        appendLine.run();
        // The opening row is kept so the first scan can drop it if nobody has edited it.
        Line opening = lines.get(0);
        // The continuous scan gets a prompt, a handler for each code and a handler that runs when
        // scanning stops.
        startIssueScan.setOnClickListener(button -> activity.startContinuousScan(
                "Mitarbeiter, Lager oder Material scannen",
                code -> {
                    // The row the dialog opened with gives way to the scan while nobody has changed
                    // it, so it is neither issued unscanned nor counted into a scan of its item.
                    if (lines.contains(opening) && opening.item.getSelectedItemPosition() == 0
                            && opening.location.getSelectedItemPosition() == 0 && opening.unit.getSelectedItemPosition() == 0
                            && "1".equals(opening.quantity.getText().toString())) {
                        lines.remove(opening);
                        lineList.removeView(opening.root);
                    }
                    handleIssueScan(code, mode, target, signer, lineList, issueScanStatus);
                },
                () -> issueScanStatus.setText("Dauerscan beendet. Materialliste prüfen und Ausgabe starten.")));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Material ausgeben")
                .setView(scrollView)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Ausgabe starten", null)
                .create();
        // One id per opening. Pressing the positive button again after a failed create sends the
        // same client_request_id.
        String clientRequestId = UUID.randomUUID().toString();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            Choice targetChoice = (Choice) target.getSelectedItem();
            Choice signerChoice = (Choice) signer.getSelectedItem();
            // A spinner returns null here when its list is empty, for example an object list with
            // no entries.
            if (targetChoice == null || signerChoice == null) {
                activity.toast("Bitte Ziel und Empfänger auswählen.");
                return;
            }
            boolean recipientSign = signatureMethod.getSelectedItemPosition() == 0;
            boolean issuerSign = issuerSignatureMethod.getSelectedItemPosition() == 0;
            // A pad must hold a signature only when its route is this device.
            if (recipientSign && recipientPad.isEmpty()) {
                activity.toast("Bitte zuerst als Empfänger unterschreiben.");
                return;
            }
            if (issuerSign && issuerPad.isEmpty()) {
                activity.toast("Bitte zuerst als Herausgeber unterschreiben.");
                return;
            }
            JSONArray payloadItems = new JSONArray();
            // Rows are checked in order, and the first failure shows a toast and stops the submit.
            // validateLine returns null for a valid row and a message otherwise. A non-numeric
            // quantity throws from parseInt and ends up in the same toast.
            try {
                for (Line line : lines) {
                    Choice item = (Choice) line.item.getSelectedItem();
                    Choice location = (Choice) line.location.getSelectedItem();
                    Choice unit = (Choice) line.unit.getSelectedItem();
                    int quantity = Integer.parseInt(line.quantity.getText().toString().trim());
                    int itemId = item == null ? 0 : item.id;
                    int locationId = location == null ? 0 : location.id;
                    int unitId = unit == null ? 0 : unit.id;
                    String validationMessage = MaterialIssuePolicy.validateLine(
                            itemId, locationId, unitId, quantity);
                    if (validationMessage != null) throw new IllegalArgumentException(validationMessage);
                    JSONObject issueLine = new JSONObject();
                    issueLine.put("item_id", itemId);
                    issueLine.put("location_id", locationId);
                    issueLine.put("quantity", quantity);
                    // serialized_unit_id is sent only when a unit is chosen. Unit rows still send
                    // their quantity.
                    if (unitId > 0) issueLine.put("serialized_unit_id", unitId);
                    payloadItems.put(issueLine);
                }
            } catch (Exception exception) {
                activity.toast(exception.getMessage() == null ? "Bitte alle Materialpositionen mit ganzen Mengen prüfen." : exception.getMessage());
                return;
            }
            // The remove button always keeps one row, but the first scan can drop the opening row
            // and then be rejected, which leaves no rows.
            if (payloadItems.length() == 0) {
                activity.toast("Mindestens eine Materialposition ist erforderlich.");
                return;
            }
            String selectedRecipientMethod = methodValue(signatureMethod);
            String selectedIssuerMethod = methodValue(issuerSignatureMethod);
            JSONObject body = new JSONObject();
            try {
                // Maps mode position to target_type in the same order as the mode labels.
                body.put("target_type", mode.getSelectedItemPosition() == 0 ? "employee"
                        : (mode.getSelectedItemPosition() == 1 ? "object" : "shift"));
                body.put("target_id", targetChoice.id);
                body.put("signer_user_id", signerChoice.id);
                body.put("signature_method", selectedRecipientMethod);
                body.put("issuer_signature_method", selectedIssuerMethod);
                body.put("client_request_id", clientRequestId);
                body.put("note", note.getText().toString());
                body.put("items", payloadItems);
            } catch (Exception ignored) { }
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The button stays disabled while the create and sign requests run. Every failure path
            // enables it again, and success dismisses the dialog.
            positive.setEnabled(false);
            api.post("issues/create", body, createResponse -> activity.runOnUiThread(() -> {
                if (!createResponse.ok) {
                    positive.setEnabled(true);
                    activity.toast(createResponse.message);
                    return;
                }
                // A missing id reads as 0 and counts as a failed create.
                int issueId = createResponse.data.optInt("id");
                if (issueId <= 0) {
                    positive.setEnabled(true);
                    activity.toast("Ausgabe konnte nicht angelegt werden.");
                    return;
                }
                signRecipientThenIssuer(issueId, recipientSign, recipientPad,
                        issuerSign, issuerPad, selectedRecipientMethod,
                        selectedIssuerMethod, dialog, positive);
            }));
        }));
        dialog.show();
    }

    /**
     * Children are added as heading, description, pad (210 dp high, full width) and clear button.
     * dialog() reads the pad by its index, so this order must stay.
     */
    private LinearLayout signatureBlock(String title, String description) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, activity.dp(14), 0, 0);
        TextView heading = label(title);
        heading.setTextSize(16);
        block.addView(heading);
        block.addView(activity.smallText(description));
        SignaturePad pad = new SignaturePad(activity);
        LinearLayout.LayoutParams signatureLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(210));
        signatureLayout.setMargins(0, activity.dp(8), 0, activity.dp(8));
        block.addView(pad, signatureLayout);
        Button clear = activity.secondaryButton("Unterschrift löschen");
        clear.setOnClickListener(view -> pad.clear());
        block.addView(clear);
        return block;
    }

    /**
     * Posts the recipient's pad signature first and starts the issuer step only after that
     * succeeds. When the recipient route is not this device, it goes straight to the issuer step.
     * signature_method is "issuer_device" because the pad is on this device.
     */
    private void signRecipientThenIssuer(int issueId, boolean recipientSign, SignaturePad recipientPad,
            boolean issuerSign, SignaturePad issuerPad, String recipientMethod, String issuerMethod,
            AlertDialog dialog, Button positive) {
        if (!recipientSign) {
            signIssuerOrFinish(issueId, issuerSign, issuerPad, recipientMethod,
                    issuerMethod, dialog, positive);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("signature_method", "issuer_device");
            body.put("role", "recipient");
            body.put("signature_data", recipientPad.dataUrl());
        } catch (Exception ignored) { }
        api.post("issues/" + issueId + "/sign", body, signed -> activity.runOnUiThread(() -> {
            if (!signed.ok) {
                // A failed recipient post cancels the issue, and the issuer is never asked.
                cancelLocalFailure(issueId, dialog, positive, signed.message);
                return;
            }
            signIssuerOrFinish(issueId, issuerSign, issuerPad, recipientMethod,
                    issuerMethod, dialog, positive);
        }));
    }

    /**
     * Without device signing for the issuer, the issue finishes as incomplete. Otherwise the
     * issuer's pad is posted, and a failure cancels the issue as well.
     */
    private void signIssuerOrFinish(int issueId, boolean issuerSign, SignaturePad issuerPad,
            String recipientMethod, String issuerMethod, AlertDialog dialog, Button positive) {
        if (!issuerSign) {
            finishIssue(false, recipientMethod, issuerMethod, dialog);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("signature_method", "issuer_device");
            body.put("role", "issuer");
            body.put("signature_data", issuerPad.dataUrl());
        } catch (Exception ignored) { }
        api.post("issues/" + issueId + "/sign", body, issuerSigned -> activity.runOnUiThread(() -> {
            if (!issuerSigned.ok) {
                cancelLocalFailure(issueId, dialog, positive, issuerSigned.message);
                return;
            }
            // The issue counts as complete only when the issuer sign response reports status
            // "signed". Otherwise the toast lists the open routes.
            finishIssue("signed".equals(issuerSigned.data.optString("status")),
                    recipientMethod, issuerMethod, dialog);
        }));
    }

    /**
     * Posts a cancel with a fixed reason without waiting for its reply, then enables the submit
     * button again and shows the sign error. The dialog stays open.
     */
    private void cancelLocalFailure(int issueId, AlertDialog dialog, Button positive, String message) {
        JSONObject cancelBody = new JSONObject();
        try {
            cancelBody.put("reason", "Lokale Unterschrift konnte nicht vollständig gespeichert werden.");
        } catch (Exception ignored) { }
        api.post("issues/" + issueId + "/cancel", cancelBody, canceled -> { });
        positive.setEnabled(true);
        activity.toast(message == null ? "Unterschrift konnte nicht gespeichert werden." : message);
    }

    /**
     * Dismisses the dialog, reports either completion or the routes still open, and switches to
     * the issue list.
     */
    private void finishIssue(boolean complete, String recipientMethod,
            String issuerMethod, AlertDialog dialog) {
        dialog.dismiss();
        if (complete) {
            activity.toast("Beide Unterschriften liegen vor. Materialausgabe und Beleg wurden abgeschlossen.");
        } else {
            activity.toast("Ausgabe angelegt. Offen: Empfänger über "
                    + methodLabel(recipientMethod) + " · Herausgeber über "
                    + methodLabel(issuerMethod) + ".");
        }
        activity.showIssues();
    }

    private static String methodValue(Spinner spinner) {
        return MaterialIssuePolicy.signatureMethod(spinner.getSelectedItemPosition());
    }

    /**
     * Any value other than the two known ones gets the device label, including the device route
     * value itself.
     */
    private static String methodLabel(String value) {
        if ("pc_signature_pad".equals(value)) return "PC / Signaturpad";
        if ("company_app".equals(value)) return "Mitarbeiter App";
        return "Ausgabegerät";
    }

    private TextView label(String text) {
        TextView view = activity.smallText(text);
        view.setPadding(0, activity.dp(8), 0, activity.dp(3));
        return view;
    }

    private EditText input(String hint) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setSingleLine(true);
        return input;
    }

    private Spinner spinner(String[] values) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
        return spinner;
    }

    /**
     * The ArrayAdapter shows each Choice through toString, which returns its label.
     */
    private Spinner spinnerChoices(List<Choice> choices) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(choiceAdapter(choices));
        return spinner;
    }

    private ArrayAdapter<Choice> choiceAdapter(List<Choice> choices) {
        return new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, choices);
    }

    /**
     * Entries that are not JSON objects are skipped, and a missing id becomes 0.
     */
    private List<Choice> employeeChoices() {
        List<Choice> result = new ArrayList<>();
        for (int i = 0; i < employees.length(); i++) {
            JSONObject row = employees.optJSONObject(i);
            if (row != null) result.add(new Choice(row.optInt("id"), row.optString("name")));
        }
        return result;
    }

    private List<Choice> objectChoices() {
        List<Choice> result = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            JSONObject row = objects.optJSONObject(i);
            if (row != null) result.add(new Choice(row.optInt("id"), row.optString("name")));
        }
        return result;
    }

    /**
     * Shift labels join object name, start and location. Missing fields read as empty strings.
     */
    private List<Choice> shiftChoices() {
        List<Choice> result = new ArrayList<>();
        for (int i = 0; i < shifts.length(); i++) {
            JSONObject row = shifts.optJSONObject(i);
            if (row != null) result.add(new Choice(row.optInt("id"),
                    row.optString("object_name") + " · " + row.optString("starts_at") + " · " + row.optString("location")));
        }
        return result;
    }

    /**
     * "active" defaults to 1, so only an explicit 0 hides a location. Scans and new rows both use
     * this filtered list.
     */
    private List<Choice> locationChoices() {
        List<Choice> result = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject row = locations.optJSONObject(i);
            if (row != null && row.optInt("active", 1) != 0) {
                result.add(new Choice(row.optInt("id"), row.optString("name")));
            }
        }
        return result;
    }

    /**
     * Uses the same active filter as locations. The label joins name and sku.
     */
    private List<Choice> itemChoices() {
        List<Choice> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.optJSONObject(i);
            if (row != null && row.optInt("active", 1) != 0) {
                result.add(new Choice(row.optInt("id"), row.optString("name") + " · " + row.optString("sku")));
            }
        }
        return result;
    }

    /**
     * The leading id 0 entry lets position 0 mean no serial unit. Only units with status
     * "available" are listed.
     */
    private List<Choice> unitChoices() {
        List<Choice> result = new ArrayList<>();
        result.add(new Choice(0, "Kein Einzelinventar"));
        for (int i = 0; i < units.length(); i++) {
            JSONObject row = units.optJSONObject(i);
            if (row != null && "available".equals(row.optString("status"))) {
                result.add(new Choice(row.optInt("id"), row.optString("item_name") + " · " + row.optString("inventory_number")));
            }
        }
        return result;
    }

    /**
     * A spinner entry that pairs a server id with its display label.
     */
    private static final class Choice {
        final int id;
        final String label;
        Choice(int id, String label) { this.id = id; this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * The widgets of one material row. root is the view that gets removed from the row list.
     */
    private static final class Line {
        final LinearLayout root; final Spinner item, location, unit; final EditText quantity;
        Line(LinearLayout root, Spinner item, Spinner location, Spinner unit, EditText quantity) {
            this.root = root; this.item = item; this.location = location; this.unit = unit; this.quantity = quantity;
        }
    }
}
