/*
 * Gathers device, battery, network, environment and location details into one text record, packs
 * it through native code, and posts packed bytes over HTTPS. collectData makes a fresh
 * DataProcessor whose startCollection registers the inner battery receiver, appends eight sections
 * after a "1.0" marker, then unregisters the receiver and turns every "null" substring into "-".
 * Sections end with "}}" and fields inside them are separated by '|'. Battery values live in
 * instance fields filled by BatteryReceiver, while the last location fix and its request time are
 * static, shared by every instance and written asynchronously by a location listener. reportData
 * is independent and takes the bytes returned by collectData.
 */
package com.meituan.android.common.datacollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.meituan.android.common.candy.CandyHttpRequestInterceptor;
import com.meituan.android.common.emulatordetection.EmulatorDetectionProcessor;
import com.meituan.android.common.mtguard.MTGuard;
import com.meituan.android.common.rootdetection.RootDetectionProcessor;
import com.meituan.android.common.utils.SSLSocketFactoryEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Collect device data
 *
 */
public class DataProcessor {

    public static final String TAG = "DataProcessor";
    /**
     * Defaults apply when no battery broadcast is delivered: level 0 over scale 100 reports 0
     * percent, with status and plugged flags 0.
     */
    private int batteryLevel = 0;
    private int batteryScale = 100;
    private int batteryStatus = 0;
    private int batteryPlugged = 0;
    /**
     * Static so the five-minute throttle and the last fix survive across the new DataProcessor
     * made per collectData call; the starting value 0 means the first call requests a location.
     */
    private static long lastLocactionTime = 0;
    /**
     * Coordinates stay 0.0 until a listener delivers a fix; getLocationInfo reports them either
     * way.
     */
    private static double longitude = 0.0d;
    private static double latitude = 0.0d;

    /**
     * Report packed data to the server
     * @param context: android app context
     * @param dataArray: data to be sent
     */
    public static void reportData(Context context, byte[] dataArray) {

        // client stays null if building the custom socket factory throws; the second try then
        // falls back to a plain DefaultHttpClient, and both paths post to the same url.
        DefaultHttpClient client = null;
        String url = "";
        try {

            /* Create https request */

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before use; load(null, null) initializes it empty.
            trustStore.load(null, null);
            SSLSocketFactoryEx sf = new SSLSocketFactoryEx(trustStore);
            DefaultHttpClient httpsClient = new DefaultHttpClient();
            // Registering the "https" scheme on port 443 makes this client open https connections
            // through sf.
            httpsClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
            url = "https://appsec-mobile.example/sign/v1";
            client = httpsClient;
        } catch (Exception e) {
            e.printStackTrace();
            /* Use the default https client */
            url = "https://appsec-mobile.example/sign/v1";
        }

        try{
            if (client == null) {
                client = new DefaultHttpClient();
            }
            HttpPost post = new HttpPost(url);
            post.addHeader("Content-Type", "text/plain; charset=ISO-8859-1");
            // The payload is carried in a header named "body" and the request gets no entity; new
            // String decodes the bytes with the platform default charset.
            post.addHeader("body", new String(dataArray));

            // The client is created per call, so it carries exactly one interceptor for this
            // request.
            client.addRequestInterceptor(new CandyHttpRequestInterceptor(context));

            // The status code is not checked; any exception from sending is only printed.
            client.execute(post).getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                // Releases the client's connections whether sending succeeded or threw.
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Returns null when collection or packing throws, so a caller must check before handing the
     * result to reportData.
     */
    public static byte[] collectData(Context context) {

        byte bytesResult[] = null;
        // A new instance per call means battery fields start from their defaults each time, while
        // the static location fields carry over.
        DataProcessor processor = new DataProcessor();
        // The byte length, not the character count, is passed to the native packer; both getBytes
        // calls use the platform default charset.
        try {
            /* Start data collection */
            String data = processor.startCollection(processor, context);

            /* Pack data */
            bytesResult = DataCollectionJni.packData(context, data.getBytes(), data.getBytes().length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytesResult;
    }

    /**
     * Request a single location update, at most once every five minutes
     * @param context
     */
   private void startLocationDetection(Context context) {

        /* Location is up to date */
        if (System.currentTimeMillis() - lastLocactionTime < 300000) {
            // Skips the request when under 300000 ms (five minutes) have passed since the last
            // request or fix; e.g. last at t=0 and called at t=200000, the stored coordinates are
            // reused.
            return;
        }

        try {
            // Stamped before requesting, so a request that fails with SecurityException is still
            // not retried for five minutes.
            lastLocactionTime = System.currentTimeMillis();
            final LocationManager locationManager =
                    (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            /* Request a fine accuracy location */
            final Criteria criteria = new Criteria();
            // Only accuracy is constrained; LocationManager picks the provider matching the
            // criteria.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            final LocationListener listener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Runs on the main looper's thread and writes the static fields, so a fix
                    // arriving after getLocationInfo has read them shows up only in a later
                    // collection.
                    setLatitude(location.getLatitude());
                    setLongitude(location.getLongitude());
                    lastLocactionTime = System.currentTimeMillis();
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }
            };

            // requestSingleUpdate delivers at most one fix to this listener.
            locationManager.requestSingleUpdate(criteria, listener,  context.getMainLooper());

            /* Start new thread to remove location listener after 5s */
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Gives the request 5000 ms to deliver; an interrupted sleep still falls
                        // through to remove the listener.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Removing the listener cancels a request that produced no fix within the
                    // wait.
                    locationManager.removeUpdates(listener);
                }
            }).start();
        } catch (SecurityException e) {
            // Only a permission failure is caught here; other runtime exceptions propagate through
            // startCollection to collectData, which then returns null.
            e.printStackTrace();
        }
    }

