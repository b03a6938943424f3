package com.fenlera.vezsdklib.keep;

/**
 * Holds only String constants. Most are Korean text for display, but a few, such as
 * EVMP_NETWORK_SUCCESS and EVMP_ALREADY_COMPLETED, hold codes instead, so compare them with
 * equals, not ==.
 */
public class EVMPResultMessage {


    /**
     * This is a code, not a message. "0000" marks network success, unlike EVMP_SUCCESS, which is
     * display text.
     */
    public static final String EVMP_NETWORK_SUCCESS = "0000";

    /**
     * Describe the success of the EVMP SDK
     */
    public static final String EVMP_SUCCESS = "성공";

    /**
     * Describe the network error of the EVMP SDK
     */
    public static final String EVMP_NETWORK_ERROR = "네트워크 연결에 오류가 발생하였습니다.";
    /**
     * Internal error of EVMP SDK (Code Error)
     */
    public static final String EVMP_INTERNAL_ERROR = "internal error";
    /**
     * Error description of EVMP SDK
     */
    public static final String EVMP_ERROR_INVALID_PARAMETER = "유효하지 않은 파라미터입니다.";
    /**
     * Error description of EVMP SDK
     */
    public static final String EVMP_ERROR_REQUIRED_PARAMETER = "필수 파라미터가 없습니다.";
    /**
     * Error description of EVMP SDK
     */
    public static final String EVMP_ERROR_ENCKEY = "암호화키 확인이 필요합니다.";
    /**
     * EVMP SDK error description
     */
    public static final String EVMP_ERROR_RESPONSE_BODY = "서버결과값에 문제가 발생했습니다.";
    public static final String EVMP_ERROR_PREF_JSON_PARSE = "내부데이터에 문제가 발생했습니다.";
    public static final String EVMP_ERROR_REQUEST_PARAMETER = "요청한 파라미터 형식이 잘못되었습니다.";
    /**
     * EVMP SDK already processed
     */
    public static final String EVMP_ALREADY_COMPLETED = "1001";
    /**
     * Describes that a mandatory update of the EVMP SDK exists.
     */
    public static final String EVMP_SDK_FORCE_UPDATE = "필수 업데이트가 존재합니다.";
    public static final String EVMP_SDK_UPDATE = "업데이트가 존재합니다.";
    public static final String EVMP_SDK_SYNC_ERROR = "SDK 등록 혹은 동기화 필요합니다.";
    public static final String EVMP_SDK_EXIST_ERROR = "SDK 내부에 저장된 SDK ID 가 존재합니다.";
    public static final String EVMP_SDK_STATE_ERROR = "SDK 사용에 문제가 발생했습니다.";
    public static final String EVMP_SDK_ID_MATCH_ERROR = "SDK 내부에 저장된 SDK ID와 요청한 SDK ID 가 다릅니다.";

    /**
     * Default description of undefined cause
     */
    public static final String EVMP_UNKNOWN = "정의되지 않은 오류입니다.";
    public static final String EVMP_CARD_REGISTER_CANCEL = "카드등록이 취소되었습니다.";
    public static final String EVMP_CARD_TAPTOPAY_CANCEL = "카드 사용이 취소되었습니다.";
    /**
     * The limit of 10 is written into the text, so it does not follow any limit set in code.
     */
    public static final String EVMP_CARD_REGISTER_EXCEED = "최대 10 장까지 발급가능합니다";
    public static final String EVMP_CARD_EXIST = "이미 등록된 카드입니다.";
    public static final String EVMP_CARD_ERASED_CARD = "이미 삭제된 카드입니다.";
    public static final String EVMP_CARD_PARSE_ERROR = "카드정보 읽기에 실패하였습니다.";
    public static final String EVMP_CARD_TMONEY_READ_ERROR = "티머니카드가 아닙니다.";
    public static final String EVMP_CARD_ANOTHER_READ_ERROR = "사용할 수 없는 카드입니다.";
    public static final String EVMP_NFC_ENABLE_ERROR = "NFC 설정 오류 입니다.";


}
