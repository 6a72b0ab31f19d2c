/*
 * Screen that lists paired and nearby Bluetooth devices whose names carry a fixed model marker,
 * pairs with the one tapped, then opens IDCardReadActivity with it. onCreate turns the radio on,
 * builds the list and registers one receiver whose found, finished and bond-change events update
 * the list, status text and spinning refresh icon. The first onResume starts discovery.
 * isSearching tracks an active run, so taps toggle it and onPause cancels it. Session values from
 * the launching Intent are saved to the "setting" preferences.
 */
package com.ralrazo.labourcloud.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelio.sdk.utils.LogUtils;
import com.ralrazo.labourcloud.R;
import com.ralrazo.labourcloud.data.ListAdapter;
import com.ralrazo.labourcloud.utils.StatusBarUtil;
import com.ralrazo.labourcloud.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from startSearch until discovery finishes, fails to start, is toggled off or the screen
     * pauses; startSearch reads it to choose between starting and stopping.
     */
    private boolean isSearching = false;
    private ListView listView;
    private TextView message, search;
    private ImageView refresh;
    private Animation anim;
    private ListAdapter listAdapter;
    /**
     * Lets onResume start discovery only on the first resume, not each time the user returns.
     */
    private boolean isFirst = true;
    /**
     * Handed to listAdapter at construction and again through init; initDevices clears and refills
     * it with matching bonded devices on each call.
     */
    private List<BluetoothDevice> bond_devices = new ArrayList<>();
    /**
     * Session values copied from the launching Intent by initData and then persisted; each stays
     * null when its extra is missing.
     */
    private String UserGUID;
    private String UserAccount;
    private String UserType;
    private String ProjectGUID;
    private String ProjectTeamGUID;
    private String ApiKey;
    private String ApiUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        // 设置状态栏
        StatusBarUtil.setStatusBarMode(this, true, R.color.status_bar_color);
        Utils.setWindowStatusBarColor(this, R.color.colorPrimaryDark);
        // getDefaultAdapter returns null on devices with no Bluetooth: the screen closes.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // enable() returns before the radio is actually on; the code goes on without waiting for
        // it.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        // initView must run before initReceiver, because the receiver's handlers touch listView,
        // search, message, refresh and listAdapter.
        initAnim();
        initView();
        initReceiver();
        initData();

        // Storage access is asked at runtime only from API 23, where dangerous permissions need
        // it; code 100 matches the answer in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }
    }

    // 通过监听回调Callback函数里面grantResults数组内容判断权限
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // At least two results are required because indexes 0 and 1 are read; an empty result, as
        // when the request is interrupted, is ignored.
        if (requestCode == 100 && grantResults.length > 1) {
            // A granted permission passes. A denied one whose rationale the system will no longer
            // show (the don't-ask-again case) opens the settings dialog and skips the remaining
            // check.
            if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showTipDialog("用来读取应用本地文件，请手动开启！");
                return;
            }
            if (permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showTipDialog("用来写入应用本地文件，请手动开启！");
                return;
            }
        }
    }

    // 当用户选择为拒绝，那么相应后续权限都进入这个回调，用户再选择且按了禁止不再询问后
    // 那么我们需要提示用户打开设置，允许权限，且再次提醒用户权限的重要性
    private void showTipDialog(String tipStr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("应用消息");
        builder.setMessage(tipStr);
        // The single button opens this app's details page in system settings, addressed by package
        // name, where the permission can be switched on by hand.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        search.setVisibility(View.VISIBLE);
        search.setVisibility(View.GONE);
        // Runs on every resume, so pairings made elsewhere appear when the user comes back.
        initDevices();// 更新列表
        if (isFirst) {
            startSearch();
            isFirst = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isSearching is cleared before cancelling so the next tap starts a fresh search instead
        // of toggling one off.
        if (isSearching) {
            isSearching = false;
            // 如果本地设备正在查找设备，停止查找
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }
    }

    // 加载旋转动画
    private void initAnim() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // A linear interpolator keeps the rotation at a steady speed, with no easing at the start
        // and end of each cycle.
        anim.setInterpolator(new LinearInterpolator());
    }

    private void initView() {
        message = findViewById(R.id.message);
        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(this);
        search = findViewById(R.id.search);
        search.setOnClickListener(this);
        listView = findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listAdapter = new ListAdapter(this, bond_devices);
        listView.setAdapter(listAdapter);
    }

    private void initData() {
        Intent pintent = getIntent();
        if (pintent.hasExtra("UserGUID")) {
            UserGUID = pintent.getStringExtra("UserGUID").trim();
        }
        if (pintent.hasExtra("UserAccount")) {
            UserAccount = pintent.getStringExtra("UserAccount").trim();
        }
        if (pintent.hasExtra("UserType")) {
            UserType = pintent.getStringExtra("UserType").trim();
        }
        if (pintent.hasExtra("ProjectGUID")) {
            ProjectGUID = pintent.getStringExtra("ProjectGUID").trim();
        }
        if (pintent.hasExtra("ProjectTeamGUID")) {
            ProjectTeamGUID = pintent.getStringExtra("ProjectTeamGUID").trim();
        }
        if (pintent.hasExtra("ApiUrl")) {
            ApiUrl = pintent.getStringExtra("ApiUrl").trim();
        }
        if (pintent.hasExtra("ApiKey")) {
            ApiKey = pintent.getStringExtra("ApiKey").trim();
        }
        // Every key is written, even those missing from the Intent; putString with null removes
        // the key, so a missing extra clears any earlier saved value.
        SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
        editor.putString("UserGUID", UserGUID);
        editor.putString("UserAccount", UserAccount);
        editor.putString("UserType", UserType);
        editor.putString("ProjectGUID", ProjectGUID);
        editor.putString("ProjectTeamGUID", ProjectTeamGUID);
        editor.putString("ApiUrl", ApiUrl);
        editor.putString("ApiKey", ApiKey);
        // commit() writes synchronously before onCreate continues, unlike apply().
        editor.commit();
    }

    /***
     * 过滤广播，并注册广播
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        // 接收的广播事件
        // 1.When discovery finds a device
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // 2. When discovery has completed
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // 3. 配对状态改变
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // 4. 配对请求
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // 5.
        filter.addAction("com.cyrelio.dispatchTouchEvent");

        // Registered once in onCreate and released in onDestroy.
        registerReceiver(broadcastReceiver, filter);
    }

    /***
     * 查找设备执行的广播接收器
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;
            System.out.println(action);
            // 1. Discovery has found a device
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                if (listView.getVisibility() == View.GONE) {
                    listView.setVisibility(View.VISIBLE);
                    search.setVisibility(View.GONE);
                }
                //将搜索到的蓝牙设备加入到列表
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) { //未配对，且不为null
                    if (device.getName() != null && device.getName().toUpperCase().contains("KT8003")) {
                        listAdapter.addDevice(device);
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                isSearching = false;
                message.setText("设备配对");
                refresh.clearAnimation();
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        LogUtils.d("取消配对");
                        Toast.makeText(BluetoothActivity.this, "配对已取消", Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        LogUtils.d("正在配对");
                        break;
                    // A completed bond opens the reader screen with that device, whether pairing
                    // began from a tap here or elsewhere while this receiver is registered.
                    case BluetoothDevice.BOND_BONDED:
                        LogUtils.d("完成配对");
                        Toast.makeText(BluetoothActivity.this, "配对完成", Toast.LENGTH_SHORT).show();
                        startConnect(device);
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
        }
    };

    /***
     * 注销广播
     */
    @Override
    protected void onDestroy() {
        // onCreate returns before initReceiver when there is no adapter, and unregistering a
        // receiver never registered would throw IllegalArgumentException.
        if (bluetoothAdapter != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    /***
     * 返回
     *
     * @param view
     */
    public void back(View view) {
        // Discovery is cancelled here whether or not isSearching is set, so it does not keep
        // running after finish().
        if (bluetoothAdapter.isDiscovering()) {
            //如果本地设备正在查找设备，停止查找
            bluetoothAdapter.cancelDiscovery();
        }
        finish();
    }

    /***
     * 搜索设备
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The refresh icon and the search text both toggle the search, so a tap while
            // searching stops it.
            case R.id.refresh:
            case R.id.search:
                startSearch();
                break;
        }
    }

    /***
     * 初始化配对列表
     */
    public void initDevices() {
        // Clearing first keeps repeated calls from adding duplicates.
        bond_devices.clear();
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        Log.i("BluetoothActivity", "initDevices devices.size " + devices.size()
                + ",bluetoothAdapter.getAddress:" + bluetoothAdapter.getAddress()
                + ",bluetoothAdapter.getName:" + bluetoothAdapter.getName());
        // With no bonded devices the visibility is left as it was, but the adapter is still reset
        // with the empty list.
        if (devices.size() > 0) {
            Iterator<BluetoothDevice> iterator = devices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
				// This marker is wider than the discovery filter, so any device that would pass
				// discovery also passes here once bonded.
				if (device.getName() != null && device.getName().toUpperCase().contains("KT80")) {
					bond_devices.add(device);
                }
            }
            search.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        listAdapter.init(bond_devices);
    }

    /***
     * 连接指定蓝牙设备
     *
     * @param adapterView
     * @param view
     * @param i
     * @param l
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // 1.Cancel device discovery
        if (bluetoothAdapter.isDiscovering()) {
            //如果本地设备正在查找设备，停止查找
            bluetoothAdapter.cancelDiscovery();
        }
        // 2. if isn't paired do pairing
        BluetoothDevice device = (BluetoothDevice) listAdapter.getItem(i);
        // A bonded device goes straight to the reader screen; otherwise pairing starts, and the
        // screen opens later from the BOND_BONDED broadcast.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) { // 已经配对过.
            startConnect(device);
        } else {
            try {
                // createBond is called by reflection; any failure, including a missing method, is
                // caught and reported with a toast instead of crashing.
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                createBondMethod.invoke(device);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "无法执行配对", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /***
     * 开始或停止搜索设备
     */
    private void startSearch() {
        // A call while searching cancels discovery, and the finished broadcast then resets the
        // text and icon.
        if (isSearching) {
            isSearching = false;
            // 如果本地设备正在查找设备，停止查找
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        } else {
            isSearching = true;
            message.setText("正在搜索设备...");
            refresh.startAnimation(anim);
            // The bonded list is reloaded so each run starts from current pairings before
            // discovery adds found devices.
            initDevices();// 刷新已配对列表
            if (!bluetoothAdapter.startDiscovery()) { // 开始搜索设备
                // The radio may still be turning on: the search ends so the next tap starts one.
                isSearching = false;
                message.setText("设备配对");
                refresh.clearAnimation();
            }
        }
    }
    
    /***
     * 跳转到身份证读取界面
     *
     * @param device
     */
    private void startConnect(BluetoothDevice device) {
        Intent intent = new Intent(BluetoothActivity.this, IDCardReadActivity.class);
        // BluetoothDevice is Parcelable, so it travels as an extra under the same EXTRA_DEVICE key
        // the broadcasts use.
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        startActivity(intent);
    }
}
