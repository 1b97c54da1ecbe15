// Part of the backend stand-in for local runs and tests: the data each instance starts with.
// Best-before dates and shift times are relative to today, so that warnings stay meaningful.
package stub.backend;

import static stub.backend.MaterialBackend.*;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;

final class Seeds {
  private Seeds() { }

  static final String PASSWORD = "demo1234";

  static void seed(Store s) {
    String all = "material.view material.audit.view material.issue.manage material.items.manage material.stock.book material.inventory.manage material.export";
    String[][] users = {{"admin", "Anna Admin", all}, {"lager", "Lukas Lager", all}, {"leser", "Lena Leser", "material.view material.audit.view"},
        {"ohne", "Otto Ohnerecht", "time.view"}};
    for (var u : users)
      s.insert("users", o("email", u[0] + "@demo.test", "password", PASSWORD, "name", u[1], "permissions", new JSONArray(List.of(u[2].split(" ")))));
    s.company = o("legal_name", "Demo Gastro & Service GmbH", "street", "Musterstraße 12", "postal_code", "50667", "city", "Köln", "country", "DE", "logo_url", "");
    s.settings = o("title", "Materialausgabebeleg", "subtitle", "Übergabe von Arbeitsmaterial",
        "footer_text", "Bitte Material pfleglich behandeln und nach dem Einsatz zurückgeben.", "show_company_logo", false, "show_company_address", true);

    String[][] employees = {{"Max Mustermann", "MA-1001"}, {"Erika Beispiel", "MA-1002"}, {"Jonas Weber", "MA-1003"}, {"Petra Alt", "MA-1004"}};
    for (var e : employees) s.insert("employees", o("name", e[0], "badge_code", e[1], "active", e[1].equals("MA-1004") ? 0 : 1));
    String[] objects = {"Stadthalle Nord", "Messehalle 3", "Hotel am Park"}, places = {"Haupteingang", "Bar Halle 3", "Küche"}, times = {" 08:00", " 18:00", " 06:30"};
    LocalDate today = Store.today();
    for (int i = 0; i < 3; i++) {
      s.insert("objects", o("name", objects[i]));
      s.insert("shifts", o("object_id", i + 1, "object_name", objects[i], "starts_at", today.plusDays(i + 1) + times[i], "location", places[i]));
    }

    Object[][] locations = {{"Hauptlager", "HL", 0, "ambient", null, null, 1}, {"Kühlraum", "KR", 1, "chilled", 20, 70, 1},
        {"Tiefkühlzelle", "TK", 1, "frozen", -220, -180, 1}, {"Außenlager Alt", "AL", 0, "ambient", null, null, 0}};
    for (var l : locations)
      s.insert("locations", o("name", l[0], "location_code", l[1], "barcode", "LAG-" + l[1] + "-01", "parent_id", l[2], "storage_condition", l[3],
          "temperature_min_tenths", l[4], "temperature_max_tenths", l[5], "active", l[6], "street", l[0].equals("Hauptlager") ? "Lagerweg 1" : "",
          "postal_code", l[0].equals("Hauptlager") ? "50667" : "", "city", "Köln", "country_code", "DE", "contact_name", "", "contact_email", "",
          "contact_phone", "", "description", ""));

    String[][] categories = {{"Getränke", "Wasser, Säfte, Softdrinks"}, {"Lebensmittel", "Kühlware und Trockenware"},
        {"Arbeitsschutz", "Schutzkleidung und Handschuhe"}, {"Technik", "Funk und Werkzeug"}, {"Deko (alt)", "Nicht mehr verwendet"}};
    for (var c : categories) s.insert("categories", o("name", c[0], "description", c[1], "active", c[0].startsWith("Deko") ? 0 : 1));

    // name, sku, type, category, unit, barcode, manufacturer, min stock, reorder, signature, lots, expiry, active
    Object[][] items = {
        {"Mineralwasser still 0,75 l", "GET-001", "consumable", 1, "Flasche", "4006380000018", "Quelle Nord", 24, 48, 0, 1, 1, 1},
        {"Apfelschorle 0,5 l", "GET-002", "consumable", 1, "Flasche", "4006380000025", "Obsthof Süd", 20, 40, 0, 1, 1, 1},
        {"Vollmilch 1 l", "LEB-001", "consumable", 2, "Packung", "4006380000032", "Molkerei Hof", 20, 24, 0, 1, 1, 1},
        {"Einweghandschuhe Nitril", "ARB-001", "consumable", 3, "Paar", "ART-HS-001", "SafeHands", 100, 200, 0, 0, 0, 1},
        {"Warnweste gelb", "ARB-010", "reusable", 3, "Stück", "ART-WW-010", "SafeWear", 5, 10, 1, 0, 0, 1},
        {"Funkgerät XT420", "TEC-001", "serialized", 4, "Stück", "ART-FG-001", "Motorola", 0, 0, 1, 0, 0, 1},
        {"Kaffeebecher Einweg", "LEB-090", "consumable", 2, "Stück", "ART-KB-090", "", 0, 0, 0, 0, 0, 0}};
    for (var i : items)
      s.insert("items", o("name", i[0], "sku", i[1], "item_type", i[2], "category_id", i[3], "unit", i[4], "unit_dimension", "piece", "barcode", i[5],
          "manufacturer", i[6], "model", "", "description", "", "default_min_stock", i[7], "default_reorder_quantity", i[8], "requires_signature", i[9],
          "lot_tracking_enabled", i[10], "expiry_tracking_enabled", i[11], "active", i[12]));
    for (int n = 1; n <= 3; n++)
      s.insert("units", o("item_id", 6, "location_id", 1, "inventory_number", "INV-000" + n, "serial_number", "SN-XT420-000" + n, "status", "available"));

    Object[][] levels = {{1, "Kiste", 12, 0, "PKG-W-KISTE"}, {1, "Palette", 40, 1, "PKG-W-PALETTE"}, {2, "Kiste", 20, 0, "PKG-AS-KISTE"}, {4, "Box", 100, 0, "PKG-HS-BOX"}};
    for (var l : levels) s.insert("levels", o("item_id", l[0], "name", l[1], "factor_to_parent", l[2], "parent_level_id", l[3], "barcode", l[4], "active", 1));

    String[][] suppliers = {{"L-0001", "Getränke Schmidt GmbH", "K-4711", "Industriestraße 5", "50735", "Köln", "Sabine Schmidt", "bestellung@schmidt.test"},
        {"L-0002", "Frischedienst Nord", "FN-2020", "Hafenweg 2", "20457", "Hamburg", "Tom Nord", "order@frischedienst.test"},
        {"L-0003", "Arbeitsschutz Direkt", "", "Werkstraße 9", "44135", "Dortmund", "", "shop@arbeitsschutz.test"},
        {"L-0004", "Alt-Lieferant KG", "", "", "", "Bonn", "", ""}};
    for (var p : suppliers)
      s.insert("suppliers", o("supplier_number", p[0], "name", p[1], "customer_number", p[2], "street", p[3], "postal_code", p[4], "city", p[5],
          "country_code", "DE", "contact_name", p[6], "email", p[7], "phone", "", "note", "", "active", p[0].equals("L-0004") ? 0 : 1));
    Object[][] conditions = {{1, 1, 1, "GS-WAS-12", 840, 120, 1}, {1, 2, 3, "GS-AS-20", 1400, 0, 1}, {3, 4, 4, "AD-NIT-100", 690, 0, 0}};
    for (var c : conditions)
      s.insert("item_suppliers", o("supplier_id", c[0], "item_id", c[1], "package_level_id", c[2], "supplier_sku", c[3], "purchase_price_cents", c[4],
          "currency", "EUR", "lead_time_days", 2, "min_order_base_quantity", c[5], "preferred", c[6]));

    // GTIN, label, brand, manufacturer, category, package, sale unit, variant, family; the first two are adopted as items 1 and 2
    String[][] catalog = {
        {"4006380000018", "Mineralwasser still 0,75 l", "Quelle Nord", "Quelle Nord AG", "Wasser", "Kiste 12 × 0,75 l", "Flasche 0,75 l", "Still", "Mineralwasser"},
        {"4006380000025", "Apfelschorle 0,5 l", "Obsthof Süd", "Obsthof Süd eG", "Schorlen", "Kiste 20 × 0,5 l", "Flasche 0,5 l", "Apfelschorle", "Schorlen"},
        {"4006380000049", "Cola 0,33 l", "Brause Max", "Brause Max GmbH", "Softdrinks", "Kiste 24 × 0,33 l", "Flasche 0,33 l", "Cola Classic 0,33 l", "Cola"},
        {"4006380000056", "Orangensaft 1 l", "Sonnenhof", "Sonnenhof Säfte GmbH", "Säfte", "Karton 6 × 1 l", "Packung 1 l", "Orangensaft 100 %", "Säfte"},
        {"4006380000063", "Tonic Water 0,2 l", "Bitterling", "Bitterling & Co.", "Softdrinks", "Kiste 24 × 0,2 l", "Flasche 0,2 l", "", "Tonic"}};
    for (var c : catalog)
      s.insert("catalog", o("barcode", c[0], "label", c[1], "brand_name", c[2], "manufacturer_name", c[3], "category_name", c[4], "package_label", c[5],
          "sale_unit_label", c[6], "variant_name", c[7], "family_name", c[8]));

    // item, location, quantity, lot, best before in days from today (null: none), cents per unit
    Object[][] stock = {{1, 1, 24, "W-2401", 5, 70}, {1, 1, 60, "W-2402", 90, 70}, {2, 1, 10, "AS-77", -3, 70}, {2, 1, 40, "AS-78", 40, 70},
        {3, 2, 12, "M-05", 2, 95}, {4, 1, 150, "", null, 7}, {5, 1, 20, "", null, 450}};
    for (var b : stock) {
      String lot = (String) b[3];
      s.addStock(s.get("items", (Integer) b[0]), s.get("locations", (Integer) b[1]), (Integer) b[2], lot, b[4] == null ? "" : today.plusDays((Integer) b[4]).toString(), (Integer) b[5]);
      s.movement("adjustment", s.get("items", (Integer) b[0]), (Integer) b[2], null, s.get("locations", (Integer) b[1]), "", "Anfangsbestand" + (lot.isEmpty() ? "" : " · Charge " + lot));
    }
  }
}
