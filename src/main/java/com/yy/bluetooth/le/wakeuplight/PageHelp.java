/*
 * Shows the static help layout; no behaviour is added beyond what BaseActivity provides.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.os.Bundle;

public class PageHelp extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_help);

    }

}
