/*
 * Short-lived activity: when started with a "stop" extra, it takes a binder from the "bundle"
 * extra and calls its callback with an empty string. It then finishes in every case, so it never
 * stays on screen.
 */
package com.ralvalor.multichip.process;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.multichip.IRelateStart;

public class RelateStartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("stop")) {
                Bundle bundle = intent.getBundleExtra("bundle");
                // The binder is stored under the key "Binder" inside the "bundle" extra.
                IRelateStart binder = IRelateStart.Stub.asInterface(bundle.getBinder("Binder"));
                try {
                    binder.callback("");
                } catch (Exception e) {
                    // Failures of the remote callback are only printed, so control still reaches
                    // finish() below.
                    e.printStackTrace();
                }
            }
        }
        finish();
    }
}
