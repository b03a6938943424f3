package app.sdk.model;

import com.fenlera.vezsdklib.data.EVMPCardInfo;

/**
 * A local card entry. Callbacks set the alias to the card number and the type to online.
 */
public class CardRecord {

    public String cardNumber; // 카드번호
    public String cardAlias; // 카드별칭
    public String cardFciNumber; // 카드 FCI
    public final int cardType;
    /**
     * Defaults to 1. saveCard persists it under "offlineCardType".
     */
    public int offlineCardType = 1;

    public CardRecord(String cardNumber, String cardAlias, String cardFciNumber, int cardType) {
        this.cardNumber = cardNumber;
        this.cardFciNumber = cardFciNumber;
        this.cardType = cardType;
        this.cardAlias = cardAlias;
    }

    /**
     * cardAlias stays null.
     */
    public CardRecord(String cardNumber, String cardFciNumber, int cardType) {
        this.cardNumber = cardNumber;
        this.cardFciNumber = cardFciNumber;
        this.cardType = cardType;
    }

    /**
     * Only the number and type carry over. The alias and FCI are dropped.
     */
    public EVMPCardInfo toEvmpCardInfo() {
        return new EVMPCardInfo(this.cardNumber, this.cardType);
    }

}
