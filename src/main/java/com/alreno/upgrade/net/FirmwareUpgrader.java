/*
 * Talks HTTP to one device at a fixed IP, reading its firmware version and uploading new app
 * firmware; every request carries the same Basic authorization header. getFirmwareVersion fetches
 * the status page through getStatusWebContent and extracts the version with filterVersionText,
 * while upgradeApp posts the firmware file as a multipart form. upgradeApp reads that file from
 * the app's external files directory, so copyFirmwareFiles2ExternalCard must have copied it there
 * from the assets first. Network and parse failures surface as UpgradeException with the matching
 * code, and all requests block, so callers run them off the main thread.
 */
package com.alreno.upgrade.net;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.alreno.upgrade.R;
import com.alreno.upgrade.exception.UpgradeException;
import com.alreno.upgrade.pojo.DeviceFirmwareVersion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class FirmwareUpgrader {

    private static final String TAG = FirmwareUpgrader.class.getSimpleName();
    private static final String URL_GET_FIRMWARE_VERSION = "http://%s/status_cn.html";
    private static final String URL_UPGRADE = "http://%s/data_success.html";

    private String ip;
    private Context context;

    public FirmwareUpgrader(Context context, final String ip) {
        this.context = context;
        this.ip = ip;
    }

    /**
     * Only the app version is filled in; any UpgradeException from the fetch or the parse
     * propagates unchanged.
     */
    public DeviceFirmwareVersion getFirmwareVersion() throws UpgradeException {
        String webContent = getStatusWebContent();
        String versionText = filterVersionText(webContent);
        Log.d(TAG, String.format("getFirmwareVersion: ip-%s versionText-%s", ip, versionText));
        DeviceFirmwareVersion firmwareVersion = new DeviceFirmwareVersion();
        firmwareVersion.setAppVersion(versionText);
        return firmwareVersion;
    }

    public void upgradeApp() throws UpgradeException {
        // The file name comes from the file_app string resource and resolves inside the firmware
        // directory under external files.
        File localSoftwareFile = getLocalSoftwareFile(context, context.getString(R.string.file_app));
        // The form carries a CMD field and the firmware under the field name files, sent as
        // application/octet-stream with the file's own name.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("CMD", "SW_UPLOAD")
                .addFormDataPart("files", localSoftwareFile.getName(),
                        RequestBody.create(localSoftwareFile, MediaType.parse("application/octet-stream")))
                .build();
        String url = String.format(URL_UPGRADE, StringUtils.trimToEmpty(ip));
        Request request = new Request.Builder()
                .headers(setupHeaders())
                .url(url)
                .post(requestBody)
                .build();
        // Sets explicit connect, write and read timeouts of 20, 30 and 40 seconds, whereas the
        // status request uses the client defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .build();
        final String responseText;
        try (Response response = client.newCall(request).execute()) {
            Log.d(TAG, String.format("upgradeSoftware: url-%s code-%s", url, response.code()));
            // A status other than 200 is thrown inside the try, so it is caught below. Like I/O
            // failures, it is reported as ERROR_UPGRADE_SOFTWARE_COMMUNICATION, with a message
            // such as http error code-500.
            if (response.code() == 200) {
                responseText = response.body().string();
            } else {
                throw new Exception(String.format("http error code-%s", response.code()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new UpgradeException(
                    UpgradeException.ERROR_UPGRADE_SOFTWARE_COMMUNICATION,
                    e.getMessage());
        }
        // A 200 response counts as success whenever its body is not blank; the body's content is
        // not examined.
        if (StringUtils.isBlank(responseText)) {
            throw new UpgradeException(
                    UpgradeException.ERROR_UPGRADE_SOFTWARE_RESPONSE_EMPTY,
                    "ERROR_UPGRADE_SOFTWARE_RESPONSE_EMPTY");
        }
    }

    /**
     * Follows the same pattern as the upload. A non-200 status or an I/O error gives
     * ERROR_GET_VERSION_COMMUNICATION, a blank body gives ERROR_GET_VERSION_RESPONSE_EMPTY, and
     * otherwise the whole page is returned.
     */
    private String getStatusWebContent() throws UpgradeException {
        String url = String.format(URL_GET_FIRMWARE_VERSION, StringUtils.trimToEmpty(ip));
        Request request = new Request.Builder()
                .headers(setupHeaders())
                .url(url)
                .get()
                .build();
        OkHttpClient client = new OkHttpClient.Builder().build();
        final String responseText;
        try (Response response = client.newCall(request).execute()) {
            Log.d(TAG, String.format("getFirmwareVersion: url-%s code-%s", url, response.code()));
            if (response.code() == 200) {
                responseText = response.body().string();
            } else {
                throw new Exception(String.format("http error code-%s", response.code()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new UpgradeException(
                    UpgradeException.ERROR_GET_VERSION_COMMUNICATION,
                    e.getMessage());
        }
        if (StringUtils.isBlank(responseText)) {
            throw new UpgradeException(
                    UpgradeException.ERROR_GET_VERSION_RESPONSE_EMPTY,
                    "ERROR_GET_VERSION_RESPONSE_EMPTY");
        }
        return responseText;
    }

    // Extracts the value of the "cover_ver" script variable from the status page
    private String filterVersionText(String webContent) throws UpgradeException {
        String filterText = null;
        // The pattern needs whitespace between var and cover_ver and before the equals sign, and
        // it matches case-insensitively. Group 3 is greedy and takes everything after the equals
        // sign up to the last semicolon on that line.
        final Pattern pattern = Pattern.compile("var(\\s+)cover_ver(\\s+)=(.*);", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(webContent);
        // For example, var cover_ver = "V1.2"; gives group 3 as  "V1.2", which is trimmed and then
        // unwrapped to V1.2. unwrap removes a quote only when it sits at both ends, and single
        // quotes are handled the same way.
        if (matcher.find()) {
            filterText = matcher.group(3);
            filterText = StringUtils.trimToEmpty(filterText);
            filterText = StringUtils.unwrap(filterText, '"');
            filterText = StringUtils.unwrap(filterText, '\'');
            filterText = StringUtils.trimToEmpty(filterText);
        }
        // Covers both a missing match and an empty value such as var cover_ver = "";, and either
        // way the exception has a null message.
        if (StringUtils.isBlank(filterText)) {
            throw new UpgradeException(UpgradeException.ERROR_GET_VERSION_PARSE_HTML);
        }
        return filterText;
    }

    /**
     * The Basic header is built from fixed credentials and Base64-encoded with NO_WRAP so no line
     * break ends up in the header value.
     */
    private Headers setupHeaders() {
        return new Headers.Builder()
                .add("Authorization", "Basic " + Base64.encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .build();
    }

    /**
     * Copies the firmware asset to external storage only when the existing copy is missing or
     * differs in size, and returns whether a matching copy is in place afterwards.
     */
    public static boolean copyFirmwareFiles2ExternalCard(Context context) {
        boolean isFileReady = isFirmwareFileReady(context, context.getString(R.string.file_app));
        if (!isFileReady) {
            isFileReady = copyFirmwareFile2ExternalCard(context, context.getString(R.string.file_app));
        }
        return isFileReady;
    }

    /**
     * The local copy counts as ready when its length equals the byte count that available()
     * reports on the asset stream; a missing file or an I/O error gives false.
     */
    private static boolean isFirmwareFileReady(Context context, String name) {
        name = StringUtils.trimToEmpty(name);
        File localSoftwareFile = getLocalSoftwareFile(context, name);
        if (!localSoftwareFile.exists()) {
            return false;
        }
        InputStream inputStream = null;
        boolean fileReady = false;
        try {
            inputStream = context.getAssets().open(name);
            Log.d(TAG, String.format("localSoftwareFile.length()-%s, inputStream.available()-%s", localSoftwareFile.length(), inputStream.available()));
            if (localSoftwareFile.length() == inputStream.available()) {
                fileReady = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return fileReady;
    }

    /**
     * Deletes any old copy, or creates the firmware directory when there is none, then copies the
     * asset in 4096-byte chunks to a temp file named <name>.<millis>. The temp file is renamed
     * onto the final path only after the copy loop finishes. A failed rename deletes the temp
     * file, and any exception leaves the result false.
     */
    private static boolean copyFirmwareFile2ExternalCard(Context context, String name) {
        name = StringUtils.trimToEmpty(name);
        File localSoftwareFile = getLocalSoftwareFile(context, name);
        if (localSoftwareFile.exists()) {
            localSoftwareFile.delete();
        } else {
            localSoftwareFile.getParentFile().mkdirs();
        }
        File tempFile = null;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        boolean isSuccess = false;
        try {
            // Copy to a temporary file first, then rename it into place
            tempFile = getLocalSoftwareFile(context, String.format("%s.%s", name, System.currentTimeMillis()));
            tempFile.createNewFile();
            bufferedInputStream = new BufferedInputStream(context.getAssets().open(name));
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
            byte[] buffer = new byte[4096];
            int size;
            while ((size = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, size);
                bufferedOutputStream.flush();
            }
            isSuccess = tempFile.renameTo(localSoftwareFile);
            if (!isSuccess) {
                tempFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Builds the path <external files dir>/<directory_firmwares string>/<trimmed name>, so the
     * copy and the upload resolve the same file.
     */
    private static File getLocalSoftwareFile(Context context, String name) {
        File externalFilesDir = context.getExternalFilesDir(null);
        return new File(externalFilesDir, String.format("%s/%s", context.getString(R.string.directory_firmwares), StringUtils.trimToEmpty(name)));
    }
}
