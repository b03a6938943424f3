package com.fenlera.vezsdklib.keep;

import com.fenlera.vezsdklib.data.EVMPCardInfo;

public class EVMPCardRegisterResult extends EVMPResult {
    /**
     * Null until setCardInfo runs. Until then the getters return -1 and an empty string.
     */
    public EVMPCardInfo cardInfo;

    public int getCardDvsCd() {
        return cardInfo != null ? cardInfo.getCardDvsCd() : -1;
    }

    public String getCardNo() {
        return cardInfo != null ? cardInfo.getCardNo() : "";
    }

    public void setCardInfo(String cardNo, int cardDvsCd) {
        this.cardInfo = new EVMPCardInfo(cardNo, cardDvsCd);
    }
}
