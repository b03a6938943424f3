package com.fenlera.vezsdklib.data;

/**
 * Immutable pair of card number and card type code.
 */
public class EVMPCardInfo {
    private final int cardDvsCd;
    private final String cardNo;

    public EVMPCardInfo(String cardNo, int cardDvsCd) {
        this.cardNo = cardNo;
        this.cardDvsCd = cardDvsCd;
    }

    /**
     * <code>getCardDvsCd</code>
     * <p>
     *     카드 종류를 리턴합니다.
     * </p>
     * @return 카드 종류
     */
    public int getCardDvsCd() {
        return this.cardDvsCd;
    }

    /**
     * <code>getCardNo</code>
     * <p>
     *     카드번호를 리턴합니다.
     * </p>
     * @return 카드번호
     */
    public String getCardNo() {
        return this.cardNo;
    }
}
