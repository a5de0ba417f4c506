/*
 * Sends the device enrollment, a POST of the serialized EnrollmentPostBody to the enrollment
 * service, and records the reply as a row in the Certificate table. The constructor resolves the
 * base URL as CertificateRequest does, converts the body to JSON with Gson, builds the request and
 * hands it to RequestQueueManager. The public headers field is read by getHeaders, so it must be
 * set before the request is sent. parseNetworkResponse saves the HTTP status for onResponse. Both
 * the success and the error path go through insertEnrollment, which writes only when the reply
 * carries a request id, and only the success path stores the PKCS12 password.
 */
package com.beltalia.emissentry.app.enrollment;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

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
import com.beltalia.emissentry.app.RequestSigner;
import com.beltalia.emissentry.app.entities.EnrollmentPostBody;
import com.beltalia.emissentry.app.entities.EnrollmentResponse;
import com.beltalia.emissentry.app.utils.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnrollDeviceRequest implements Response.ErrorListener, Response.Listener<JSONObject> {
    public Map<String, String> headers;
    private EnrollmentCallback callback;
    public JsonObjectRequest request;
    /**
     * Kept so that both callbacks can read the common name, user and device that were enrolled.
     */
    private EnrollmentPostBody enrollmentBody;
    private int statusCode;

    public EnrollDeviceRequest(EnrollmentPostBody enrollmentObject, EnrollmentCallback callback) {
        this.callback = callback;
        this.enrollmentBody = enrollmentObject;

        // Get server from preferences
        Context context = EmisSentryApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.com_beltalia_sentry_server_details), Context.MODE_PRIVATE);
        String enrollmentServiceBaseUrl = sharedPreferences.getString(context.getString(R.string.sharedpreferences_enrollment_server_url), "");

        // If server details not available from preferences, use default server
        if (enrollmentServiceBaseUrl.isEmpty()) {
            enrollmentServiceBaseUrl = EmisSentryApplication.getInstance().getString(R.string.enrollment_service_base_url);
        }
        JSONObject jsonObject = null;

        // Serialize the enrollment body to JSON
        try {
            Gson gson = new GsonBuilder().create();
            String obj = gson.toJson(enrollmentObject);
            // The Gson output is parsed again into a JSONObject because JsonObjectRequest takes
            // its body in that form.
            jsonObject = new JSONObject(obj);
        } catch (JSONException e) {
            // On failure jsonObject stays null and the request is built with no body.
            Log.e("EnrollDeviceRequest", "JSONException");
        }
        // getHeaders returns the field as it stands, so the Authorization and device headers are
        // whatever the caller assigned.
        request = new JsonObjectRequest(Request.Method.POST, String.format("%s/certificates", enrollmentServiceBaseUrl), jsonObject, this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Written before Volley delivers the parsed result, so onResponse sees the status
                // of this reply.
                EnrollDeviceRequest.this.statusCode = response.statusCode;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };
        // Allows 40 s per attempt, with Volley's default retry count and backoff.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        // Tag the request and disable caching
        RequestQueueManager.getInstance();
        RequestQueueManager.addToRequestQueue(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            // Uses the platform default charset. A body that is not an EnrollmentResponse gives no
            // id, and then insertEnrollment writes nothing.
            String result = new String(response.data);
            EnrollmentResponse responseModel = GsonHelper.fromJson(result, new TypeToken<EnrollmentResponse>() {
            }.getType());

            // Error replies are stored with a null password, which is why getCertificateDao allows
            // a missing one.
            CertificateDatabase.insertEnrollment(EmisSentryApplication.getInstance().getDatabase(),
                    responseModel,
                    enrollmentBody.getCommonName(),
                    null,
                    response.statusCode);

        }
        callback.onFailure();
    }

    @Override
    public void onResponse(JSONObject response) {
        // An empty body arrives as null, which reads as the JSON text "null" and gives no model.
        EnrollmentResponse responseModel = GsonHelper.fromJson(String.valueOf(response), new EnrollmentResponseType(this).getType());
        // Stores the reply for any success status, not only 200, as long as it carries an id.
        CertificateDatabase.insertEnrollment(EmisSentryApplication.getInstance().getDatabase(),
                responseModel,
                enrollmentBody.getCommonName(),
                RequestSigner.sign(enrollmentBody.getCommonName(), enrollmentBody.getUser().getCdb(), enrollmentBody.getDevice().getDeviceUniqueId()),
                this.statusCode);
        // Called even when insertEnrollment wrote nothing, for example after an empty body.
        callback.onComplete(this.statusCode, response);
    }

}
