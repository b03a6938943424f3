/*
 * Holds the status strings that results carry; callers compare them with String.equals against
 * getStatusCode. Prefixes group them: C for card outcomes, S for SDK registration state, E for
 * parameter, response-body, preference JSON and encryption-key errors, and plain digits for
 * general, NFC, network, sync and unknown outcomes.
 */
package com.fenlera.vezsdklib.keep;

import androidx.annotation.Keep;

@Keep
public class EVMPResultCode {
    final public static String EVMP_SUCCESS = "0000";
    final public static String EVMP_NFC_ENABLE_ERROR = "2001";
    final public static String EVMP_ALREADY_COMPLETED = "1001";
    final public static String EVMP_CARD_TMONEY_READ_ERROR = "C995";
    final public static String EVMP_CARD_TAPTOPAY_CANCEL = "C994";
    final public static String EVMP_CARD_ANOTHER_READ_ERROR = "C996";

    final public static String EVMP_CARD_PARSE_ERROR = "C997";
    final public static String EVMP_CARD_REGISTER_CANCEL = "C998";
    final public static String EVMP_CARD_EXIST = "C999";
    final public static String EVMP_CARD_REGISTER_EXCEED = "C004";
    final public static String EVMP_CARD_ERASED_CARD = "C003";

    final public static String EVMP_SDK_EXIST_ERROR = "S999";
    final public static String EVMP_SDK_ID_MATCH_ERROR = "S998";
    final public static String EVMP_SDK_STATE_ERROR = "S995";
    final public static String EVMP_SDK_FORCE_UPDATE = "S996";

    final public static String EVMP_INTERNAL_ERROR = "4009";

    final public static String EVMP_NETWORK_ERROR = "1011";
    /**
     * Shares the value of EVMP_SUCCESS, so a status equal to either constant also equals the
     * other.
     */
    final public static String EVMP_NETWORK_SUCCESS="0000";

    final public static String EVMP_SDK_SYNC_ERROR = "7002";

    final public static String EVMP_ERROR_REQUIRED_PARAMETER = "E001";
    final public static String EVMP_ERROR_REQUEST_PARAMETER = "E002";
    final public static String EVMP_ERROR_INVALID_PARAMETER = "E003";
    final public static String EVMP_ERROR_RESPONSE_BODY = "E997";
    final public static String EVMP_ERROR_PREF_JSON_PARSE = "E998";
    final public static String EVMP_ERROR_ENCKEY = "E999";

    final public static String EVMP_UNKNOWN = "9999";
}
