/*
 * Static helpers shared across the app: URL and slash handling, date formatting and parsing pinned
 * to the Europe/London time zone, checks on the running build and device, and certificate
 * handling. Several helpers read from the application singleton, so that instance must exist
 * before they are called. One certificate path decodes a Base64 PKCS12 store, opens it with a
 * password and returns its X.509 certificate; getCertificateSha1 fingerprints the app's own
 * signing certificate.
 */
package com.beltalia.emissentry.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.beltalia.emissentry.app.EmisSentryApplication;
import com.beltalia.emissentry.app.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;

public final class AppUtils {

    public static boolean isValidUrl(String url)
    {
        // matches requires the whole string to fit the pattern, not just part of it.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static String trimSlashes(String text){
        // Only the leading and trailing runs of slashes are removed: "//a/b/" becomes "a/b", and
        // inner slashes stay.
        return text.replaceAll("^/+", "").replaceAll("/+$", "");
    }

    public static String formatDate(Date date, String format) {
        return createLondonDateFormat(format).format(date);
    }

    /**
     * A new formatter is created on each call because SimpleDateFormat keeps mutable state and is
     * not thread-safe. Fixing the zone to Europe/London makes formatDate and parseDate agree
     * whatever the device's zone is.
     */
    private static SimpleDateFormat createLondonDateFormat(String format){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return simpleDateFormat;
    }

    public static boolean isDefaultIdentityServer() {
        Context application = EmisSentryApplication.getInstance();
        SharedPreferences prefs = application.getSharedPreferences(application.getString(R.string.com_beltalia_sentry_server_details), Context.MODE_PRIVATE);

        String identityServerURl = null;

        if (prefs != null) {
            identityServerURl = prefs.getString(application.getString(R.string.sharedpreferences_identity_server_url), "");
        }

        // A missing or empty stored URL falls back to the built-in default. With no saved setting,
        // the check then compares the default against itself after lowercasing and trimming.
        if (TextUtils.isEmpty(identityServerURl))
            identityServerURl = application.getString(R.string.identity_server_base_url);

        // Only the stored side is lowercased and trimmed; the resource value is compared exactly
        // as written.
        identityServerURl = identityServerURl.toLowerCase().trim();

        return identityServerURl.equals(application.getString(R.string.identity_server_base_url));
    }

    public static boolean isDebuggable() {
        Context application = EmisSentryApplication.getInstance();

        // The mask test is non-zero only when the FLAG_DEBUGGABLE bit is set on the running build.
        return ((application.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static String getCertificateSha1() {
        PackageManager pm = EmisSentryApplication.getInstance().getPackageManager();
        String packageName = EmisSentryApplication.getInstance().getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        String sha1Fprint = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
            Signature[] signatures = packageInfo.signatures;
            // Only the first signer's certificate is used.
            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole encoded certificate and gives 20 bytes, which print as
            // 59 characters of the form 0A:FF:...
            byte[] publicKey = md.digest(c.getEncoded());

            sha1Fprint = bytesToHex(publicKey);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException |CertificateException e) {
            e.printStackTrace();
        }
        return sha1Fprint;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++){
            // toHexString sign-extends negative bytes. Byte -1 yields "ffffffff", which is cut to
            // its last two characters "ff", while byte 10 yields "a", which is padded to "0a". The
            // pair 10, -1 ends up as "0A:FF".
            String value = Integer.toHexString(bytes[i]);
            int valueLength = value.length();
            if (valueLength == 1) {
                value = "0" + value;
            }
            if (valueLength > 2) {
                value = value.substring(valueLength - 2, valueLength);
            }
            result.append(value.toUpperCase());
            if (i < bytes.length - 1) {
                result.append(':');
            }
        }
        return result.toString();
    }

    // Checks whether the adbd process runs as root
    public static boolean isDeviceRooted(){
        String adbdUser;
        // If the command fails or prints fewer than two lines, data keeps its null entries and the
        // method returns false.
        String[] data = new String[50];
        try{
            Process pro = Runtime.getRuntime().exec("ps adbd");
            pro.waitFor();
            BufferedReader in  = new BufferedReader(new InputStreamReader(pro.getInputStream()));
            int lineCount =  0;
            String line;
            while((line = in.readLine()) != null){
                // The first output line is the ps header. The first space-separated token of the
                // second line is taken as the process's user.
                if(lineCount == 1){
                    data = line.split(" ");
                    break;
                }
                lineCount++;
            }
            pro.destroy();
        }catch(Exception err){
            err.printStackTrace();
        }
        adbdUser = data[0];
        return adbdUser !=null && adbdUser.equals("root");
    }


    public static X509Certificate loadCertificate(String certBase64, char[] password) {
        X509Certificate x509Cert = null;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Malformed Base64 makes decode throw IllegalArgumentException, which is not among the
            // caught types.
            ks.load(new ByteArrayInputStream(Base64.decode(certBase64, Base64.DEFAULT)), password);

            // Initialising a key manager with the same password raises UnrecoverableKeyException
            // when the key cannot be opened with that password, and that path returns null.
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(ks, password);

            x509Cert = findX509Certificate(ks);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return x509Cert;
    }

    private static X509Certificate findX509Certificate(KeyStore keyStore) {

        X509Certificate x509Cert  = null;
        try {
            Enumeration enumeration = keyStore.aliases();

            // Every alias is checked, and a later X.509 entry replaces an earlier one, so with
            // several entries the last alias enumerated wins. A KeyStoreException returns whatever
            // was found so far.
            while (enumeration.hasMoreElements()) {
                String alias = (String) enumeration.nextElement();
                if (keyStore.getCertificate(alias).getType().equals("X.509")){
                    x509Cert = (X509Certificate) keyStore.getCertificate(alias);
                }
            }
        } catch (KeyStoreException e) {
        }

        return x509Cert;
    }

    public static Date parseDate(String dateString, String format){

        Date date = null;
        // Null or empty input, or text that does not fit the format, returns null instead of
        // throwing.
        if (dateString != null && !dateString.equals("")) {
            try {
                SimpleDateFormat sdf = createLondonDateFormat(format);
                date = sdf.parse(dateString);
            } catch (ParseException e) {
                date = null;
            }
        }

        return date;
    }

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
