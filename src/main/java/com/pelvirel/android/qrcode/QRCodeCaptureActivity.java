/*
 * Reuses the ZXing base capture activity here unchanged, adding no behavior.
 */
package com.pelvirel.android.qrcode;

import com.google.zxing.android.BaseCaptureActivity;

public class QRCodeCaptureActivity extends BaseCaptureActivity
{
    
}
