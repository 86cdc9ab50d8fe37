/*
 * Builds device identity strings from the Wi-Fi MAC address, IMEI and Android ID, checks them
 * against configurable prefix filters, stores and reads a two-line license file under external
 * storage, and dumps camera preview frames as BMP files. The MAC and IMEI readers fall back to
 * values cached in PrefsStore when the live read is empty, and they refresh that cache on every
 * successful read. The cached values mean later calls still get an identity when the radio or
 * permission is unavailable. The filters and license path are static fields that the setters fill
 * in and isDeviceAllowed and loadLicenseFromPath read later. Frame saving picks a BMP header
 * template from raw resources by preview size and hands it to a FrameWriter that chooses the file
 * name.
 */
package com.quatevia.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.decodelibrary.R;
import com.quatevia.barcode.camera.DecodeLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Device key, license file and preview frame utilities for the decoder.
 */
public class KeySlot {
    public static final String TAG = "f";


    /**
     * Gets device key.
     *
     * @param context current activity context
     * @return device key
     */
    public static String getDeviceKey(Context context) throws UnsupportedEncodingException {
        // The MAC comes back with its colons stripped, so a MAC of 17 characters contributes 12,
        // and the IMEI is appended directly after it.
        String idA = readMacAddress(context).replace(":", "");
        String idB = getImei(context);
        String sum = idA + idB;
        // Padding only lengthens the key: 12 MAC characters plus a 15-digit IMEI give 27, so five
        // '0' characters are appended to reach 32. A sum already longer than 32 is returned
        // untruncated.
        int len = sum.length();
        if (len < 32)//complete key size to 32
        {
            for (int i = 0; i < 32 - len; i++) {
                sum += "0";
            }
        }
        return sum;
    }



    /**
     * Concatenates the raw MAC (colons kept), the IMEI and the Android ID, skipping any that are
     * null. It hashes them with UUID.nameUUIDFromBytes, which yields an MD5-based UUID, and drops
     * the dashes, giving 32 hex characters. The same inputs always give the same result.
     */
    public  static  String getDeviceUuid(Context context) throws  UnsupportedEncodingException {
        //md5(mac+imei+androidid)
        String macAddress = readMacAddress(context);
        String imei = getImei(context);
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        StringBuilder builder = new StringBuilder();
        if (macAddress != null) {
            builder.append(macAddress);
        }
        if (imei != null) {
            builder.append(imei);
        }
        if (androidId != null) {
            builder.append(androidId);
        }

        byte[] bytes = builder.toString().getBytes("utf-8");
        UUID u = UUID.nameUUIDFromBytes(bytes);
        return u.toString().replace("-", "");
    }


    /**
     * String.format renders any null part as the text "null", so the result always has three
     * comma-separated fields.
     */
    static String getDeviceInfoString(Context context) {
        String macAddress = readMacAddress(context);
        String imei = getImei(context);
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return String.format("%s,%s,%s", macAddress, imei, androidId);
    }

