/*
 * Holds the string keys, error codes, camera indices and symbology labels shared by the scanner
 * code. InnerScannerImpl writes its bundle values under the same "timeOut" and "cameraId" strings
 * as Scankey.
 */
package com.selderix.sdk.scanner.utils;

public interface Constant {
    /**
     * Keys for the Bundle that is passed to startScan and on to CaptureDialog.
     */
    interface Scankey {

        String upPromptString = "upPromptString";

        String downPromptString = "downPromptString";

        String title = "title";

        String view_custom = "view_custom";

        /**
         * Holds milliseconds once InnerScannerImpl fills it, converted from the seconds given to
         * startScan.
         */
        String timeOut = "timeOut";

        String cameraId = "cameraId";

        String codeType_disable = "codeType_disable";
    }

    interface ErrorCode {
        int ERROR_INIT_FAIL = 1;
        int ERROR_ALREADY_INIT = 2;
        int ERROR_INIT_ENGINE = 3;
        int ERROR_AUTH_LICENSE = 4;
        int ERROR_OPEN_CAMERA = 5;

    }

    /**
     * Values for the lightingCameraID argument of startScan; InnerScannerImpl defaults to BACK.
     */
    interface CameraID {

        int FRONT = 0;

        int BACK = 1;
    }

    interface CodeType {
        String UPC_EAN_JAN = "UPC";
        String CODE39 = "C39";
        String CODE128 = "C128";
        String I25 = "I25";
        String CODE93 = "C93";
        String GS1_DATABAR = "GS1 DATABAR";
        String MSI_PLESSEY = "MSI";
        String CODEBLOCK_F = "CODEBLOCK F";
        String PDF417 = "PDF417";
        String MICRO_PDF = "MICROPDF";
        String MAXI_CODE = "MAXICODE";
        String QR_CODE = "QR CODE";
        String DATA_MATRIX = "DATA MATRIX";
        String AZTEC = "AZTEC";
        String HANXIN = "HAXIN";
        String MATRIX2OF5 = "MATRIX 25";
        String TRIOPTIC = "TRIOPTIC";
        String STRT25 = "STRAIGHT 25";
        String TELEPEN = "TELEPEN";
        String CODE_11 = "C11";

    }
}
