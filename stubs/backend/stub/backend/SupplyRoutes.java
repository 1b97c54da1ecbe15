// Part of the backend stand-in for local runs and tests: package levels, suppliers, purchase
// orders, goods receipts with delivery notes, lots, write-offs, HACCP controls and reports.
package stub.backend;

import static stub.backend.CoreRoutes.*;
import static stub.backend.MaterialBackend.*;
import static stub.backend.Store.*;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupplyRoutes {
  private static final List<String> REASONS = List.of("shrinkage", "breakage", "spoilage", "writeoff", "correction");
  private static final List<String> REASON_LABELS = List.of("Schwund", "Bruch / Beschädigung", "Verderb", "Abschrift", "Korrektur");
  private static final String ORDERS = "supply/purchase-orders/";
  private final Store s;

  SupplyRoutes(MaterialBackend b, Store s) {
    this.s = s;
    b.get("supply/packages", VIEW, c -> packages());
    b.post("supply/packages/save", ITEMS, c -> savePackage(c.body));
    b.post("supply/packages/*/deactivate", ITEMS, c -> deactivatePackage(c.id(0)));
    b.get("supply/suppliers", VIEW, c -> o("items", array(s.all("suppliers"))));
    b.post("supply/suppliers/save", BOOK, c -> saveSupplier(c.body));
    b.get("supply/item-suppliers", VIEW, c -> conditions());
    b.post("supply/item-suppliers/save", BOOK, c -> saveCondition(c.body));
    b.get("supply/purchase-orders", VIEW, c -> orders());
    b.get(ORDERS + "*", VIEW, c -> order(c.id(0)));
    b.post(ORDERS + "create", BOOK, c -> createOrder(c.body));
    b.post(ORDERS + "*/update", BOOK, c -> updateOrder(c.id(0), c.body));
    b.post(ORDERS + "*/lines", BOOK, c -> saveLine(c.id(0), 0, c.body));
    b.post(ORDERS + "*/lines/*/update", BOOK, c -> saveLine(c.id(0), c.id(1), c.body));
    b.post(ORDERS + "*/lines/*/delete", BOOK, c -> deleteLine(c.id(0), c.id(1)));
    b.post(ORDERS + "*/place", BOOK, c -> place(c.id(0)));
    b.post(ORDERS + "*/lines/*/close-short", BOOK, c -> closeShort(c.id(0), c.id(1), required(c.body, "reason", "Eine Begründung ist erforderlich.")));
    b.post(ORDERS + "*/cancel", BOOK, c -> cancelOrder(c.id(0), text(c.body, "reason")));
    b.get("supply/goods-receipts", VIEW, c -> o("items", array(s.newest("goods_receipts"))));
    b.post("supply/goods-receipts/create", BOOK, c -> receive(c.body));
    b.get("supply/goods-receipts/*/document", VIEW, c -> s.document("goods", s.need("goods_receipts", c.id(0), "Wareneingang")));
    b.get("supply/lots", VIEW, c -> lots());
    b.get("supply/warnings", VIEW, c -> o("expiry", expiry(), "low_stock", lowStock()));
    b.post("supply/writeoffs/create", BOOK, c -> writeoff(c.body));
    b.get("supply/controls", VIEW, c -> o("items", array(s.decorate("controls", "location_id", "locations", "location_name"))));
    b.post("supply/controls/save", INVENTORY, c -> saveControl(c.body));
    b.post("supply/controls/*/record", INVENTORY, c -> record(c.id(0), c.body));
    b.get("supply/control-records", VIEW, c -> o("items", array(s.newest("control_records"))));
    b.get("supply/reports", VIEW + " material.export", c -> reports());
  }

  private JSONObject packages() {
    List<JSONObject> out = new ArrayList<>();
    for (var level : s.all("levels")) {
      var item = s.get("items", level.optInt("item_id"));
      out.add(copy(level, "item_name", item.optString("name"), "factor_to_base", s.factor(id(level)), "parent_name", s.name("levels", level.optInt("parent_level_id")),
          "base_unit", item.optString("unit")));
    }
    return o("items", array(out));
  }

  private JSONObject savePackage(JSONObject b) {
    int id = b.optInt("id"), parent = b.optInt("parent_level_id");
    var item = s.item(id > 0 ? s.need("levels", id, "Gebinde").optInt("item_id") : b.optInt("item_id"));
    var base = s.get("levels", parent);
    required(b, "name", "Gebindename ist erforderlich.");
    if (!active(item) || serialized(item)) throw invalid("Gebinde gibt es nur für aktive Mengenartikel.");
    if (b.optLong("factor_to_parent") < 2) throw invalid("Der Gebindefaktor muss eine ganze Zahl ab 2 sein.");
    if (parent > 0 && (base == null || parent == id || base.optInt("item_id") != id(item) || !active(base) || base.optInt("parent_level_id") == id && id > 0))
      throw invalid("Der Unterbau muss ein anderes aktives Gebinde desselben Artikels sein.");
    s.uniqueCode(text(b, "barcode"), "levels", id);
    var row = s.save("levels", "package_level", b, "name barcode", "item_id", id(item), "factor_to_parent", b.optLong("factor_to_parent"), "parent_level_id", parent);
    return o("id", id(row), "factor_to_base", s.factor(id(row)));
  }

  private JSONObject deactivatePackage(int id) {
    s.audit("deactivate", "package_level", id, with(s.need("levels", id, "Gebinde"), "active", 0).optString("name"));
    return o("id", id, "active", 0);
  }

  private JSONObject saveSupplier(JSONObject b) {
    required(b, "name", "Name ist erforderlich.");
    s.unique("suppliers", "supplier_number", required(b, "supplier_number", "Lieferantennummer ist erforderlich."), b.optInt("id"));
    return o("id", id(s.save("suppliers", "supplier", b, "supplier_number name customer_number street postal_code city contact_name email phone note",
        "country_code", text(b, "country_code", "DE").toUpperCase(Locale.ROOT), "active", onOff(b))));
  }

  private JSONObject conditions() {
    List<JSONObject> out = new ArrayList<>();
    for (var condition : s.all("item_suppliers")) {
      var item = s.get("items", condition.optInt("item_id"));
      out.add(copy(condition, "item_name", item.optString("name"), "sku", item.optString("sku"), "supplier_name", s.name("suppliers", condition.optInt("supplier_id")),
          "package_name", s.name("levels", condition.optInt("package_level_id"))));
    }
    return o("items", array(out));
  }

  private JSONObject condition(int supplier, int item, int level) {
    var rows = s.where("item_suppliers", "supplier_id", supplier, "item_id", item, "package_level_id", level);
    return rows.isEmpty() ? null : rows.get(0);
  }

  private JSONObject saveCondition(JSONObject b) {
    JSONObject supplier = activeSupplier(b.optInt("supplier_id")), item = s.item(b.optInt("item_id"));
    int level = b.optInt("package_level_id");
    long price = cents(required(b, "purchase_price", "Einkaufspreis ist erforderlich."), "Einkaufspreis");
    String currency = text(b, "currency", "EUR").toUpperCase(Locale.ROOT);
    if (!active(item) || serialized(item)) throw invalid("Konditionen gibt es nur für aktive Mengenartikel.");
    s.packageFactor(item, level);
    if (!currency.matches("[A-Z]{3}") || b.optLong("lead_time_days") < 0 || b.optLong("min_order_base_quantity") < 0)
      throw invalid("Währung mit drei Buchstaben, Lieferzeit und Mindestmenge als ganze Zahlen ab 0 angeben.");
    if (flag(b, "preferred")) for (var other : s.where("item_suppliers", "item_id", id(item))) set(other, "preferred", 0);
    var row = condition(id(supplier), id(item), level);
    row = with(row != null ? row : s.insert("item_suppliers", o("supplier_id", id(supplier), "item_id", id(item), "package_level_id", level)),
        "supplier_sku", text(b, "supplier_sku"), "purchase_price_cents", price, "currency", currency, "lead_time_days", b.optLong("lead_time_days"),
        "min_order_base_quantity", b.optLong("min_order_base_quantity"), "preferred", flag(b, "preferred") ? 1 : 0);
    s.audit("save", "item_supplier", id(row), supplier.optString("name") + " · " + item.optString("name"));
    return o("id", id(row));
  }

  private JSONObject activeSupplier(int id) {
    var supplier = s.need("suppliers", id, "Lieferant");
    if (!active(supplier)) throw invalid("Bitte einen aktiven Lieferanten auswählen.");
    return supplier;
  }

  private static long open(JSONObject line) {
    return Math.max(0, line.optLong("ordered_base_quantity") - line.optLong("received_base_quantity") - line.optLong("short_closed_base_quantity"));
  }

  private JSONObject orders() {
    List<JSONObject> out = new ArrayList<>();
    for (var order : s.newest("orders")) {
      long value = 0;
      var lines = s.where("order_lines", "order_id", id(order));
      for (var line : lines) value += line.optLong("ordered_packages") * line.optLong("unit_price_cents");
      out.add(copy(order, "supplier_name", s.name("suppliers", order.optInt("supplier_id")), "line_count", lines.size(), "order_value_cents", value));
    }
    return o("items", array(out));
  }

  private JSONObject order(int id) {
    var lines = new JSONArray();
    for (var line : s.where("order_lines", "order_id", id)) lines.put(copy(line, "open_base_quantity", open(line)));
    var order = s.need("orders", id, "Bestellung");
    return o("order", copy(order, "supplier_name", s.name("suppliers", order.optInt("supplier_id"))), "lines", lines);
  }

  /** The order when its status is one of the given, else a refusal. */
  private JSONObject order(int id, String... statuses) {
    var order = s.need("orders", id, "Bestellung");
    if (!known(order.optString("status"), statuses))
      throw refuse(409, statuses.length == 1 ? "ORDER_NOT_DRAFT" : "ORDER_NOT_OPEN", "Das geht bei einer Bestellung im Status „" + order.optString("status") + "“ nicht.");
    return order;
  }

  private JSONObject orderLine(int order, int id) {
    var line = s.need("order_lines", id, "Bestellposition");
    if (line.optInt("order_id") != order) throw refuse(404, "NOT_FOUND", "Die Bestellposition gehört nicht zu dieser Bestellung.");
    return line;
  }

  private JSONObject createOrder(JSONObject b) {
    var supplier = activeSupplier(b.optInt("supplier_id"));
    String expected = date(text(b, "expected_date"), "Erwartetes Datum");
    var order = s.insert("orders", o("order_number", s.number("B"), "supplier_id", id(supplier), "status", "draft", "expected_date", expected,
        "external_reference", text(b, "external_reference"), "currency", "EUR", "note", text(b, "note"), "created_at", now(), "cancel_reason", ""));
    s.audit("create", "purchase_order", id(order), order.optString("order_number") + " · " + supplier.optString("name"));
    return o("id", id(order), "order_number", order.optString("order_number"), "status", "draft");
  }

  private JSONObject updateOrder(int id, JSONObject b) {
    JSONObject order = order(id, "draft"), supplier = activeSupplier(b.optInt("supplier_id"));
    String currency = text(b, "currency").toUpperCase(Locale.ROOT);
    if (!currency.matches("[A-Z]{3}")) throw invalid("Die Währung muss aus drei Buchstaben bestehen, z. B. EUR.");
    with(order, "supplier_id", id(supplier), "expected_date", date(text(b, "expected_date"), "Erwartetes Datum"), "external_reference", text(b, "external_reference"),
        "currency", currency, "note", text(b, "note"));
    s.audit("update", "purchase_order", id, order.optString("order_number") + " · Bestellkopf");
    return o("id", id, "status", "draft");
  }

  /** Sets the line's snapshots from the current item and package level. */
  private void snapshot(JSONObject line) {
    var item = s.get("items", line.optInt("item_id"));
    int level = line.optInt("package_level_id");
    with(line, "item_name_snapshot", item.optString("name"), "sku_snapshot", item.optString("sku"), "package_name_snapshot", level > 0 ? s.name("levels", level) : "Basiseinheit",
        "factor_to_base_snapshot", s.factor(level), "ordered_base_quantity", line.optLong("ordered_packages") * s.factor(level), "base_unit", item.optString("unit"));
  }

  private JSONObject saveLine(int orderId, int lineId, JSONObject b) {
    JSONObject order = order(orderId, "draft"), line = lineId > 0 ? orderLine(orderId, lineId) : null, item = s.item(b.optInt("item_id"));
    int level = b.optInt("package_level_id");
    long quantity = b.optLong("quantity");
    if (!active(item) || serialized(item) || quantity <= 0) throw invalid("Bestellt werden aktive Mengenartikel mit einer ganzen Menge größer 0.");
    s.packageFactor(item, level);
    var condition = condition(order.optInt("supplier_id"), id(item), level);
    String price = text(b, "unit_price"), sku = text(b, "supplier_sku");
    // An empty price or supplier article number keeps the line's own on an update; a new line takes the condition's.
    line = with(line != null ? line : s.insert("order_lines", o("order_id", orderId, "received_base_quantity", 0, "short_closed_base_quantity", 0, "note", "")),
        "item_id", id(item), "package_level_id", level, "ordered_packages", quantity, "note", text(b, "note"),
        "unit_price_cents", price.isEmpty() && line != null ? line.optLong("unit_price_cents")
            : price.isEmpty() && condition != null ? condition.optLong("purchase_price_cents") : cents(price, "Preis je Gebinde"),
        "supplier_sku_snapshot", sku.isEmpty() && line != null ? line.optString("supplier_sku_snapshot")
            : sku.isEmpty() && condition != null ? condition.optString("supplier_sku") : sku);
    snapshot(line);
    s.audit(lineId > 0 ? "update" : "create", "purchase_order", orderId, "Position " + item.optString("name") + " · " + quantity + " × " + line.optString("package_name_snapshot"));
    return o("id", id(line), "order_id", orderId);
  }

  private JSONObject deleteLine(int orderId, int lineId) {
    order(orderId, "draft");
    s.audit("delete", "purchase_order", orderId, "Position " + orderLine(orderId, lineId).optString("item_name_snapshot") + " entfernt");
    s.remove("order_lines", lineId);
    return o("id", lineId, "deleted", true);
  }

  private JSONObject place(int id) {
    var order = order(id, "draft");
    if (s.where("order_lines", "order_id", id).isEmpty()) throw invalid("Eine Bestellung ohne Positionen kann nicht ausgelöst werden.");
    s.where("order_lines", "order_id", id).forEach(this::snapshot);
    s.audit("update", "purchase_order", id, with(order, "status", "ordered", "placed_at", now()).optString("order_number") + " ausgelöst");
    return o("id", id, "status", "ordered");
  }

  private void refreshStatus(JSONObject order) {
    boolean open = false, received = false, shorted = false;
    for (var line : s.where("order_lines", "order_id", id(order))) {
      open |= open(line) > 0;
      received |= line.optLong("received_base_quantity") > 0;
      shorted |= line.optLong("short_closed_base_quantity") > 0;
    }
    set(order, "status", open ? (received ? "partially_received" : "ordered") : shorted ? "closed_short" : "received");
  }

  private void deviation(JSONObject order, JSONObject line, String type, long quantity, String reason) {
    s.insert("deviations", o("deviation_type", type, "order_id", id(order), "order_number", order.optString("order_number"), "item_name_snapshot",
        line.optString("item_name_snapshot"), "reason", reason, "base_quantity", quantity, "base_unit", line.optString("base_unit"), "created_at", now()));
  }

  private JSONObject closeShort(int orderId, int lineId, String reason) {
    JSONObject order = order(orderId, "ordered", "partially_received"), line = orderLine(orderId, lineId);
    long rest = open(line);
    if (rest <= 0) throw refuse(409, "LINE_NOT_OPEN", "Die Position hat keine offene Menge mehr.");
    with(line, "short_closed_base_quantity", line.optLong("short_closed_base_quantity") + rest, "short_reason", reason);
    deviation(order, line, "short_delivery", rest, reason);
    refreshStatus(order);
    s.audit("update", "purchase_order", orderId, "Minderlieferung " + rest + " " + line.optString("base_unit") + ": " + reason);
    return o("id", lineId, "status", order.optString("status"));
  }

  private JSONObject cancelOrder(int id, String reason) {
    var order = with(order(id, "draft", "ordered", "partially_received"), "status", "cancelled", "cancel_reason", reason);
    s.audit("cancel", "purchase_order", id, order.optString("order_number") + (reason.isEmpty() ? "" : " · " + reason));
    return o("id", id, "status", "cancelled");
  }

  /** Books a delivery: every line is checked first, then stock, lots, order quantities and the document are stored. */
  private JSONObject receive(JSONObject b) {
    JSONObject supplier = activeSupplier(b.optInt("supplier_id")), document = b.optJSONObject("delivery_note_document"), receipt = new JSONObject();
    int orderId = b.optInt("purchase_order_id");
    var order = orderId > 0 ? order(orderId, "ordered", "partially_received") : null;
    byte[] bytes;
    try { bytes = document == null ? null : Base64.getDecoder().decode(text(document, "data_base64")); } catch (IllegalArgumentException e) { bytes = new byte[0]; }
    if (order != null && order.optInt("supplier_id") != id(supplier)) throw invalid("Der Lieferant passt nicht zur Bestellung.");
    if (bytes != null && (bytes.length > 10_485_760 || mime(bytes) == null)) throw invalid("Das Lieferscheindokument muss ein lesbares PDF, JPG, PNG oder WEBP bis 10 MB sein.");
    Map<Integer, Long> perLine = new HashMap<>();
    List<Runnable> bookings = new ArrayList<>();
    for (var l : rows(b.optJSONArray("lines"))) {
      JSONObject item = s.item(l.optInt("item_id")), location = s.location(l.optInt("location_id"));
      var line = l.optInt("purchase_order_line_id") > 0 && order != null ? orderLine(orderId, l.optInt("purchase_order_line_id")) : null;
      int level = l.optInt("package_level_id");
      long quantity = l.optLong("quantity"), factor = line != null ? line.optLong("factor_to_base_snapshot") : s.packageFactor(item, level), price = cents(text(l, "unit_price"), "Preis");
      String lot = text(l, "lot_number"), bestBefore = date(text(l, "best_before_date"), "MHD");
      if (!active(item) || serialized(item) || !active(location) || quantity <= 0)
        throw invalid("Wareneingänge gibt es für aktive Mengenartikel in aktiven Lagern, mit einer ganzen Anzahl Gebinde größer 0.");
      if (line == null ? l.optInt("purchase_order_line_id") > 0 : line.optInt("item_id") != id(item)) throw invalid("Die Position passt nicht zur Bestellung.");
      long rest = line == null ? 0 : open(line), total = line == null ? 0 : perLine.merge(id(line), quantity * factor, Long::sum);
      if (total > rest && !flag(l, "allow_overdelivery"))
        throw refuse(409, "OVERDELIVERY", "Die Liefermenge von " + total + " " + item.optString("unit") + " übersteigt die offene Menge von " + rest + ". Überlieferung bitte ausdrücklich zulassen.");
      s.checkLot(item, lot, bestBefore);
      bookings.add(() -> {
        long base = quantity * factor, open = line == null ? 0 : open(line);
        set(receipt, "value_cents", receipt.optLong("value_cents") + quantity * price);
        s.addStock(item, location, base, lot, bestBefore, price / (double) factor);
        s.movement("goods_receipt", item, base, null, location, supplier.optString("name"), receipt.optString("receipt_number") + (lot.isEmpty() ? "" : " · Charge " + lot));
        if (price > 0) s.insert("prices", o("item_name_snapshot", item.optString("name"), "supplier_name", supplier.optString("name"), "purchase_price_cents", price,
            "package_name_snapshot", line != null ? line.optString("package_name_snapshot") : level > 0 ? s.name("levels", level) : "Basiseinheit", "received_at", now()));
        if (line != null) set(line, "received_base_quantity", line.optLong("received_base_quantity") + base);
        if (line != null && base > open) deviation(order, line, "overdelivery", base - open, "Überlieferung um " + (base - open) + " " + line.optString("base_unit"));
      });
    }
    if (bookings.isEmpty()) throw missing("Mindestens eine Wareneingangsposition ist erforderlich.");
    s.insert("goods_receipts", with(receipt, "receipt_number", s.number("WE"), "supplier_id", id(supplier), "supplier_name", supplier.optString("name"),
        "purchase_order_id", orderId, "delivery_note_number", text(b, "delivery_note_number"), "note", text(b, "note"), "received_at", now(), "line_count", bookings.size(),
        "value_cents", 0, "delivery_note_path", "", "file_name", document == null ? "" : text(document, "name").replaceAll("[^A-Za-z0-9._-]+", "_")));
    bookings.forEach(Runnable::run);
    if (bytes != null) s.files.put("goods:" + id(receipt), bytes);
    if (bytes != null) set(receipt, "delivery_note_path", "goods-receipts/" + id(receipt) + "/" + receipt.optString("file_name"));
    if (order != null) refreshStatus(order);
    s.audit("create", "goods_receipt", id(receipt), receipt.optString("receipt_number") + " · " + supplier.optString("name") + " · " + bookings.size() + " Positionen");
    return o("id", id(receipt), "receipt_number", receipt.optString("receipt_number"), "value_cents", receipt.optLong("value_cents"));
  }

  /** Days until the best-before date, negative once expired; null without a date. */
  private static Long days(JSONObject lot) {
    String date = lot.optString("best_before_date");
    return date.isEmpty() ? null : ChronoUnit.DAYS.between(today(), LocalDate.parse(date));
  }

  /** Lots that hold stock and carry a lot number or best-before date, in FEFO order. */
  private List<JSONObject> sortedLots() {
    List<JSONObject> lots = new ArrayList<>();
    for (var lot : s.all("lots"))
      if (lot.optLong("quantity") > 0 && !(lot.optString("lot_number") + lot.optString("best_before_date")).isEmpty()) lots.add(lot);
    lots.sort(FEFO);
    return lots;
  }

  private JSONObject lots() {
    List<JSONObject> out = new ArrayList<>();
    for (var lot : sortedLots()) {
      int item = lot.optInt("item_id"), location = lot.optInt("location_id");
      out.add(o("id", id(lot), "item_id", item, "location_id", location, "item_name", s.name("items", item), "location_name", s.name("locations", location),
          "lot_number", lot.optString("lot_number"), "best_before_date", lot.optString("best_before_date"), "quantity", lot.optLong("quantity"),
          "available_quantity", s.lotAvailable(item, location).get(id(lot)), "base_unit", s.get("items", item).optString("unit"), "days_to_expiry", days(lot)));
    }
    return o("items", array(out));
  }

  private JSONArray expiry() {
    List<JSONObject> expiry = new ArrayList<>();
    for (var lot : sortedLots()) {
      var item = s.get("items", lot.optInt("item_id"));
      if (days(lot) != null && days(lot) <= 30)
        expiry.add(o("lot_id", id(lot), "item_name", item.optString("name"), "location_name", s.name("locations", lot.optInt("location_id")), "lot_number",
            lot.optString("lot_number"), "best_before_date", lot.optString("best_before_date"), "days_to_expiry", days(lot), "quantity", lot.optLong("quantity"),
            "base_unit", item.optString("unit")));
    }
    return array(expiry);
  }

  private JSONArray lowStock() {
    List<JSONObject> low = new ArrayList<>();
    for (var item : s.all("items")) {
      long total = 0;
      for (var location : s.all("locations")) total += s.onHand(id(item), id(location));
      if (active(item) && total < item.optLong("default_min_stock")) low.add(o("item_id", id(item), "item_name", item.optString("name"), "sku", item.optString("sku"),
          "quantity", total, "min_stock", item.optLong("default_min_stock"), "reorder_quantity", item.optLong("default_reorder_quantity"), "unit", item.optString("unit")));
    }
    return array(low);
  }

  private JSONObject writeoff(JSONObject b) {
    JSONObject item = s.item(b.optInt("item_id")), location = s.location(b.optInt("location_id"));
    int reason = REASONS.indexOf(text(b, "reason"));
    String note = required(b, "note", "Eine Begründung ist erforderlich.");
    if (!active(item) || serialized(item) || b.optLong("quantity") <= 0 || reason < 0)
      throw invalid("Bestandsabgänge gibt es für aktive Mengenartikel, mit ganzer Menge größer 0 und bekanntem Grund.");
    long base = b.optLong("quantity") * s.packageFactor(item, b.optInt("package_level_id"));
    String lots = s.takeStock(item, location, base, b.optInt("lot_id"));
    var row = s.insert("writeoffs", o("item_id", id(item), "location_id", id(location), "base_quantity", base, "reason", REASONS.get(reason), "note", note));
    s.movement("writeoff", item, -base, location, null, "", REASON_LABELS.get(reason) + " · " + note + (lots.isEmpty() ? "" : " · Charge " + lots));
    s.audit("create", "writeoff", id(row), REASON_LABELS.get(reason) + ": " + base + " " + item.optString("unit") + " " + item.optString("name"));
    return o("id", id(row), "base_quantity", base);
  }

  private JSONObject saveControl(JSONObject b) {
    String type = text(b, "control_type");
    Object min = type.equals("temperature") ? tenths(text(b, "min_temperature"), "Min. °C") : null, max = type.equals("temperature") ? tenths(text(b, "max_temperature"), "Max. °C") : null;
    required(b, "name", "Name ist erforderlich.");
    if (b.optInt("location_id") > 0) s.location(b.optInt("location_id"));
    if (!known(type, "temperature", "haccp")) throw invalid("Unbekannte Kontrollart: " + type);
    if (min instanceof Integer && max instanceof Integer && (Integer) min > (Integer) max) throw invalid("Min. °C darf nicht über Max. °C liegen.");
    return o("id", id(s.save("controls", "control_point", b, "name control_type instructions", "location_id", b.optInt("location_id"),
        "min_temperature_tenths", min, "max_temperature_tenths", max)));
  }

  private JSONObject record(int id, JSONObject b) {
    var control = s.need("controls", id, "Kontrollpunkt");
    Object measured = tenths(text(b, "measured_temperature"), "Messwert");
    String status = text(b, "result");
    if ("temperature".equals(control.optString("control_type"))) {
      if (!(measured instanceof Integer)) throw missing("Bitte den Messwert in °C angeben.");
      int value = (Integer) measured;
      status = (!control.isNull("min_temperature_tenths") && value < control.optInt("min_temperature_tenths"))
          || (!control.isNull("max_temperature_tenths") && value > control.optInt("max_temperature_tenths")) ? "deviation" : "ok";
    } else if (!known(status, "ok", "deviation", "not_applicable")) throw invalid("Unbekanntes Ergebnis: " + status);
    var row = s.insert("control_records", o("control_id", id, "control_name", control.optString("name"), "status", status, "checked_at", now(),
        "measured_temperature_tenths", measured, "measure_text", text(b, "measure_text"), "note", text(b, "note"), "checked_by", s.actor));
    s.audit("create", "control_record", id(row), control.optString("name") + " · " + status);
    return o("id", id(row), "status", status);
  }

  private JSONObject reports() {
    List<JSONObject> details = new ArrayList<>(), open = new ArrayList<>(), suppliers = new ArrayList<>();
    long value = 0;
    int expired = 0, soon = 0;
    for (var item : s.all("items"))
      for (var location : s.all("locations")) {
        var lots = s.lots(id(item), id(location));
        long quantity = 0, cents = 0;
        for (var lot : lots) { quantity += lot.optLong("quantity"); cents += Math.round(lot.optLong("quantity") * lot.optDouble("unit_cost", 0)); }
        value += cents;
        if (!lots.isEmpty()) details.add(o("item_name", item.optString("name"), "location_name", location.optString("name"),
            "quantity", quantity, "unit", item.optString("unit"), "available_quantity", s.available(id(item), id(location)), "stock_value_cents", cents));
      }
    for (var lot : sortedLots()) {
      if (days(lot) != null && days(lot) < 0) expired++;
      else if (days(lot) != null && days(lot) <= 7) soon++;
    }
    for (var order : s.all("orders"))
      for (var line : s.where("order_lines", "order_id", id(order)))
        if (known(order.optString("status"), "ordered", "partially_received") && open(line) > 0)
          open.add(o("order_number", order.optString("order_number"), "supplier_name", s.name("suppliers", order.optInt("supplier_id")),
              "item_name_snapshot", line.optString("item_name_snapshot"), "open_base_quantity", open(line), "base_unit", line.optString("base_unit"),
              "expected_date", order.optString("expected_date")));
    for (var supplier : s.all("suppliers")) {
      long cents = 0;
      var receipts = s.where("goods_receipts", "supplier_id", id(supplier));
      for (var receipt : receipts) cents += receipt.optLong("value_cents");
      suppliers.add(o("supplier_name", supplier.optString("name"), "receipts", receipts.size(), "purchase_value_cents", cents));
    }
    var movements = s.newest("movements");
    return o("stock", o("value_cents", value, "positions", details.size()), "lot_stock", o("expired_lots", expired, "expiring_7d", soon),
        "stock_details", array(details), "open_orders", array(open), "warnings", o("low_stock", lowStock()), "suppliers", array(suppliers),
        "purchase_deviations", array(s.newest("deviations")), "price_history", array(s.newest("prices")), "movements", array(movements.subList(0, Math.min(80, movements.size()))));
  }
}
