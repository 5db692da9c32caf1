/*
 * Translates barcode format enums between the ZXing library and the app's Barcode.Format model,
 * one static method per direction. Each method is a stateless switch, and a null argument or any
 * constant without a case leaves the result null, so callers must handle null. Thirteen formats
 * are paired by name apart from underscores, and ZXing's ITF is paired with ITF14. Converting any
 * listed format one way and back therefore returns the same constant.
 */
package com.selreto.util;

import com.google.zxing.BarcodeFormat;
import com.selreto.api.model.Barcode;

public final class ZXingFormatHelper {
    /**
     * Maps a ZXing format to the app's format, for example CODE_128 becomes CODE128; any ZXing
     * constant not listed in the switch returns null rather than throwing.
     */
    public static Barcode.Format zxingToSelreto(BarcodeFormat format) {
        // Starts as null so both a null input and an unmatched case fall through to the single
        // return.
        Barcode.Format result = null;

        // Guards the switch, since switching on a null enum throws NullPointerException.
        if (format != null) {
            switch (format) {
                case AZTEC:
                    result = Barcode.Format.AZTEC;
                    break;
                case CODABAR:
                    result = Barcode.Format.CODABAR;
                    break;
                case CODE_39:
                    result = Barcode.Format.CODE39;
                    break;
                case CODE_93:
                    result = Barcode.Format.CODE93;
                    break;
                case CODE_128:
                    result = Barcode.Format.CODE128;
                    break;
                case DATA_MATRIX:
                    result = Barcode.Format.DATAMATRIX;
                    break;
                case EAN_8:
                    result = Barcode.Format.EAN8;
                    break;
                case EAN_13:
                    result = Barcode.Format.EAN13;
                    break;
                case ITF:
                    // ZXing's ITF is mapped to ITF14 specifically, so every ITF value reaches the
                    // app as that variant.
                    result = Barcode.Format.ITF14;
                    break;
                case PDF_417:
                    result = Barcode.Format.PDF417;
                    break;
                case QR_CODE:
                    result = Barcode.Format.QRCODE;
                    break;
                case RSS_14:
                    result = Barcode.Format.RSS14;
                    break;
                case UPC_A:
                    result = Barcode.Format.UPCA;
                    break;
                case UPC_E:
                    result = Barcode.Format.UPCE;
                    break;
            }
        }

        return result;
    }

    /**
     * Reverses zxingToSelreto for the same fourteen pairs, for example DATAMATRIX becomes
     * DATA_MATRIX; a null or unlisted app format gives null.
     */
    public static BarcodeFormat selretoToZXing(Barcode.Format format) {
        BarcodeFormat result = null;

        // Same null guard as in zxingToSelreto, because a switch on a null enum would throw.
        if (format != null) {
            switch (format) {
                case AZTEC:
                    result = BarcodeFormat.AZTEC;
                    break;
                case CODABAR:
                    result = BarcodeFormat.CODABAR;
                    break;
                case CODE39:
                    result = BarcodeFormat.CODE_39;
                    break;
                case CODE93:
                    result = BarcodeFormat.CODE_93;
                    break;
                case CODE128:
                    result = BarcodeFormat.CODE_128;
                    break;
                case DATAMATRIX:
                    result = BarcodeFormat.DATA_MATRIX;
                    break;
                case EAN8:
                    result = BarcodeFormat.EAN_8;
                    break;
                case EAN13:
                    result = BarcodeFormat.EAN_13;
                    break;
                // ITF14 goes back to ZXing's general ITF, the inverse of the mapping in
                // zxingToSelreto.
                case ITF14:
                    result = BarcodeFormat.ITF;
                    break;
                case PDF417:
                    result = BarcodeFormat.PDF_417;
                    break;
                case QRCODE:
                    result = BarcodeFormat.QR_CODE;
                    break;
                case RSS14:
                    result = BarcodeFormat.RSS_14;
                    break;
                case UPCA:
                    result = BarcodeFormat.UPC_A;
                    break;
                case UPCE:
                    result = BarcodeFormat.UPC_E;
                    break;
            }
        }

        return result;
    }
}
