/*
 * Presses Back on the map screen and drives the exit dialog it shows, whose check box follows the
 * stored auto_start flag. Each test first drains the stopped-service records left from startup.
 * OK, or dismissing the dialog, saves the box, stops MyService and finishes the activity. Cancel
 * saves the box and leaves everything running.
 */
package org.talravo.mat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {
    private static AlertDialog pressBack(MainActivity a) {
        // Only the key-down event is sent, and that alone shows the dialog.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
        // The dialog that Back opened, taken as the most recent one Robolectric recorded.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent stoppedService() {
        // Takes the next recorded stopService intent off the queue, or null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
    }

    /** Job 3: Back opens the exit dialog; an unchecked box saves auto_start=false, stops recording; OK finishes. */
    @Test
    public void backUncheckedOkStopsRecordingAndFinishes() {
        MainActivity a = AppTestSupport.startMapScreen().get();
        // Drains stops from startup, so the next call sees only stops caused by the dialog.
        stoppedService();
        AlertDialog d = pressBack(a);
        assertTrue(d.isShowing());
        CheckBox box = d.findViewById(R.id.skip);
        // With auto_start never written, the box starts checked.
        assertTrue(box.isChecked());
        box.performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // The default of true makes this fail unless false was actually written.
        assertFalse(PrefsStore.getBoolean("auto_start", true));
        assertEquals(MyService.class.getName(), stoppedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Cancel saves the box and stays; dismissing acts as exit; the box starts from the stored value. */
    @Test
    public void cancelStaysAndDismissExits() {
        AppTestSupport.pref("auto_start", false);
        MainActivity a = AppTestSupport.startMapScreen().get();
        stoppedService();
        AlertDialog d = pressBack(a);
        CheckBox box = d.findViewById(R.id.skip);
        assertFalse(box.isChecked());
        box.performClick();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        // The default of false means only a stored true passes: Cancel still saves the toggled
        // box.
        assertTrue(PrefsStore.getBoolean("auto_start", false));
        // Cancel stops no service.
        assertNull(stoppedService());
        assertFalse(a.isFinishing());

        d = pressBack(a);
        ((CheckBox) d.findViewById(R.id.skip)).setChecked(false);
        // cancel dismisses the dialog without any button, and the outcome matches OK.
        d.cancel();
        AppTestSupport.idle();
        assertFalse(PrefsStore.getBoolean("auto_start", true));
        assertEquals(MyService.class.getName(), stoppedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
