// Stand-in for the app's material backend, for local runs and tests only: it serves the routes
// that MaterialApi calls on 127.0.0.1 and keeps its data in memory, per instance. It is not the
// product's backend. Start: java stub.backend.MaterialBackend [port], or MaterialBackend.start(0).
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MaterialBackend {
  static final String PATH = "/api/material-v1.php";

  interface Handler { JSONObject handle(Call call) throws Exception; }
  private record Route(String method, String[] parts, String[] perms, Handler handler) { }
  private static final class Session { JSONObject user; String company, access, refresh; long accessUntil; }
  static final class Call {
    JSONObject body; Map<String, String> query; final List<Integer> ids = new ArrayList<>();
    int id(int index) { return ids.get(index); }
    String q(String key) { return query.getOrDefault(key, "").trim(); }
  }
  static final class Refusal extends RuntimeException {
    private static final long serialVersionUID = 1;
    final int status; final String code;
    Refusal(int status, String code, String message) { super(message); this.status = status; this.code = code; }
  }

  private final HttpServer server;
  private final ExecutorService pool;
  private final Store store = new Store();
  private final List<Route> routes = new ArrayList<>();
  private final Map<String, Session> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
  private final SecureRandom random = new SecureRandom();

  private MaterialBackend(int port) throws IOException {
    Seeds.seed(store);
    new CoreRoutes(this, store);
    new SupplyRoutes(this, store);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    pool = Executors.newFixedThreadPool(4, task -> { Thread thread = new Thread(task, "material-backend"); thread.setDaemon(true); return thread; });
    server.setExecutor(pool);
    server.createContext("/", this::exchange);
    server.start();
  }

  public static MaterialBackend start(int port) throws IOException { return new MaterialBackend(port); }
  public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + PATH; }
  public void stop() { server.stop(0); pool.shutdownNow(); }

  public static void main(String[] args) throws Exception {
    MaterialBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    System.out.println("Material backend stand-in: " + backend.url() + "\nCompany code: " + Store.COMPANY);
    for (var user : backend.store.all("users"))
      System.out.println("  login " + user.optString("email") + " / " + Seeds.PASSWORD + "  (" + user.optString("name") + ": " + user.optJSONArray("permissions").join(", ").replace("\"", "") + ")");
    Thread.currentThread().join();
  }

  void get(String pattern, String perms, Handler handler) { routes.add(new Route("GET", pattern.split("/"), perms.split(" "), handler)); }
  void post(String pattern, String perms, Handler handler) { routes.add(new Route("POST", pattern.split("/"), perms.split(" "), handler)); }

  private void exchange(HttpExchange exchange) throws IOException {
    int status = 200;
    JSONObject answer;
    try {
      if (!PATH.equals(exchange.getRequestURI().getPath())) throw refuse(404, "NOT_FOUND", "Unbekannte Adresse.");
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery(), text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      for (String pair : raw == null ? new String[0] : raw.split("&"))
        if (pair.indexOf('=') > 0) query.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
      JSONObject body;
      try { body = text.isEmpty() ? new JSONObject() : new JSONObject(text); }
      catch (Exception invalid) { throw refuse(400, "BAD_REQUEST", "Ungültige Anfrage: der Inhalt ist kein JSON-Objekt."); }
      synchronized (this) {
        answer = o("ok", true, "data", dispatch(exchange.getRequestMethod(), query, body, exchange.getRequestHeaders().getFirst("Authorization")));
      }
    } catch (Exception failure) {
      Refusal refusal = failure instanceof Refusal ? (Refusal) failure : refuse(500, "SERVER_ERROR", "Interner Fehler im Stand-in: " + failure);
      status = refusal.status;
      answer = o("ok", false, "data", new JSONObject(), "error", o("code", refusal.code, "message", refusal.getMessage()));
    }
    var out = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
  }

  private JSONObject dispatch(String method, Map<String, String> query, JSONObject body, String authorization) throws Exception {
    String request = query.getOrDefault("r", "").trim(), company = query.getOrDefault("company", "").trim().toUpperCase(Locale.ROOT);
    if (request.equals("auth/login")) return login(company, body);
    if (request.equals("auth/refresh")) {
      Session session = refreshTokens.get(text(body, "refresh_token"));
      if (session == null || !session.company.equals(company)) throw refuse(401, "AUTH_EXPIRED", "Die Sitzung ist abgelaufen. Bitte erneut anmelden.");
      return tokens(session);
    }
    Session session = accessTokens.get(authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "");
    if (session == null || session.accessUntil <= System.currentTimeMillis() || !session.company.equals(company))
      throw refuse(401, "AUTH_REQUIRED", "Anmeldung erforderlich oder abgelaufen.");
    if (request.equals("auth/logout")) {
      accessTokens.remove(session.access);
      refreshTokens.remove(session.refresh);
      return o("logged_out", true);
    }
    store.actor = session.user.optString("name");
    String[] parts = request.split("/");
    boolean known = false;
    for (Route route : routes) {
      Call call = new Call();
      boolean match = route.parts.length == parts.length;
      for (int i = 0; match && i < parts.length; i++)
        if (route.parts[i].equals("*") && parts[i].matches("[1-9][0-9]{0,8}")) call.ids.add(Integer.parseInt(parts[i]));
        else match = route.parts[i].equals(parts[i]);
      known |= match;
      if (!match || !route.method.equals(method)) continue;
      for (String permission : route.perms)
        if (!Store.has(session.user.optJSONArray("permissions"), permission)) throw refuse(403, "FORBIDDEN", "Für diese Funktion fehlt die Berechtigung (" + permission + ").");
      call.body = body;
      call.query = query;
      return route.handler.handle(call);
    }
    throw known ? refuse(405, "METHOD_NOT_ALLOWED", "Diese Methode ist hier nicht erlaubt.") : refuse(404, "ROUTE_NOT_FOUND", "Unbekannte Funktion: " + request);
  }

  private JSONObject login(String company, JSONObject body) {
    JSONObject user = null;
    for (var row : store.all("users")) if (company.equals(Store.COMPANY) && row.optString("email").equalsIgnoreCase(text(body, "email"))) user = row;
    if (text(body, "email").isEmpty() || body.optString("password").isEmpty()) throw missing("E-Mail und Passwort sind erforderlich.");
    if (user == null || !user.optString("password").equals(body.optString("password"))) throw refuse(401, "INVALID_CREDENTIALS", "Firmencode, E-Mail oder Passwort ist falsch.");
    Session session = new Session();
    session.user = user;
    session.company = company;
    return with(tokens(session), "permissions", user.optJSONArray("permissions"), "features", new JSONArray(store.features),
        "user", o("id", id(user), "name", user.optString("name"), "email", user.optString("email")), "company", o("code", company, "name", store.company.optString("legal_name")));
  }

  /** New tokens for the session, ending its previous ones; the access lifetime is read from the setting each time. */
  private JSONObject tokens(Session session) {
    accessTokens.remove(session.access);
    refreshTokens.remove(session.refresh);
    long seconds = Long.getLong("material.backend.accessSeconds", 900L);
    session.access = token("at_");
    session.refresh = token("rt_");
    session.accessUntil = System.currentTimeMillis() + seconds * 1000;
    accessTokens.put(session.access, session);
    refreshTokens.put(session.refresh, session);
    return o("access_token", session.access, "refresh_token", session.refresh, "token_type", "Bearer", "expires_in", seconds);
  }

  private String token(String prefix) {
    var bytes = new byte[24];
    random.nextBytes(bytes);
    return prefix + hex(bytes);
  }

  // Helpers for the route classes.

  static int id(JSONObject row) { return row.optInt("id"); }
  static JSONObject o(Object... pairs) { return with(new JSONObject(), pairs); }

  /** Sets key-value pairs on the row and returns it; Java null is stored as JSON null. */
  static JSONObject with(JSONObject row, Object... pairs) {
    for (int i = 0; i + 1 < pairs.length; i += 2) set(row, (String) pairs[i], pairs[i + 1]);
    return row;
  }

  static void set(JSONObject row, String key, Object value) {
    try { row.put(key, value == null ? JSONObject.NULL : value); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** A copy of the row with the given pairs added. */
  static JSONObject copy(JSONObject row, Object... pairs) {
    try { return with(new JSONObject(row.toString()), pairs); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  static JSONArray array(Collection<JSONObject> rows) {
    var array = new JSONArray();
    for (var row : rows) array.put(row);
    return array;
  }

  static List<JSONObject> rows(JSONArray array) {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
    return list;
  }

  static Refusal refuse(int status, String code, String message) { return new Refusal(status, code, message); }
  static Refusal missing(String message) { return refuse(422, "MISSING_FIELD", message); }
  static Refusal invalid(String message) { return refuse(422, "VALIDATION", message); }

  /** Trimmed text of a field; missing or JSON null gives "" (or the fallback). */
  static String text(JSONObject body, String key, String... fallback) {
    Object value = body.opt(key);
    String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
    return text.isEmpty() && fallback.length > 0 ? fallback[0] : text;
  }

  static String required(JSONObject body, String key, String message) {
    if (text(body, key).isEmpty()) throw missing(message);
    return text(body, key);
  }

  static boolean flag(JSONObject body, String key) { return known(text(body, key), "true", "1"); }
  static int onOff(JSONObject body) { return !body.has("active") || flag(body, "active") ? 1 : 0; }

  static boolean known(String value, String... allowed) { return Arrays.asList(allowed).contains(value); }

  /** A German or plain decimal ("12,50", "1.234,5", "-18.5"); "" gives null. */
  static BigDecimal decimal(String text, String what) {
    String value = text.contains(",") ? text.replace(".", "").replace(',', '.') : text;
    if (!value.matches("|-?[0-9]+(\\.[0-9]+)?")) throw invalid(what + " ist keine gültige Zahl: " + text);
    return value.isEmpty() ? null : new BigDecimal(value);
  }

  static long cents(String text, String what) {
    BigDecimal value = decimal(text, what);
    if (value != null && (value.signum() < 0 || value.scale() > 2)) throw invalid(what + " muss ein Betrag ab 0 mit höchstens zwei Nachkommastellen sein.");
    return value == null ? 0 : value.movePointRight(2).longValueExact();
  }

  /** Degrees as typed ("-18,5") in tenths (-185); "" gives JSON null. */
  static Object tenths(String text, String what) {
    BigDecimal value = decimal(text, what);
    if (value != null && (value.scale() > 1 || value.abs().intValue() >= 100)) throw invalid(what + ": höchstens eine Nachkommastelle, zwischen -100 und 100 °C.");
    return value == null ? JSONObject.NULL : value.movePointRight(1).intValueExact();
  }

  static String date(String text, String what) {
    try { if (text.isEmpty() || LocalDate.parse(text).toString().equals(text)) return text; } catch (Exception ignored) { }
    throw invalid(what + " muss ein gültiges Datum im Format JJJJ-MM-TT sein.");
  }

  static String plain(long quantity) { return BigDecimal.valueOf(quantity).stripTrailingZeros().toPlainString(); }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 255));
    return out.toString();
  }

  static String sha256(byte[] bytes) {
    try { return hex(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (Exception e) { throw new IllegalStateException(e); }
  }
}
