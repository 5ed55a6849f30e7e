/*
 * Runs the main screen. It checks for GPS and BLE support, derives a device id from a CRC32 of the
 * Bluetooth adapter address, lists scanned BLE devices, and advertises a beacon that carries this
 * phone's latitude, longitude, id and accuracy. onCreate does the one-time setup and can stop at
 * any failed check, which leaves later fields null. Each onResume then checks that GPS and
 * Bluetooth are on, decides whether advertising is possible, starts scanning through init and
 * starts advertising. Location arrives as a chain of single updates: each fix updates the shared
 * positionGPS and the text views, restarts the advertisement with the new coordinates once
 * advertising is on, and requests the next fix. Menu items switch between list and map by adding
 * or removing one MapFragment, and they change the map scale.
 */
package ble.gps.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ble.gps.scanner.adapters.BleDevicesAdapter;
import ble.gps.scanner.ble.BinaryUtility;
import ble.gps.scanner.ble.BleDevicesScanner;
import ble.gps.scanner.ble.BleUtils;
import ble.gps.scanner.dialogs.AboutDialog;
import ble.gps.scanner.dialogs.EnableBluetoothDialog;
import ble.gps.scanner.dialogs.EnableGpsDialog;
import ble.gps.scanner.dialogs.ErrorDialog;
import ble.gps.scanner.dialogs.WarningCannotBeacon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.zip.CRC32;

// --------------------------------------------------------
// ＜仕様＞
// ・GPSの座標や精度が表示される
// ・周囲のBLEデバイスをスキャンして一覧表示する
// ・BLEビーコンでユニークIDや座標、精度を送る
// ・座標をマップで表示する機能がある
// --------------------------------------------------------

