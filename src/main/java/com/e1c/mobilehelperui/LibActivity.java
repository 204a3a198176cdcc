/*
 * Activity opened by tapping the error notification from MobileHelperUIClass.showSyncProcess. It
 * shows the activity_main layout and logs onCreate and onStart.
 */
package com.e1c.mobilehelperui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

// Открывается по нажатию на уведомление об ошибке синхронизации
public class LibActivity extends Activity {
    static final String LOG_TAG = "LOG_JAVA";
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG,"LibActivity onStart");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(LOG_TAG,"LibActivity onCreate");

        if (getIntent().getExtras() != null){
            // The intent built in showSyncProcess carries no extras, so opening from that
            // notification skips this log line.
            if ( this.getIntent().getStringExtra( "showSyncProcess" ) != null ) {
                Log.d(LOG_TAG,"LibActivity showSyncProcess");
            }
        }
    }
}
