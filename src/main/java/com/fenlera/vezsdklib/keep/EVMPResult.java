/*
 * Carries the status code, compared against EVMPResultCode constants, and the human-readable
 * message that every SDK callback reports; both stay null until their setters run, and subclasses
 * add payloads.
 */
package com.fenlera.vezsdklib.keep;

import androidx.annotation.Keep;

@Keep
public class EVMPResult {

    public String resultMessage;
    public String statusCode;

    @Keep
    public String getResultMessage() {
        return resultMessage;
    }

    @Keep
    public String getStatusCode() {
        return statusCode;
    }

    public void setResultMessage(String value) {
        resultMessage = value;
    }

    public void setStatusCode(String value) {
        statusCode = value;
    }
}
