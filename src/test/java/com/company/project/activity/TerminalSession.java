package com.company.project.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.StandInTerminal;
import com.company.project.R;
import com.company.project.global.StartBlueToothManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Test support: connects the app to a stand-in terminal the way the user does (BluetoothListActivity:
 * scan, tap the row, handshake), so the terminal screens open on a live link.
 */
final class TerminalSession {
    private TerminalSession() {
    }

    /**
     * Runs every task already queued on the main looper, including callbacks posted from worker
     * threads.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fixed 480 x 1600 layout makes RecyclerViews bind their rows, so view holders exist for the
     * first positions.
     */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
    }

    /** Text of the latest toast, plain or the app's own (CustomToast) look. */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // A plain toast has its text; the app's own toast has none, and its text is read from
        // tv_toast. Returns null before any toast.
        if (toast == null || ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** A fresh start: no link, no device info, Bluetooth on, the given terminal in range. */
    static void reset(StandInTerminal terminal) {
        // Terminals placed by earlier tests are cleared first, so only this one answers a scan.
        StandInTerminal.reset();
        StandInTerminal.place(terminal);
        StartBlueToothManager manager = StartBlueToothManager.getInstance();
        // The manager is a singleton; its link, connected flag and info are cleared so nothing
        // from an earlier test is read.
        manager.mCurrentBleDevice = null;
        manager.mDeviceConnected = false;
        manager.setBlueToothDeviceInfo(null);
        // Without the BLE feature and an enabled adapter, the list screen would not scan at all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Drops every link and scan without callbacks and clears the manager, so no test leaves a terminal connected. */
    static void forget() {
        StandInTerminal.reset();
        StartBlueToothManager.getInstance().mCurrentBleDevice = null;
        StartBlueToothManager.getInstance().mDeviceConnected = false;
        StartBlueToothManager.getInstance().setBlueToothDeviceInfo(null);
    }

    /** Opens the Bluetooth list, taps the terminal found and waits for the handshake to finish. */
    static BluetoothListActivity connect(StandInTerminal terminal) {
        reset(terminal);
        BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class).setup().get();
        idle();
        layout(list);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Only one terminal is placed, so it is always row 0.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // the info and status queries go out from a worker thread about a second after the greeting
        AccountTest.waitFor(list::isFinishing);
        // The list can finish without linking; this ensures callers start from a live connection.
        assertTrue(StartBlueToothManager.getInstance().mDeviceConnected);
        return list;
    }
}
