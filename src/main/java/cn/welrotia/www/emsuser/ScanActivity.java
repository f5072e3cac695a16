/*
 * Capture screen that RecXBagActivity.DoScan hands to IntentIntegrator; it adds nothing to the
 * library's CaptureActivity.
 */
package cn.welrotia.www.emsuser;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
