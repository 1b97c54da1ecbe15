/*
 * Builds the issue screen: a button that starts a new issue flow, then a loading card that is
 * replaced by one card per issue from the "issues/list" request. The view generation and session
 * version are captured before the request. The callback runs on the UI thread and drops its result
 * if this screen has been replaced, or shows a re-login error if the session changed in the
 * meantime. Pending issues get a cancel button when the user holds the manage permission, and the
 * cancel dialog receives both a refresh action and a check that this view and session are still
 * current.
 */
package de.tornera.material;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaterialIssueScreens {

    private MaterialIssueScreens() {
    }

    static void show(MaterialActivity activity) {
        activity.supplyClear("Ausgabe", "Material ausgeben und offene Signaturen verfolgen");
        MaterialApi api = activity.supplyApi();
        Button createIssue = activity.supplyButton("Neue Materialausgabe");
        createIssue.setOnClickListener(view -> new MaterialIssueFlow(activity, api).show());
        activity.supplyBody().addView(createIssue, new LinearLayout.LayoutParams(-1, activity.dp(50)));
        Space space = new Space(activity);
        activity.supplyBody().addView(space, new LinearLayout.LayoutParams(1, activity.dp(10)));
        // Captured before the request so the asynchronous callback can tell whether this screen is
        // still the one shown and whether the login it was made under is still valid.
        final int generation = activity.supplyViewGeneration();
        final long sessionVersion = api.sessionVersion();
        LinearLayout loading = activity.supplyCard();
        loading.addView(activity.supplySmallText("Ausgaben werden geladen …"));
        activity.supplyBody().addView(loading);
        api.getForSession("issues/list", sessionVersion, result -> activity.runOnUiThread(() -> {
            // A newer screen has taken over the body, so adding cards here would mix stale results
            // into it; the loading card is left alone as well.
            if (!activity.supplyViewVisible(generation)) return;
            activity.supplyBody().removeView(loading);
            if (!api.isCurrentSession(sessionVersion)) {
                activity.supplyBody().addView(activity.supplyError("Die Anmeldung wurde geändert. Bitte erneut anmelden."));
                return;
            }
            if (!result.ok) {
                activity.supplyBody().addView(activity.supplyError(result.message));
                return;
            }
            JSONArray issues = result.data.optJSONArray("issues");
            // A missing array and an empty array both end in the single "Keine Ausgaben" card.
            if (issues == null || issues.length() == 0) {
                activity.supplyBody().addView(activity.supplyRowCard("Keine Ausgaben", ""));
                return;
            }
            for (int i = 0; i < issues.length(); i++) {
                JSONObject issue = issues.optJSONObject(i);
                // Entries that are not JSON objects are skipped without a card.
                if (issue == null) continue;
                long issueId = issue.optLong("id");
                String status = issue.optString("status");
                String targetName = issue.optString("target_snapshot", "Ausgabe");
                LinearLayout card = activity.supplyCard();
                card.addView(activity.supplyText(targetName, 16, MaterialTheme.NAVY, true));
                card.addView(activity.supplySmallText("Empfänger: " + issue.optString("signer_name_snapshot", "–")
                    + " · Herausgeber: " + issue.optString("issuer_name_snapshot", "–")));
                card.addView(activity.supplySmallText(MaterialLabels.statusLabel(status) + " · "
                    + issue.optInt("item_count") + " Positionen · " + issue.optString("requested_at")));
                // optLong yields 0 when "id" is missing, so such issues never get a cancel button
                // even if they are pending and the user may manage issues.
                if (activity.supplyHasPermission("material.issue.manage") && issueId > 0 && "pending".equals(status)) {
                    Button cancel = activity.supplySecondaryButton("Offene Ausgabe stornieren");
                    // The permission is read again when the button is clicked, not when the card
                    // was built; activity::showIssues reloads the list after a cancellation, and
                    // the last lambda lets the dialog check that this view and session are still
                    // current.
                    cancel.setOnClickListener(view -> MaterialIssueCancellationDialog.show(activity, api, issueId,
                        status, targetName, activity.supplyHasPermission("material.issue.manage"), sessionVersion,
                        activity::showIssues, () -> activity.supplyViewCurrent(generation, sessionVersion)));
                    card.addView(cancel, new LinearLayout.LayoutParams(-1, activity.dp(50)));
                }
                activity.supplyBody().addView(card);
            }
        }));
    }
}
