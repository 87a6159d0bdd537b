/*
 * Holds the Bundle keys for a scanned code, its source and its NFC details, plus the string values
 * the code source key can take.
 */
package io.seltavex.android.sdk.task;

public class PcoTaskParam {
    public final static String SELTAVEX_CODE = "PCO_CODE";
    public final static String SELTAVEX_CODE_SOURCE = "PCO_CODE_SOURCE";
    public final static String SELTAVEX_CODE_NFCTAGID = "NFC_TAG_ID";
    public final static String SELTAVEX_CODE_NFCCHIPTYPE = "NFC_CHIP_TYPE";

    public final static String CODE_SOURCE_QRCODE = "1";
    public final static String CODE_SOURCE_NFC = "2";
    public final static String CODE_SOURCE_DIRECT = "3";
}
