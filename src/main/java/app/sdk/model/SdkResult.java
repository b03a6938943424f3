/*
 * An EVMPResult plus the success payloads the callbacks fill: one card, a card list, or SDK info.
 */
package app.sdk.model;

import com.fenlera.vezsdklib.keep.EVMPResult;

import java.util.List;

public class SdkResult extends EVMPResult {
    public CardRecord card;
    public List<CardRecord> cardList;
    public SdkInfo sdkInfo;
}
