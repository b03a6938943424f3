/*
 * Each failure helper casts the result to EVMPResult, sets a fixed code and message, and hands the
 * result straight to the callback. Unlike SdkRepository's helpers, these do not check the callback
 * for null, so it must be non-null. A result that is not an EVMPResult raises ClassCastException.
 */
package app.sdk.model;

import com.fenlera.vezsdklib.keep.EVMPCallback;
import com.fenlera.vezsdklib.keep.EVMPResult;

public abstract class ResultErrorHandler extends BaseResultHandler {

    public <T> void failMissingParameter(T result, String detail, EVMPCallback<T> callback) {
        EVMPResult r = (EVMPResult) result;
        r.setStatusCode("E001");
        // The detail text follows the fixed message after one space.
        r.setResultMessage("필수 파라미터가 없습니다. " + detail);
        callback.getBody(result);
    }

    public <T> void failSdkIdMismatch(T result, EVMPCallback<T> callback) {
        EVMPResult r = (EVMPResult) result;
        r.setStatusCode("S998");
        r.setResultMessage("SDK 내부에 저장된 SDK ID와 요청한 SDK ID 가 다릅니다.");
        callback.getBody(result);
    }

    public <T> void failRegistrationRequired(T result, EVMPCallback<T> callback) {
        EVMPResult r = (EVMPResult) result;
        r.setStatusCode("7002");
        r.setResultMessage("SDK 등록 혹은 동기화 필요합니다.");
        callback.getBody(result);
    }

    public <T> void failUpdateRequired(T result, EVMPCallback<T> callback) {
        EVMPResult r = (EVMPResult) result;
        r.setStatusCode("S996");
        r.setResultMessage("필수 업데이트가 존재합니다.");
        callback.getBody(result);
    }
}
