/*
 * Shows a dialog for cancelling a pending material issue with an optional reason. Confirm is
 * enabled only when permitted, the id is positive and the status is "pending". A click re-checks
 * session and view, then calls cancelIssue. The result is handled on the UI thread: ignored if the
 * activity is finishing or the dialog is closed, shown with inputs re-enabled on failure, and
 * followed by dismiss and refresh on success.
 */
package de.tornera.material;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Dialog for cancelling a pending material issue. */
final class MaterialIssueCancellationDialog {
	static AlertDialog show(Activity activity, MaterialApi api, long id, String status, String description, boolean permitted, long sessionVersion, Runnable refresh, BooleanSupplier current){
		LinearLayout body=new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); int pad=(int)(20*activity.getResources().getDisplayMetrics().density); body.setPadding(pad,pad,pad,pad);
		TextView message=new TextView(activity); message.setText(description+"\n\nDie Reservierung dieser offenen Ausgabe wird freigegeben. Bereits abgeschlossene Ausgaben werden über die Rückgabe bearbeitet."); body.addView(message);
		// Caps the reason at 1000 characters.
		EditText reason=new EditText(activity); reason.setTag("issue-cancel-reason"); reason.setHint("Grund (optional, im Änderungsprotokoll gespeichert)"); reason.setMinLines(2); reason.setMaxLines(4); reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)}); body.addView(reason);
		TextView error=new TextView(activity); error.setTag("issue-cancel-error"); body.addView(error);
		// The positive button gets no listener here; it is wired after show() so a click does not
		// dismiss the dialog automatically. getButton is only usable once the dialog is shown.
		AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Offene Ausgabe stornieren").setView(body).setNegativeButton("Abbrechen",null).setPositiveButton("Ausgabe stornieren",null).create();
		// A one-element array lets the click lambdas share a mutable busy flag.
		boolean valid=permitted&&id>0&&"pending".equals(status); boolean[] busy={false}; dialog.show(); Button confirm=dialog.getButton(AlertDialog.BUTTON_POSITIVE); confirm.setEnabled(valid); if(!valid)error.setText(!permitted?"Die Berechtigung für Materialausgaben fehlt.":"Nur offene Ausgaben können storniert werden.");
		// If session or view changed while saving, busy is cleared but confirm and the reason
		// field stay disabled, so a stale cancellation cannot be resent.
		confirm.setOnClickListener(view->{ if(busy[0]||!valid)return; if(!api.isCurrentSession(sessionVersion)||!current.getAsBoolean()){error.setText("Die Anmeldung oder Ansicht wurde inzwischen geändert. Bitte die Liste aktualisieren.");confirm.setEnabled(false);return;} busy[0]=true; confirm.setEnabled(false); reason.setEnabled(false); error.setText("Stornierung wird gespeichert …"); api.cancelIssue(id,status,reason.getText().toString(),sessionVersion,result->activity.runOnUiThread(()->{ if(activity.isFinishing()||activity.isDestroyed()||!dialog.isShowing())return; busy[0]=false; if(!api.isCurrentSession(sessionVersion)||!current.getAsBoolean()){error.setText("Die Anmeldung oder Ansicht wurde inzwischen geändert. Bitte die Liste aktualisieren.");return;} if(!result.ok){error.setText(result.message);reason.setEnabled(true);confirm.setEnabled(true);return;} dialog.dismiss(); refresh.run(); })); });
		return dialog;
	}
}