    /**
     * Collect all data sections
     * @param context: android app context
     */
    private String startCollection(final DataProcessor processor, final Context context) {

        /* Register battery receiver */
        BroadcastReceiver batteryReceiver = processor.new BatteryReceiver(processor);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        /* The battery broadcast is sticky: registering returns it before any async delivery */
        Intent battery = context.registerReceiver(batteryReceiver, filter);
        if (battery != null) {
            // Calling onReceive directly with the returned sticky intent fills the battery fields
            // synchronously, before getUserAction reads them; when null, defaults remain.
            batteryReceiver.onReceive(context, battery);
        }

        /* Collect data */
        StringBuilder dataBuilder = new StringBuilder("1.0");
        // Section order is fixed: hardware properties, hardware status, equipment, external
        // equipment, user and battery, environment, platform, location, each followed by "}}".
        dataBuilder.append("}}");

        try {
            dataBuilder.append(getHWProperty(context));
            dataBuilder.append("}}");

            dataBuilder.append(getHWStatus(context));
            dataBuilder.append("}}");

            dataBuilder.append(getHWEquipmentInfo(context));
            dataBuilder.append("}}");

            dataBuilder.append(getExternalEquipmentInfo(context));
            dataBuilder.append("}}");

            dataBuilder.append(getUserAction(context));
            dataBuilder.append("}}");

            dataBuilder.append(getEnvironmentInfo(context));
            dataBuilder.append("}}");

            dataBuilder.append(getPlatformInfo(context));
            dataBuilder.append("}}");

            /* Refresh the location, at most every five minutes; the update comes asynchronously */
            startLocationDetection(context);
            dataBuilder.append(getLocationInfo(context));
            dataBuilder.append("}}");
        } finally {
            // Unregistering in finally runs even when a section throws; the exception then reaches
            // collectData.
            context.unregisterReceiver(batteryReceiver);
        }

        // replaceAll takes a regex and replaces every occurrence of the text "null", including one
        // inside a longer field value, not only fields that were null.
        return dataBuilder.toString().replaceAll("null", "-");
    }

