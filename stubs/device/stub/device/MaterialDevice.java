// Stand-in for the device: a person has no screen, touch or camera under Robolectric, so this
// drives MaterialActivity from typed commands, one a line, and answers each after the main looper
// and the pending backend requests have settled. main() starts the backend stand-in in this JVM
// (unless -Dmaterial.api names another) and then the session under Robolectric.
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.tornera.material.MaterialActivity;
import stub.backend.MaterialBackend;

public final class MaterialDevice {
    private static final int PICK_DELIVERY_NOTE = 8841;
    private final ActivityController<MaterialActivity> controller;
    private final MaterialActivity activity;
    /** MaterialApi's io threads, whose pending requests settle() waits for. */
    private final ThreadPoolExecutor io;
    private ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) throws Exception {
        if (System.getProperty("material.api") == null) {
            MaterialBackend backend = MaterialBackend.start(0);
            System.setProperty("material.api", backend.url());
            System.out.println("Backend stand-in: " + backend.url());
        }
        System.exit(JUnitCore.runClasses(DeviceSession.class).wasSuccessful() ? 0 : 1);
    }

    /** Starts MaterialActivity as the launcher does and waits until it has settled. */
    public MaterialDevice() {
        controller = Robolectric.buildActivity(MaterialActivity.class).setup();
        activity = controller.get();
        io = (ThreadPoolExecutor) field(field(activity, "api"), "io");
        settle();
    }

    public MaterialActivity activity() {
        return activity;
    }

    /** Runs one command line and answers with what it did, or with the screen for "show". */
    public String run(String line) {
        String command = line.trim();
        String word = command.split("\\s+", 2)[0];
        String rest = command.substring(word.length()).trim();
        try {
            switch (word) {
                case "show": return show();
                case "tap": tap(rest); break;
                case "type": { String[] parts = rest.split("\\s*=\\s*", 2); type(parts[0], parts.length > 1 ? parts[1] : ""); break; }
                case "pick": { String[] parts = rest.split("\\s*=\\s*", 2); pick(Integer.parseInt(parts[0]), parts[1]); break; }
                case "check": check(rest); break;
                case "sign": sign(Integer.parseInt(rest)); break;
                case "allow": camera(true); break;
                case "deny": camera(false); break;
                case "scan": scan(rest); break;
                case "file": { int space = rest.lastIndexOf(' '); file(new File(rest.substring(0, space)), rest.substring(space + 1)); break; }
                case "back": back(); break;
                case "shot": shot(new File(rest)); break;
                default: return "? commands: show, tap, type, pick, check, sign, allow camera, deny camera, scan, file, back, shot";
            }
            return "ok";
        } catch (RuntimeException e) {
            settle();
            return "! " + e.getMessage();
        }
    }

    /** Runs the main looper until it and MaterialApi's io threads have nothing left to do. */
    public void settle() {
        long end = System.currentTimeMillis() + 30_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            // A frame's time, so that layout and drawing run as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            boolean busy = io.getActiveCount() > 0 || !io.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 5 : 2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    private static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    private List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) open.add(dialog);
        return open;
    }

    /** The views a person can reach now: those of the top dialog, or of the activity. */
    private List<View> reachable() {
        List<Dialog> open = dialogs();
        View root = open.isEmpty() ? activity.getWindow().getDecorView()
                : open.get(open.size() - 1).getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (!view.isShown()) return;
        views.add(view);
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    private static boolean named(View view, String name) {
        return name.equals(String.valueOf(view.getTag()))
                || view instanceof TextView && name.equals(((TextView) view).getText().toString());
    }

    public String show() {
        StringBuilder out = new StringBuilder();
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        describe(views, out);
        for (Dialog dialog : dialogs()) {
            out.append("--- dialog ---\n");
            views.clear();
            collect(dialog.getWindow().getDecorView(), views);
            describe(views, out);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("toast: ").append(toast).append('\n');
        return out.toString().trim();
    }

    private static void describe(List<View> views, StringBuilder out) {
        int spinners = 0, pads = 0;
        for (View view : views) {
            String state = view.isEnabled() ? "" : " (disabled)";
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                StringBuilder options = new StringBuilder();
                for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                    options.append(i == 0 ? "" : " | ").append(spinner.getAdapter().getItem(i));
                }
                out.append("[spinner ").append(++spinners).append("] ").append(spinner.getSelectedItem())
                        .append(" {").append(options).append("}").append(state).append('\n');
            } else if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) out.append("[item] ").append(list.getAdapter().getItem(i)).append('\n');
            } else if (view instanceof DecoratedBarcodeView) {
                out.append("[camera] scanning\n");
            } else if ("SignaturePad".equals(view.getClass().getSimpleName())) {
                out.append("[signature ").append(++pads).append("]\n");
            } else if (view instanceof EditText) {
                EditText input = (EditText) view;
                out.append("[input ").append(input.getHint() == null || input.getHint().length() == 0 ? String.valueOf(input.getTag()) : input.getHint())
                        .append("] ").append(input.getText()).append(state).append('\n');
            } else if (view instanceof CheckBox) {
                out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) view).getText()).append(state).append('\n');
            } else if (view instanceof Button) {
                out.append("[button] ").append(((Button) view).getText()).append(state).append('\n');
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
        }
    }

    /** "Löschen #3" is the third of the reachable views named "Löschen", in the order show() lists them. */
    public void tap(String name) {
        int wanted = 1;
        Matcher numbered = Pattern.compile("(.*\\S)\\s+#(\\d+)").matcher(name);
        if (numbered.matches()) {
            name = numbered.group(1);
            wanted = Integer.parseInt(numbered.group(2));
        }
        int seen = 0;
        for (View view : reachable()) {
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (name.equals(String.valueOf(list.getAdapter().getItem(i))) && ++seen == wanted) {
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                        settle();
                        return;
                    }
                }
            } else if (view.isClickable() && named(view, name) && ++seen == wanted) {
                if (!view.isEnabled()) throw new IllegalStateException(name + " is disabled");
                view.performClick();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + name + (wanted > 1 ? " #" + wanted : ""));
    }

    /** Where several inputs share the hint, the first still empty one is meant. */
    public void type(String name, String text) {
        EditText target = null;
        for (View view : reachable()) {
            if (view instanceof EditText && (named(view, name) || ((EditText) view).getHint() != null
                    && name.equals(((EditText) view).getHint().toString()))
                    && (target == null || target.length() > 0 && ((EditText) view).length() == 0)) {
                target = (EditText) view;
            }
        }
        if (target == null) throw new IllegalArgumentException("no input: " + name);
        target.setText(text);
        settle();
    }

    public void pick(int number, String option) {
        int count = 0;
        for (View view : reachable()) {
            if (view instanceof Spinner && ++count == number) {
                Spinner spinner = (Spinner) view;
                for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                    if (option.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                        spinner.setSelection(i);
                        settle();
                        return;
                    }
                }
                throw new IllegalArgumentException("no option " + option + " in spinner " + number);
            }
        }
        throw new IllegalArgumentException("no spinner " + number);
    }

    public void check(String label) {
        for (View view : reachable()) {
            if (view instanceof CheckBox && named(view, label)) {
                view.performClick();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no check box: " + label);
    }

    public void sign(int number) {
        int count = 0;
        for (View view : reachable()) {
            if ("SignaturePad".equals(view.getClass().getSimpleName()) && ++count == number) {
                long now = SystemClock.uptimeMillis();
                float x = view.getWidth() / 4f, y = view.getHeight() / 2f;
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x * 2, y / 2, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x * 3, y * 1.5f, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x * 3, y * 1.5f, 0));
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no signature pad " + number);
    }

    /** Answers the pending camera permission request. */
    public void camera(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) throw new IllegalStateException("no permission request pending");
        answered = request;
        // No system permission prompt appears. The answer is set here and then passed directly to
        // onRequestPermissionsResult with the activity's last request code. The same request
        // cannot be answered twice, because it is remembered in answered.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The framework ends the pending request before it hands on the answer.
        try {
            Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            pending.setAccessible(true);
            pending.setBoolean(activity, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** The camera reads a code: into the open continuous scanner, or as the scan screen's result. */
    public void scan(String code) {
        // A person holds the next code up a moment later than the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Dialog dialog : dialogs()) {
            List<View> views = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), views);
            for (View view : views) {
                if (view instanceof DecoratedBarcodeView) {
                    BarcodeView camera = ((DecoratedBarcodeView) view).getBarcodeView();
                    BarcodeCallback callback = (BarcodeCallback) field(camera, "callback");
                    if (callback == null) throw new IllegalStateException("the scanner is not reading");
                    // On a device, BarcodeView decodes camera preview frames and then calls this
                    // callback. Here no frame is read: the typed text goes straight to the
                    // callback as a QR code result, with no raw bytes, result points or source
                    // image.
                    callback.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
                    settle();
                    return;
                }
            }
        }
        ShadowActivity.IntentForResult request = pendingRequest(-1);
        // No scan screen is ever started. The pending request is answered as if that screen had
        // finished with RESULT_OK and the code in the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        settle();
    }

    private ShadowActivity.IntentForResult pendingRequest(int requestCode) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (requestCode < 0 ? request.intent.getComponent() != null
                    && request.intent.getComponent().getClassName().endsWith("MaterialScanActivity")
                    : request.requestCode == requestCode) return request;
        }
        throw new IllegalStateException(requestCode < 0 ? "no scan screen open" : "no file picker open");
    }

    /** Answers the document picker with a file the device holds. */
    public void file(File file, String mime) {
        ShadowActivity.IntentForResult request = pendingRequest(PICK_DELIVERY_NOTE);
        Uri uri = PickedFiles.offer(file, mime);
        // No document picker runs. The request is answered with RESULT_OK and the Uri that
        // PickedFiles.offer returns for the given file and mime type.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    public void back() {
        List<Dialog> open = dialogs();
        if (open.isEmpty()) activity.onBackPressed();
        else open.get(open.size() - 1).onBackPressed();
        settle();
    }

    /** A picture of the window with any open dialog drawn over it. */
    public void shot(File target) {
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(90, 0, 0, 0));
            canvas.save();
            // On a device a dialog sits at its own window's position and dim amount. Here each
            // open dialog is drawn centred over the whole picture, after a fixed dark wash, so a
            // later dialog is drawn over an earlier one.
            canvas.translate((picture.getWidth() - view.getWidth()) / 2f, (picture.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException("shot failed: " + e.getMessage());
        }
    }

    public void close() {
        for (Dialog dialog : dialogs()) dialog.dismiss();
        controller.pause().stop().destroy();
    }
}
