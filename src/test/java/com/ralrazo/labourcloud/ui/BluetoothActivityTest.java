/*
 * Drives BluetoothActivity, the reader list, over Robolectric's Bluetooth shadows. It checks that
 * the extras sent by the web app are saved trimmed to the setting preferences and that the adapter
 * gets switched on. It also checks which bonded and discovered devices are listed and how the
 * search starts and stops. Tapping a bonded reader must open IDCardReadActivity, while an unbonded
 * one is paired first. A refused storage permission must lead to a tip dialog and then to the
 * app's settings page. IDCardReadActivityTest reuses open to reach the read screen.
 */
package com.ralrazo.labourcloud.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelio.sdk.bt.ReaderLink;
import com.ralrazo.labourcloud.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    /**
     * Keys of the seven extras; each value is padded with spaces so the tests can see the activity
     * trim it.
     */
    private static final String[] EXTRAS = {"UserGUID", "UserAccount", "UserType", "ProjectGUID",
            "ProjectTeamGUID", "ApiUrl", "ApiKey"};

    /**
     * Opens the reader list as the web app does, with its seven extras, over the given bonded
     * devices; storage access is granted unless refused.
     */
    public static BluetoothActivity open(boolean storageGranted, BluetoothDevice... bonded) {
        // Without the grant, the activity asks for storage permission at start, which the
        // permission test relies on.
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices are set before setup, so they are in place when the activity builds its
        // list on start.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        // Starting disabled lets the test see that the activity turns Bluetooth on by itself.
        shadowOf(adapter).setEnabled(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothActivity.class);
        for (String extra : EXTRAS) {
            // For example, UserGUID is sent as " UserGUID-1 " and expected back as UserGUID-1.
            intent.putExtra(extra, " " + extra + "-1 ");
        }
        return Robolectric.buildActivity(BluetoothActivity.class, intent).setup().get();
    }

    private static void broadcast(String action, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcast receivers run on the main looper, so it is idled before the caller checks
        // their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpensReadScreen(BluetoothActivity activity, BluetoothDevice device) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IDCardReadActivity.class.getName(), next.getComponent().getClassName());
        // The read screen must receive the tapped device under EXTRA_DEVICE.
        assertSame(device, next.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    @Test
    public void listsBondedReadersSearchesAndOpensTheReadScreen() {
        BluetoothDevice reader = ReaderLink.device("KT8000_0001", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED);
        BluetoothDevice phone = ReaderLink.device("Phone", "00:11:22:33:44:77", BluetoothDevice.BOND_BONDED);
        BluetoothActivity activity = open(true, reader, phone);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        SharedPreferences settings = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        for (String extra : EXTRAS) {
            // Each value is saved without its padding spaces.
            assertEquals(extra + "-1", settings.getString(extra, null));
        }
        assertTrue(adapter.isEnabled());
        ListView list = activity.findViewById(R.id.listview);
        // Of the two bonded devices, only the one named as a reader is listed; the phone is left
        // out.
        assertEquals(1, list.getAdapter().getCount());
        assertSame(reader, list.getAdapter().getItem(0));

        // The first resume starts a search; refresh stops it, the search view starts it again.
        TextView message = activity.findViewById(R.id.message);
        assertTrue(adapter.isDiscovering());
        assertEquals("正在搜索设备...", message.getText().toString());
        // The refresh icon spins while a search runs, and its animation is cleared once discovery
        // finishes.
        assertNotNull(activity.findViewById(R.id.refresh).getAnimation());
        activity.findViewById(R.id.refresh).performClick();
        assertFalse(adapter.isDiscovering());
        activity.findViewById(R.id.search).performClick();
        assertTrue(adapter.isDiscovering());
        // The finish broadcast resets the message and stops the spinner, even though the search
        // itself was started by a click.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals("设备配对", message.getText().toString());
        assertNull(activity.findViewById(R.id.refresh).getAnimation());

        shadowOf(list).performItemClick(0);
        assertOpensReadScreen(activity, reader);

        // A search is started again so the first sibling of the message view, acting as back, can
        // be seen cancelling discovery and finishing the activity.
        adapter.startDiscovery();
        ((ViewGroup) message.getParent()).getChildAt(0).performClick();
        assertFalse(adapter.isDiscovering());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discoveryAddsOnlyUnbondedKt8003ReadersOnce() {
        BluetoothActivity activity = open(true);
        BluetoothDevice found = ReaderLink.device("kt8003_0002", "00:11:22:33:44:01", BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        broadcast(BluetoothDevice.ACTION_FOUND,
                ReaderLink.device("KT8003_0003", "00:11:22:33:44:02", BluetoothDevice.BOND_BONDED));
        broadcast(BluetoothDevice.ACTION_FOUND,
                ReaderLink.device("KT8000_0004", "00:11:22:33:44:03", BluetoothDevice.BOND_NONE));
        // A device with a null name must be skipped without a crash.
        broadcast(BluetoothDevice.ACTION_FOUND, ReaderLink.device(null, "00:11:22:33:44:04", BluetoothDevice.BOND_NONE));

        ListView list = activity.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertSame(found, list.getAdapter().getItem(0));
    }

    @Test
    public void tappingAnUnbondedReaderPairsAndAFinishedBondOpensTheReadScreen() {
        // No bonded devices are given, so the list holds only what discovery finds.
        BluetoothActivity activity = open(true);
        BluetoothDevice found = ReaderLink.device("KT8003_0002", "00:11:22:33:44:01", BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        // Lets createBond succeed in the shadow, so the tap moves the device to bonded.
        shadowOf(found).setCreatedBond(true);

        shadowOf((ListView) activity.findViewById(R.id.listview)).performItemClick(0);
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        // Pairing alone does not open the read screen; the activity waits for the bond-state
        // broadcast.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A broadcast reporting BOND_NONE counts as a cancelled pairing: it shows a toast and
        // opens no screen.
        shadowOf(found).setBondState(BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);
        assertEquals("配对已取消", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A broadcast reporting BOND_BONDED toasts completion and opens the read screen for that
        // same device.
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);
        assertEquals("配对完成", ShadowToast.getTextOfLatestToast());
        assertOpensReadScreen(activity, found);
    }

    @Test
    public void refusedStoragePermissionShowsTipDialogLeadingToSettings() {
        BluetoothActivity activity = open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric starts its permission screen for the request.
        shadowOf(activity).getNextStartedActivity();
        // Without the grant, both storage permissions are requested at start with request code
        // 100.
        assertEquals(100, request.requestCode);
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));

        int granted = PackageManager.PERMISSION_GRANTED;
        // Results are fed straight to the callback; when both are granted, no dialog appears.
        activity.onRequestPermissionsResult(100, permissions, new int[]{granted, granted});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With only write refused, the tip speaks of writing local files.
        activity.onRequestPermissionsResult(100, permissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用来写入应用本地文件，请手动开启！", shadowOf(dialog).getMessage().toString());

        int denied = PackageManager.PERMISSION_DENIED;
        // With both refused, the tip speaks of reading, so a refused read permission takes
        // precedence over a refused write.
        activity.onRequestPermissionsResult(100, permissions, new int[]{denied, denied});
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用来读取应用本地文件，请手动开启！", shadowOf(dialog).getMessage().toString());
        // The positive button leads to this app's details page in system settings. The looper is
        // idled because the dialog handles the click through a posted message.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.ralrazo.labourcloud", settings.getDataString());
    }
}
