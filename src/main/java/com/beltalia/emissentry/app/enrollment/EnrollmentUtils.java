package com.beltalia.emissentry.app.enrollment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.beltalia.emissentry.app.EmisSentryApplication;
import com.beltalia.emissentry.app.R;
import com.beltalia.emissentry.app.RequestSigner;
import com.beltalia.emissentry.app.entities.EnrollmentPostBody;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds enrollment bodies and headers from the same device values, and checks downloaded
 * certificates with a password derived from those values.
 */
public final class EnrollmentUtils {

    /**
     * Builds the object which will be sent as the body of the enrollment request
     *
     * @param otp             user token
     * @param userName        username of the user performing the enrollment
     * @param cdbNumber       the user's CDB number, sent as cdb
     * @return the enrollment request body
     */
    public static EnrollmentPostBody buildEnrollmentBody(String otp, String userName, int cdbNumber) {
        // The body and the headers from buildRequestHeaders carry the same device fields, so
        // change them together.
        EnrollmentPostBody body = new EnrollmentPostBody();

        EmisSentryApplication application = EmisSentryApplication.getInstance();

        body.setCommonName(application.getString(R.string.cert_common_name));
        body.setPasscode(otp);

        EnrollmentPostBody.Device device = new EnrollmentPostBody.Device();
        // The device name is the manufacturer and the model joined by one space.
        device.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);
        device.setDeviceMake(Build.MANUFACTURER);
        device.setDeviceModel(Build.MODEL);
        // Three parts joined by " - ": the name of the VERSION_CODES field at index SDK_INT, the
        // release string, and the SDK level. For example "<name> - 10 - 29".
        device.setDeviceOs(Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName() + " - " + Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT);
        device.setDeviceType(getDeviceType());
        device.setDeviceUniqueId(getDeviceUniqueId());
        body.setDevice(device);

        EnrollmentPostBody.User user = new EnrollmentPostBody.User();
        // The number is sent as its decimal text, so -42 becomes "-42".
        user.setCdb(String.valueOf(cdbNumber));
        user.setUserName(userName);
        body.setUser(user);

        return body;
    }


    /**
     * @param authToken - the auth token to put in the Authorization header
     * @return - A map of key:value string pairs
     */
    public static Map<String, String> getAuthHeaders(String authToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");

        return headers;
    }

    /**
     * builds a map of key:value pairs to be used as request headers, including the device details
     */
    public static HashMap<String, String> buildRequestHeaders(String authToken, String userName, int cdbNumber, String certificateSerialNumber) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");

        headers.put("devicename", Build.MANUFACTURER + " " + Build.MODEL);
        headers.put("devicemake", Build.MANUFACTURER);
        headers.put("devicemodel", Build.MODEL);
        headers.put("deviceos", Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName() + " - " + Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT);
        headers.put("devicetype", getDeviceType());
        headers.put("deviceuniqueid", getDeviceUniqueId());
        headers.put("username", userName);
        headers.put("cdb", String.valueOf(cdbNumber));

        // The serial number is added only when it is present. CertificateRequest treats its
        // presence as a renewal.
        if (!TextUtils.isEmpty(certificateSerialNumber)) {
            headers.put("certificateSerialNumber", certificateSerialNumber);
        }

        return headers;
    }

    private static String getDeviceType() {
        return EmisSentryApplication.getInstance().getString(R.string.device_type);
    }

    /**
     * Returns the same id on every call once it has been stored, because the certificate password
     * is derived from it.
     */
    private static String getDeviceUniqueId() {
        Context context = EmisSentryApplication.getInstance();

        SharedPreferences mobileDevicePrefs = context.getSharedPreferences("Device_Id", Context.MODE_PRIVATE);
        String deviceID = null;

        // A stored id is always used first, so the fallback below runs at most once per install
        // unless the preferences are cleared.
        if (mobileDevicePrefs.contains("UniqueId")) {
            deviceID = mobileDevicePrefs.getString("UniqueId", null);
        }

        if (deviceID == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID is used only when it is non-null, at least 15 characters long and not the
            // one listed value. Otherwise a random UUID is used.
            if (androidId != null && !androidId.equals("9774d56d682e549c") && androidId.length() >= 15) {
                deviceID = androidId;
            } else {
                deviceID = UUID.randomUUID().toString();
            }
            // The id is saved before it is returned. apply() writes it in the background.
            mobileDevicePrefs.edit().putString("UniqueId", deviceID).apply();
        }

        return deviceID;
    }

    /**
     * Validates the certificate
     * @param headers Request Headers
     * @param certificate base 64 string of certificate
     * @return true if the certificate is a valid P12 certificate; false otherwise
     */
    public static boolean isCertificateValid(HashMap<String, String> headers, String certificate) {

        try {
            if (headers != null) {

                EmisSentryApplication applicationInstance = EmisSentryApplication.getInstance();

                // Generate Password using RequestSigner and verify if the certificate is a valid P12 file or not
                String cn = applicationInstance.getString(R.string.cert_common_name);
                String cdb = headers.get("cdb");
                String deviceUniqueId = headers.get("deviceuniqueid");
                // The cn, cdb and device id must match what EnrollDeviceRequest used when it
                // stored the password, or the load fails.
                String passwordHash = RequestSigner.sign(cn, cdb, deviceUniqueId);

                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT)), passwordHash.toCharArray());
                return true;

            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
