/*
 * Exposes a string-returning driver API to a host. showToast and showSyncProcess parse a JSON
 * parameter string, stopSyncProcess cancels the sync notification, and getDescription returns an
 * XML description built with DOM. Each of these three UI methods clears m_LastError first and
 * stores the exception message on failure. It then returns an empty string if m_LastError is
 * non-empty and "_1" otherwise, so callers read getLastError after an empty result. show() queues
 * run() on the UI thread to load the native library, after which trace can forward text to
 * NativeTrace.
 */
package com.e1c.mobilehelperui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Keep;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Keep
public class MobileHelperUIClass implements Runnable{
    /**
     * Returned by driver methods on success; an empty string signals failure.
     */
    private static final String SUCCESS_STRING                  	= "_1";
    private static final String LANG_DEFAULT                    	= "Ru-ru";
    private static final String EMPTY_STRING                    	= "";
    private final static String _TRUE 								= String.valueOf(true);
    private final static String _FALSE 								= String.valueOf(false);
    static final String VERSION = "2.0.0.1";
    private final static String ENVIRONMENT = "";

    /**
     * Set to true only by run() after the native library loads. It gates trace, so NativeTrace is
     * not reached before the library is present.
     */
    boolean m_IsAllLoaded;
    /**
     * Handle given by the host at construction and zeroed by clearObjectsReference; no other
     * method in this class reads it.
     */
    long m_CallObject;
    /**
     * Message of the latest failure, or empty after a successful UI call; reset at the start of
     * each UI method.
     */
    private String m_LastError = EMPTY_STRING;
    private int m_LastErrorCode = 0;
    /**
     * Same object as mContext: this reference is used for the UI thread and toasts, mContext for
     * system services and notifications.
     */
    Activity m_Activity;
    Context mContext;
    /**
     * Last toast shown, kept so the next showToast can cancel it before replacing it. It is read
     * and written only inside the UI-thread lambda.
     */
    private Toast mToast;
    static final String LOG_TAG = "LOG_JAVA";
    /**
     * One fixed ID shared by showSyncProcess and stopSyncProcess, so repeated calls update a
     * single notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 165486540;
    public static final String CHANNEL_ID = "Mobile_Helper_UI_channel_ID";
    public static final CharSequence CHANNEL_NAME = "Mobile_Helper_UI_channel_NAME";

    /**
     * Only stores references and resets state. No UI or native work happens here, and show() must
     * be called separately to load the native library.
     */
    public MobileHelperUIClass(Activity activity, long callObject)
    {
        Log.d(LOG_TAG,"MobileHelperUIClass constructor call");
        mContext = activity;
        m_Activity = activity;
        m_CallObject = callObject;
        m_IsAllLoaded = false;
        m_LastError = EMPTY_STRING;
    }


    /*******************************************
    All driver methods with return string
    ********************************************/
    public String openConnect()
    {
        Log.d(LOG_TAG,"openConnect");
        return SUCCESS_STRING;
    }

    public String closeConnect()
    {
        Log.d(LOG_TAG,"closeConnect");
        return SUCCESS_STRING;
    }

    public String getVersion()
    {
        Log.d(LOG_TAG,"getVersion");
        return  VERSION;
    }

    /**
     * Unlike the UI methods, this does not clear m_LastError first, so an earlier error is still
     * reported after a successful description.
     */
    public String getDescription()
    {

        Log.d(LOG_TAG,"getDescription");

        try
        {
            return createDescriptionParamOut();
        }
        catch (Exception exc)
        {
            setError(exc.getMessage());

            return EMPTY_STRING;
        }
    }

