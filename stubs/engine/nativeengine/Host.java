// Stand-in for the device that hosts the app: starts MRS under Robolectric through its lifecycle,
// runs the main looper for a few seconds and prints what the screen shows and the log.
// Run: mvn -q test -Dtest=Host
package nativeengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytatia.android.mrs.MRS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Host {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MRS activity = Robolectric.buildActivity(MRS.class).setup().get();
        // Unlike a device, where the main looper keeps running until the app ends, only the tasks
        // due within three seconds of the looper's clock run here, and the screen is printed once
        // after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("== Screen");
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog: " + shadowOf(dialog).getTitle());
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 || text.getHint() == null ? "\"" + text.getText() + "\"" : "hint \"" + text.getHint() + "\"";
            System.out.println(indent + view.getClass().getSimpleName() + " " + shown + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            System.out.println(indent + "Spinner " + spinner.getCount() + " entries, selected: " + spinner.getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
