/*
 * Robolectric tests of the static ScannerCenter scan API against shadow Bluetooth, location and
 * package services. setUp grants the permissions and enables the adapter and GPS. It also reaches
 * the process-wide scanner by reflection, gives it this test's adapter and clears its record of
 * recent starts. Each test starts requests with a ScanSetting and a recording callback, feeds
 * devices into the shadow system scan's ScanCallback, then runs the scan handler's looper and the
 * main looper so that results, finishes and failures reach the recorders. systemScan only works
 * after a start has created a system scan, and reported results only arrive once idle runs.
 */
package com.android.scancenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.android.scancenter.scan.api.ScannerApi;
import com.android.scancenter.scan.callback.AbsBleBatchScanCallBack;
import com.android.scancenter.scan.callback.BleScanCallback;
import com.android.scancenter.scan.chain.BluePermissionInterceptor;
import com.android.scancenter.scan.chain.BlueToolsAdapterInterceptor;
import com.android.scancenter.scan.chain.ScanPreCheckChain;
import com.android.scancenter.scan.chain.ScanPreInterceptor;
import com.android.scancenter.scan.data.BleDevice;
import com.android.scancenter.scan.exception.BleDisableScanError;
import com.android.scancenter.scan.exception.BleGPSDisableError;
import com.android.scancenter.scan.exception.BleIllegalTypeError;
import com.android.scancenter.scan.exception.BleLocationPermissionError;
import com.android.scancenter.scan.exception.BlePermissionException;
import com.android.scancenter.scan.exception.BleRepetitionScanRequestError;
import com.android.scancenter.scan.exception.BleScanCallBackException;
import com.android.scancenter.scan.exception.BleScanTooFrequentException;
import com.android.scancenter.scan.setting.BleScanRuleConfig;
import com.android.scancenter.scan.setting.ScanSetting;
import com.android.scancenter.scan.statistics.AbsStatisticsCallBack;
import com.android.scancenter.scan.util.BleAdapterWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScannerCenterTest {

    /**
     * Service UUID for the filter test; of the reported devices only the third one advertises it.
     */
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Looper of the scanner's own handler; results reported to the system callback are handled
     * only once idle runs it.
     */
    private Looper scanLooper;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The tests need both the manifest-level Bluetooth permissions and the runtime grants,
        // since eachFailingPreCheckRefusesTheRequest removes them one at a time and expects a
        // distinct error for each.
        setBluetoothPermissions(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The process-wide scanner outlives each test, while Robolectric makes a new default
        // adapter per test: point the scanner at this test's adapter and forget earlier stops.
        Object holder = ReflectionHelpers.getStaticField(
                Class.forName("com.android.scancenter.ScannerCenter$Holder"), "BLE_SCANNER");
        ScannerApi api = ReflectionHelpers.getField(holder, "api");
        ReflectionHelpers.setField(api, "adapterWrapper", new BleAdapterWrapper(adapter));
        // Without this, starts made by earlier tests would count toward the five-start limit that
        // eachFailingPreCheckRefusesTheRequest reaches, and an ordinary start could be refused
        // with BleScanTooFrequentException.
        api.getLastScanTimeList().clear();
        scanLooper = ReflectionHelpers.<Handler>getField(api, "scanHandler").getLooper();
    }

    @After
    public void tearDown() {
        // The factory is static; clearing it keeps a wrapping factory set by one test from
        // wrapping scans in the next.
        ScannerCenter.setStatisticCallBackFactory(null);
    }

    private void setBluetoothPermissions(boolean granted) {
        // Rewrites the requested permissions in the package info. With false both arrays become
        // empty, so the permission interceptor sees neither Bluetooth permission; with true the
        // two arrays stay the same length, one flag per permission.
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = granted ? new String[] {Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN} : new String[0];
        info.requestedPermissionsFlags = granted ? new int[] {2, 2} : new int[0];
    }

    private static ScanSetting setting(String tag, int mode, BleScanRuleConfig.Builder rules,
                                       int listSize, boolean filterRepeat, boolean mainCopies) {
        // listSize, filterRepeat and mainCopies form the callback setting. By the tests, a
        // listSize of 0 gives a 50-device finish list and 500 is cut to 200, filterRepeat drops a
        // MAC already seen, and mainCopies adds onReceivedResult calls to the
        // onThreadReceivedResult ones.
        return new ScanSetting(tag, mode, rules.build(),
                new ScanSetting.ScanCallBackSetting(listSize, filterRepeat, mainCopies));
    }

    private static ScanSetting plain(String tag) {
        // Mode 0, no rules, default list size, repeats dropped, and results delivered only through
        // the thread callback.
        return setting(tag, 0, new BleScanRuleConfig.Builder(), 0, true, false);
    }

    private BluetoothDevice device(String mac, String name, UUID... uuids) {
        // Sets the shadow name and advertised UUIDs on the adapter's device for that MAC; with no
        // UUIDs given the device gets an empty array.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ParcelUuid[] parcelUuids = new ParcelUuid[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            parcelUuids[i] = new ParcelUuid(uuids[i]);
        }
        shadowOf(device).setUuids(parcelUuids);
        return device;
    }

    private ShadowBluetoothLeScanner leScanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** The system scan's callback: reports the devices as the Bluetooth stack would. */
    private ScanCallback systemScan(int index) {
        // The index follows the order in which system scans were started. Requests of the same
        // mode share one system scan, so two mode-0 settings both read systemScan(0).
        return leScanner().getActiveScans().get(index).scanCallback();
    }

    private void report(ScanCallback scan, BluetoothDevice... devices) {
        // Each device becomes its own CALLBACK_TYPE_ALL_MATCHES result with RSSI -60 and timestamp
        // 1. All of them are sent before a single idle, so they are handled in the order reported.
        for (BluetoothDevice device : devices) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, null, -60, 1L));
        }
        idle();
    }

    private void idle() {
        // The scan looper runs first, so whatever it posts to the main looper is run by the second
        // idle in the same call.
        shadowOf(scanLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records each callback in arrival order: thread holds the MACs from onThreadReceivedResult
     * and main those from onReceivedResult. The lists are copy-on-write because callbacks may come
     * from the scan handler's looper as well as the main one.
     */
    static class Rec implements BleScanCallback {
        final List<Boolean> starts = new CopyOnWriteArrayList<>();
        final List<Exception> errors = new CopyOnWriteArrayList<>();
        final List<String> thread = new CopyOnWriteArrayList<>();
        final List<String> main = new CopyOnWriteArrayList<>();
        final List<List<BleDevice>> finishes = new CopyOnWriteArrayList<>();

        @Override
        public void onThreadReceivedResult(BleDevice device) {
            thread.add(device.getMac());
        }

        @Override
        public void onFinish(List<BleDevice> bleDeviceList) {
            finishes.add(bleDeviceList);
        }

        @Override
        public void onStart(boolean success) {
            starts.add(success);
        }

        @Override
        public void onFailed(Exception e) {
            errors.add(e);
        }

        @Override
        public void onReceivedResult(BleDevice bleDevice) {
            main.add(bleDevice.getMac());
        }
    }

    /**
     * Batch callback: start, finish and failure go to an inner Rec, and each batch is kept only as
     * its size.
     */
    static class BatchRec extends AbsBleBatchScanCallBack {
        final Rec rec = new Rec();
        final List<Integer> batches = new CopyOnWriteArrayList<>();

        @Override
        public void onBatchScanResult(List<BleDevice> bleDeviceList) {
            batches.add(bleDeviceList.size());
        }

        @Override
        public void onFinish(List<BleDevice> bleDeviceList) {
            rec.onFinish(bleDeviceList);
        }

        @Override
        public void onStart(boolean success) {
            rec.onStart(success);
        }

        @Override
        public void onFailed(Exception e) {
            rec.onFailed(e);
        }
    }

    private static List<String> macs(List<BleDevice> devices) {
        List<String> macs = new ArrayList<>();
        for (BleDevice device : devices) {
            macs.add(device.getMac());
        }
        return macs;
    }

    /**
     * Checks a refused start: exactly one onStart(false) and exactly one error of the given type,
     * whose text becomes the assertion message.
     */
    private static void assertRefused(Rec rec, Class<? extends Exception> error) {
        assertEquals(Arrays.asList(false), rec.starts);
        assertEquals(1, rec.errors.size());
        assertTrue(rec.errors.get(0).toString(), error.isInstance(rec.errors.get(0)));
    }

    @Test
    public void unfilteredScanDropsRepeatsCopiesToMainAndFinishesWithRecentDevices() {
        Rec rec = new Rec();
        // List size 2, repeats dropped, copies to main on.
        ScanSetting setting = setting("all", 0, new BleScanRuleConfig.Builder(), 2, true, true);
        ScannerCenter.startLeScan(app, setting, rec);
        assertEquals(Arrays.asList(true), rec.starts);

        // The second A is a repeat and is dropped, so three MACs arrive on each path.
        report(systemScan(0), device("AA:00:00:00:00:01", "A"), device("AA:00:00:00:00:01", "A"),
                device("AA:00:00:00:00:02", "B"), device("AA:00:00:00:00:03", "C"));
        List<String> expected = Arrays.asList("AA:00:00:00:00:01", "AA:00:00:00:00:02",
                "AA:00:00:00:00:03");
        assertEquals(expected, rec.thread);
        assertEquals(expected, rec.main);

        ScannerCenter.stopLeScan(setting);
        // The finish list keeps the two most recent of A, B and C, so A has fallen out; stopping
        // also ends the only system scan.
        assertEquals(Arrays.asList("AA:00:00:00:00:02", "AA:00:00:00:00:03"),
                macs(rec.finishes.get(0)));
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void recentDeviceListDefaultsTo50AndIsCappedAt200WithRepeatsKept() {
        Rec byDefault = new Rec();
        Rec capped = new Rec();
        // Both requests use tag size and mode 0 and keep repeats; they ask for list sizes 0 and
        // 500.
        ScanSetting defaultSize = setting("size", 0, new BleScanRuleConfig.Builder(), 0, false, false);
        ScanSetting cappedSize = setting("size", 0, new BleScanRuleConfig.Builder(), 500, false, false);
        ScannerCenter.startLeScan(app, defaultSize, byDefault);
        ScannerCenter.startLeScan(app, cappedSize, capped);
        // The same mode means one shared system scan for both requests.
        assertEquals(1, leScanner().getActiveScans().size());

        BluetoothDevice same = device("AA:00:00:00:00:01", "A");
        BluetoothDevice[] devices = new BluetoothDevice[201];
        Arrays.fill(devices, same);
        report(systemScan(0), devices);
        // Because repeats are kept, all 201 reports of the same MAC reach the thread callback;
        // none reach main, since mainCopies is false.
        assertEquals(201, byDefault.thread.size());
        assertTrue(byDefault.main.isEmpty());

        // Stopping by tag ends both requests. The default list holds 50 entries and the 500
        // request is cut to 200, each filled with repeats of one device.
        ScannerCenter.stopLeScanByTag("size");
        assertEquals(50, byDefault.finishes.get(0).size());
        assertEquals(200, capped.finishes.get(0).size());
    }

    @Test
    public void macHitStopsOnlyItsSettingAndTheSharedScanStopsWithTheLast() {
        Rec byMac = new Rec();
        Rec all = new Rec();
        // The rule's MAC is lower case, yet it matches the upper-case reported MAC.
        ScanSetting macSetting = setting("mac", 0,
                new BleScanRuleConfig.Builder().setMac("aa:00:00:00:00:02"), 0, true, false);
        ScannerCenter.startLeScan(app, macSetting, byMac);
        ScannerCenter.startLeScan(app, plain("all"), all);

        ScanCallback scan = systemScan(0);
        report(scan, device("AA:00:00:00:00:01", "A"), device("AA:00:00:00:00:02", "B"));
        // C arrives after B has already finished the MAC request, so only the unfiltered request
        // sees it.
        report(scan, device("AA:00:00:00:00:03", "C"));
        assertEquals(Arrays.asList("AA:00:00:00:00:02"), byMac.thread);
        assertEquals(Arrays.asList("AA:00:00:00:00:02"), macs(byMac.finishes.get(0)));
        assertEquals(3, all.thread.size());
        // Finishing the MAC request leaves the shared system scan running for the other request.
        assertEquals(1, leScanner().getActiveScans().size());

        // A newly built setting equal to the running one is enough to stop it; as the last request
        // of its mode ends, the system scan stops too.
        ScannerCenter.stopLeScan(plain("all"));
        assertEquals(1, all.finishes.size());
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void filtersByExactNameFuzzyNameAndServiceUuid() {
        Rec exact = new Rec();
        Rec fuzzy = new Rec();
        Rec uuid = new Rec();
        // The exact rule Tag accepts only A, the fuzzy rule tag accepts A and B but not Tag-01,
        // the UUID rule accepts only C, and the nameless D passes none of them.
        ScannerCenter.startLeScan(app, setting("exact", 0,
                new BleScanRuleConfig.Builder().setDeviceNames(false, "Tag"), 0, true, false), exact);
        ScannerCenter.startLeScan(app, setting("fuzzy", 0,
                new BleScanRuleConfig.Builder().setDeviceNames(true, "tag"), 0, true, false), fuzzy);
        ScannerCenter.startLeScan(app, setting("uuid", 0,
                new BleScanRuleConfig.Builder().setServiceUuids(SERVICE), 0, true, false), uuid);

        report(systemScan(0), device("AA:00:00:00:00:01", "Tag"), device("AA:00:00:00:00:02", "TAG"),
                device("AA:00:00:00:00:03", "Tag-01", SERVICE), device("AA:00:00:00:00:04", null));
        assertEquals(Arrays.asList("AA:00:00:00:00:01"), exact.thread);
        assertEquals(Arrays.asList("AA:00:00:00:00:01", "AA:00:00:00:00:02"), fuzzy.thread);
        assertEquals(Arrays.asList("AA:00:00:00:00:03"), uuid.thread);

        // Each tag stops its own request; the shared system scan ends only after the third.
        for (String tag : new String[] {"exact", "fuzzy", "uuid"}) {
            ScannerCenter.stopLeScanByTag(tag);
        }
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void batchModeBuffersHundredsFlushesOnStopAndRefusesAPlainCallback() {
        BleScanRuleConfig.Builder batch = new BleScanRuleConfig.Builder().setBatch(1000, true);
        Rec notBatch = new Rec();
        // Mode 3 with batch rules needs an AbsBleBatchScanCallBack; a plain callback is refused
        // before any system scan starts.
        ScannerCenter.startLeScan(app, setting("plain", 3, batch, 0, false, false), notBatch);
        assertRefused(notBatch, BleIllegalTypeError.class);
        assertTrue(leScanner().getActiveScans().isEmpty());

        BatchRec rec = new BatchRec();
        ScanSetting setting = setting("batch", 3, batch, 0, false, false);
        ScannerCenter.startLeScan(app, setting, rec);
        assertEquals(Arrays.asList(true), rec.rec.starts);

        ScanCallback scan = systemScan(0);
        // 101 results of one device with repeats kept: the first 100 come out as one batch and one
        // stays buffered.
        BluetoothDevice[] devices = new BluetoothDevice[101];
        Arrays.fill(devices, device("AA:00:00:00:00:01", "A"));
        report(scan, devices);
        assertEquals(Arrays.asList(100), rec.batches);
        ScanResult result = new ScanResult(devices[0], null, -60, 2L);
        // Results that the system delivers as a batch arrive as their own batch of 3, and the
        // buffered result stays where it is.
        scan.onBatchScanResults(Arrays.asList(result, result, result));
        idle();
        assertEquals(Arrays.asList(100, 3), rec.batches);

        // Stopping flushes the buffered result as a last batch of 1, and in batch mode the finish
        // list is empty.
        ScannerCenter.stopLeScan(setting);
        idle();
        assertEquals(Arrays.asList(100, 3, 1), rec.batches);
        assertEquals(1, rec.rec.finishes.size());
        assertTrue(rec.rec.finishes.get(0).isEmpty());
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void equalSettingIsRefusedTimeoutStopsAndStopByTagStopsEachMode() {
        Rec first = new Rec();
        Rec again = new Rec();
        Rec fast = new Rec();
        BleScanRuleConfig.Builder timeout = new BleScanRuleConfig.Builder().setScanTimeOut(1000);
        // The second start has an equal setting and is refused with BleRepetitionScanRequestError,
        // while the mode-2 request gets a second system scan.
        ScannerCenter.startLeScan(app, setting("t", 0, timeout, 0, true, false), first);
        ScannerCenter.startLeScan(app, setting("t", 0, timeout, 0, true, false), again);
        ScannerCenter.startLeScan(app, setting("fast", 2, new BleScanRuleConfig.Builder(), 0, true,
                false), fast);
        assertEquals(Arrays.asList(true), first.starts);
        assertRefused(again, BleRepetitionScanRequestError.class);
        assertEquals(2, leScanner().getActiveScans().size());

        // The 1000 ms timeout runs on the main looper: nothing happens at 999 ms, and the finish
        // comes at 1000 ms, which also stops mode 0's system scan and leaves mode 2's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(first.finishes.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, first.finishes.size());
        assertEquals(1, leScanner().getActiveScans().size());

        // Stopping by tag fast ends the mode-2 request and with it the last system scan.
        ScannerCenter.stopLeScanByTag("fast");
        assertEquals(1, fast.finishes.size());
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void handStoppedRequestsTimeoutLeavesALaterEqualRequestItsFullTimeout() {
        BleScanRuleConfig.Builder timeout = new BleScanRuleConfig.Builder().setScanTimeOut(5000);
        // The first request is stopped by hand at 1 s and an equal one starts at 2 s. The second
        // must finish 5000 ms after its own start, not at 5 s on the first request's clock, which
        // would be 3000 ms in, so stopping has to cancel the first timeout.
        ScannerCenter.startLeScan(app, setting("s", 0, timeout, 0, true, false), new Rec());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScannerCenter.stopLeScan(setting("s", 0, timeout, 0, true, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Rec again = new Rec();
        ScannerCenter.startLeScan(app, setting("s", 0, timeout, 0, true, false), again);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(again.finishes.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, again.finishes.size());
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void aFailedRequestsTimeoutLeavesALaterEqualRequestItsFullTimeout() {
        BleScanRuleConfig.Builder timeout = new BleScanRuleConfig.Builder().setScanTimeOut(5000);
        Rec failed = new Rec();
        // Same timeline as the hand-stopped case, but the first request ends through a system scan
        // failure at 1 s. That failure must also cancel its timeout, or the second request would
        // finish 3000 ms after it started instead of 5000.
        ScannerCenter.startLeScan(app, setting("f", 0, timeout, 0, true, false), failed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        systemScan(0).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(failed.errors.get(0) instanceof BleScanCallBackException);
        Rec again = new Rec();
        ScannerCenter.startLeScan(app, setting("f", 0, timeout, 0, true, false), again);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(again.finishes.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, again.finishes.size());
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void systemScanFailureReachesEveryRequestOfItsModeAndStopsTheScan() {
        Rec first = new Rec();
        Rec second = new Rec();
        // Both requests share the first system scan, so one failure is reported to each as
        // BleScanCallBackException and the scan stops.
        ScannerCenter.startLeScan(app, plain("one"), first);
        ScannerCenter.startLeScan(app, plain("two"), second);
        systemScan(0).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        idle();
        assertTrue(first.errors.get(0) instanceof BleScanCallBackException);
        assertTrue(second.errors.get(0) instanceof BleScanCallBackException);
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void eachFailingPreCheckRefusesTheRequest() {
        // Each block breaks one precondition, checks the error and restores it before the next, so
        // only one check fails at a time.
        setBluetoothPermissions(false);
        Rec rec = new Rec();
        ScannerCenter.startLeScan(app, plain("p"), rec);
        assertRefused(rec, BlePermissionException.class);
        setBluetoothPermissions(true);

        shadowOf(adapter).setEnabled(false);
        ScannerCenter.startLeScan(app, plain("p"), rec = new Rec());
        assertRefused(rec, BleDisableScanError.class);
        shadowOf(adapter).setEnabled(true);

        // Missing Bluetooth support gives the same BleDisableScanError as a disabled adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ScannerCenter.startLeScan(app, plain("p"), rec = new Rec());
        assertRefused(rec, BleDisableScanError.class);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScannerCenter.startLeScan(app, plain("p"), rec = new Rec());
        assertRefused(rec, BleLocationPermissionError.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ScannerCenter.startLeScan(app, plain("p"), rec = new Rec());
        assertRefused(rec, BleGPSDisableError.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Mode 3 without batch rules and with a plain callback is refused as an illegal type.
        ScannerCenter.startLeScan(app, setting("p", 3, new BleScanRuleConfig.Builder(), 0, true,
                false), rec = new Rec());
        assertRefused(rec, BleIllegalTypeError.class);
        assertTrue(leScanner().getActiveScans().isEmpty());

        // Five starts, each stopped at once, are accepted. A sixth start with no looper time
        // passed is refused as too frequent, and after 30 s of main-looper time a start is
        // accepted again.
        for (int i = 0; i < 5; i++) {
            ScannerCenter.startLeScan(app, plain("p"), rec = new Rec());
            assertEquals(Arrays.asList(true), rec.starts);
            ScannerCenter.stopLeScan(plain("p"));
        }
        ScannerCenter.startLeScan(app, plain("p"), rec = new Rec());
        assertRefused(rec, BleScanTooFrequentException.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ScannerCenter.startLeScan(app, plain("p"), rec = new Rec());
        assertEquals(Arrays.asList(true), rec.starts);
        ScannerCenter.stopLeScan(plain("p"));
    }

    @Test
    public void chainResultIsWhatTheRemainingInterceptorsReturn() {
        shadowOf(adapter).setEnabled(false);
        Rec rec = new Rec();
        // The chain starts at index 0 over the permission and adapter interceptors. With the
        // adapter off, process returns false and the callback is refused just as through
        // startLeScan.
        List<ScanPreInterceptor> interceptors = Arrays.asList(new BluePermissionInterceptor(),
                new BlueToolsAdapterInterceptor());
        assertFalse(new ScanPreCheckChain(0, interceptors, app, rec, plain("c")).process());
        assertRefused(rec, BleDisableScanError.class);
    }

    @Test
    public void globalStatisticsFactoryWrapsLaterScansAndTheDefaultOneOtherwise() {
        final List<String> wrapped = new ArrayList<>();
        // The factory gets the tag and the user's callback and returns a wrapper. The wrapper's
        // onStart records before passing the call on, so start true follows the tag.
        ScannerCenter.setStatisticCallBackFactory((tag, callback) -> {
            wrapped.add(tag);
            return new AbsStatisticsCallBack(callback, tag) {
                @Override
                public void onStart(boolean success) {
                    wrapped.add("start " + success);
                    super.onStart(success);
                }
            };
        });
        Rec counted = new Rec();
        ScannerCenter.startLeScan(app, plain("counted"), counted);
        assertEquals(Arrays.asList("counted", "start true"), wrapped);
        assertEquals(Arrays.asList(true), counted.starts);

        // Clearing the factory affects only later starts: plain gets no wrapper, so wrapped stays
        // at two entries. The counted request, wrapped earlier and still running, still receives
        // the result from the shared system scan.
        ScannerCenter.setStatisticCallBackFactory(null);
        Rec unwrapped = new Rec();
        ScannerCenter.startLeScan(app, plain("plain"), unwrapped);
        report(systemScan(0), device("AA:00:00:00:00:01", "A"));
        assertEquals(2, wrapped.size());
        assertEquals(Arrays.asList(true), unwrapped.starts);
        assertEquals(Arrays.asList("AA:00:00:00:00:01"), unwrapped.thread);
        assertEquals(Arrays.asList("AA:00:00:00:00:01"), counted.thread);
        ScannerCenter.stopLeScanByTag("counted");
        ScannerCenter.stopLeScanByTag("plain");
    }
}
