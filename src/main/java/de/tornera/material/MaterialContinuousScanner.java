/*
 * Runs a continuous barcode scan in a dialog that stays open after each read, passing every
 * accepted code to a caller-supplied consumer. start stores the prompt and callbacks, then opens
 * the dialog at once or asks for camera permission; the activity must route the permission result
 * to onPermissionResult, which opens the dialog on grant or clears the pending state on denial.
 * While open, the activity is locked to portrait. Dismissing pauses the camera, resets state and
 * orientation, then runs the closed callback; cancelling drops that callback and returns the
 * activity to its dashboard instead.
 */
package de.tornera.material;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;
import java.util.function.Consumer;

final class MaterialContinuousScanner {
  /**
   * Identifies this class's permission request when the result comes back through
   * onPermissionResult.
   */
  private static final int CAMERA_REQUEST_CODE = 4002;

  private final MaterialActivity activity;
  /**
   * A non-null consumer marks a requested scan session; open does nothing without it.
   */
  private Consumer<String> pendingScan;
  private Runnable pendingClosed;
  private String pendingPrompt = "";
  private DecoratedBarcodeView barcodeView;
  private AlertDialog dialog;
  private TextView status;

  MaterialContinuousScanner(MaterialActivity activity) {
    this.activity = activity;
  }

  /**
   * A null or blank prompt becomes "Material scannen"; other prompts are trimmed.
   */
  void start(String prompt, Consumer<String> scan, Runnable closed) {
    pendingPrompt = prompt == null || prompt.trim().isEmpty() ? "Material scannen" : prompt.trim();
    pendingScan = scan;
    pendingClosed = closed;
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
      return;
    }
    open();
  }

  /**
   * May be called from any thread; the text is set on the UI thread and ignored when no dialog is
   * open.
   */
  void setStatus(String message) {
    activity.runOnUiThread(() -> {
      if (status != null) status.setText(message == null ? "" : message);
    });
  }

  /**
   * Returns false for foreign request codes so the caller can handle them elsewhere; an empty
   * grant array counts as denial.
   */
  boolean onPermissionResult(int requestCode, int[] grantResults) {
    if (requestCode != CAMERA_REQUEST_CODE) return false;
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      open();
    } else {
      clearPending();
      activity.toast("Kameraberechtigung ist für Dauerscan erforderlich.");
    }
    return true;
  }

  private void open() {
    if (pendingScan == null) return;
    // Prevents a second scanner dialog while one is already showing.
    if (dialog != null && dialog.isShowing()) return;
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(10));

    status = activity.smallText(pendingPrompt + " · Scanner bleibt nach jedem erfolgreichen Scan geöffnet.");
    status.setPadding(activity.dp(6), 0, activity.dp(6), activity.dp(8));
    root.addView(status);

    barcodeView = new DecoratedBarcodeView(activity);
    root.addView(barcodeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(440)));

    Button stop = activity.secondaryButton("Fertig");
    root.addView(stop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)));

    AlertDialog scanDialog = new AlertDialog.Builder(activity)
        .setTitle("Dauerscan")
        .setView(root)
        .create();
    dialog = scanDialog;
    // Back presses and outside taps cancel; clearing pendingClosed first means the dismiss
    // listener that follows runs no closed callback.
    scanDialog.setOnCancelListener(ignored -> {
      pendingClosed = null;
      activity.returnToDashboardAfterScanCancel();
    });
    scanDialog.setOnShowListener(ignored -> {
      // Single-element arrays hold the duplicate filter's state for the anonymous callback and are
      // reset each time the dialog is shown.
      String[] lastCode = new String[]{""};
      long[] lastAt = new long[]{0L};
      barcodeView.decodeContinuous(new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
          if (result == null || result.getText() == null) return;
          String code = result.getText().trim();
          if (code.isEmpty()) return;
          long now = SystemClock.elapsedRealtime();
          // Ignore the same code read again within a short interval
          if (code.equals(lastCode[0]) && now - lastAt[0] < 900) return;
          // The time is updated only on accepted reads, so a code held in view is reported about
          // once every 900 ms; a different code is accepted at once.
          lastCode[0] = code;
          lastAt[0] = now;
          barcodeView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
          setStatus("Code erkannt · wird geprüft …");
          // Reads the current consumer on every scan; after dismissal it is null, so late camera
          // results are dropped.
          Consumer<String> callback = pendingScan;
          if (callback != null) callback.accept(code);
        }
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
      });
      barcodeView.resume();
    });
    // The closed callback is captured before clearPending and run last, after the orientation is
    // restored, so it may safely start a new scan.
    scanDialog.setOnDismissListener(ignored -> {
      if (barcodeView != null) barcodeView.pause();
      barcodeView = null;
      dialog = null;
      status = null;
      Runnable closedCallback = pendingClosed;
      clearPending();
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      if (closedCallback != null) closedCallback.run();
    });
    // "Fertig" dismisses instead of cancelling, so the closed callback still runs.
    stop.setOnClickListener(ignored -> scanDialog.dismiss());
    scanDialog.show();
  }

  private void clearPending() {
    pendingScan = null;
    pendingClosed = null;
    pendingPrompt = "";
  }
}
