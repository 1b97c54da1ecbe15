/*
 * Barcode scanning screen built on the ZXing embedded CaptureActivity, locked to portrait and
 * shown as a centred floating window over a dimmed background instead of full screen.
 */
package de.tornera.material;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class MaterialScanActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle state) {
        // Requested before super.onCreate builds the scanner layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(state);
        Window window = getWindow();
        WindowManager.LayoutParams parameters = window.getAttributes();
        // The size is a fraction of the display, truncated by the int cast: a 1080×2400 display
        // gives a 1015×2016 window.
        parameters.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
        parameters.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.84f);
        parameters.gravity = Gravity.CENTER;
        window.setAttributes(parameters);
        // The dim amount only takes effect together with FLAG_DIM_BEHIND, which is added next.
        window.setDimAmount(0.35f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
