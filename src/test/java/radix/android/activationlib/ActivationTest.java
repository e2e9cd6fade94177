package radix.android.activationlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.radix.activation.Activate;
import com.radix.activation.MachinID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The licence activation screen opens from the manifest and shows the machine id; every way to
 * activate is refused (the licence library stand-in never activates), and an empty product id is
 * caught before any request.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Test
    public void screenShowsMachineIdAndRefusesActivation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivationActivityLib.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ActivationActivityLib activity = Robolectric.buildActivity(ActivationActivityLib.class, intent).setup().get();

        ((RadioButton) activity.findViewById(R.id.radioManual)).setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tableRowMID).getVisibility());
        String machineId = MachinID.getMachinID(new AndroidMacAddresser(activity).getMacAddress());
        assertEquals(machineId, ((TextView) activity.findViewById(R.id.TextViewMachinID)).getText().toString());

        ((EditText) activity.findViewById(R.id.editTextRCode)).setText("1234-5678");
        activity.findViewById(R.id.buttonActivate).performClick();
        assertEquals("Activation" + Activate.REFUSED + " for machine " + machineId, toastText());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void dialogCatchesEmptyProductIdAndRefusesOnlineAndManualActivation() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivationDialog dialog = new ActivationDialog(activity, 0, activity.getFilesDir().getPath(), 1, "", true);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        dialog.findViewById(R.id.buttonDialogActivate).performClick();
        assertEquals(activity.getString(R.string.no_pid_enterd), toastText());

        ((EditText) dialog.findViewById(R.id.editTextDialogPID)).setText("PID-1");
        dialog.findViewById(R.id.buttonDialogActivate).performClick();
        assertEquals(activity.getString(R.string.activation_failed_), toastText());

        ShadowToast.reset();
        ((RadioButton) dialog.findViewById(R.id.radioDialogManual)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editTextDialogRCode)).setText("1234-5678");
        dialog.findViewById(R.id.buttonDialogActivate).performClick();
        assertEquals(activity.getString(R.string.activation_failed_), toastText());
        assertFalse(dialog.activated);
        assertTrue(dialog.isShowing());
    }

    /** The text of the latest toast, waiting for the activation's background task to post it. */
    static String toastText() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null) {
                ShadowToast.reset();
                return ((TextView) toast.getView()).getText().toString();
            }
            Thread.sleep(50);
        }
        return "";
    }
}
