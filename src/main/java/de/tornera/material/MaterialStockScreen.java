package de.tornera.material;

import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stock per item and location, with the booking dialog for those allowed to book.
 */
final class MaterialStockScreen {
    private MaterialStockScreen() {
    }

    static boolean canBook(MaterialActivity activity) {
        return activity.supplyHasPermission("material.stock.book");
    }

    static void show(MaterialActivity activity) {
        activity.supplyClear("Bestand", "Bestand je Artikel und Lager");
        MaterialApi api = activity.supplyApi();
        int generation = activity.supplyViewGeneration();
        long sessionVersion = api.sessionVersion();
        if (canBook(activity)) {
            Button book = activity.supplyButton("Bestand buchen");
            book.setOnClickListener(view -> MaterialStockAdjustmentDialog.show(activity, api, sessionVersion,
                    () -> activity.supplyViewCurrent(generation, sessionVersion), () -> show(activity)));
            activity.supplyBody().addView(book, new LinearLayout.LayoutParams(-1, activity.dp(50)));
        }
        LinearLayout loading = activity.supplyCard();
        loading.addView(activity.supplySmallText("Bestand wird geladen …"));
        activity.supplyBody().addView(loading);
        api.getForSession("stock/list", sessionVersion, result -> activity.runOnUiThread(() -> {
            if (!activity.supplyViewVisible(generation)) return;
            activity.supplyBody().removeView(loading);
            if (!result.ok) {
                activity.supplyBody().addView(activity.supplyError(result.message));
                return;
            }
            JSONArray rows = result.data.optJSONArray("items");
            if (rows == null || rows.length() == 0) {
                activity.supplyBody().addView(activity.supplyRowCard("Kein Bestand", "Noch keine Buchung vorhanden."));
                return;
            }
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row == null) continue;
                activity.supplyBody().addView(activity.supplyRowCard(
                        row.optString("item_name") + " · " + row.optString("sku"),
                        row.optString("location_name") + " · " + row.optString("quantity") + " " + row.optString("unit")));
            }
        }));
    }
}
