// Part of the backend stand-in for local runs and tests: issues and their receipts, references,
// scans, items, categories, catalog, locations, stock, reservations, maintenance, settings, history.
package stub.backend;

import static stub.backend.MaterialBackend.*;
import static stub.backend.Store.*;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoreRoutes {
  static final String VIEW = "material.view", ISSUE = "material.issue.manage", ITEMS = "material.items.manage", BOOK = "material.stock.book",
      INVENTORY = "material.inventory.manage";
  private static final String[] METHODS = {"issuer_device", "pc_signature_pad", "company_app"};
  private final Store s;

  CoreRoutes(MaterialBackend b, Store s) {
    this.s = s;
    b.get("issues/list", VIEW, c -> o("issues", array(s.newest("issues"))));
    b.post("issues/create", ISSUE, c -> createIssue(c.body));
    b.post("issues/*/sign", ISSUE, c -> sign(c.id(0), c.body));
    b.post("issues/*/cancel", ISSUE, c -> cancelIssue(c.id(0), text(c.body, "reason")));
    b.get("receipts/list", VIEW, c -> o("receipts", array(s.newest("receipts"))));
    b.get("receipts/*/document", VIEW, c -> s.document("receipt", s.need("receipts", c.id(0), "Materialbeleg")));
    for (String table : new String[] {"employees", "objects", "shifts"}) b.get("references/" + table, VIEW, c -> references(table));
    b.get("scan/resolve", VIEW, c -> scan(c.q("code")));
    b.get("items/list", VIEW, c -> o("items", array(s.decorate("items", "category_id", "categories", "category_name"))));
    b.post("items/save", ITEMS, c -> saveItem(c.body));
    b.post("items/*/deactivate", ITEMS, c -> itemActive(c.id(0), 0));
    b.post("items/*/activate", ITEMS, c -> itemActive(c.id(0), 1));
    b.get("items/*/lifecycle", VIEW, c -> lifecycle(itemReasons(c.id(0))));
    b.post("items/*/delete", ITEMS, c -> delete("items", c.id(0), itemReasons(c.id(0))));
    b.get("categories/list", VIEW, c -> o("items", array(s.all("categories"))));
    b.post("categories/save", ITEMS, c -> saveCategory(c.body));
    b.get("catalog/lookup", VIEW, c -> lookup(c.q("code")));
    b.get("locations/list", VIEW, c -> o("items", array(s.decorate("locations", "parent_id", "locations", "parent_name"))));
    b.post("locations/save", INVENTORY, c -> saveLocation(c.body));
    b.get("locations/*/lifecycle", VIEW, c -> lifecycle(locationReasons(c.id(0))));
    b.post("locations/*/delete", INVENTORY, c -> delete("locations", c.id(0), locationReasons(c.id(0))));
    b.get("serialized/list", VIEW, c -> units());
    b.get("stock/list", VIEW, c -> stock());
    b.post("stock/adjust", BOOK, c -> adjust(c.body));
    b.get("reservations/list", VIEW, c -> o("reservations", array(s.newest("reservations"))));
    b.post("reservations/create", ISSUE, c -> reserve(c.body));
    b.post("reservations/*/cancel", ISSUE, c -> cancelReservation(c.id(0)));
    b.get("maintenance/list", VIEW, c -> o("events", array(s.newest("maintenance"))));
    b.post("maintenance/save", INVENTORY, c -> saveMaintenance(c.body));
    b.post("maintenance/*/complete", INVENTORY, c -> completeMaintenance(c.id(0), text(c.body, "note")));
    b.get("receipt-settings", VIEW, c -> o("company", s.company, "settings", s.settings));
    b.post("receipt-settings", ISSUE, c -> saveSettings(c.body));
    b.get("audit/list", VIEW + " material.audit.view", c -> o("events", array(latest("audit"))));
    b.get("movements/list", VIEW + " material.audit.view", c -> o("movements", array(latest("movements"))));
  }

  private List<JSONObject> latest(String table) { List<JSONObject> rows = s.newest(table); return rows.subList(0, Math.min(1000, rows.size())); }

  private JSONObject references(String table) {
    List<JSONObject> out = new ArrayList<>();
    for (var row : s.all(table))
      if (table.equals("shifts")) out.add(row);
      else if (!table.equals("employees") || active(row)) out.add(o("id", id(row), "name", row.optString("name")));
    return o("items", array(out));
  }

  private String target(String type, int id, boolean optional) {
    if (optional && type.equals("none")) return "";
    var row = known(type, "employee", "object", "shift") ? s.get(type.equals("object") ? "objects" : type + "s", id) : null;
    if (row == null || (type.equals("employee") && !active(row))) throw invalid("Bitte eine gültige Zuordnung (Mitarbeiter, Objekt oder Einsatz) wählen.");
    return type.equals("shift") ? row.optString("object_name") + " · " + row.optString("starts_at") + " · " + row.optString("location") : row.optString("name");
  }

  /** Checks one requested line against stock (added up per item and location in demand) and returns it with snapshots. */
  private JSONObject line(JSONObject l, Map<String, Long> demand, Set<Integer> units) {
    JSONObject item = s.item(l.optInt("item_id")), location = s.location(l.optInt("location_id"));
    String name = item.optString("name"), inventory = "";
    long quantity = l.optLong("quantity");
    int unitId = l.optInt("serialized_unit_id");
    if (!active(item) || !active(location)) throw invalid("„" + name + "“ oder das Lager „" + location.optString("name") + "“ ist archiviert.");
    if (quantity <= 0) throw invalid("Die Menge muss eine ganze Zahl größer 0 sein.");
    if (serialized(item)) {
      var unit = s.get("units", unitId);
      if (unit == null || unit.optInt("item_id") != id(item) || unit.optInt("location_id") != id(location))
        throw missing("Für „" + name + "“ bitte ein Einzelgerät aus diesem Lager angeben.");
      inventory = unit.optString("inventory_number");
      if (!"available".equals(unit.optString("status")))
        throw refuse(409, "UNIT_NOT_AVAILABLE", "Einzelgerät " + inventory + " ist nicht verfügbar (Status: " + unit.optString("status") + ").");
      if (quantity != 1 || !units.add(unitId)) throw invalid("Einzelgerät " + inventory + " kann nur einmal mit Menge 1 enthalten sein.");
    } else {
      long total = demand.merge(id(item) + ":" + id(location), quantity, Long::sum), free = s.available(id(item), id(location));
      if (unitId > 0) throw invalid("Einzelinventar gibt es nur bei Seriengeräten.");
      if (total > free) throw refuse(409, "STOCK_INSUFFICIENT", "Nicht genug verfügbarer Bestand: „" + name + "“ in " + location.optString("name")
          + " hat " + Math.max(0, free) + " " + item.optString("unit") + " frei, angefordert " + total + ".");
    }
    return o("item_id", id(item), "location_id", id(location), "quantity", quantity, "serialized_unit_id", Math.max(0, unitId), "item_name", name,
        "sku", item.optString("sku"), "unit", item.optString("unit"), "location_name", location.optString("name"), "inventory_number", inventory, "lots", "");
  }

  private JSONObject createIssue(JSONObject b) {
    String requestId = text(b, "client_request_id"), type = text(b, "target_type");
    for (var issue : s.all("issues"))
      if (!requestId.isEmpty() && requestId.equals(issue.optString("client_request_id"))) return o("id", id(issue), "status", issue.optString("status"));
    String target = target(type, b.optInt("target_id"), false);
    var signer = s.get("employees", b.optInt("signer_user_id"));
    if (signer == null || !active(signer)) throw missing("Bitte einen aktiven Empfänger auswählen.");
    if (!known(text(b, "signature_method"), METHODS) || !known(text(b, "issuer_signature_method"), METHODS)) throw invalid("Unbekannter Unterschriftsweg.");
    var lines = new JSONArray();
    Map<String, Long> demand = new HashMap<>();
    Set<Integer> units = new HashSet<>();
    for (var requested : rows(b.optJSONArray("items"))) lines.put(line(requested, demand, units));
    if (lines.length() == 0) throw missing("Mindestens eine Materialposition ist erforderlich.");
    var issue = s.insert("issues", with(copy(b, "items", lines), "status", "pending", "target_snapshot", target, "signer_name_snapshot", signer.optString("name"),
        "issuer_name_snapshot", s.actor, "item_count", lines.length(), "requested_at", now(), "signed_at", "", "receipt_id", 0,
        "recipient_signed", false, "issuer_signed", false));
    for (int unit : units) set(s.get("units", unit), "status", "reserved");
    s.audit("create", "issue_request", id(issue), target + " · " + lines.length() + " Positionen");
    return o("id", id(issue), "status", "pending");
  }

  private JSONObject pending(int id) {
    var issue = s.need("issues", id, "Ausgabe");
    if (!"pending".equals(issue.optString("status"))) throw refuse(409, "ISSUE_NOT_PENDING", "Die Ausgabe ist nicht mehr offen (Status: " + issue.optString("status") + ").");
    return issue;
  }

  private JSONObject sign(int id, JSONObject b) {
    var issue = pending(id);
    String role = text(b, "role"), data = text(b, "signature_data"), method = text(b, "signature_method"), who = role.equals("issuer") ? "Der Herausgeber" : "Der Empfänger";
    byte[] image;
    try { image = Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)); } catch (IllegalArgumentException e) { image = new byte[0]; }
    if (!known(role, "recipient", "issuer")) throw invalid("Die Rolle muss recipient oder issuer sein.");
    if (!data.startsWith("data:image/") || image.length == 0) throw missing("Die Unterschrift fehlt oder ist kein Bild.");
    if (issue.optBoolean(role + "_signed")) throw refuse(409, "ALREADY_SIGNED", who + " hat bereits unterschrieben.");
    boolean complete = issue.optBoolean(role.equals("issuer") ? "recipient_signed" : "issuer_signed");
    if (complete) book(issue);
    with(issue, role + "_signed", true, role + "_signed_at", now(), role + "_signature_method", method, role + "_signature_sha256", sha256(image));
    s.audit("sign_" + role, "issue_request", id, who + " hat unterschrieben (" + method + ").");
    if (complete) {
      var receipt = s.insert("receipts", o("receipt_number", s.number("MB"), "issue_id", id, "signer_name_snapshot", issue.optString("signer_name_snapshot"),
          "issuer_name_snapshot", issue.optString("issuer_name_snapshot"), "target_snapshot", issue.optString("target_snapshot"), "signed_at", now(), "evidence_version", 2));
      set(receipt, "file_name", receipt.optString("receipt_number") + ".pdf");
      with(issue, "status", "signed", "signed_at", now(), "receipt_id", id(receipt));
      s.files.put("receipt:" + id(receipt), ReceiptPdf.issueReceipt(s, receipt, issue));
      s.audit("complete", "issue_request", id, "Beleg " + receipt.optString("receipt_number"));
    }
    return o("id", id, "status", issue.optString("status"), "receipt_id", issue.optInt("receipt_id"));
  }

  /** Books an issue whose signatures are complete: checks all lines first, then takes the stock. */
  private void book(JSONObject issue) {
    Map<String, Long> need = new HashMap<>();
    var lines = rows(issue.optJSONArray("items"));
    for (var l : lines) if (l.optInt("serialized_unit_id") <= 0) need.merge(l.optInt("item_id") + ":" + l.optInt("location_id"), l.optLong("quantity"), Long::sum);
    need.forEach((key, wanted) -> {
      int item = Integer.parseInt(key.split(":")[0]);
      long have = s.onHand(item, Integer.parseInt(key.split(":")[1]));
      if (have < wanted) throw refuse(409, "STOCK_NEGATIVE", "Der Bestand reicht nicht mehr: „" + s.name("items", item) + "“ hat " + have + ", benötigt " + wanted + ".");
    });
    for (var l : lines) {
      JSONObject item = s.get("items", l.optInt("item_id")), location = s.get("locations", l.optInt("location_id")), unit = s.get("units", l.optInt("serialized_unit_id"));
      if (unit != null) set(unit, "status", "issued");
      else set(l, "lots", s.takeStock(item, location, l.optLong("quantity"), 0));
      s.movement("issue", item, -l.optLong("quantity"), location, null, issue.optString("target_snapshot"), "Ausgabe #" + id(issue)
          + (unit != null ? " · " + unit.optString("inventory_number") : "") + (l.optString("lots").isEmpty() ? "" : " · Charge " + l.optString("lots")));
    }
  }

  private JSONObject cancelIssue(int id, String reason) {
    var issue = with(pending(id), "status", "cancelled", "cancel_reason", reason);
    s.releaseUnits(issue);
    s.audit("cancel", "issue_request", id, reason.isEmpty() ? "Ohne Grund storniert" : reason);
    return o("id", id, "cancelled", true, "status", "cancelled");
  }

  private JSONObject scan(String code) {
    if (code.isEmpty()) throw missing("Bitte einen Code angeben.");
    for (var e : s.all("employees"))
      if (code.equalsIgnoreCase(e.optString("badge_code"))) return o("type", "employee", "id", id(e), "label", e.optString("name"), "active", active(e));
    for (var l : s.all("locations"))
      if (code.equalsIgnoreCase(l.optString("barcode")) || code.equalsIgnoreCase(l.optString("location_code")))
        return o("type", "location", "id", id(l), "label", l.optString("name"), "active", active(l));
    for (var i : s.all("items"))
      if (code.equalsIgnoreCase(i.optString("barcode")))
        return o("type", "item", "id", id(i), "label", i.optString("name"), "active", active(i), "item_type", i.optString("item_type"), "unit", i.optString("unit"));
    for (var p : s.all("levels"))
      if (code.equalsIgnoreCase(p.optString("barcode"))) {
        var item = s.get("items", p.optInt("item_id"));
        return o("type", "package_level", "id", id(p), "item_id", id(item), "factor_to_base", s.factor(id(p)), "package_name", p.optString("name"),
            "unit", item.optString("unit"), "active", active(p), "item_active", active(item), "label", item.optString("name") + " · " + p.optString("name"));
      }
    for (var u : s.all("units"))
      if (code.equalsIgnoreCase(u.optString("inventory_number")) || code.equalsIgnoreCase(u.optString("serial_number")))
        return copy(u, "type", "serialized_unit", "item_active", active(s.get("items", u.optInt("item_id"))), "label", s.name("items", u.optInt("item_id")));
    for (var p : s.all("catalog")) if (code.equals(p.optString("barcode"))) return copy(p, "type", "catalog_product");
    throw refuse(404, "SCAN_UNKNOWN", "Der Code „" + code + "“ ist unbekannt.");
  }

  private long total(int item) {
    long sum = 0;
    for (var location : s.all("locations")) sum += s.onHand(item, id(location));
    return sum;
  }

  private JSONObject saveItem(JSONObject b) {
    String type = text(b, "item_type");
    required(b, "name", "Artikelname ist erforderlich.");
    s.unique("items", "sku", required(b, "sku", "Artikelnummer (SKU) ist erforderlich."), b.optInt("id"));
    s.uniqueCode(text(b, "barcode"), "items", b.optInt("id"));
    if (!known(type, "consumable", "reusable", "serialized")) throw invalid("Unbekannter Artikeltyp: " + type);
    if (b.optInt("category_id") > 0) s.need("categories", b.optInt("category_id"), "Kategorie");
    if (b.optLong("default_min_stock") < 0 || b.optLong("default_reorder_quantity") < 0) throw invalid("Mindestbestand und Nachbestellmenge dürfen nicht negativ sein.");
    var row = s.save("items", "item", b, "name sku item_type barcode manufacturer model description", "category_id", b.optInt("category_id"),
        "unit", text(b, "unit", "Stück"), "unit_dimension", text(b, "unit_dimension", "piece"), "default_min_stock", b.optLong("default_min_stock"),
        "default_reorder_quantity", b.optLong("default_reorder_quantity"), "requires_signature", flag(b, "requires_signature") ? 1 : 0);
    for (String tracking : new String[] {"lot_tracking_enabled", "expiry_tracking_enabled"})
      if (b.has(tracking) || !row.has(tracking)) set(row, tracking, flag(b, tracking) ? 1 : 0);
    return o("id", id(row));
  }

  private JSONObject itemActive(int id, int active) {
    var item = with(s.item(id), "active", active);
    s.audit(active == 1 ? "update" : "deactivate", "item", id, item.optString("name") + (active == 1 ? " reaktiviert" : " archiviert"));
    return o("id", id, "active", active);
  }

  private boolean inLines(String key, int id) {
    for (String table : new String[] {"issues", "reservations"})
      for (var holder : s.all(table)) for (var line : rows(holder.optJSONArray("items"))) if (line.optInt(key) == id) return true;
    return false;
  }

  private static JSONObject lifecycle(JSONArray reasons) { return o("deletable", reasons.length() == 0, "reasons", reasons); }

  /** The texts whose condition holds: pairs of a boolean and a German reason. */
  private static JSONArray reasons(Object... pairs) {
    var reasons = new JSONArray();
    for (int i = 0; i < pairs.length; i += 2) if ((Boolean) pairs[i]) reasons.put(pairs[i + 1]);
    return reasons;
  }

  private JSONArray itemReasons(int id) {
    String unit = s.item(id).optString("unit");
    return reasons(total(id) > 0, "Es ist noch Bestand vorhanden (" + total(id) + " " + unit + ").",
        !s.where("units", "item_id", id).isEmpty(), "Zum Artikel gibt es Einzelinventar.",
        !s.where("movements", "item_id", id).isEmpty(), "Zum Artikel gibt es Warenbewegungen in der Historie.",
        !s.where("order_lines", "item_id", id).isEmpty(), "Der Artikel ist in Bestellungen enthalten.",
        inLines("item_id", id), "Der Artikel ist in Ausgaben oder Reservierungen enthalten.");
  }

  private JSONArray locationReasons(int id) {
    long stock = 0;
    s.location(id);
    for (var lot : s.where("lots", "location_id", id)) stock += lot.optLong("quantity");
    return reasons(stock > 0, "Im Lager ist noch Bestand eingelagert.", !s.where("units", "location_id", id).isEmpty(), "Dem Lager ist Einzelinventar zugeordnet.",
        !s.where("locations", "parent_id", id).isEmpty(), "Dem Lager sind weitere Lager untergeordnet.",
        !s.where("movements", "source_location_id", id).isEmpty() || !s.where("movements", "target_location_id", id).isEmpty(), "Zum Lager gibt es Warenbewegungen.",
        inLines("location_id", id), "Das Lager ist in Ausgaben oder Reservierungen enthalten.");
  }

  /** Deletes an item or location without history, with its package levels, conditions and empty lots. */
  private JSONObject delete(String table, int id, JSONArray reasons) {
    if (reasons.length() > 0) throw refuse(409, "NOT_DELETABLE", "Löschen nicht möglich: " + reasons.optString(0));
    String key = table.equals("items") ? "item_id" : "location_id";
    s.audit("delete", table.equals("items") ? "item" : "location", id, s.name(table, id));
    s.remove(table, id);
    for (String other : new String[] {"levels", "item_suppliers", "lots"}) s.removeWhere(other, key, id);
    return o("id", id, "deleted", true);
  }

  private JSONObject saveCategory(JSONObject b) {
    s.unique("categories", "name", required(b, "name", "Kategoriename ist erforderlich."), b.optInt("id"));
    return o("id", id(s.save("categories", "category", b, "name description", "active", onOff(b))));
  }

  private JSONObject lookup(String code) {
    for (var product : s.all("catalog")) if (!code.isEmpty() && code.equals(product.optString("barcode"))) return product;
    throw refuse(404, "CATALOG_NOT_FOUND", "Kein Katalogprodukt zu „" + code + "“ gefunden.");
  }

  private JSONObject saveLocation(JSONObject b) {
    String condition = text(b, "storage_condition", "ambient"), code = required(b, "location_code", "Lagercode ist erforderlich.");
    required(b, "name", "Lagername ist erforderlich.");
    int id = b.optInt("id"), parent = b.optInt("parent_id");
    if (parent > 0 && (parent == id || s.location(parent).optInt("parent_id") == id && id > 0)) throw invalid("Ein Lager kann nicht unter sich selbst eingeordnet werden.");
    if (!known(condition, "ambient", "chilled", "frozen", "other")) throw invalid("Unbekannte Lagerart: " + condition);
    Object min = tenths(text(b, "temperature_min"), "Temperatur min."), max = tenths(text(b, "temperature_max"), "Temperatur max.");
    if (min instanceof Integer && max instanceof Integer && (Integer) min > (Integer) max) throw invalid("Die Mindesttemperatur liegt über der Höchsttemperatur.");
    s.uniqueCode(code, "locations", id);
    s.uniqueCode(text(b, "barcode"), "locations", id);
    return o("id", id(s.save("locations", "location", b, "name location_code street postal_code city contact_name contact_email contact_phone barcode description",
        "parent_id", parent, "storage_condition", condition, "temperature_min_tenths", min, "temperature_max_tenths", max,
        "country_code", text(b, "country_code", "DE").toUpperCase(Locale.ROOT), "active", onOff(b))));
  }

  private JSONObject units() {
    List<JSONObject> out = new ArrayList<>();
    for (var unit : s.all("units"))
      out.add(copy(unit, "item_name", s.name("items", unit.optInt("item_id")), "location_name", s.name("locations", unit.optInt("location_id"))));
    return o("items", array(out));
  }

  private JSONObject stock() {
    List<JSONObject> out = new ArrayList<>();
    for (var item : s.all("items"))
      for (var location : s.all("locations")) {
        long quantity = s.onHand(id(item), id(location)), free = s.available(id(item), id(location));
        if (serialized(item) ? quantity > 0 : !s.lots(id(item), id(location)).isEmpty())
          out.add(o("item_id", id(item), "location_id", id(location), "item_name", item.optString("name"), "sku", item.optString("sku"),
              "location_name", location.optString("name"), "quantity", quantity, "available_quantity", free, "unit", item.optString("unit")));
      }
    out.sort(Comparator.comparing((JSONObject row) -> row.optString("item_name")).thenComparing(row -> row.optString("location_name")));
    return o("items", array(out));
  }

  private JSONObject adjust(JSONObject b) {
    JSONObject item = s.item(b.optInt("item_id")), location = s.location(b.optInt("location_id"));
    String delta = required(b, "delta", "Die Buchungsmenge ist erforderlich."), note = required(b, "note", "Grund / Notiz ist erforderlich."), lot = text(b, "lot_number");
    if (!active(item) || serialized(item) || !active(location)) throw invalid("Gebucht werden aktive Mengenartikel in aktiven Lagern; Seriengeräte über ihr Einzelinventar.");
    if (!delta.matches("[+-]?[0-9]{1,11}") || Long.parseLong(delta) == 0) throw invalid("Bitte eine ganze Buchungsmenge ungleich 0 angeben.");
    long base = Long.parseLong(delta) * s.packageFactor(item, b.optInt("package_level_id"));
    if (base > 0) {
      String bestBefore = date(text(b, "best_before_date"), "MHD");
      s.checkLot(item, lot, bestBefore);
      s.addStock(item, location, base, lot, bestBefore, 0);
    } else lot = s.takeStock(item, location, -base, b.optInt("lot_id"));
    s.movement("adjustment", item, base, base < 0 ? location : null, base > 0 ? location : null, "", note + (lot.isEmpty() ? "" : " · Charge " + lot));
    s.audit("adjust", "item", id(item), (base > 0 ? "+" : "") + base + " " + item.optString("unit") + " · " + location.optString("name") + " · " + note);
    return o("booked_quantity", base, "quantity", s.onHand(id(item), id(location)));
  }

  private JSONObject reserve(JSONObject b) {
    String title = required(b, "title", "Titel ist erforderlich."), type = text(b, "target_type", "none"), target = target(type, b.optInt("target_id"), true);
    var requested = rows(b.optJSONArray("items"));
    if (requested.size() != 1) throw invalid("Eine Reservierung umfasst genau eine Materialposition.");
    JSONObject line = line(requested.get(0), new HashMap<>(), new HashSet<>()), unit = s.get("units", line.optInt("serialized_unit_id"));
    var reservation = s.insert("reservations", with(copy(b, "items", new JSONArray().put(line)), "target_type", type, "target_snapshot", target, "status", "open",
        "item_name", line.optString("item_name"), "quantity", line.optLong("quantity"), "location_name", line.optString("location_name"), "created_at", now()));
    if (unit != null) set(unit, "status", "reserved");
    s.audit("create", "reservation", id(reservation), title);
    return o("id", id(reservation), "status", "open");
  }

  private JSONObject cancelReservation(int id) {
    var reservation = s.need("reservations", id, "Reservierung");
    if (!"open".equals(reservation.optString("status"))) throw refuse(409, "RESERVATION_NOT_OPEN", "Nur offene Reservierungen können storniert werden.");
    s.releaseUnits(with(reservation, "status", "cancelled"));
    s.audit("cancel", "reservation", id, reservation.optString("title"));
    return o("id", id, "status", "cancelled", "cancelled", true);
  }

  private JSONObject saveMaintenance(JSONObject b) {
    var unit = s.need("units", b.optInt("serialized_unit_id"), "Einzelinventar");
    String type = text(b, "event_type"), status = unit.optString("status"), due = date(text(b, "due_date"), "Fälligkeitsdatum");
    if (!known(type, "inspection", "maintenance", "repair", "defect", "retirement")) throw invalid("Unbekannte Vorgangsart: " + type);
    if (known(status, "retired", "lost")) throw refuse(409, "UNIT_RETIRED", "Das Einzelgerät ist ausgesondert oder verloren.");
    if ("available".equals(status) && known(type, "maintenance", "repair", "defect")) set(unit, "status", type.equals("defect") ? "defective" : "maintenance");
    var event = s.insert("maintenance", o("serialized_unit_id", id(unit), "item_name", s.name("items", unit.optInt("item_id")),
        "inventory_number", unit.optString("inventory_number"), "event_type", type, "status", "open", "due_date", due, "provider", text(b, "provider"),
        "note", text(b, "note"), "created_at", now(), "completed_at", "", "completion_note", ""));
    s.audit("create", "maintenance_event", id(event), type + " · " + unit.optString("inventory_number"));
    return o("id", id(event), "status", "open");
  }

  private JSONObject completeMaintenance(int id, String note) {
    JSONObject event = s.need("maintenance", id, "Wartungsvorgang"), unit = s.get("units", event.optInt("serialized_unit_id"));
    String status = unit.optString("status");
    boolean retire = "retirement".equals(event.optString("event_type"));
    if (!"open".equals(event.optString("status"))) throw refuse(409, "EVENT_NOT_OPEN", "Nur offene Vorgänge können abgeschlossen werden.");
    if (retire && known(status, "issued", "reserved")) throw refuse(409, "UNIT_IN_USE", "Ein ausgegebenes oder reserviertes Gerät kann nicht ausgesondert werden.");
    if (retire || known(status, "maintenance", "defective")) set(unit, "status", retire ? "retired" : "available");
    with(event, "status", "completed", "completed_at", now(), "completion_note", note);
    s.audit("complete", "maintenance_event", id, note);
    return o("id", id, "status", "completed", "unit_status", unit.optString("status"));
  }

  private JSONObject saveSettings(JSONObject b) {
    for (String key : new String[] {"legal_name", "title", "subtitle"}) required(b, key, "Firmenname, Belegtitel und Untertitel sind erforderlich.");
    for (String key : new String[] {"legal_name", "street", "postal_code", "city", "country", "logo_url"}) set(s.company, key, text(b, key));
    for (String key : new String[] {"title", "subtitle", "footer_text"}) set(s.settings, key, text(b, key));
    with(s.settings, "show_company_logo", flag(b, "show_company_logo"), "show_company_address", flag(b, "show_company_address"));
    s.audit("save", "receipt_settings", 1, text(b, "legal_name") + " · " + text(b, "title"));
    return o("company", s.company, "settings", s.settings);
  }
}
