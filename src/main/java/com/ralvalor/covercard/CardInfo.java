/*
 * Holds a card's id, version text and numeric type, either set directly or filled in by parse.
 * parse reads a fixed-layout hex string: a 66-character id field, then a 130-character version
 * field, each a length byte followed by data bytes, then an 8-character type.
 */
package com.ralvalor.covercard;

public class CardInfo {
    private String cardId;
    private String version;
    private int cardType;

    private static final String HEADER_PREFIX = "78646A6174617264";
    /**
     * Each field holds one length byte plus room for 32 data bytes, written as two hex characters
     * per byte. The version field works the same way with 64 data bytes.
     */
    private static final int ID_FIELD_LEN = 2 * (32 + 1);
    private static final int VERSION_FIELD_LEN = 2 * (64 + 1);
    private static final int TYPE_FIELD_LEN = 8;

    public CardInfo() {

    }

    public CardInfo(String cardId, String version, int cardType) {
        this.cardId = cardId;
        this.version = version;
        this.cardType = cardType;
    }

    public String describe() {
        return String.format("id :%s, ver : %s, type %x", cardId, version, cardType);
    }

    public String getCardId() {
        if (this.cardId == null) {
            return "";
        }
        return cardId;
    }

    public String getVersion() {
        if (this.version == null) {
            return "";
        }
        return version;
    }

    public int getCardType() {
        return cardType;
    }

    /**
     * The first byte gives how many bytes follow. For example "03414243..." reads three bytes and
     * ignores the rest of the field. The bytes are turned into text with the platform default
     * charset.
     */
    private String decodeField(String hexString) {
        int len = Integer.parseInt(hexString.substring(0, 2), 16);
        int offset = 2;
        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(offset, offset + 2), 16);
            offset += 2;
        }

        return new String(bytes);
    }

    /**
     * Input shorter than 204 characters, or null, returns without touching any field, so earlier
     * values remain. The constant header is prepended to the decoded id text.
     */
    public void parse(String fileContent) {
        if (fileContent == null || fileContent.length() < ID_FIELD_LEN + VERSION_FIELD_LEN + TYPE_FIELD_LEN) {
            return;
        }

        int offset = 0;
        cardId = HEADER_PREFIX + decodeField(fileContent.substring(offset, offset + ID_FIELD_LEN));
        offset += ID_FIELD_LEN;
        version = decodeField(fileContent.substring(offset, offset + VERSION_FIELD_LEN));
        offset += VERSION_FIELD_LEN;
        // The type is read as big-endian hex. A value of 80000000 or above makes parseInt throw
        // NumberFormatException.
        cardType = Integer.parseInt(fileContent.substring(offset, offset + TYPE_FIELD_LEN), 16);

    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }
}
