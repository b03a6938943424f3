/*
 * Sets status codes and messages on an EVMPResult and tests for the success code "0000". The fail
 * methods here only change the result; delivering it is left to the caller.
 */
package app.sdk.model;

import com.fenlera.vezsdklib.keep.EVMPResult;

public abstract class BaseResultHandler {

    public boolean isSuccess(EVMPResult r) {
        return r.getStatusCode().equals("0000");
    }

        // 암호화키 확인 필요 fail 처리
    public void failEncryptionKey(EVMPResult r) {
        r.setStatusCode("E999");
        r.setResultMessage("암호화키 확인이 필요합니다.");
    }

    public void failCardRead(EVMPResult r) {
        r.setStatusCode("C997");
        r.setResultMessage("카드정보 읽기에 실패하였습니다.");
    }
}
