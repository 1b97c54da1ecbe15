/*
 * Builds the goods receipt list and the per-row buttons that open a document. show loads the list
 * asynchronously and applies the result on the UI thread only if the captured view generation is
 * still visible and the session is unchanged. addAction adds a status line and button to a card. A
 * click prepares the document through the API and opens it with an ACTION_VIEW intent via
 * FileProvider. The file is discarded if the view is gone or opening fails.
 */
package de.tornera.material;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaterialGoodsReceiptDocuments {
	static void show(MaterialActivity activity){
		activity.supplyClear("Wareneingänge","Lieferungen, Lieferscheine, Chargen und MHD");
		// Generation and session version are captured so late callbacks and clicks can tell that
		// the screen was rebuilt or the login changed.
		MaterialApi api=activity.supplyApi(); int generation=activity.supplyViewGeneration(); long sessionVersion=api.sessionVersion();
		boolean canOpenDeliveryNote=activity.supplyCanOpenDeliveryNote();
		if(canOpenDeliveryNote){ Button direct=activity.supplyButton("Wareneingang ohne Bestellung"); direct.setOnClickListener(v->{ if(activity.supplyViewCurrent(generation,sessionVersion))MaterialSupplyScreens.openDirectReceiptDialog(activity); }); activity.supplyBody().addView(direct,new LinearLayout.LayoutParams(-1,activity.dp(50))); }
		LinearLayout loading=activity.supplyCard(); loading.addView(activity.supplySmallText("Wareneingänge werden geladen …")); activity.supplyBody().addView(loading);
		api.getForSession("supply/goods-receipts",sessionVersion,result->activity.runOnUiThread(()->{
			// Returns before touching the body if this view generation is no longer shown.
			if(!activity.supplyViewVisible(generation))return; activity.supplyBody().removeView(loading);
			if(!api.isCurrentSession(sessionVersion)){activity.supplyBody().addView(activity.supplyError("Die Anmeldung wurde geändert. Bitte erneut anmelden."));return;}
			if(!result.ok){ activity.supplyBody().addView(activity.supplyError(result.message)); return; }
			JSONArray rows=result.data.optJSONArray("items"); if(rows==null||rows.length()==0){activity.supplyBody().addView(activity.supplyRowCard("Keine Wareneingänge","Noch keine Lieferung gebucht."));return;}
			// Rows that are null or have a non-positive id are skipped. Cents are formatted with
			// the German locale, so 12345 becomes "123,45 EUR". A note counts as present when
			// delivery_note_path is not blank.
			for(int index=0;index<rows.length();index++){JSONObject row=rows.optJSONObject(index); if(row==null||row.optLong("id")<=0)continue; String note=row.optString("delivery_note_number"), receipt=row.optString("receipt_number"); LinearLayout card=activity.supplyRowCard(receipt+" · "+row.optString("supplier_name"),(note.isEmpty()?"Ohne Lieferscheinnummer":note)+" · "+row.optInt("line_count")+" Positionen · "+String.format(Locale.GERMANY,"%.2f EUR",row.optLong("value_cents")/100.0)); addAction(activity,api,card,row.optLong("id"),!row.optString("delivery_note_path").trim().isEmpty(),canOpenDeliveryNote,sessionVersion,()->activity.supplyViewVisible(generation),activity::startActivity); activity.supplyBody().addView(card);} 
		}));
	}

	/**
	 * Delivery-note variant; it delegates with receiptDocument set to false.
	 */
	static Action addAction(MaterialActivity activity,MaterialApi api,LinearLayout card,long id,boolean hasNote,boolean canOpen,long sessionVersion,BooleanSupplier currentView,Consumer<Intent> start){ return addAction(activity,api,card,id,hasNote,canOpen,sessionVersion,currentView,start,false); }

	static Action addAction(MaterialActivity activity,MaterialApi api,LinearLayout card,long id,boolean hasNote,boolean canOpen,long sessionVersion,BooleanSupplier currentView,Consumer<Intent> start,boolean receiptDocument){
		// The status text is chosen in order: no document, then no permission, then a
		// type-specific hint. Tags combine the prefix and id, e.g. "delivery-note-open-42". The
		// button starts enabled only with a document, permission, a positive id and the current
		// session.
		String family=receiptDocument?"Materialbeleg":"Lieferschein"; String keyPrefix=receiptDocument?"receipt-pdf":"delivery-note"; TextView status=activity.supplySmallText(!hasNote?"Kein "+family+" hinterlegt.":!canOpen?"Zum Öffnen fehlt die Berechtigung.":receiptDocument?"Originalen signierten PDF-Beleg öffnen.":"PDF, JPG, PNG oder WEBP öffnen."); status.setTag(keyPrefix+"-status-"+id); card.addView(status); Button action=activity.supplySecondaryButton(receiptDocument?"Beleg-PDF öffnen":"Lieferschein öffnen"); action.setTag(keyPrefix+"-open-"+id); action.setEnabled(hasNote&&canOpen&&id>0&&api.isCurrentSession(sessionVersion)); card.addView(action,new LinearLayout.LayoutParams(-1,activity.dp(50)));
			Action state=new Action(action,status);
			// The loading flag blocks duplicate requests until the callback resets it. If the view
			// is gone, the callback discards the file. Otherwise the button is re-enabled only for
			// the current session. useDeliveryNote runs the intent launch, and the opened status
			// is set only when it returns normally. A missing viewer app or any other error
			// discards the file and shows a message.
			action.setOnClickListener(v->{ if(state.loading||!hasNote||!canOpen||id<=0)return; if(!currentView.getAsBoolean()||!api.isCurrentSession(sessionVersion)){action.setEnabled(false);status.setText("Die Anmeldung oder Ansicht wurde geändert. Bitte neu laden.");return;} state.loading=true; action.setEnabled(false); status.setText(family+" wird geladen …"); MaterialApi.DocumentCallback callback=(result,file,mime)->activity.runOnUiThread(()->{ state.loading=false; if(!currentView.getAsBoolean()){if(file!=null)api.discardDeliveryNote(file);return;} action.setEnabled(api.isCurrentSession(sessionVersion)); if(!result.ok||file==null){status.setText(result.message.isEmpty()?"Lieferschein konnte nicht geladen werden.":result.message);return;} try{api.useDeliveryNote(file,sessionVersion,()->{Uri uri=FileProvider.getUriForFile(activity,activity.getPackageName()+".fileprovider",file);Intent view=new Intent(Intent.ACTION_VIEW).setDataAndType(uri,mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);view.setClipData(ClipData.newRawUri(family,uri));start.accept(view);});status.setText(family+" geöffnet.");}catch(ActivityNotFoundException ignored){api.discardDeliveryNote(file);status.setText("Keine passende Anwendung zum Öffnen gefunden.");}catch(Exception error){api.discardDeliveryNote(file);status.setText(error.getMessage()==null?"Lieferschein konnte nicht geöffnet werden.":error.getMessage());}
			}); if(receiptDocument)api.prepareReceiptPdf(id,sessionVersion,callback); else api.prepareDeliveryNote(id,sessionVersion,callback); }); return state; }

	/**
	 * Returned so callers can reach the button, the status line and the loading flag.
	 */
	static final class Action { final Button button; final TextView status; boolean loading; Action(Button button,TextView status){this.button=button;this.status=status;}}
}