    /**
     * Показывает тост.
     * @param paramIn - Это JSON  строка, содержащая параметры.
     * @return SUCCESS_STRING - всегда кроме ошибок
     */
    public  String showToast(String paramIn){
        Log.d(LOG_TAG,"showToast start");
        Log.d(LOG_TAG,"paramIn = " + paramIn);
        String message = "";
        boolean ShortDuration = false;
        setNoError();
        try {
            JSONObject jsonObject = new JSONObject(paramIn);
            message = jsonObject.getString("Message");
            // getString turns a JSON boolean into "true" or "false", so both boolean and string
            // values work. Any other text, such as "yes", parses as false and gives a long toast.
            // A missing key throws and is caught below.
            ShortDuration = Boolean.parseBoolean( jsonObject.getString("ShortDuration") );
            // These are copied into final locals because the lambda can capture only effectively
            // final variables, and message and ShortDuration are reassigned.
            final boolean longDuration = !ShortDuration;
            final String messageToast = message;
            // The toast runs immediately if already on the UI thread, otherwise after this method
            // returns, so a failure inside the lambda does not affect the returned value.
            m_Activity.runOnUiThread(() -> {
                stopToast();
                mToast = Toast.makeText(m_Activity, messageToast, longDuration ? Toast.LENGTH_LONG: Toast.LENGTH_SHORT);
                mToast.show();
            });

        } catch (Exception exc)
        {
            setError(exc.getMessage());
            Log.d(LOG_TAG,"showToast Exception");
            Log.d(LOG_TAG,exc.getMessage());
        }
        if(!m_LastError.isEmpty())return EMPTY_STRING;
        return SUCCESS_STRING;
    }

    /**
     * Показывает уведомление о ходе синхронизации.
     * @param paramIn - Это JSON  строка, содержащая параметры.
     * @return SUCCESS_STRING - всегда кроме ошибок
     */
    public String showSyncProcess(String paramIn) {
        Log.d(LOG_TAG,"showSyncProcess start");
        Log.d(LOG_TAG,"paramIn = " + paramIn);
        String message = "";
        String title = "";
        boolean indeterminate = false;
        int progressValue = 0;
        boolean isError = false;

        setNoError();
        try {
            JSONObject jsonObject = new JSONObject(paramIn);
            title = jsonObject.getString("ContentTitle");
            message = jsonObject.getString("ContentText");
            // Values are read as strings and then parsed. Progress 0 or "0" both give 0, while
            // non-numeric text throws NumberFormatException, which is caught below.
            indeterminate = Boolean.parseBoolean(jsonObject.getString("Indeterminate"));
            isError = Boolean.parseBoolean(jsonObject.getString("IsError"));
            progressValue = Integer.parseInt(jsonObject.getString("Progress"));

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(mContext)
                    .setContentTitle(title)
                    .setContentText(message);

            // Notification channels exist only from API 26. Creating the channel on every call
            // keeps an existing channel with this ID rather than adding another, and low
            // importance makes no sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(CHANNEL_ID);
            }

            // The error case shows a full bar (100 of 100) with an error icon, ignoring
            // progressValue and indeterminate. Tapping it opens LibActivity and dismisses the
            // notification.
            if (isError){
                builder.setProgress(100, 100, false)
                        .setSmallIcon(android.R.drawable.stat_notify_error);

                Intent intent = new Intent(mContext, LibActivity.class) ;

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext) ;
                stackBuilder.addNextIntent(intent) ;

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls
                // instead of stacking new ones; Android 12 and later also require FLAG_IMMUTABLE.
                builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                builder.setAutoCancel(true);
            }
            else
            {
                // Max is fixed at 100, so Progress works as a percentage: 40 draws a bar 40% full.
                // When indeterminate is true, an animated bar is shown whatever the value.
                builder.setProgress(100, progressValue, indeterminate)
                        .setSmallIcon(android.R.drawable.stat_notify_sync);
            }