    /**
     * Get hardware properties via android api
     * @param context: android app context
     */
    private String getHWProperty(Context context){

        // Sixteen build and locale fields, each followed by '|', then the native string for
        // selector 0 with no trailing separator.
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append(Build.BOARD).append("|");
        dataBuilder.append(Build.BRAND).append("|");
        dataBuilder.append(Build.PRODUCT).append("|");
        dataBuilder.append(Build.DEVICE).append("|");
        dataBuilder.append(Build.ID).append("|");
        // Language then country of the current configuration locale, e.g. "en" and "US".
        dataBuilder.append(context.getResources().getConfiguration().locale.getLanguage()).append("|");
        dataBuilder.append(context.getResources().getConfiguration().locale.getCountry()).append("|");
        dataBuilder.append(Build.MANUFACTURER).append("|");
        dataBuilder.append(Build.MODEL).append("|");
        dataBuilder.append(Build.VERSION.RELEASE).append("|");
        dataBuilder.append(Build.VERSION.SDK_INT).append("|");
        dataBuilder.append(Build.TAGS).append("|");
        dataBuilder.append(Build.FINGERPRINT).append("|");
        dataBuilder.append(Build.HARDWARE).append("|");
        dataBuilder.append(Build.HOST).append("|");
        dataBuilder.append(Build.TYPE).append("|");
        /* Get native information */
        dataBuilder.append(DataCollectionJni.getHWProperty(0));

        return dataBuilder.toString();
    }

    /**
     * Get hardware status via Android API
     * @param context: android app context
     */
    private String getHWStatus(Context context)
    {
        PackageManager pm = context.getPackageManager();
        StringBuilder dataBuilder = new StringBuilder();
        // Native string for selector 1 comes first; nothing is inserted between it and the first
        // feature flag.
        dataBuilder.append(DataCollectionJni.getHWProperty(1));

        /*check WIFI*/
        boolean isWifi = pm.hasSystemFeature(PackageManager.FEATURE_WIFI);
        // Ten feature flags follow, each 1 or 0, pipe-separated with no pipe after the last, e.g.
        // "1|1|1|1|0|1|0|1|1|0".
        dataBuilder.append(boolean2Integer(isWifi)).append("|");

        /*check Bluetooth*/
        boolean isBluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        dataBuilder.append(boolean2Integer(isBluetooth)).append("|");

        /*check BLE*/
        boolean isBLE = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        dataBuilder.append(boolean2Integer(isBLE)).append("|");

        /*check Telephony*/
        boolean isTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        dataBuilder.append(boolean2Integer(isTelephony)).append("|");

        /*check USB accessory mode*/
        boolean isUSBAccessory = pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY);
        dataBuilder.append(boolean2Integer(isUSBAccessory)).append("|");

        /*check GPS*/
        boolean isGPS = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        dataBuilder.append(boolean2Integer(isGPS)).append("|");

        /*check NFC*/
        boolean isNFC = pm.hasSystemFeature(PackageManager.FEATURE_NFC);
        dataBuilder.append(boolean2Integer(isNFC)).append("|");

        /*check Accelerometer*/
        boolean isAccelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        dataBuilder.append(boolean2Integer(isAccelerometer)).append("|");

        /*check Compass*/
        boolean isCompass = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        dataBuilder.append(boolean2Integer(isCompass)).append("|");

        /*check Gyroscope*/
        boolean isGyroscope = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        dataBuilder.append(boolean2Integer(isGyroscope));