    /**
     * Reads mac address, falling back to the locally stored one when it cannot be read.
     *
     * @return mac address
     */
    public static String readMacAddress(Context context) {
        String prefsMac = PrefsStore.getString(context, "mac", "");
        int attemptCount = 0;
        String macAddress = null;
        do {
            attemptCount++;
            String tempMac = getWifiMacAddress(context);

            if (!TextUtils.isEmpty(prefsMac) && TextUtils.isEmpty(tempMac)) {
                macAddress = prefsMac;
            } else {
                macAddress = tempMac;
            }

            if (TextUtils.isEmpty(macAddress)) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ie) {

                }
            } else {
                // store it
                PrefsStore.put(context, "mac", macAddress);
            }
        }
        while (TextUtils.isEmpty(macAddress) && attemptCount <= 5);

        return macAddress;
    }


    /**
     * The IMEI is only requested when PhonePermissionChecker reports the phone permission. Any
     * exception is logged and treated as an empty result, so the cached value is used instead.
     */
    private static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PhonePermissionChecker phonePermissionChecker = new PhonePermissionChecker(context);
        String imei = null;
        try {
            if (phonePermissionChecker.hasPhonePermission()) {
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            Log.e(TAG, "get IMEI failed.", e);
        }

        if (TextUtils.isEmpty(imei)) {
            imei = PrefsStore.getString(context, "imei", "");
        } else {
            PrefsStore.put(context, "imei", imei);
        }
        return imei;
    }

    /**
     * Unlike getDeviceInfoString, this reads the MAC directly with no cached fallback or retries.
     * StringBuffer appends a null MAC as "null", and the fixed "2.0" is always the third field.
     */
    static String getDeviceInfoSummary(Context context) {
        String mac = getWifiMacAddress(context);
        String imei = getImei(context);
        StringBuffer sb = new StringBuffer();
        sb.append(mac);
        sb.append("|");
        sb.append(imei);
        sb.append("|");
        sb.append("2.0");
        return sb.toString();
    }


    /**
     * The two "all" modes write a new file named with the current milliseconds for each frame. The
     * two "last" modes overwrite temp.bmp each time. Any mode not named in the cases writes
     * nothing.
     */
    public static void saveFrameBmp(Context context, byte[] imageData, int width, int height, SaveMode saveType) {

        switch (saveType) {
            case SAVEPREVIEWALLBMP:
            case SAVEDECODESUCCESSALLBMP:
                writeBmpFile(context, imageData, width, height, new FrameWriter() {
                    @Override
                    public void writeFrame(byte[] yuvData, int width, int height, long timePoint, String outputPath,
                                           byte[] headData) throws FileNotFoundException, IOException {
                        FileOutputStream outStream = new FileOutputStream(String.format("%s/barcode_frame_%d.bmp",
                                outputPath, timePoint));
                        try {
                            outStream.write(headData);
                            // Only the first width*height bytes are written, which in NV21 is the
                            // luminance plane. For 640x480 that is 307200 bytes following the
                            // header template.
                            outStream.write(yuvData, 0, width * height);
                            outStream.flush();
                        } finally {
                            outStream.close();
                        }
                    }
                });
                break;
            case SAVEPREVIEWLASTBMP:
            case SAVEDECODESUCCESSLASTBMP:
                writeBmpFile(context, imageData, width, height, new FrameWriter() {
                    @Override
                    public void writeFrame(byte[] yuvData, int width, int height, long timePoint, String outputPath,
                                           byte[] headData) throws FileNotFoundException, IOException {
                        FileOutputStream outStream = new FileOutputStream(String.format("%s/temp.bmp", outputPath));
                        try {
                            outStream.write(headData);
                            outStream.write(yuvData, 0, width * height);
                            outStream.flush();
                        } finally {
                            outStream.close();
                        }
                    }
                });

                break;
        }

    }

    /**
     * The output directory is created on demand under decodeEngine/Images. A header template
     * exists only for 1280x800, 640x480 and 1280x720 frames; any other size is logged and no file
     * is written. IO failures from reading the template or writing the frame are logged and
     * swallowed, so the caller never sees an exception.
     */
    private static void writeBmpFile(Context context, byte[] imageData, int width, int height, FrameWriter writer) {
        long timePoint = System.currentTimeMillis();
        new YuvImage(imageData, ImageFormat.NV21, width, height, null);
        try {
            File dir = ensureImagesDir();
            if (dir == null || TextUtils.isEmpty(dir.getAbsolutePath())) {
                return;
            }

            int rawResId = -1;
            if (width == 1280 && height == 800) {
                rawResId = R.raw.bh_1280_800;
            } else if (width == 640 && height == 480) {
                rawResId = R.raw.bh_640_480;
            } else if (width == 1280 && height == 720) {
                rawResId = R.raw.bh_1280_720;
            } else {
                DecodeLog.debug(TAG, String.format("savePreviewData - Unknown preview size[%d,%d]", width, height));
            }

            if (rawResId != -1) {
                InputStream is = context.getResources().openRawResource(rawResId);
                // readFully returns null on a read error, and the writer is skipped in that case.
                byte[] bmpHead = readFully(is);
                is.close();
                if (bmpHead != null) {
                    if (writer != null) {
                        writer.writeFrame(imageData, width, height, timePoint, dir.getAbsolutePath(), bmpHead);
                    }
                }
                DecodeLog.debug(TAG, "save preview bmp data successfully");
            } else {
                DecodeLog.debug(TAG, String.format("No bmp head template found for preview data[%dX%d]",
                        width, height));
            }
            // The elapsed time includes directory creation, template loading and the write itself.
            long time = System.currentTimeMillis() - timePoint;
            DecodeLog.debug(TAG, String.format("It takes %d milliseconds to save barcode.", time));
        } catch (FileNotFoundException e) {
            DecodeLog.error(TAG, "savePreviewData failed due to file not found.", e);
        } catch (IOException e) {
            DecodeLog.error(TAG, "savePreviewData failed due to unknown IO exception", e);
        }
    }

    /**
     * Returns true only when this call switched Wi-Fi on. The caller uses that to turn the radio
     * back off without disturbing a radio the user already had enabled or enabling.
     */
    private static boolean enableWifi(WifiManager wm) {
        boolean enable = false;
        int state = wm.getWifiState();
        switch (state) {
            case WifiManager.WIFI_STATE_ENABLED:
            case WifiManager.WIFI_STATE_ENABLING:
                break;
            default:
                enable = true;
                wm.setWifiEnabled(true);
                break;
        }
        return enable;
    }

    private static void disableWifi(WifiManager wm) {
        wm.setWifiEnabled(false);
        return;
    }

    /**
     * Gets the wifi mac address, temporarily enabling wifi if needed.
     *
     * @param context current activity context
     * @return mac address.
     */
    private static String getWifiMacAddress(Context context) {

        String macAddress = null;
        try {
            WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            macAddress = wManager.getConnectionInfo().getMacAddress();

            if (TextUtils.isEmpty(macAddress)) {
                boolean state = enableWifi(wManager);
                macAddress = wManager.getConnectionInfo().getMacAddress();
                if (state) {
                    disableWifi(wManager);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get wifi mac address failed.", e);
        }

        return macAddress;
    }

    /**
     * Joins the trimmed, non-empty prefixes with '|'. For example, ("00:11", " AA:BB ", "")
     * becomes "00:11|AA:BB". An empty argument list, or one where every entry is empty, leaves the
     * previous filter in place.
     */
    public static void setMacFilter(String... filter) {
        if (filter.length < 1) return;

        StringBuffer sb = new StringBuffer();

        for (String macPrefix : filter) {
            if (!TextUtils.isEmpty(macPrefix)) {
                sb.append(macPrefix.trim());
                sb.append("|");
            }
        }

        if (sb.toString().length() < 1) return;

        // The trailing '|' is removed so the alternation has no empty branch, which would
        // otherwise match every address.
        KeySlot.macFilter = sb.deleteCharAt(sb.toString().length() - 1).toString();
    }

    /**
     * Builds the IMEI prefix alternation the same way as setMacFilter, with the same rules for
     * empty input.
     */
    public static void setImeiFilter(String... filter) {
        if (filter.length < 1) return;

        StringBuffer sb = new StringBuffer();
        for (String imeiPrefix : filter) {
            if (!TextUtils.isEmpty(imeiPrefix)) {
                sb.append(imeiPrefix.trim());
                sb.append("|");
            }
        }
        if (sb.toString().length() < 1) return;

        KeySlot.imeiFilter = sb.deleteCharAt(sb.toString().length() - 1).toString();
    }


    public static void setLicensePath(String path) {
        KeySlot.licensePath = path;
    }

    /**
     * Each filter is checked only when it is non-empty. The value must start with one of the
     * prefixes, since String.matches needs the whole string to fit "(prefixes)" followed by
     * anything. The prefixes are used as regular expression text, so metacharacters in them act as
     * patterns.
     */
    public static boolean isDeviceAllowed(Context context) {
        if (!TextUtils.isEmpty(macFilter)) {
            String mac = readMacAddress(context);
            if (!mac.matches("(" + macFilter + ")[\\s\\S]*")) {
                Log.e(TAG, "mac address is illegal:" + mac);
                return false;
            }
        }

        if (!TextUtils.isEmpty(imeiFilter)) {
            String imei = getImei(context);
            if (!imei.matches("(" + imeiFilter + ")[\\s\\S]*")) {
                Log.e(TAG, "imei address is illegal:" + imei);
                return false;
            }
        }
        return true;
    }

    /**
     * An empty filter string means no restriction on that identifier.
     */
    private static String imeiFilter = "";
    private static String macFilter = "";
    /**
     * Set through setLicensePath; loadLicenseFromPath returns false while it is empty.
     */
    private static String licensePath = "";

    /**
     * Every file this class writes lives under external storage at decodeEngine, including the
     * license file and the Images subfolder.
     */
    private static String getEngineDirPath() {
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
        String enginePath = String.format("%s/decodeEngine", externalStoragePath);
        return enginePath;
    }

    private static String getImagesDirPath() {
        return String.format("%s/Images", getEngineDirPath());
    }


    /**
     * Uses mkdir, so only the last path level is created. The result of mkdir is not checked; a
     * failure shows up later as a FileNotFoundException when the license is written.
     */
    private static File ensureEngineDir() {
        String path = getEngineDirPath();
        File engineDir = new File(path);
        if (!engineDir.exists()) {
            engineDir.mkdir();
        }

        return engineDir;
    }

    private static File ensureImagesDir() {
        String path = getImagesDirPath();
        File imageDir = new File(path);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        return imageDir;
    }

    public static String getLicenseFilePath() {
        String externalStoragePath = getEngineDirPath();
        String licensePath = String.format("%s/lic.data", externalStoragePath);
        return licensePath;
    }

    /**
     * The license format is two lines: the activation code first, then the signature. readLine
     * gives null for a missing line, so a one-line file passes a null signature to the callback. A
     * null callback returns false even when the file was read.
     */
    static boolean loadLicenseFile(Context context, LicenseCallback callback) {
        String licensePath = getLicenseFilePath();
        File file = new File(licensePath);
        File licenseFile = file;
        if (licenseFile.exists()) {
            BufferedReader reader = null;
            //read
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile.getAbsolutePath()),
                        Charset.forName("UTF-8")));
                String activateCode = reader.readLine();
                String digitSignature = reader.readLine();
                if (callback == null) {
                    return false;
                }
                Log.i(TAG, "Load license file");
                callback.onLicenseLoaded(activateCode, digitSignature);
                return true;
            } catch (FileNotFoundException e) {
                Log.e(TAG, String.format("File[%s] is not found", licenseFile.getAbsolutePath()), e);
                return false;
            } catch (IOException ie) {
                Log.e(TAG, String.format("Read file[%s] encountered IO error", licenseFile.getAbsolutePath()), ie);
                return false;

            }
        }
        Log.w(TAG, String.format("File[%s] is not found", licenseFile.getAbsolutePath()));
        return false;
    }

    /**
     * Reads the same two-line format as loadLicenseFile, but from the path given to
     * setLicensePath. It returns false when no path is set, the file is absent, the callback is
     * null or reading fails.
     */
    static boolean loadLicenseFromPath(Context context, LicenseCallback callback) {
        if (TextUtils.isEmpty(KeySlot.licensePath)) {
            return false;
        }
        File licenseFile = new File(KeySlot.licensePath);
        if (!licenseFile.exists()) {
            Log.w(TAG, String.format("File[%s] is not found", KeySlot.licensePath));
            return false;
        }

        BufferedReader reader = null;
        //read
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile.getAbsolutePath()),
                    Charset.forName("UTF-8")));
            String activateCode = reader.readLine();
            String digitSignature = reader.readLine();
            if (callback == null) {
                return false;
            }
            callback.onLicenseLoaded(activateCode, digitSignature);
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, String.format("File[%s] is not found", licenseFile.getAbsolutePath()), e);
            return false;
        } catch (IOException ie) {
            Log.e(TAG, String.format("Read file[%s] encountered IO error", licenseFile.getAbsolutePath()), ie);
            return false;
        }
    }

    /**
     * Creates the engine directory first, because FileOutputStream cannot create a missing parent
     * folder. Any existing license is deleted and replaced with the two lines that loadLicenseFile
     * reads back. It returns false on any IO failure.
     */
    public static boolean writeLicense(Context context, String activateCode, String digitSignature) {
        //make sure engine directory exists.
        ensureEngineDir();
        String licenseFilePath = getLicenseFilePath();
        File file = new File(licenseFilePath);
        if (file.exists()) {
            Log.w(TAG, String.format("File[%s] exists when writing license file", file.getAbsolutePath()));
            file.delete();
        }
        BufferedWriter writer = null;

        //write
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath()),
                    Charset.forName("UTF-8")));
            writer.write(activateCode);
            writer.newLine();
            writer.write(digitSignature);
            writer.newLine();
            writer.flush();
            writer.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, String.format("writeLicenseInfo-File[%s] is not found", file.getAbsolutePath()), e);
            return false;
        } catch (IOException ie) {
            Log.e(TAG, String.format("writeLicenseInfo- Write file[%s] encountered IO error", file.getAbsolutePath()), ie);
            return false;
        }
    }


    public interface LicenseCallback {
        void onLicenseLoaded(String activateCode, String digitSignature);
    }

    /**
     * Copies the stream in 2048-byte chunks until read returns -1. It returns null instead of a
     * partial array if any read fails, so callers must check for null.
     */
    static byte[] readFully(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int len = 0;
        byte[] buffer = new byte[2048];
        try {
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "inputStreamToBuffer failed.", e);
            return null;
        }
        return outputStream.toByteArray();
    }

    /**
     * Receives the frame, its size, the capture timestamp, the output directory and the BMP header
     * bytes. Each implementation decides the file name and how much of the frame follows the
     * header.
     */
    interface FrameWriter {
        void writeFrame(byte[] yuvData, int width, int height, long timePoint,
                        String outputPath, byte[] headData) throws FileNotFoundException, IOException;
    }
}
