package com.fenlera.vezsdklib.keep;

import com.fenlera.vezsdklib.data.EVMPCardInfo;

import java.util.ArrayList;
import java.util.List;

public class EVMPCardReRegisterResult extends EVMPRegisterResult {
    /**
     * Never null. It starts empty.
     */
    public final List<EVMPCardInfo> cardList;

    public EVMPCardReRegisterResult() {
        super();
        cardList = new ArrayList<>();
    }

    public List<EVMPCardInfo> getCardList() {
        return cardList;
    }

    /**
     * Appends to the current list instead of replacing it, so repeated calls accumulate cards.
     */
    public void setCardList(List<EVMPCardInfo> cardList) {
        this.cardList.addAll(cardList);
    }
}
