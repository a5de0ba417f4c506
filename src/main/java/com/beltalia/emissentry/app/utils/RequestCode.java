/*
 * A single request code, REQ_CODE_GET_REQUEST_FAIL, whose code field holds the integer 1.
 */
package com.beltalia.emissentry.app.utils;

public enum RequestCode {

    REQ_CODE_GET_REQUEST_FAIL(1);

    public final int code;


    RequestCode(int code) {
        this.code = code;
    }
}
