// Part of the backend stand-in for local runs and tests: the in-memory data of one instance, its
// stock (lots per item and location, FEFO), and the audit and movement entries.
package stub.backend;

import static stub.backend.MaterialBackend.*;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
  static final String COMPANY = "DEMO";
  static final Comparator<JSONObject> FEFO = Comparator
      .comparing((JSONObject lot) -> lot.optString("best_before_date").isEmpty() ? "9999" : lot.optString("best_before_date")).thenComparingInt(MaterialBackend::id);

  final List<String> features = new ArrayList<>(List.of("lot_expiry_tracking", "package_levels"));
  JSONObject company, settings;
  String actor = "System";
  final Map<String, byte[]> files = new HashMap<>();
  private final Map<String, TreeMap<Integer, JSONObject>> tables = new HashMap<>();
  private final Map<String, Integer> counters = new HashMap<>();

  static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }
  static LocalDate today() { return LocalDate.now(); }
  static boolean active(JSONObject row) { return row.optInt("active") == 1; }
  static boolean serialized(JSONObject item) { return "serialized".equals(item.optString("item_type")); }

  static boolean has(JSONArray array, String value) {
    for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
    return false;
  }

  private TreeMap<Integer, JSONObject> table(String name) { return tables.computeIfAbsent(name, key -> new TreeMap<>()); }
  Collection<JSONObject> all(String name) { return table(name).values(); }
  List<JSONObject> newest(String name) { List<JSONObject> list = new ArrayList<>(all(name)); Collections.reverse(list); return list; }
  JSONObject get(String name, int id) { return table(name).get(id); }
  void remove(String name, int id) { table(name).remove(id); }
  void removeWhere(String name, String key, int id) { table(name).values().removeIf(row -> row.optInt(key) == id); }
  String name(String table, int id) { JSONObject row = get(table, id); return row == null ? "" : row.optString("name"); }
  JSONObject item(int id) { return need("items", id, "Artikel"); }
  JSONObject location(int id) { return need("locations", id, "Lager"); }

  /** Rows whose integer fields have the given values, e.g. where("lots", "item_id", 1, "location_id", 2). */
  List<JSONObject> where(String name, Object... pairs) {
    List<JSONObject> list = new ArrayList<>();
    for (var row : all(name)) {
      boolean match = true;
      for (int i = 0; i < pairs.length; i += 2) match &= row.optInt((String) pairs[i]) == (Integer) pairs[i + 1];
      if (match) list.add(row);
    }
    return list;
  }

  JSONObject need(String name, int id, String what) {
    var row = get(name, id);
    if (row == null) throw refuse(404, "NOT_FOUND", what + " wurde nicht gefunden.");
    return row;
  }

  JSONObject insert(String name, JSONObject row) {
    int id = counters.merge(name, 1, Integer::sum);
    table(name).put(id, with(row, "id", id));
    return row;
  }

  String number(String prefix) { return String.format(Locale.ROOT, "%s-%d-%04d", prefix, today().getYear(), counters.merge("#" + prefix, 1, Integer::sum)); }

  /** Copies of the table's rows with the name of a referenced row added. */
  List<JSONObject> decorate(String table, String key, String other, String field) {
    List<JSONObject> out = new ArrayList<>();
    for (var row : all(table)) out.add(copy(row, field, name(other, row.optInt(key))));
    return out;
  }

  void audit(String action, String entityType, int entityId, String note) {
    insert("audit", o("action", action, "entity_type", entityType, "entity_id", entityId, "actor_name", actor, "note", note, "created_at", now()));
  }

  /** A movement of the item; the quantity is signed (removals negative), from and to may be null. */
  void movement(String type, JSONObject item, long quantity, JSONObject from, JSONObject to, String subject, String note) {
    insert("movements", o("movement_type", type, "item_id", id(item), "item_name", item.optString("name"), "quantity", plain(quantity),
        "unit", item.optString("unit"), "source_location", from == null ? "" : from.optString("name"), "source_location_id", from == null ? 0 : id(from),
        "target_location", to == null ? "" : to.optString("name"), "target_location_id", to == null ? 0 : id(to),
        "subject_snapshot", subject, "note", note, "actor_name", actor, "created_at", now()));
  }

  /** Creates (body id 0) or updates a row: the named texts copied from the body, then the pairs; the write is audited. */
  JSONObject save(String table, String entity, JSONObject body, String texts, Object... pairs) {
    int id = body.optInt("id");
    var row = id > 0 ? need(table, id, "Der Eintrag") : insert(table, o("active", 1));
    for (String key : texts.split(" ")) set(row, key, text(body, key));
    audit(id > 0 ? "update" : "create", entity, id(with(row, pairs)), row.optString("name"));
    return row;
  }

  void unique(String table, String key, String value, int ownId) {
    for (var row : all(table))
      if (id(row) != ownId && row.optString(key).equalsIgnoreCase(value)) throw refuse(409, "DUPLICATE", "„" + value + "“ ist bereits vergeben.");
  }

  /** No two scannable codes may be equal; ownTable and ownId name the row being saved. */
  void uniqueCode(String code, String ownTable, int ownId) {
    String[] places = {"employees.badge_code", "locations.barcode", "locations.location_code", "items.barcode", "levels.barcode",
        "units.inventory_number", "units.serial_number"};
    for (String place : places)
      for (var row : all(place.split("\\.")[0]))
        if (!code.isEmpty() && code.equalsIgnoreCase(row.optString(place.split("\\.")[1])) && !(place.startsWith(ownTable + ".") && id(row) == ownId))
          throw refuse(409, "DUPLICATE", "Der Code „" + code + "“ ist bereits vergeben.");
  }

  /** Base units per package level; level 0 is the base unit itself. */
  long factor(int levelId) {
    long factor = 1;
    for (JSONObject level = get("levels", levelId); level != null; level = get("levels", level.optInt("parent_level_id")))
      factor *= level.optLong("factor_to_parent", 1);
    return factor;
  }

  long packageFactor(JSONObject item, int levelId) {
    var level = levelId > 0 ? need("levels", levelId, "Gebinde") : null;
    if (level != null && (level.optInt("item_id") != id(item) || !active(level))) throw invalid("Das Gebinde ist archiviert oder gehört nicht zu diesem Artikel.");
    return factor(levelId);
  }

  /** The stored file of a receipt ("receipt") or goods receipt ("goods") as the app's document envelope. */
  JSONObject document(String kind, JSONObject row) {
    var bytes = files.get(kind + ":" + id(row));
    if (bytes == null) throw refuse(404, "DOCUMENT_NOT_FOUND", "Zu diesem Beleg ist kein Dokument hinterlegt.");
    return o("receipt_id", id(row), "file_name", row.optString("file_name"), "mime_type", mime(bytes), "file_size", bytes.length,
        "sha256", sha256(bytes), "data_base64", Base64.getEncoder().encodeToString(bytes));
  }

  /** The type of a document from its first bytes; null for anything but PDF, JPEG, PNG and WEBP. */
  static String mime(byte[] bytes) {
    String head = new String(bytes, 0, Math.min(12, bytes.length), StandardCharsets.ISO_8859_1);
    return head.startsWith("%PDF-") ? "application/pdf" : head.startsWith("\377\330\377") ? "image/jpeg" : head.startsWith("\211PNG\r\n\032\n") ? "image/png"
        : head.startsWith("RIFF") && head.endsWith("WEBP") && head.length() == 12 ? "image/webp" : null;
  }

  List<JSONObject> lots(int item, int location) {
    var list = where("lots", "item_id", item, "location_id", location);
    list.sort(FEFO);
    return list;
  }

  /** Stock at the location: the lots' sum, or for serialized items the units in one of the statuses. */
  long onHand(int item, int location, String... statuses) {
    long sum = 0;
    if (serialized(get("items", item))) {
      for (var unit : where("units", "item_id", item, "location_id", location))
        if (known(unit.optString("status"), statuses.length > 0 ? statuses : new String[] {"available", "reserved", "maintenance", "defective"})) sum++;
    } else for (var lot : lots(item, location)) sum += lot.optLong("quantity");
    return sum;
  }

  /** Held by pending issues and open reservations; serialized units are held by their status. */
  long reserved(int item, int location) {
    long sum = 0;
    for (String table : new String[] {"issues", "reservations"})
      for (var holder : all(table))
        if (known(holder.optString("status"), "pending", "open"))
          for (var line : rows(holder.optJSONArray("items")))
            if (line.optInt("item_id") == item && line.optInt("location_id") == location && line.optInt("serialized_unit_id") <= 0) sum += line.optLong("quantity");
    return sum;
  }

  long available(int item, int location) {
    return serialized(get("items", item)) ? onHand(item, location, "available") : onHand(item, location) - reserved(item, location);
  }

  /** Free quantity per lot id: the reserved amount is assigned to the lots in FEFO order. */
  Map<Integer, Long> lotAvailable(int item, int location) {
    Map<Integer, Long> free = new HashMap<>();
    long held = reserved(item, location);
    for (var lot : lots(item, location)) {
      long taken = Math.min(held, lot.optLong("quantity"));
      held -= taken;
      free.put(id(lot), lot.optLong("quantity") - taken);
    }
    return free;
  }

  void checkLot(JSONObject item, String lot, String bestBefore) {
    boolean expiry = item.optInt("expiry_tracking_enabled") == 1, on = features.contains("lot_expiry_tracking");
    if (on && (expiry || item.optInt("lot_tracking_enabled") == 1) && lot.isEmpty()) throw missing("Für „" + item.optString("name") + "“ ist eine Charge erforderlich.");
    if (on && expiry && bestBefore.isEmpty()) throw missing("Für „" + item.optString("name") + "“ ist ein MHD erforderlich.");
  }

  /** Adds to the lot with this number and best-before date, creating it; the cost is in cents per base unit, 0 for the last known. */
  void addStock(JSONObject item, JSONObject location, long quantity, String lotNumber, String bestBefore, double unitCost) {
    JSONObject lot = null;
    for (var candidate : where("lots", "item_id", id(item))) {
      if (unitCost <= 0 && candidate.optDouble("unit_cost", 0) > 0) unitCost = candidate.optDouble("unit_cost", 0);
      if (candidate.optInt("location_id") == id(location) && candidate.optString("lot_number").equals(lotNumber)
          && candidate.optString("best_before_date").equals(bestBefore)) lot = candidate;
    }
    if (lot == null) lot = insert("lots", o("item_id", id(item), "location_id", id(location), "lot_number", lotNumber, "best_before_date", bestBefore,
        "quantity", 0, "unit_cost", 0.0));
    long before = lot.optLong("quantity");
    with(lot, "unit_cost", (before * lot.optDouble("unit_cost", 0) + quantity * unitCost) / (before + quantity), "quantity", before + quantity);
  }

  /** Takes the quantity from the named lot or FEFO; refuses stock below zero; returns the lot numbers used. */
  String takeStock(JSONObject item, JSONObject location, long quantity, int lotId) {
    var lots = lots(id(item), id(location));
    if (lotId > 0) lots.removeIf(lot -> id(lot) != lotId);
    if (lotId > 0 && lots.isEmpty()) throw invalid("Die gewählte Charge gehört nicht zu diesem Artikel und Lager.");
    long have = 0, rest = quantity;
    for (var lot : lots) have += lot.optLong("quantity");
    if (have < quantity) throw refuse(409, "STOCK_NEGATIVE", "Der Bestand darf nicht unter 0 fallen: " + (lotId > 0 ? "die Charge" : "„" + item.optString("name") + "“")
        + " in " + location.optString("name") + " hat " + have + " " + item.optString("unit") + ", gebucht werden sollen " + quantity + ".");
    StringBuilder used = new StringBuilder();
    for (var lot : lots) {
      long taken = Math.min(rest, lot.optLong("quantity"));
      rest -= taken;
      set(lot, "quantity", lot.optLong("quantity") - taken);
      if (taken > 0 && !lot.optString("lot_number").isEmpty()) used.append(used.length() == 0 ? "" : ", ").append(lot.optString("lot_number"));
    }
    return used.toString();
  }

  /** Units held by the issue's or reservation's lines become available again. */
  void releaseUnits(JSONObject holder) {
    for (var line : rows(holder.optJSONArray("items"))) {
      var unit = get("units", line.optInt("serialized_unit_id"));
      if (unit != null && "reserved".equals(unit.optString("status"))) set(unit, "status", "available");
    }
  }
}