            Notification notification = builder.build();
            // Stamps each update with the current time, so the shown time follows the latest call.
            notification.when = System.currentTimeMillis();
            // Using the same ID every time replaces any earlier sync notification instead of
            // adding a new one.
            notificationManager.notify(NOTIFICATION_ID, notification);

        } catch (Exception exc)
        {
            setError(exc.getMessage());
            Log.d(LOG_TAG,"showSyncProcess Exception");
            Log.d(LOG_TAG,exc.getMessage());
        }
        if(!m_LastError.isEmpty())return EMPTY_STRING;
        return SUCCESS_STRING;
    }

    /**
     * Removes the sync notification by its fixed ID. If none is showing, cancel does nothing and
     * the method still returns "_1".
     */
    public String stopSyncProcess() {
        Log.d(LOG_TAG,"stopSyncProcess start");
        setNoError();
        try {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception exc)
        {
            setError(exc.getMessage());
            Log.d(LOG_TAG,"stopSyncProcess Exception");
            Log.d(LOG_TAG,exc.getMessage());
        }
        if(!m_LastError.isEmpty())return EMPTY_STRING;
        return SUCCESS_STRING;
    }

    /**
     * Called only from the UI-thread lambda in showToast, to hide the previous toast before mToast
     * is replaced.
     */
    private void stopToast(){
        Log.d(LOG_TAG,"stopToast");
        if (mToast != null) {
            Log.d(LOG_TAG,"stopToast cancel");
            mToast.cancel();
        }
    }

    //
    //Work with String XML
    //
    Document getDocXML() throws ParserConfigurationException {
        // Returns an empty DOM document for createDescriptionParamOut to fill.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.newDocument();
    }

    // write doc to string
    String  getStringXML(Document doc) throws TransformerException {
        // Serializes the document's root element as indented XML with two spaces per level, then
        // logs and returns the text.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(2));
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        DOMSource source = new DOMSource(doc.getDocumentElement());
        t.transform(source, result);
        String out = writer.toString();
        Log.d(LOG_TAG,out);
        return out;
    }

    String createDescriptionParamOut() throws Exception
    {
        // Builds a single DriverDescription element. Boolean attributes are written as "true" or
        // "false" via String.valueOf, and DriverVersion and IntegrationComponentVersion both equal
        // VERSION.
        String MOBIPos_RU_DESCRIPTION_ARRAY_BASKET_RU = "MSPOS-T: Дисплей покупателя";
        String IntegrationComponentVersion = VERSION;
        String LogPath = "";

        Document doc = getDocXML();
        Element item = doc.createElement("DriverDescription");
        doc.appendChild(item);
        item.setAttribute("Name", MOBIPos_RU_DESCRIPTION_ARRAY_BASKET_RU);
        item.setAttribute("Description", MOBIPos_RU_DESCRIPTION_ARRAY_BASKET_RU);
        item.setAttribute("EquipmentType", "ККТ");
        item.setAttribute("IntegrationComponent",String.valueOf(true));
        item.setAttribute("MainDriverInstalled", String.valueOf(true));
        item.setAttribute("DriverVersion", VERSION);
        item.setAttribute("IntegrationComponentVersion", IntegrationComponentVersion);
        item.setAttribute("DownloadURL", "");
        item.setAttribute("LogIsEnabled", String.valueOf(false));
        item.setAttribute ("LogPath", LogPath);
        return getStringXML(doc);
    }

    /**
     * Returns 0 in every case, because no method in this class assigns m_LastErrorCode.
     */
    public int getLastErrorCode() {
        return m_LastErrorCode;
    }

    /**
     * Holds the exception message after a failed UI call, or the library-load message after a
     * failed run().
     */
    public String getLastError() {return m_LastError;}
    private void setError(String Error) { m_LastError = Error; }
    private void setNoError() { m_LastError = EMPTY_STRING; }

    /**
     * Queues run() on the UI thread; if called from the UI thread, run() executes immediately.
     */
    public void show()
    {
            m_Activity.runOnUiThread(this);
    }

    /**
     * On UnsatisfiedLinkError it records a message and leaves m_IsAllLoaded false, so trace stays
     * a no-op. The message lasts until the next UI method clears it.
     */
    @Override
    public void run()
    {
        // Loading key libraries
        try {
            System.loadLibrary("com_1c_MobileHelperUI");
            m_IsAllLoaded = true;
        }
        catch (final UnsatisfiedLinkError e) {
            m_LastError = "Error loading library com_1c_MobileHelperUI";
            e.printStackTrace();
        }
    }

    /**
     * Calling the native method before its library loads would throw UnsatisfiedLinkError, hence
     * the flag check.
     */
    private void trace(String Text) {
        if(m_IsAllLoaded) NativeTrace(Text);
    }

    /**
     * Zeroes only the call-object handle; the activity references and error state are kept.
     */
    public void clearObjectsReference() {
        m_CallObject = 0;
    }

    /**
     * Logs its parameter and returns true in every case.
     */
    public boolean openTest(String ParamIn) {
        Log.d(LOG_TAG,"openTest start");
        Log.d(LOG_TAG,"openTest ParamIn = "+ParamIn);
        return true;
    }

    /**
     * Ignores ParamIn and returns a fixed string.
     */
    public String doOperation(String ParamIn) {
        Log.d(LOG_TAG,"doOperation start");
        return "My ParamOut 777";
    }

    /**
     * Implemented in the library loaded by run(); it is called only through trace.
     */
    private static native void NativeTrace(String Text);
}
