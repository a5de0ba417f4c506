/*
 * Fetches the certificate for an enrollment request id with a GET to the enrollment service and
 * records the outcome in the Certificate table. The constructor picks the base URL from shared
 * preferences or the default resource, builds the request and hands it to RequestQueueManager. The
 * caller must set the public headers field before the request is sent, since getHeaders returns
 * that field. parseNetworkResponse saves the HTTP status in statusCode, which onResponse reads
 * afterwards. A 200 reply is checked with EnrollmentUtils.isCertificateValid before it is stored,
 * a 403 error deletes all stored rows, and other error bodies update the matching row.
 */
package com.beltalia.emissentry.app.enrollment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltalia.emissentry.app.EmisSentryApplication;
import com.beltalia.emissentry.app.R;
import com.beltalia.emissentry.app.entities.CertificateResponse;
import com.beltalia.emissentry.app.utils.GsonHelper;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CertificateRequest implements Response.ErrorListener, Response.Listener<JSONObject> {
    private EnrollmentCallback callback;
    public HashMap<String, String> headers;
    public JsonObjectRequest request;
    private String requestId;
    /**
     * Written by parseNetworkResponse and read by onResponse, so it holds the status of the last
     * parsed success reply.
     */
    private int statusCode;

    public CertificateRequest(String requestId, EnrollmentCallback callback) {
        this.callback = callback;
        this.requestId = requestId;
        // Get server from preferences
        Context context = EmisSentryApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.com_beltalia_sentry_server_details), Context.MODE_PRIVATE);
        // An empty string is the lookup default, which the next check treats as no saved server.
        String enrollmentServiceBaseUrl = sharedPreferences.getString(context.getString(R.string.sharedpreferences_enrollment_server_url), "");

        // If server details not available from preferences, use default server
        if (enrollmentServiceBaseUrl.isEmpty()) {
            enrollmentServiceBaseUrl = EmisSentryApplication.getInstance().getString(R.string.enrollment_service_base_url);
        }

        // The request id goes into the path as given, so id "abc" gives the base URL followed by
        // "/certificates/abc".
        request = new JsonObjectRequest(Request.Method.GET, String.format("%s/certificates/%s", enrollmentServiceBaseUrl, requestId), null, this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                CertificateRequest.this.statusCode = response.statusCode;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    // An empty body yields a null JSONObject rather than a parse error, so
                    // onResponse must cope with null.
                    return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };
        // Each attempt may wait 40000 ms (40 s) before it times out; the retry count and backoff
        // stay at Volley's defaults.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        // Only creates the singleton; the request is passed to the static addToRequestQueue.
        RequestQueueManager.getInstance();
        RequestQueueManager.addToRequestQueue(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        CertificateResponse responseModel = null;
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            // A 403 deletes every stored row, not just the row for this request, and reports
            // failure without reading the body.
            if (response.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // Forbidden: remove the stored certificate
                CertificateDatabase.deleteCertificates(EmisSentryApplication.getInstance().getDatabase());
            } else {
                // Decodes with the platform default charset, while the success path uses the
                // charset from the response headers.
                String result = new String(response.data);

                // Skips empty bodies and the literal text "null", because neither gives a model.
                if (!TextUtils.isEmpty(result) && !result.equals("null")) {
                    responseModel = GsonHelper.fromJson(result, new TypeToken<CertificateResponse>() {
                    }.getType());

                    if (responseModel != null) {
                        // Passes no serial number, so an error reply never marks the row as
                        // renewed.
                        CertificateDatabase.updateCertificate(null,
                                EmisSentryApplication.getInstance().getDatabase(),
                                responseModel,
                                requestId,
                                response.statusCode);
                    }
                }
            }
        }
        // Reached on every error, including timeouts with no network response, after any database
        // change.
        callback.onFailure();
    }

    @Override
    public void onResponse(JSONObject response) {
        // An empty body arrives as null, which reads as the JSON text "null" and gives no model.
        CertificateResponse responseModel = GsonHelper.fromJson(String.valueOf(response), new CertificateResponseType(this).getType());
        // Only a 200 stores the certificate. Another success code, such as 202, skips validation
        // and the database and goes straight to onComplete with that code.
        if (this.statusCode == HttpURLConnection.HTTP_OK) {
            String newCertificate = responseModel == null ? null : responseModel.getCertificate().getCertificate();

            // An empty body, or a certificate that fails to load with the derived password, is
            // not stored, and onComplete is not called.
            if (newCertificate == null || !EnrollmentUtils.isCertificateValid(headers, newCertificate)) {
                callback.onInvalidCertificate();
                return;
            }

            // The serial number header exists only when buildRequestHeaders was given one, and
            // that is what makes this update a renewal.
            CertificateDatabase.updateCertificate(headers.get("certificateSerialNumber"),
                    EmisSentryApplication.getInstance().getDatabase(),
                    responseModel,
                    requestId,
                    statusCode);
        }
        callback.onComplete(this.statusCode, response);
    }

}
