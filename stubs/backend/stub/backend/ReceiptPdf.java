// Part of the backend stand-in for local runs and tests: writes an issue's receipt as a one-page
// PDF 1.4 by hand (Helvetica, WinAnsi text, cross-reference table with byte offsets).
package stub.backend;

import static stub.backend.MaterialBackend.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.*;

import org.json.JSONObject;

final class ReceiptPdf {
  private ReceiptPdf() { }

  static byte[] issueReceipt(Store s, JSONObject receipt, JSONObject issue) {
    List<String> lines = new ArrayList<>();
    JSONObject company = s.company, settings = s.settings;
    if (settings.optBoolean("show_company_address")) {
      lines.add("B" + company.optString("legal_name"));
      lines.add("S" + company.optString("street") + ", " + company.optString("postal_code") + " " + company.optString("city") + ", " + company.optString("country"));
    }
    lines.add("T" + settings.optString("title"));
    lines.add(" " + settings.optString("subtitle"));
    lines.add(" Beleg-Nr.: " + receipt.optString("receipt_number") + "    Ausgabe-Nr.: " + id(issue));
    lines.add(" Angefordert: " + issue.optString("requested_at") + "    Abgeschlossen: " + receipt.optString("signed_at"));
    lines.add(" Zuordnung: " + issue.optString("target_snapshot"));
    lines.add(" Empfänger: " + issue.optString("signer_name_snapshot") + "    Herausgeber: " + issue.optString("issuer_name_snapshot"));
    if (!issue.optString("note").isEmpty()) lines.add(" Notiz: " + issue.optString("note"));
    lines.add("BPositionen");
    var items = rows(issue.optJSONArray("items"));
    for (int i = 0; i < items.size(); i++) {
      var line = items.get(i);
      if (i == 30) { lines.add(" … und " + (items.size() - i) + " weitere Positionen"); break; }
      lines.add(" " + (i + 1) + ". " + line.optLong("quantity") + " " + line.optString("unit") + " · " + line.optString("item_name") + " (" + line.optString("sku")
          + ") · aus " + line.optString("location_name") + (line.optString("inventory_number").isEmpty() ? "" : " · Inventar-Nr. " + line.optString("inventory_number"))
          + (line.optString("lots").isEmpty() ? "" : " · Charge " + line.optString("lots")));
    }
    lines.add("BUnterschriften");
    for (String role : new String[] {"recipient", "issuer"})
      lines.add(" " + (role.equals("issuer") ? "Herausgeber" : "Empfänger") + ": elektronisch unterschrieben am " + issue.optString(role + "_signed_at")
          + " über " + issue.optString(role + "_signature_method") + ", SHA-256 der Unterschrift " + issue.optString(role + "_signature_sha256").substring(0, 16) + " …");
    lines.add("S" + settings.optString("footer_text"));
    return page(lines);
  }

  /** One A4 page; each entry starts with its style: T title, B bold, S small, space normal. Text past the page's end is dropped. */
  static byte[] page(List<String> entries) {
    StringBuilder content = new StringBuilder();
    int y = 800;
    for (String entry : entries) {
      char style = entry.charAt(0);
      int size = style == 'T' ? 16 : style == 'S' ? 8 : 10;
      String text = entry.substring(1);
      y -= style == 'T' || style == 'B' ? 8 : 0;
      while (!text.isEmpty() && y > 40) {
        int cut = text.length() <= 1000 / size ? text.length() : Math.max(text.lastIndexOf(' ', 1000 / size), 20);
        content.append(String.format(Locale.ROOT, "BT /F%d %d Tf 50 %d Td (%s) Tj ET\n", style == 'T' || style == 'B' ? 2 : 1, size, y,
            text.substring(0, cut).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")));
        text = text.substring(cut).trim().isEmpty() ? "" : "   " + text.substring(cut).trim();
        y -= size + 5;
      }
    }
    var stream = winAnsi(content.toString());
    String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R /F2 5 0 R >> >> /Contents 6 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>", "<< /Length " + stream.length + " >>\nstream\n"};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(winAnsi("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
    StringBuilder xref = new StringBuilder("xref\n0 7\n0000000000 65535 f \n");
    for (int i = 0; i < objects.length; i++) {
      xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", out.size()));
      out.writeBytes(winAnsi((i + 1) + " 0 obj\n" + objects[i] + (i < 5 ? "\n" : "")));
      if (i == 5) out.writeBytes(stream);
      out.writeBytes(winAnsi((i == 5 ? "\nendstream\n" : "") + "endobj\n"));
    }
    int start = out.size();
    out.writeBytes(winAnsi(xref + "trailer\n<< /Size 7 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n"));
    return out.toByteArray();
  }

  /** WinAnsi (windows-1252) bytes; characters it lacks become '?'. */
  private static byte[] winAnsi(String text) { return text.getBytes(Charset.forName("windows-1252")); }
}
