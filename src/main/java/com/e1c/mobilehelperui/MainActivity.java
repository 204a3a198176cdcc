/*
 * Test screen that drives MobileHelperUIClass with three buttons. Each click builds the JSON
 * string the helper expects and calls showToast, showSyncProcess or stopSyncProcess, printing any
 * exception instead of letting it escape the click handler. One helper instance is created in
 * onCreate and shared by all listeners, so its last toast and last error persist between clicks.
 */
package com.e1c.mobilehelperui;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MYTAG_JAVA";
    private final static String ONE_STRING = "1";

    MobileHelperUIClass m_mobileHelperUIClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The value 15 is stored as the helper's call-object handle; these listeners do not use
        // it.
        m_mobileHelperUIClass = new MobileHelperUIClass(this, 15);

        Button btnShowToast = findViewById(R.id.button_show_toast);
        btnShowToast.setOnClickListener(  view   ->  {
            //такой параметр пришел бы из 1с
            String paramIn = null;
            try {
                // ShortDuration is put as a JSON boolean. The helper reads it with getString and
                // parseBoolean, so true arrives as "true" and gives a short toast. If building
                // fails, paramIn stays null and is still passed on.
                JSONObject jsonObject = new JSONObject()
                        .put("Message", "Message for toast")
                        .put("ShortDuration", true);
                paramIn = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                m_mobileHelperUIClass.showToast(paramIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        Button btnShowSync = findViewById(R.id.button_showSync);
        btnShowSync.setOnClickListener(  view   ->  {

            String paramIn = null;
            try {
                // Indeterminate true with Progress 0 gives an animated progress bar, and IsError
                // false selects the sync icon rather than the error branch. Progress is put as an
                // int and parsed back from its string form "0".
                JSONObject jsonObject = new JSONObject()
                        .put("ContentTitle", "Message for ContentTitle")
                        .put("ContentText", "Message for ContentText")
                        .put("Indeterminate", true)
                        .put("IsError", false)
                        .put("Progress", 0)
                        ;
                paramIn = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                m_mobileHelperUIClass.showSyncProcess(paramIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        Button btnStopSync = findViewById(R.id.button_stopSync);
        btnStopSync.setOnClickListener(  view   ->  {
            try {
                // Removes the notification posted by showSyncProcess, because both use the same
                // notification ID.
                m_mobileHelperUIClass.stopSyncProcess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }
}
