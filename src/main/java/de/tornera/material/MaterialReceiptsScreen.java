/*
 * Builds the material receipts screen: it clears the view under a title, shows a loading card,
 * requests "receipts/list" for the captured session, and then, on the UI thread, replaces the
 * loading card with an error, an empty-state card or one card per receipt. The view generation and
 * session version are captured before the request. The callback uses them to drop a result that
 * arrives after the user left the view or the login changed. Each receipt card gets its document
 * action from MaterialGoodsReceiptDocuments.
 */
package de.tornera.material;

import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaterialReceiptsScreen {
    static void show(MaterialActivity activity) {
        activity.supplyClear(
                "Materialbelege",
                "Unveränderbare Übergabebelege und Original-PDFs");
        MaterialApi api = activity.supplyApi();
        int viewGeneration = activity.supplyViewGeneration();
        long sessionVersion = api.sessionVersion();
        LinearLayout loading = activity.supplyCard();
        loading.addView(activity.supplySmallText("Materialbelege werden geladen …"));
        activity.supplyBody().addView(loading);
        api.getForSession("receipts/list", sessionVersion, result -> activity.runOnUiThread(() -> {
            // If the view is no longer shown, nothing is touched, not even the loading card,
            // because it belongs to a view that is gone.
            if (!activity.supplyViewVisible(viewGeneration)) return;
            activity.supplyBody().removeView(loading);
            // A result for an older session version is never rendered; the user is asked to sign
            // in again instead.
            if (!api.isCurrentSession(sessionVersion)) {
                activity.supplyBody().addView(activity.supplyError(
                        "Die Anmeldung wurde geändert. Bitte erneut anmelden."));
                return;
            }
            if (!result.ok) {
                activity.supplyBody().addView(activity.supplyError(result.message));
                return;
            }
            JSONArray receipts = result.data.optJSONArray("receipts");
            if (receipts == null || receipts.length() == 0) {
                activity.supplyBody().addView(activity.supplyRowCard(
                        "Keine Materialbelege",
                        "Noch kein abgeschlossener Übergabebeleg vorhanden."));
                return;
            }
            for (int index = 0; index < receipts.length(); index++) {
                JSONObject row = receipts.optJSONObject(index);
                // Entries that are not objects, or whose id is missing, zero or negative, are
                // skipped silently, so fewer cards than array entries can appear.
                if (row == null || row.optLong("id") <= 0) continue;
                LinearLayout card = activity.supplyRowCard(
                        row.optString("receipt_number"),
                        "Empfänger: " + row.optString("signer_name_snapshot")
                                + "\nHerausgeber: " + row.optString("issuer_name_snapshot")
                                + "\nZuordnung: " + row.optString("target_snapshot")
                                + "\nAbgeschlossen: " + row.optString("signed_at")
                                + "\n" + (row.optInt("evidence_version") == 2
                                ? "Zwei Unterschriften" : "Bestandsbeleg"));
                // The same session version and visibility check are passed on, so the document
                // action can also ignore results for a stale view or session.
                MaterialGoodsReceiptDocuments.addAction(activity, api, card,
                        row.optLong("id"), true, activity.supplyCanOpenReceipt(),
                        sessionVersion, () -> activity.supplyViewVisible(viewGeneration),
                        activity::startActivity, true);
                activity.supplyBody().addView(card);
            }
        }));
    }
}
