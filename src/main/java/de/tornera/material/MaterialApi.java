/*
 * Wraps the material backend's JSON-over-HTTP API: it keeps a session (company code, access and
 * refresh tokens) in SecureMaterialSessionStore, runs requests on a three-thread pool and reports
 * each Result through a callback. A session version counter, guarded by the static SESSION_LOCK,
 * is bumped by clear and close. requestAsync captures that version when it queues work and swaps
 * the result for AUTH_CHANGED if the version has moved, so work started for an old session never
 * reaches a new one. A 401 on an authenticated call triggers one token refresh, serialized by
 * REFRESH_LOCK, and one retry. Document endpoints are checked as MaterialDeliveryNote envelopes,
 * and the cache stores them only while the session is still current.
 */
package de.tornera.material;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class MaterialApi {
  // A setting, so that a run can point the app at another backend.
  private static final String BASE = System.getProperty("material.api", "https://backend.example/api/material-v1.php");
  /**
   * Both locks are static, so every MaterialApi instance shares them. Where both are held,
   * REFRESH_LOCK is taken first and SESSION_LOCK inside it.
   */
  private static final Object REFRESH_LOCK = new Object();
  private static final Object SESSION_LOCK = new Object();

  public interface Callback { void done(Result result); }
  interface DocumentCallback { void done(Result result, File file, String mime); }
  interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }
  public static final class Result {
    public final boolean ok; public final int status; public final JSONObject data;
    /**
     * accessUsed is the token sent with the request, "" when none was sent.
     */
    public final String code; public final String message; private String accessUsed = "";
    /**
     * Null data, code or message become an empty object or empty strings, so callbacks can read
     * them without null checks.
     */
    Result(boolean ok, int status, JSONObject data, String code, String message) { this.ok = ok; this.status = status; this.data = data == null ? new JSONObject() : data; this.code = code == null ? "" : code; this.message = message == null ? "" : message; }
  }

  private ContentResolver resolver; private final SecureMaterialSessionStore prefs; private final ExecutorService io; private final MaterialDocumentCache documents; private final ConnectionFactory connections;
  /**
   * sessionVersion changes only under SESSION_LOCK. closed is volatile because loggedIn reads it
   * without that lock.
   */
  private long sessionVersion; private volatile boolean closed;
  long sessionVersion() { synchronized (SESSION_LOCK) { return sessionVersion; } }
  /**
   * Both conditions are needed: the same version with a cleared store still counts as not current.
   */
  boolean isCurrentSession(long version) { synchronized (SESSION_LOCK) { return version == sessionVersion && loggedIn(); } }
  /**
   * The version bump under the lock makes pending callbacks report a changed session. shutdownNow
   * then interrupts running requests; the queued ones it hands back run here and report the same.
   */
  void close() { synchronized (SESSION_LOCK) { closed = true; sessionVersion++; documents.finish(); } for (Runnable queued : io.shutdownNow()) queued.run();
  }
  MaterialApi(Context c) {
    // The default factory opens a real connection. The second constructor lets callers supply a
    // different factory.
    this(c, url -> (HttpURLConnection) url.openConnection());
  }

  MaterialApi(Context c, ConnectionFactory connections) {
    prefs = new SecureMaterialSessionStore(c);
    // Callbacks from requestAsync normally run on one of these three threads, not the caller's
    // thread.
    io = Executors.newFixedThreadPool(3);
    this.connections = connections;
    documents = new MaterialDocumentCache(c.getCacheDir());
  }

  /**
   * Must run before login, because login reads ANDROID_ID through this resolver and the
   * constructor leaves it null.
   */
  void attach(Context c) { resolver = c.getContentResolver(); }

  String company() { return prefs.get("company"); }
  boolean loggedIn() { return !closed && !company().isEmpty() && !prefs.get("access").isEmpty(); }
  /**
   * Any exception from the cache or store propagates. Callers such as login and logout turn it
   * into a SESSION_STORAGE result.
   */
  void clear() {
    synchronized (SESSION_LOCK) {
      sessionVersion += 1;
      documents.clearAll();
      prefs.clear();
    }
  }

  void login(String code, String email, String password, String totp, Callback callback) {
    // Any existing session is wiped before the request is sent. If close has already run, the
    // callback gets AUTH_CHANGED right away on the calling thread.
    final long version; try { synchronized (SESSION_LOCK) { if (closed) { callback.done(changedSession()); return; } clear(); version = sessionVersion; }
    } catch (Exception e) { callback.done(storageFailure()); return; }
    JSONObject body = new JSONObject();
    put(body, "email", email); put(body, "password", password); put(body, "totp_code", totp);
    String deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    put(body, "device_id", deviceId);
    put(body, "device_name", "Material Android");
    // The login call is unauthenticated and may not refresh. The company code is upper-cased and
    // trimmed for the request, and save applies the same normalization when storing it.
    requestAsync("POST", "auth/login", code.toUpperCase().trim(), null, body, false, false, result -> {
      synchronized (SESSION_LOCK) {
        if (version != sessionVersion) { result = changedSession(); }
        else if (result.ok) { try { save(code, result.data); } catch (Exception e) { result = storageFailure(); } }
      }
      callback.done(result);
    });
  }

  void get(String r, JSONObject params, Callback callback) {
    // The login check runs outside SESSION_LOCK. A clear that lands just after it is still caught
    // by the version check in requestAsync.
    if (!loggedIn()) { callback.done(new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich.")); return; }
    requestAsync("GET", r, company(), params, null, true, true, callback);
  }
  void get(String r, Callback callback) { get(r, null, callback); }
  void getForSession(String r, long version, Callback callback) {
    // Holding the lock through requestAsync makes the version it captures equal to the one the
    // caller passed in.
    synchronized (SESSION_LOCK) {
      if (version != sessionVersion) { callback.done(changedSession()); return; }
      if (!loggedIn()) { callback.done(new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich.")); return; }
      requestAsync("GET", r, company(), null, null, true, true, callback);
    }
  }
  void postForSession(String r, JSONObject body, long version, Callback callback) {
    synchronized (SESSION_LOCK) {
      if (version != sessionVersion) { callback.done(changedSession()); return; }
      if (!loggedIn()) { callback.done(new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich.")); return; }
      final JSONObject requestBody;
      // The body is rebuilt from its own JSON text, so the request sends a separate object built
      // at this moment. Text that fails to parse yields VALIDATION.
      try { requestBody = new JSONObject(body.toString()); } catch (Exception ignored) { callback.done(new Result(false, 0, null, "VALIDATION", "Ungültige Eingaben.")); return; }
      requestAsync("POST", r, company(), null, requestBody, true, true, callback);
    }
  }
  void prepareDeliveryNote(long receiptId, long version, DocumentCallback callback) {
    prepareDocument("supply/goods-receipts/" + receiptId + "/document", receiptId, version, false, callback);
  }
  void prepareReceiptPdf(long receiptId, long version, DocumentCallback callback) {
    prepareDocument("receipts/" + receiptId + "/document", receiptId, version, true, callback);
  }
  /**
   * The document is fetched, checked against receiptId, and saved to the cache only if the session
   * is still current. The callback gets the file and its mime type, or a null file and an empty
   * mime on any failure.
   */
  private void prepareDocument(String request, long receiptId, long version, boolean pdfOnly,
                               DocumentCallback callback) {
    if (receiptId <= 0) {
      callback.done(new Result(false, 0, null, "DOCUMENT_INVALID",
          "Bitte einen Beleg auswählen."), null, "");
      return;
    }
    getForSession(request, version, result -> {
      File pendingFile = null;
      String mime = "";
      try {
        if (result.ok) {
          // Only receipt PDFs take this check. Delivery notes accept any mime type that verify
          // allows.
          if (pdfOnly && !"application/pdf".equals(result.data.optString("mime_type"))) {
            throw new MaterialDeliveryNote.Invalid("Der Server hat keinen PDF-Materialbeleg geliefert.");
          }
          MaterialDeliveryNote document = MaterialDeliveryNote.verify(result.data, receiptId);
          synchronized (SESSION_LOCK) {
            if (!isCurrentSession(version)) { result = changedSession(); }
            else { pendingFile = documents.save(document); mime = document.mime; }
          }
        }
      } catch (Exception exception) {
        // Validation failures pass their own message through. Any other exception, such as a
        // failed cache write, gets the storage hint.
        result = new Result(false, 0, null, "DOCUMENT_INVALID", exception instanceof MaterialDeliveryNote.Invalid
            ? exception.getMessage()
            : "Dokument konnte nicht gespeichert werden. Bitte freien Speicher prüfen und erneut versuchen.");
      }
      File file = null;
      // The session may have changed while the document was stored; drop it then.
      synchronized (SESSION_LOCK) {
        if (!isCurrentSession(version)) {
          if (pendingFile != null) documents.delete(pendingFile); result = changedSession();
        } else file = pendingFile;
      }
      callback.done(result, file, mime);
    });
  }

  /**
   * The action runs under SESSION_LOCK, so a clear or close cannot remove the file mid-action.
   * handOff is reached only if the action returns normally.
   */
  void useDeliveryNote(File file, long version, Runnable action) {
    synchronized (SESSION_LOCK) {
      if (!isCurrentSession(version))
        throw new IllegalStateException("Die Sitzung wurde inzwischen geändert. Bitte erneut anmelden.");
      if (!documents.owns(file))
        throw new IllegalStateException("Bitte das Dokument erneut laden.");
      action.run(); documents.handOff(file);
    }
  }
  void discardDeliveryNote(File file) { synchronized (SESSION_LOCK) { documents.delete(file); } }

  void post(String r, JSONObject body, Callback callback) {
    if (!loggedIn()) { callback.done(new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich.")); return; }
    // A null body is sent as an empty JSON object, so POST always writes a body.
    requestAsync("POST", r, company(), null, body == null ? new JSONObject() : body, true, true, callback);
  }
  void updatePurchaseOrderHeader(long orderId, String expectedStatus, MaterialPurchaseOrderHeader header,
                                 long version, Callback callback) {
    // The caller's view must show a positive id in draft status. Otherwise nothing is sent.
    if (orderId <= 0 || !"draft".equals(expectedStatus)) {
      callback.done(new Result(false, 0, null, "ORDER_NOT_DRAFT", "Nur Entwurfsbestellungen können bearbeitet werden.")); return;
    }
    synchronized (SESSION_LOCK) {
      if (version != sessionVersion) { callback.done(changedSession()); return; }
      if (!loggedIn()) { callback.done(new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich.")); return; }
      // A payload rejected by the header object is reported as ORDER_HEADER_INVALID without a
      // request.
      final JSONObject body; try { body = header.payload(); } catch (IllegalArgumentException exception) {
        callback.done(new Result(false, 0, null, "ORDER_HEADER_INVALID", exception.getMessage())); return;
      }
      requestAsync("POST", "supply/purchase-orders/" + orderId + "/update", company(), null, body, true, true, result -> {
        // Success also requires the response to echo this order as a draft. For example, orderId
        // 42 with a reply of id 41, or status "ordered", becomes ORDER_UPDATE_UNCONFIRMED.
        if (result.ok && (result.data.optLong("id") != orderId || !"draft".equals(result.data.optString("status")))) {
          result = new Result(false, result.status, null, "ORDER_UPDATE_UNCONFIRMED",
              "Der Server hat die Änderung nicht für diese Entwurfsbestellung bestätigt. Bitte neu laden.");
        }
        callback.done(result);
      });
    }
  }
  void cancelIssue(long issueId, String expectedStatus, String note, long version, Callback callback) {
    if (issueId <= 0 || !"pending".equals(expectedStatus)) {
      callback.done(new Result(false, 0, null, "ISSUE_NOT_PENDING", "Nur offene Ausgaben können storniert werden.")); return;
    }
    synchronized (SESSION_LOCK) {
      if (version != sessionVersion) { callback.done(changedSession()); return; }
      if (!loggedIn()) { callback.done(new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich.")); return; }
      JSONObject body = new JSONObject(); put(body, "reason", note.trim());
      // An ok reply without cancelled=true is turned into CANCEL_UNCONFIRMED, keeping the server's
      // status code.
      requestAsync("POST", "issues/" + issueId + "/cancel", company(), null, body, true, true, result ->
          callback.done(result.ok && !result.data.optBoolean("cancelled", false) ? new Result(false,
              result.status, null, "CANCEL_UNCONFIRMED", "Die Stornierung wurde vom Server nicht bestätigt. Bitte die Liste aktualisieren.") : result));
    }
  }
  void logout(Callback callback) {
    synchronized (SESSION_LOCK) {
      if (closed) { callback.done(changedSession()); return; }
      long version = sessionVersion;
      // With no usable session there is nothing to revoke on the server, so local state is cleared
      // and success is reported at once.
      if (!loggedIn()) { try { clear(); callback.done(new Result(true, 200, null, "", "")); } catch (Exception exception) {
        callback.done(storageFailure()); } return; }
      post("auth/logout", new JSONObject(), result -> {
        synchronized (SESSION_LOCK) {
          if (version != sessionVersion) result = changedSession(); else {
            // Local data is cleared whatever the server answered, unless the session changed
            // meanwhile, in which case nothing is cleared and AUTH_CHANGED is reported.
            try { clear(); } catch (Exception exception) { result = storageFailure(); }
          }
        }
        callback.done(result);
      });
    }
  }
  private void save(String code, JSONObject data) {
    synchronized (SESSION_LOCK) {
      String access = data.optString("access_token", "");
      // A refresh reply may omit refresh_token; the stored one is then kept. After a clear the
      // fallback is the store's empty value, so login still needs both tokens.
      String refresh = data.optString("refresh_token", prefs.get("refresh"));
      // This IllegalStateException maps to SESSION_STORAGE in both requestAsync and login.
      if (access.isEmpty() || refresh.isEmpty()) throw new IllegalStateException("Unvollständige Sitzung.");
      prefs.save(code.toUpperCase().trim(), access, refresh);
    }
  }

  private static Result changedSession() { return new Result(false, 401, null, "AUTH_CHANGED", "Die Sitzung wurde inzwischen geändert. Bitte erneut anmelden."); }
  private static Result storageFailure() { return new Result(false, 0, null, "SESSION_STORAGE", "Sitzung konnte nicht sicher gespeichert oder gelöscht werden. Bitte erneut anmelden."); }
  /**
   * If close has run or the pool rejects the task, the callback runs synchronously on the caller's
   * thread, possibly while the caller holds SESSION_LOCK.
   */
  private void requestAsync(String method, String request, String code, JSONObject params, JSONObject body,
                            boolean authenticated, boolean mayRefresh, Callback callback) {
    final long version; synchronized (SESSION_LOCK) { if (closed) { callback.done(changedSession()); return; }
      version = sessionVersion; }
    try { io.execute(() -> {
    Result result;
    try {
      result = request(method, request, code, params, body, authenticated, version);
      // Only a 401 from an authenticated call with mayRefresh set starts a refresh. A 401 on the
      // retry is returned as is.
      if (result.status == 401 && authenticated && mayRefresh) {
        result = refreshAfter401(code, result.accessUsed, version);
        if (result.ok) result = request(method, request, code, params, body, true, version);
      }
    } catch (MaterialDeliveryNote.Invalid invalid) {
      result = new Result(false, 0, null, "DOCUMENT_INVALID", invalid.getMessage());
    } catch (IllegalStateException ignored) { result = storageFailure(); } catch (Exception e) { result = new Result(false, 0, null, "NETWORK", "Netzwerkfehler. Verbindung prüfen."); }
    // The final check covers clears during the network call, including one made by refreshAfter401
    // itself.
    synchronized (SESSION_LOCK) { if (version != sessionVersion) result = changedSession(); }
    callback.done(result); }); } catch (RejectedExecutionException ignored) { callback.done(changedSession()); }
  }

  /**
   * Example: requests A and B both get 401 with token T1. A refreshes and stores T2. B then finds
   * T2 in storage, which differs from its used T1, so it returns ok and retries with T2 instead of
   * spending the refresh token again.
   */
  private Result refreshAfter401(String code, String usedAccess, long version) throws Exception {
    synchronized (REFRESH_LOCK) {
      final String access, refresh;
      synchronized (SESSION_LOCK) {
        if (version != sessionVersion || !code.equals(company()))
          return new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich.");
        access = prefs.get("access"); refresh = prefs.get("refresh");
      }
      // Another request has already refreshed the token; just retry.
      if (!access.equals(usedAccess))
        return new Result(true, 200, null, "", "");
      // An empty refresh token cannot be exchanged, so the user must log in again.
      if (refresh.isEmpty())
        return new Result(false, 401, null, "AUTH_EXPIRED", "Bitte erneut anmelden.");
      JSONObject body = new JSONObject();
      put(body, "refresh_token", refresh);
      // The refresh call carries no Authorization header; the refresh token travels in the body.
      Result result = request("POST", "auth/refresh", code, null, body, false, version);
      synchronized (SESSION_LOCK) {
        // If anything in the session changed during the refresh call, its outcome is dropped. This
        // keeps a late reply from overwriting tokens from a newer login or refresh.
        if (version != sessionVersion || !code.equals(company()) || !access.equals(prefs.get("access"))
            || !refresh.equals(prefs.get("refresh"))) return new Result(false, 401, null, "AUTH_REQUIRED",
            "Die Sitzung wurde inzwischen geändert.");
        if (result.ok) save(code, result.data);
        else if (MaterialSessionPolicy.shouldForgetSession(result.status, result.code)) clear();
      }
      return result;
    }
  }

  private Result request(String method, String request, String code, JSONObject params, JSONObject body, boolean authenticated, long version) throws Exception {
    // Example: request "items", company "AB" and params {q:"x y"} produce
    // ?r=items&company=AB&q=x+y. Null and JSON-null param values are skipped.
    StringBuilder url = new StringBuilder(BASE).append("?r=").append(enc(request)).append("&company=").append(enc(code));
    if (params != null) {
      Iterator<String> keys = params.keys();
      while (keys.hasNext()) { String key = keys.next(); Object value = params.opt(key); if (value != null && value != JSONObject.NULL) url.append('&').append(enc(key)).append('=').append(enc(String.valueOf(value))); }
    }
    HttpURLConnection con = connections.open(new URL(url.toString()));
    con.setConnectTimeout(15000); con.setReadTimeout(30000); con.setRequestMethod(method);
    con.setRequestProperty("Accept", "application/json");
    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    con.setRequestProperty("User-Agent", "Zeitkommando-Material-Android/1.0.0");
    // Redirects are not followed. A 3xx status is read from the input stream but counts as failure
    // unless the JSON says ok.
    con.setInstanceFollowRedirects(false);
    String usedAccess = null;
    synchronized (SESSION_LOCK) {
      // The version and company are checked under the lock before anything is sent, so a stale
      // request never carries a newer session's token.
      if (version != sessionVersion || (authenticated && !code.equals(company()))) {
        con.disconnect(); return changedSession();
      }
      // With no stored access token the header is omitted, and accessUsed ends up empty.
      if (authenticated) { String access = prefs.get("access"); if (!access.isEmpty()) con.setRequestProperty("Authorization", usedAccess = "Bearer " + access); }
    }
    // usedAccess is the token actually sent, kept here because the connection does not give the
    // Authorization header back; refreshAfter401 compares it with storage to see whether another
    // request already refreshed.
    try {
      if (body != null && "POST".equals(method)) {
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int status = con.getResponseCode();
      // getErrorStream may return null. read then yields "", which becomes an empty JSON object.
      InputStream stream; if (status >= 200 && status < 400) { stream = con.getInputStream(); } else { stream = con.getErrorStream(); }
      // This matches exactly the two paths built by prepareDocument.
      boolean document = (request.startsWith("supply/goods-receipts/")
              || request.startsWith("receipts/")) && request.endsWith("/document");
      final String raw;
      if (document) {
        String contentType = con.getHeaderField("Content-Type");
        // Only the media type is compared, ignoring case and parameters. For example,
        // "Application/JSON; charset=utf-8" passes.
        if (contentType == null || !contentType.split(";", 2)[0].trim().equalsIgnoreCase("application/json"))
          throw new MaterialDeliveryNote.Invalid("Der Server hat kein gültiges Dokument geliefert.");
        // Upper bound for the JSON document envelope in bytes.
        if (con.getContentLengthLong() > MaterialDeliveryNote.MAX_ENVELOPE_BYTES)
          throw new MaterialDeliveryNote.Invalid("Das Dokument ist zu groß.");
        raw = MaterialDeliveryNote.readEnvelope(stream);
      }
      else raw = read(stream);
      // Non-JSON text throws here and ends up as NETWORK in requestAsync.
      JSONObject json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
      boolean ok;
      if (document) {
        // Documents need both a 2xx status and an explicit "ok": true.
        ok = status >= 200 && status < 300 && json.optBoolean("ok", false);
      } else {
        ok = status >= 200 && status < 300;
        // For other calls an "ok" field in the body overrides the status. A 500 with {"ok":true}
        // counts as success, and a 200 with {"ok":false} as failure.
        ok = json.optBoolean("ok", ok);
      }
      JSONObject data = json.optJSONObject("data"); if (data == null) data = new JSONObject();
      JSONObject error = json.optJSONObject("error");
      // Without an error object the code is derived from the status. For example, 503 gives
      // "HTTP_503" with the message "Serverfehler."
      Result result = ok ? new Result(true, status, data, "", "") : new Result(false, status, data, error == null ? "HTTP_" + status : error.optString("code"), error == null ? "Serverfehler." : error.optString("message", "Serverfehler."));
      // The "Bearer " prefix is stripped so refreshAfter401 can compare the value directly with
      // the stored token.
      result.accessUsed = usedAccess == null || !usedAccess.startsWith("Bearer ") ? ""
          : usedAccess.substring("Bearer ".length());
      return result;
    } finally {
      con.disconnect();
    }
  }

  private static String read(InputStream stream) throws Exception {
    if (stream == null) return ""; StringBuilder value = new StringBuilder();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      // Lines are joined without separators, which is harmless for JSON but drops the newlines.
      for (String line; (line = in.readLine()) != null;) value.append(line);
    }
    return value.toString();
  }
  /**
   * Null encodes as an empty value, so the parameter is still sent.
   */
  private static String enc(String value) throws Exception { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); }
  /**
   * Null values are stored as "", and JSON errors are swallowed, leaving the key unset.
   */
  private static void put(JSONObject object, String key, Object value) { try { object.put(key, value == null ? "" : value); } catch (Exception ignored) {} }
}
