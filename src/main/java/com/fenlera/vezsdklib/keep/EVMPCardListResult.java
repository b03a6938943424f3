package com.fenlera.vezsdklib.keep;

import com.fenlera.vezsdklib.data.EVMPCardInfo;

import java.util.List;

public class EVMPCardListResult extends EVMPResult {
    /**
     * Null until setCardList runs. The given list is stored as is.
     */
    public List<EVMPCardInfo> cardList;

    public List<EVMPCardInfo> getCardList() {
        return cardList;
    }

    public void setCardList(List<EVMPCardInfo> cardList) {
        this.cardList = cardList;
    }
}