public class DeviceScanActivity extends ListActivity implements ErrorDialog.ErrorDialogListener,
        EnableBluetoothDialog.EnableBluetoothDialogListener,
        EnableGpsDialog.EnableGpsDialogListener,
        LocationListener {
    /**
     * Stays null until the first fix reaches onLocationChanged, which creates it once and
     * afterwards updates the same object in place. The map and scale menu items appear only once
     * it is non-null.
     */
    public static PositionGPS positionGPS;

    private final static String TAG = "BLE-GPS";
    /**
     * Compared only in onActivityResult; the permission code below shares the value 1 but arrives
     * through onRequestPermissionsResult, so the two cannot be confused.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    // GPS許可リクエストコード
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    private BluetoothAdapter bluetoothAdapter;
    private BleDevicesScanner scanner;
    private BleDevicesAdapter leDeviceListAdapter;
    private BluetoothLeAdvertiser mLeAdvertiser;
    private AdvertiseCallback mAdvCallback;
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView accuracyView;
    private LocationManager mLocationManager;
    /**
     * Built by getLocationProvideDevice and passed to every requestSingleUpdate call in startGPS.
     */
    private static Criteria mCriteria;
    /**
     * Only null-checked in onCreate; location requests go through mCriteria rather than this
     * provider name.
     */
    private String mProvider;
    /**
     * Written only in onLocationChanged, and only while isAdv is true, so until advertising has
     * started startGPSAdvertise finds it null and sends zeros.
     */
    private Location mLocation = null;
    private int mCount = 0;
    /**
     * Scan period in milliseconds, handed to the scanner in onCreate.
     */
    private static final long SCAN_PERIOD = 500;
    /**
     * Holds the unsigned 32-bit CRC32 of the adapter address; only its low 16 bits go into the
     * beacon payload.
     */
    private static long deviceId;
    /**
     * Static, so the warning shows once per process, even when the activity is recreated.
     */
    private static boolean showedWarningCannotBeacon = false;
    /**
     * Starts true and turns false only when a Lollipop-or-later adapter reports
     * multiple-advertisement support, in onResume or in the delayed check posted by onDismiss.
     */
    private boolean notSupportAdvertise = true;

    /**
     * Set once advertising starts; from then on onLocationChanged restarts advertising with each
     * new fix, until onDismiss finds that advertising is no longer supported.
     */
    private boolean isAdv = false;

    private ListView mListView;
    /**
     * Bound to the main looper, so the delayed support check posted in onDismiss runs on the UI
     * thread; onPause clears everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static Activity mCurrentActivity;

    private FragmentManager mManager;

    /**
     * Static flag chosen from the menu; it decides which of list/map and which scale items are
     * visible.
     */
    public static boolean mapMode = false;
    /**
     * Created anew in each onCreate; the scale menu items call into its mGLView renderer directly.
     */
    public static MapFragment myMapFragment;

    /**
     * Built in onCreate, released in onDestroy; soundId is the clip loaded into it.
     */
    public static SoundPool soundPool;
    public static int soundId;
    final int SOUND_POOL_MAX = 6;

    /**
     * Holds 50 or 100. The item menu_scale_100 sets 50 and menu_scale_200 sets 100, and
     * setScaleMenu shows only the item that would change the current value.
     */
    public int mapScale = 50;

    /**
     * Keys are the hex form of a device's short id and values are the names typed in
     * onListItemClick.
     */
    public static SharedPreferences prefer; //ＩＤデータ保存用

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_devices);
        mCurrentActivity = this;

        // The fragment and manager are set before any early return, so menu handling can reach
        // them even when later checks stop setup.
        myMapFragment = new MapFragment();
        mManager = getFragmentManager();

        // GPSが使用可能かチェック
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            // GPSが使用できないので処理なし
            return;
        }

        // GPS対応確認
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Criteriaの設定
        mProvider = getLocationProvideDevice(mLocationManager);
        // getBestProvider was asked for enabled providers only, so null means none matches.
        // Returning here skips the layout and Bluetooth setup, leaving bluetoothAdapter null, and
        // onResume then stops right after startGPS.
        if (mProvider == null) {
            return;
        }

        setContentView(R.layout.device_scan_activity);

        // Empty List View 設定
        View emptyView = findViewById(R.id.empty_view);

        // List View設定
        mListView = getListView();
        // The empty view is shown whenever the list adapter holds no rows.
        mListView.setEmptyView(emptyView);

        //テキスト表示
        latitudeView = findViewById(R.id.latitude);
        longitudeView = findViewById(R.id.longitude);
        accuracyView = findViewById(R.id.accuracy);

        // Bluetooth対応の確認
        int bleStatus = BleUtils.getBleStatus(getApplicationContext());
        // Status 1 (no Bluetooth) and 2 (no BLE) show an error dialog whose dismissal finishes the
        // activity; any other value continues to adapter setup.
        switch (bleStatus) {
            case 1: // Bluetooth非対応
                ErrorDialog.newInstance(R.string.dialog_error_no_bluetooth).show(getFragmentManager(), ErrorDialog.TAG);
                return;

            case 2: // BLE非対応
                ErrorDialog.newInstance(R.string.dialog_error_no_ble).show(getFragmentManager(), ErrorDialog.TAG);
                return;
        }

        // Bluetoothアダプタ設定
        bluetoothAdapter = BleUtils.getBluetoothAdapter(getApplicationContext());
        // A null adapter leaves scanner null, which is why onPause and the menu null-check it.
        if (bluetoothAdapter == null) {
            return;
        }

        Log.d(TAG, "btMAC:" + bluetoothAdapter.getAddress());

        // ユニークIDを求める
        CRC32 crc32 = new CRC32();
        // The address is split at colons and the pieces are passed to BinaryUtility.hex2bin. The
        // CRC32 of the resulting bytes fixes this phone's id for the process.
        crc32.update(BinaryUtility.hex2bin(bluetoothAdapter.getAddress().split(":")));
        deviceId = crc32.getValue();

        // 周囲のBLEをスキャン
        scanner = new BleDevicesScanner(bluetoothAdapter, new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Scanning starts only in init, which creates leDeviceListAdapter first, so it is
                // never null here. Each result is added and the list is refreshed at once.
                leDeviceListAdapter.addDevice(device, rssi, scanRecord);
                leDeviceListAdapter.notifyDataSetChanged();
            }
        });
        scanner.setScanPeriod(SCAN_PERIOD);

        // When permission is missing, a request is made and GPS starts from
        // onRequestPermissionsResult instead. The onResume call to startGPS that runs meanwhile
        // fails with a SecurityException, which startGPS swallows.
        if (checkPermission()) {
            // GPS測位開始
            startGPS();
        }

        // iBeacon を advertise する準備
        setupAdvCallback();

        // 効果音を設定
        soundPool = buildSoundPool(SOUND_POOL_MAX);
        // SoundPool.load returns the id at once, while decoding continues in the background.
        soundId = soundPool.load(getApplicationContext(), R.raw.alert5, 1);

        // IDデータ保存用設定
        prefer = getSharedPreferences("device_name", Context.MODE_PRIVATE);
    }

    /**
     * 初期化での動作
     * アクティビティ生成して画面が表示される直前に実行
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 生成したアクティビティが表面に出てきてポーズ状態から抜けた時
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Null only when the device lacks the GPS feature and onCreate returned before fetching
        // the LocationManager.
        if (mLocationManager == null) {
            // GPSが使用できないので処理なし
            return;
        }

        // GPSが無効の場合設定できるようにする
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPSを設定するように促す
            if (getFragmentManager().findFragmentByTag(EnableGpsDialog.TAG) == null) {
                // The tag lookup keeps repeated resumes from stacking a second dialog while one is
                // still showing.
                EnableGpsDialog dialog = new EnableGpsDialog();
                dialog.show(getFragmentManager(), EnableGpsDialog.TAG);
            }
        }

        // 測位開始
        startGPS();

        // Null when onCreate stopped at the provider, BLE or adapter checks; scanning and
        // advertising are then skipped.
        if (bluetoothAdapter == null) {
            return;
        }

        // BluetoothがOFFの場合
        if (!bluetoothAdapter.isEnabled()) {
            // Bluetoothの有効設定を促す
            if (getFragmentManager().findFragmentByTag(EnableBluetoothDialog.TAG) == null) {
                // Scanning and advertising wait until the dialog callbacks (onEnableBluetooth,
                // onDismiss) or a later resume find Bluetooth enabled.
                EnableBluetoothDialog dialog = new EnableBluetoothDialog();
                dialog.show(getFragmentManager(), EnableBluetoothDialog.TAG);
            }
            return;
        }

        // Bluetooth Leのみサポート（Advertise不可）していた場合        
        // Ble Advertiseが対応しているかチェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Advertising needs API 21 and multiple-advertisement support; otherwise
            // notSupportAdvertise stays true and only the one-time warning is shown.
            if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                // Bluetoothが有効ならLe Advertiserを起動                
                notSupportAdvertise = false;
                // Le Advertiserのインスタンス作成
                mLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            } else {
                // 警告表示 最初の一度だけ表示
                putCannotBeaconDialog();
            }
        } else {
            // 警告表示 最初の一度だけ表示
            putCannotBeaconDialog();
        }

        // リストビューに表示させる
        init();

        // Beaconの出力開始
        if (!notSupportAdvertise){
            // On the first resume there is no stored fix yet, so this sends a zero UUID and zero
            // accuracy, and it sets isAdv so that later fixes replace the payload.
            startGPSAdvertise();
        }

    }

    /**
     * 表面に出てきていた見えていたアクティビティが別のアクティビティの画面に隠れた時
     */
    @Override
    protected void onPause() {
        // Only scanning and a pending beacon check stop while hidden; resume restarts both.
        super.onPause();

        // スキャン中なら終了する
        if (scanner != null) scanner.stop();
        // A null token removes every queued runnable, including the 3000 ms check posted by
        // onDismiss.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * アクティビティが表面から見えなくなってきたら
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * アクティビティが破棄される時に呼び出される。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) mLocationManager.removeUpdates(this);
        // Stopping needs the same callback object that started the advertisement.
        if (mLeAdvertiser != null) mLeAdvertiser.stopAdvertising(mAdvCallback);
        if (leDeviceListAdapter != null) leDeviceListAdapter.clear();
        // Releases the static pool; the next onCreate builds a new one.
        if (soundPool != null) soundPool.release();
    }


    /**
     * オプションメニュー生成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The demo item is always hidden, and its menu case does nothing.
        menu.findItem(R.id.menu_demo).setVisible(false);

        // スキャン中の判定
        if (scanner != null && scanner.isScanning()) {
            // Shows Stop while scanning and Scan otherwise; each place that changes scanning calls
            // invalidateOptionsMenu so this runs again.
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
        }

        // positionGPSが有れば有効なメニュー
        if (positionGPS != null) {
            // Map and scale items stay hidden until the first fix creates positionGPS.
            setMapMenu(menu);
            setScaleMenu(menu);
        }

        return true;
    }

    /**
     * メニューのリストとマップの設定
     */
    private void setMapMenu(Menu menu) {
        // Shows only the item that leads to the other mode.
        if (mapMode) {
            menu.findItem(R.id.menu_list).setVisible(true);
            menu.findItem(R.id.menu_map).setVisible(false);
        } else {
            menu.findItem(R.id.menu_list).setVisible(false);
            menu.findItem(R.id.menu_map).setVisible(true);
        }
    }

    /**
     * メニューのスケールの設定
     */
    private void setScaleMenu(Menu menu) {
        // Scale items are hidden in list mode, which keeps the scale cases from touching the map
        // renderer while the fragment is not added.
        if (mapMode) {
            if (mapScale == 100) {
                menu.findItem(R.id.menu_scale_200).setVisible(false);
                menu.findItem(R.id.menu_scale_100).setVisible(true);
            } else {
                menu.findItem(R.id.menu_scale_200).setVisible(true);
                menu.findItem(R.id.menu_scale_100).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menu_scale_200).setVisible(false);
            menu.findItem(R.id.menu_scale_100).setVisible(false);
        }

    }

    //オプションメニュー押下
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                // スキャンの開始
                if (leDeviceListAdapter != null) leDeviceListAdapter.clear();
                if (scanner != null) scanner.start();
                invalidateOptionsMenu();
                break;

            case R.id.menu_stop:
                // スキャンの終了
                if (scanner != null) scanner.stop();
                invalidateOptionsMenu();
                break;

            case R.id.menu_list:
                //リストモードへの移行
                if (true == mapMode) {
                    mapMode = false;
                    //フラグメント消去
                    final FragmentTransaction fragmentTransaction = mManager.beginTransaction();
                    fragmentTransaction.remove(myMapFragment);
                    fragmentTransaction.commit();
                }
                invalidateOptionsMenu();
                break;

            case R.id.menu_map:
                //マップモードへの移行
                if (!mapMode) {
                    //フラグメント追加
                    final FragmentTransaction fragmentTransaction = mManager.beginTransaction();
                    // The mapMode guard keeps the single fragment instance from being added twice
                    // into map_view.
                    fragmentTransaction.add(R.id.map_view, myMapFragment, "fragment");
                    fragmentTransaction.commit();
                    mapMode = true;
                }
                invalidateOptionsMenu();
                break;

            case R.id.menu_demo:

                break;

            case R.id.menu_scale_100:
                if (mapScale != 50) {
                    mapScale = 50;
                    // The renderer's scale is changed first, then its device points are cleared,
                    // so no point drawn at the old scale remains.
                    myMapFragment.mGLView.mRenderer.changeScale(mapScale);
                    myMapFragment.mGLView.mRenderer.clearDevicePoint();
                    invalidateOptionsMenu();
                }
                break;
            case R.id.menu_scale_200:
                if (mapScale != 100) {
                    mapScale = 100;
                    myMapFragment.mGLView.mRenderer.changeScale(mapScale);
                    myMapFragment.mGLView.mRenderer.clearDevicePoint();
                    invalidateOptionsMenu();
                }
                break;
            case R.id.about:
                new AboutDialog(this).show();
                break;
            default:
                break;
        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }


    /**
     * Bluetooth有効・無効選択画面からの戻り処理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Bluetooth設定
        if (requestCode == REQUEST_ENABLE_BT) {
            // Bluetoothの設定がOFFの場合（ユーザによる選択）
            if (resultCode == RESULT_CANCELED) {
                // アプリの終了
                finish();
            } else {
                //起動時の設定完了の場合スキャン開始・メニュー再表示
                init();
            }
        }

        // 親クラスに処理を返す
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * アクティビティ初期化時処理
     */
    private void init() {
        // Le Adapter作成
        if (leDeviceListAdapter == null) {
            // Created only once and reused, because init runs from onResume, onEnableBluetooth and
            // onActivityResult, and recreating the adapter would drop the listed devices.
            leDeviceListAdapter = new BleDevicesAdapter(getApplicationContext());
        }
        // ListViewにAdapter設定
        setListAdapter(leDeviceListAdapter);
        // スキャンの開始
        scanner.start();
        //メニュー表示を更新
        invalidateOptionsMenu();
    }

    /**
     * Bluetooth有効・無効設定ダイアログのコールバック処理
     * Bluetoothの有効
     */
    @Override
    public void onEnableBluetooth(EnableBluetoothDialog dialog) {
        // Bluetoothを有効にする
        bluetoothAdapter.enable();

        // 初期化
        init();
    }

    /**
     * On API 21 and later finishAndRemoveTask also drops the task from recents; older versions
     * only finish.
     */
    @Override
    public void onCancel(EnableBluetoothDialog dialog) {
        // アプリの終了
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
        else finish();
    }

    /**
     * Bluetoothの無効（デフォルト）
     */
    @Override
    public void onDismiss(EnableBluetoothDialog dialog) {
        // 3000 ms later, on the main thread without blocking it, the support check is repeated;
        // each branch updates notSupportAdvertise and mLeAdvertiser together.
        handler.postDelayed(new Runnable() {
            // Runs after the 3000 ms delay, unless onPause has removed it first.
            @Override
            public void run() {
                // 再度判定
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                        // Leデバイス対応なら
                        notSupportAdvertise = false;
                        // Le Advertiser起動
                        mLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

                        // GPSアドバタイズの開始
                        startGPSAdvertise();
                    } else {
                        // 対応外の場合再度警告
                        notSupportAdvertise = true;
                        // Clearing isAdv along with the advertiser stops onLocationChanged from
                        // calling stopAdvertising on a null advertiser.
                        mLeAdvertiser = null;
                        isAdv = false;
                        // 警告が表示されていない場合は表示
                        putCannotBeaconDialog();
                    }
                } else {
                    // 対応外の場合再度警告
                    notSupportAdvertise = true;
                    // isAdv needs no reset in this branch: below Lollipop notSupportAdvertise
                    // never becomes false, so startGPSAdvertise has never run.
                    mLeAdvertiser = null;
                    // 警告が表示されていない場合は表示
                    putCannotBeaconDialog();
                }
            }
        }, 3000);
    }

    // GPSを有効する処理
    @Override
    public void onEnableGps(EnableGpsDialog dialog) {
        // Opens the system location settings; the next onResume checks the GPS provider again.
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    // GPSキャンセル
    @Override
    public void onCancel(EnableGpsDialog dialog) {
        // アプリの終了
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
        else finish();
    }

    // エラーダイアログが閉じられたらアプリを終了
    @Override
    public void onDismiss(ErrorDialog dialog) {
        // Only the no-Bluetooth and no-BLE errors show this dialog, and both end the activity.
        finish();
    }

    // GPS始動処理
    public void startGPS() {
        // Asks for exactly one fix; the null looper delivers it on the calling thread's looper,
        // here the main thread. onLocationChanged calls this again, which makes a continuous
        // chain. A SecurityException while permission is missing, or any other RuntimeException,
        // just ends that request, and the chain resumes at the next call.
        try {
            mLocationManager.requestSingleUpdate(mCriteria, this, null);
        } catch (RuntimeException e) {
            // 測位要求に失敗した場合は何もしない
        }
    }

    // GPSの値が変化した場合の処理
    @Override
    public void onLocationChanged(Location location) {
        // グローバル変数に移す
        if (positionGPS == null) {
            // The first fix creates the shared object and refreshes the menu so the map items
            // appear.
            positionGPS = new PositionGPS(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            //　最初なので、メニューを再表示する
            invalidateOptionsMenu();
        } else {
            // Later fixes mutate the same object, so any code holding the reference sees the new
            // values.
            positionGPS.latitude = location.getLatitude();
            positionGPS.longitude = location.getLongitude();
            positionGPS.accuracy = location.getAccuracy();
        }

        Log.d("GPSx", "Lat=" + positionGPS.latitude + "\nLng=" + positionGPS.longitude + "\nAcu=" + positionGPS.accuracy);

        // TextView をセット
        latitudeView.setText(getResources().getString(R.string.label_latitude) + "\n" + String.format("%3.7f", location.getLatitude()));
        longitudeView.setText(getResources().getString(R.string.label_longitude) + "\n" + String.format("%3.7f", location.getLongitude()));
        accuracyView.setText(getResources().getString(R.string.label_accuracy) + "\n" + String.format("%3.0f", location.getAccuracy()));

        // While advertising, the old advertisement is stopped and started again with the new fix.
        // The latitude bits form the UUID's high half and the longitude bits its low half, and the
        // accuracy cast to short truncates (for example 12.8 m gives 12). The next single update
        // is requested either way.
        if (true == isAdv) {
            // Stored only here, so startGPSAdvertise can reuse the latest fix when advertising
            // restarts after a support check.
            mLocation = location;
            // Advertiserの終了
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // GPSアドバタイズを止める
                mLeAdvertiser.stopAdvertising(mAdvCallback);
                // GPSアドバタイズを再開する
                startAdvertising(new UUID(
                                BinaryUtility.longFromDouble(mLocation.getLatitude()),
                                BinaryUtility.longFromDouble(mLocation.getLongitude())),
                        (short) mLocation.getAccuracy());
            }
        }

        // 再度GPS測位スタート
        startGPS();
    }

    /**
     * Required by LocationListener; provider and status changes are ignored, and onResume handles
     * a disabled GPS instead.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    // 緯度経度から、距離を算出（km）
    public static double getDistance(PositionGPS startPos, PositionGPS endPos) {
        // Spherical law of cosines on a sphere of radius 6378.137 km; acos gives the central angle
        // in radians. Example: two equator points 1° of longitude apart give acos(cos 1°) ≈
        // 0.017453 rad, about 111.3 km.
        // Rounding can take the cosine just above 1 for equal positions, so it is capped there.
        return Math.acos(Math.min(1.0,
                Math.sin(Math.toRadians(startPos.latitude))
                        * Math.sin(Math.toRadians(endPos.latitude))
                        + Math.cos(Math.toRadians(startPos.latitude))
                        * Math.cos(Math.toRadians(endPos.latitude))
                        * Math.cos(Math.toRadians(endPos.longitude - startPos.longitude))))
                * 6378.137;
    }

    /**
     * 角度を計算する
     */
    public static double getAngle(PositionGPS startPos, PositionGPS endPos) {

        // Standard initial-bearing formula: atan2(sin Δλ, cos φ1·tan φ2 − sin φ1·cos Δλ). Example:
        // from (0°, 0°) to (0°, 1°) gives x = 0 and y = sin 1° > 0, so atan2 is π/2 and the result
        // is 0 (due east); a point due north gives atan2 = 0 and a result of π/2.
        double dLon = Math.toRadians(endPos.longitude - startPos.longitude);

        double x1 = Math.cos(Math.toRadians(startPos.latitude)) * Math.tan(Math.toRadians(endPos.latitude));
        double x2 = Math.sin(Math.toRadians(startPos.latitude)) * Math.cos(dLon);

        double y = Math.sin(dLon);
        double x = x1 - x2;

        // atan2 gives the bearing from north, clockwise, in radians; π/2 minus it is the angle
        // from east, anticlockwise, that addDevicePoint takes.
        return Math.PI / 2 - Math.atan2(y, x);
    }

    /**
     * 効果音用のSoundPoolを構築する
     */
    private SoundPool buildSoundPool(int max) {
        SoundPool pool = null;

        // Below API 21 the deprecated constructor with STREAM_MUSIC is used; later versions use
        // the Builder with media audio attributes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            pool = new SoundPool(max, AudioManager.STREAM_MUSIC, 0);

        } else {
            SoundPool.Builder spb = new SoundPool.Builder();
            spb.setMaxStreams(max);

            AudioAttributes.Builder aab = new AudioAttributes.Builder();
            aab.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            aab.setUsage(AudioAttributes.USAGE_MEDIA);
            spb.setAudioAttributes(aab.build());
            pool = spb.build();
        }

        return pool;
    }

    /**
     * 自分の座標情報をアドバタイズする
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startGPSAdvertise() {
        // Null when onCreate stopped before fetching the adapter.
        if (bluetoothAdapter == null) return;

        // getBluetoothLeAdvertiser can return null, for example while Bluetooth is off; nothing is
        // sent then and isAdv stays false.
        if (mLeAdvertiser == null) mLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

        if (mLeAdvertiser != null) {
            UUID uuid;
            float acc;
            // Without a stored fix the beacon carries a zero UUID and zero accuracy. isAdv is set
            // as soon as the request is made; a start failure only reaches the callback's log.
            if (mLocation != null) {
                uuid = new UUID(BinaryUtility.longFromDouble(mLocation.getLatitude()), BinaryUtility.longFromDouble(mLocation.getLongitude()));
                acc = mLocation.getAccuracy();
            } else {
                uuid = new UUID(0, 0);
                acc = 0;
            }
            // Advertise開始
            startAdvertising(uuid, (short) acc);
            // フラグたてる
            isAdv = true;
        }
    }

    /**
     * BLEアドバタイズ開始
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startAdvertising(UUID proximityUuid, short acc) {
        // Non-connectable with timeout 0, which AdvertiseSettings treats as no time limit. The
        // byte 0xc5 is written unchanged as the payload's last byte.
        mLeAdvertiser.startAdvertising(
                createAdvSettings(false, 0),
                createIBeaconAdvertiseData(proximityUuid, acc, (byte) 0xc5),
                mAdvCallback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis) {
        // Balanced interval with high transmit power; the caller supplies connectable and timeout.
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();

        // BALANCED or LOW_LATENCY
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);

        builder.setConnectable(connectable);

        builder.setTimeout(timeoutMillis);

        // HIGH or MEDIUM
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        return builder.build();
    }


    /**
     * 座標情報付きのBLEビーコン
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static AdvertiseData createIBeaconAdvertiseData(UUID proximityUuid, short acc, byte txPower) {
        // The UUID supplies 16 of the payload bytes, so a null value is rejected before any buffer
        // is built.
        if (null == proximityUuid) {
            throw new IllegalArgumentException("proximityUuid null");
        }

        // 2 header + 16 UUID + 2 id + 2 accuracy + 1 power = 23 bytes, an exact fit, so no put
        // overflows the buffer. With the 2-byte company id and the 2-byte field header this is 27
        // bytes, within the 31-byte legacy advertisement.
        byte[] manufacturerData = new byte[23];
        ByteBuffer byteBuffer = ByteBuffer.wrap(manufacturerData);

        // Fixes the byte order of the UUID halves, the id and the accuracy that a receiver reads.
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        //-------------------------------------
        // 1-2.ヘッダ
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x01);

        //-------------------------------------
        // 3-18.緯度・経度を格納したUUID
        byteBuffer.putLong(proximityUuid.getMostSignificantBits());
        // Whatever 64-bit values the caller packed into the UUID are written here; callers use the
        // latitude and longitude bits.
        byteBuffer.putLong(proximityUuid.getLeastSignificantBits());

        //-------------------------------------
        // 19-20.デバイスID
        byteBuffer.putShort((short) (deviceId & 0xFFFFL));

        //-------------------------------------
        // 21-22.GPS 精度
        byteBuffer.putShort(acc);

        // -------------------------------------
        // 23.送信出力
        byteBuffer.put(txPower);

        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // The framework writes the company id 0xFFFF before these 23 bytes in the
        // manufacturer-specific field.
        builder.addManufacturerData(0xFFFF, manufacturerData);
        return builder.build();
    }


    /**
     * BLEビーコンのコールバックを登録
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupAdvCallback() {
        // One callback object serves every start and stop, because stopAdvertising identifies the
        // advertisement by this instance; replacing it would leave the running advertisement
        // unstoppable.
        mAdvCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingInEffect) {
                // Only logs the settings in effect; no state changes here.
                if (settingInEffect != null) {
                    // アドバタイズ成功時の処理
                    Log.d(TAG, "onStartSuccess TxPowerLv=" + settingInEffect.getTxPowerLevel() + " mode=" + settingInEffect.getMode() + " timeout=" + settingInEffect.getTimeout());
                } else {
                    // アドバタイズ成功時の処理
                    Log.d(TAG, "onStartSuccess, settingInEffect is null");
                }

            }

            // Failure is logged only, and isAdv keeps whatever value startGPSAdvertise set.
            @Override
            public void onStartFailure(int errorCode) {
                // アドバタイズ失敗時の処理
                Log.d(TAG, "onStartFailure errorCode=" + errorCode);
            }
        };
    }

    // リストの再描画を依頼された場合
    public void rewriteList() {
        // Called after a name is saved so that the rows redraw; it assumes init has already
        // created the adapter.
        leDeviceListAdapter.notifyDataSetChanged();
    }


    // リストクリック処理
    // 名前編集画面を表示
    @Override
    public void onListItemClick(ListView parent, View v, final int position, long id) {
        // The dialog captures position, so the name is saved for the row that was tapped, even if
        // the list refreshes while the dialog is open.
        final EditText editView = new EditText(this);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("テキスト入力ダイアログ")
                .setView(editView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences.Editor editor = prefer.edit();
                        // The key is the hex of the row's short id: 0x3C4D gives "3c4d", while a
                        // negative id is sign-extended first, so (short) 0x8001 gives "ffff8001".
                        editor.putString(Integer.toHexString(leDeviceListAdapter.getItem(position).shortValue()), editView.getText().toString());
                        editor.commit();
                        rewriteList();
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    // パーミッションの要求
    private boolean checkPermission() {
        // Both branches send the same request; the method returns true only when permission is
        // already held, and otherwise the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // まだ許可されていない時
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // 以前に拒否されている
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else {
                // まだ許可を求めていない
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            // すでに許可が得られている
            return true;
        }

        return false;
    }

    /**
     * パーミッションの結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty result array, as when the request is interrupted, counts as a refusal
                // and finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // GPS測位開始
                    startGPS();
                } else {
                    // 許可されなかったので終了します。
                    finish();
                }
                return;
            }

            default: {
                break;
            }
        }
    }

    // Beacon非対応の警告を表示（一度だけ）
    private void putCannotBeaconDialog() {
        // The static flag makes every later call a no-op, even from onDismiss's repeated checks.
        if (showedWarningCannotBeacon) return;

        // 警告を一度表示したら表示しない
        showedWarningCannotBeacon = true;
        new WarningCannotBeacon().show(getFragmentManager(), WarningCannotBeacon.TAG);
    }

    /**
     * Rebuilds the static criteria with only bearing, speed and altitude turned off, leaving the
     * other Criteria settings at their defaults.
     */
    private String getLocationProvideDevice(LocationManager locationManager) {
        // Criteriaオブジェクトを生成
        mCriteria = new Criteria();

        // 高度、速度、方位の取得の可否を指定
        mCriteria.setBearingRequired(false);
        mCriteria.setSpeedRequired(false);
        mCriteria.setAltitudeRequired(false);

        // With enabledOnly true, only enabled providers qualify, so null means none is on.
        return locationManager.getBestProvider(mCriteria, true);
    }

}
