/*
 * A Gson TypeToken for EnrollmentResponse whose constructor ignores its EnrollDeviceRequest
 * argument.
 */
package com.beltalia.emissentry.app.enrollment;

import com.beltalia.emissentry.app.entities.EnrollmentResponse;
import com.google.gson.reflect.TypeToken;

final class EnrollmentResponseType extends TypeToken<EnrollmentResponse> {
    EnrollmentResponseType(EnrollDeviceRequest enrollDeviceRequest) {
        super();
    }
}
