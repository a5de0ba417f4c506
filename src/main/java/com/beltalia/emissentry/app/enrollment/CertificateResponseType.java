/*
 * A Gson TypeToken for CertificateResponse whose constructor ignores its CertificateRequest
 * argument.
 */
package com.beltalia.emissentry.app.enrollment;

import com.beltalia.emissentry.app.entities.CertificateResponse;
import com.google.gson.reflect.TypeToken;

final class CertificateResponseType extends TypeToken<CertificateResponse> {
    CertificateResponseType(CertificateRequest certificateRequest) {
        super();
    }
}