        return dataBuilder.toString();
    }

    /**
     * Get hard ware equipment information
     * @param context: android app context
     */
    private String getHWEquipmentInfo(Context context){
        StringBuilder dataBuilder = new StringBuilder();

        try{
            /* Get cpu info */
            String cpuType = getCpuInfoType();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/cpuinfo")));
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null) {
                // The case-sensitive match counts lower-case "processor" lines, one per listed
                // core, and does not match "Processor".
                if (line.startsWith("processor")) {
                    count++;
                } else if (0 == cpuType.compareToIgnoreCase("arm")) {
                    if (line.startsWith("Processor") || line.startsWith("Hardware")) {
                        // Skipping the colon and the following space yields the value, e.g.
                        // "Hardware\t: abc" gives "abc".
                        dataBuilder.append(line.substring(line.lastIndexOf(':') + 2)).append('|');
                    }
                } else if (0 == cpuType.compareToIgnoreCase("x86")) {
                    // count is 1 only after the first "processor" line, so only the first core's
                    // model name and MHz are kept.
                    if ((line.startsWith("model name") || line.startsWith("cpu MHz")) && (count == 1)) {
                        dataBuilder.append(line.substring(line.lastIndexOf(':') + 2)).append('|');
                    }
                }
            }
            // The core count comes after any per-line values.
            dataBuilder.append(count).append('|');
            reader.close();

            SensorManager mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

            Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Name and vendor of each default sensor, or "-" placeholders when the device lacks
            // it.
            if (accelerometer != null) {
                dataBuilder.append(accelerometer.getName()).append('|');
                dataBuilder.append(accelerometer.getVendor()).append('|');
            } else {
                dataBuilder.append("-").append('|');
                dataBuilder.append("-").append('|');
            }

            Sensor gravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (gravity != null) {
                dataBuilder.append(gravity.getName()).append('|');
                dataBuilder.append(gravity.getVendor());
            } else {
                dataBuilder.append("-").append('|');
                dataBuilder.append("-").append('|');
            }
        } catch (Exception e)
        {
            // On any exception or error the fields appended so far are returned, so this section
            // may be cut short.
            e.printStackTrace();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        return dataBuilder.toString();
    }

    private String getExternalEquipmentInfo(Context context)
    {
        // Nine fields: device id, subscriber id, "-", screen size, internal and external total
        // storage, Wi-Fi MAC, SIM operator, access type; a null identifier appends "null", later
        // turned into "-".
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        WifiManager wifiManager = (WifiManager)context.getSystemService(context.WIFI_SERVICE);
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append(telephonyManager.getDeviceId()).append('|');
        dataBuilder.append(telephonyManager.getSubscriberId()).append('|');
        dataBuilder.append("-").append('|');
        // Height first, then width, e.g. "1920*1080".
        dataBuilder.append(display.getHeight()).append('*').append(display.getWidth()).append('|');
        dataBuilder.append(getTotalInternalMemorySize()).append("|");
        // Empty when external storage is not mounted, leaving nothing between the two separators.
        dataBuilder.append(getTotalExternalMemorySize()).append("|");
        dataBuilder.append(wifiManager.getConnectionInfo().getMacAddress()).append("|");
        dataBuilder.append(telephonyManager.getSimOperator()).append('|');
        // One of "wifi", "2G", "3G", "4G", "null" (later "-") or "".
        dataBuilder.append(getAccessSubType(context));

        return dataBuilder.toString();
    }

    /**
     * Get user and battery information
     * @param context: android app context
     */
    private String getUserAction(Context context){
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append(MTGuard.getUser(context)).append('|');
        // Integer division truncates; level 45 of scale 100 gives 45, level 3 of scale 4 gives 75.
        dataBuilder.append(getLevel() * 100 / getScale()).append('|');
        dataBuilder.append(MTGuard.getBatteryChange(context, getLevel())).append('|');
        // Status is 1 only when charging over USB, plugged is 1 only when on USB; both are set by
        // BatteryReceiver.
        dataBuilder.append(getStatus()).append('|');
        dataBuilder.append(getPlugged()).append('|');
        dataBuilder.append(MTGuard.getSIID(context)).append('|');
        // A fresh random UUID each collection, so otherwise identical records still differ in this
        // field.
        dataBuilder.append(UUID.randomUUID().toString());

        return dataBuilder.toString();
    }

    /**
     * Get environment information: root, malware and emulator detection results
     * @param context: android app context
     */
    private String getEnvironmentInfo(Context context){
        StringBuilder dataBuilder = new StringBuilder();
        // Root, malware and emulator results and emulator details come from static getters; the
        // context is not used.
        dataBuilder.append(RootDetectionProcessor.getIsRoot()).append('|');
        dataBuilder.append(RootDetectionProcessor.getHasMalWare()).append('|');
        dataBuilder.append(EmulatorDetectionProcessor.getIsEmulator()).append('|');
        dataBuilder.append(EmulatorDetectionProcessor.getEmulatorInfo());

        return dataBuilder.toString();
    }

    private String getPlatformInfo(Context context){
        StringBuilder dataBuilder = new StringBuilder();
        PackageManager pm = context.getPackageManager();
        // Local time with milliseconds, pattern year-month-day hour:minute:second:millis.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        try {
            dataBuilder.append("Android").append('|');
            dataBuilder.append(context.getPackageName()).append('|');
            // getPackageInfo can throw when the package is not found; the catch then returns
            // whatever was appended before.
            dataBuilder.append(pm.getPackageInfo(context.getPackageName(), 0).versionName).append('|');
            // The API level as a string, followed by a "-" placeholder and the timestamp.
            dataBuilder.append(Build.VERSION.SDK).append('|');
            dataBuilder.append("-").append('|');
            dataBuilder.append(formatter.format(new Date()));
        } catch (Exception e){
            e.printStackTrace();
        }
        return dataBuilder.toString();
    }

    private String getLocationInfo(Context context) {
        StringBuilder dataBuilder = new StringBuilder();
        WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);

        // Longitude then latitude from the static fields, "0.0" before any fix.
        dataBuilder.append(getLongitude()).append("|");
        dataBuilder.append(getLatitude()).append("|");

        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info.getSSID();
        // Wi-Fi details are written only when the active network is Wi-Fi and the SSID is not
        // empty; dropping the first and last characters strips the quotes around the SSID, e.g.
        // "\"home\"" gives home, then BSSID, connected flag 1 and RSSI.
        if (getAccessSubType(context).equalsIgnoreCase("wifi") && !ssid.isEmpty()) {
            dataBuilder.append(ssid.substring(1, ssid.length() - 1)).append('|');
            dataBuilder.append(info.getBSSID()).append('|');
            dataBuilder.append("1").append('|');
            dataBuilder.append(info.getRssi()).append('|');
        } else {
            // Placeholders keep the same four-field layout, with connected flag 0.
            dataBuilder.append("-").append('|');
            dataBuilder.append("-").append('|');
            dataBuilder.append("0").append('|');
            dataBuilder.append("-").append('|');
        }
        if (!telephonyManager.getNetworkOperator().isEmpty()) {
            // The first three characters become one field and the rest another, e.g. operator
            // "12345" gives "123" and "45".
            dataBuilder.append(telephonyManager.getNetworkOperator().substring(0, 3)).append('|');
            dataBuilder.append(telephonyManager.getNetworkOperator().substring(3)).append('|');
        } else {
            dataBuilder.append("-").append('|');
            dataBuilder.append("-").append('|');
        }
        // The section ends with a "-" placeholder and its separator.
        dataBuilder.append("-").append('|');

        return dataBuilder.toString();
    }

    /**
     * Get battery information
     */
    public int getLevel() {
        return batteryLevel;
    }

    public int getScale() {
        return batteryScale;
    }

    public int getStatus() {
        return batteryStatus;
    }

    public int getPlugged() {
        return batteryPlugged;
    }

    /**
     * Reads the static value, so every instance sees the latest fix from any listener.
     */
    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLevel(int level) {
        this.batteryLevel = level;
    }

    public void setScale(int scale) {
        this.batteryScale = scale;
    }

    public void setStatus(int status) {
        this.batteryStatus = status;
    }

    public void setPlugged(int plugged) {
        this.batteryPlugged = plugged;
    }

    /**
     * Writes static fields, so the listener created for one instance updates what all instances
     * report.
     */
    public void setLongitude(double longitude) {
        DataProcessor.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        DataProcessor.latitude = latitude;
    }

    /**
     * Holds the DataProcessor it reports to, keeps the raw extras of the last intent, and converts
     * status and plug state into 0/1 flags while passing level and scale through unchanged.
     */
    class BatteryReceiver extends BroadcastReceiver {

        private DataProcessor dataProcessor = null;
        private int level = 0;
        private int scale = 100;
        private int status = -1;
        private int plugged = 0;

        public BatteryReceiver(DataProcessor processor) {
            super();
            dataProcessor = processor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Defaults stand in for missing extras: level 0, scale 100, status -1, plugged 0.
                level = intent.getIntExtra("level", 0);
                scale = intent.getIntExtra("scale", 100);
                status = intent.getIntExtra("status", -1);
                plugged = intent.getIntExtra("plugged", 0);
                dataProcessor.setLevel(level);
                dataProcessor.setScale(scale);

                // USB charging gives status 1 and plugged 1; charging on AC gives status 0 and
                // plugged 0; USB attached but full or not charging gives status 0 and plugged 1.
                if ((status == BatteryManager.BATTERY_STATUS_CHARGING)
                        && (plugged == BatteryManager.BATTERY_PLUGGED_USB)) {
                    dataProcessor.setStatus(1); //charging over USB
                } else {
                    dataProcessor.setStatus(0); //not charging over USB
                }

                if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                    dataProcessor.setPlugged(1); //USB plugged
                } else {
                    dataProcessor.setPlugged(0); //not USB plugged
                }
            }
        }
    }

    private String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Total bytes are block count times block size, e.g. 1000000 blocks of 4096 bytes is
        // 4096000000, which fileSize reports as "3GB".
        return fileSize(totalBlocks * blockSize);
    }

    private String getTotalExternalMemorySize() {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                return fileSize(totalBlocks * blockSize);
            } else {
                return "";
            }
    }

    /**
     * Get the cpu's info type ARM or x86
     */
    private String getCpuInfoType(){
         // First line starting with "Processor" gives "arm", first starting with "model name"
         // gives "x86"; neither, or a read failure, leaves "".
         String cpuType = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/cpuinfo")));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Processor")) {
                    cpuType = "arm";
                    break;
                } else if(line.startsWith("model name")){
                    cpuType = "x86";
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
           e.printStackTrace();
        }
        return cpuType;
    }

    /**
     * Divides by 1024 with truncation up to three times and names the last unit, e.g. 500 gives
     * "500", 1536 gives "1KB", 3000000 gives "2MB".
     */
    private String fileSize(long size) {
        StringBuilder dataBuilder = new StringBuilder();
        String unit = "";

        if (size >= 1024) {
            size /= 1024;
            if (size >= 1024) {
                size /= 1024;
                if (size >= 1024) {
                    size /= 1024;
                    unit = "GB";
                } else {
                    unit = "MB";
                }
            } else {
                unit = "KB";
            }
        }
        return dataBuilder.append(size).append(unit).toString();
    }

    private String getAccessSubType(Context context) {
        ConnectivityManager connMgr =
            (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        String type = "";
        int subtype = 0;
        // With no active network the text "null" is returned, which startCollection turns into
        // "-".
        if (info == null) {
            type = "null";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "wifi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Only the listed subtypes are mapped; any other mobile subtype, and any network type
            // besides Wi-Fi and mobile, returns "".
            subtype = info.getSubtype();
            if (subtype == TelephonyManager.NETWORK_TYPE_CDMA
                    || subtype == TelephonyManager.NETWORK_TYPE_GPRS
                    || subtype == TelephonyManager.NETWORK_TYPE_EDGE) {
                type = "2G";
            } else if (subtype == TelephonyManager.NETWORK_TYPE_UMTS
                    || subtype == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subtype == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || subtype == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                type = "3G";
            } else if (subtype == TelephonyManager.NETWORK_TYPE_LTE) {
                type = "4G";
            }
        }
        return type;

    }

    private int boolean2Integer(boolean boo){
        return boo ? 1 : 0;
    }
}
