/*
 * Bridges a Unity activity to a Bluetooth smart pen and a handwriting recognizer. Unity calls the
 * public methods to scan for devices, connect the pen, pick a language and run recognition.
 * Results go back to the AndroidManager object through UnityPlayer.UnitySendMessage. Pen messages
 * arrive in onReceiveMessage, which updates the connection flags, stores the password, MAC address
 * and settings in the default shared preferences, and requests offline data. Each pen dot becomes
 * a string in the static QueueDot, which Unity polls with GetDotLog, while the broadcast receiver
 * gathers scan results and sends them once discovery finishes.
 */
package com.mivinix.uniplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.cylazo.dhwr.sample.DHWRService;
import com.cylazo.dhwr.sample.Language;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import kr.neolab.sdk.ink.structure.Dot;
import kr.neolab.sdk.pen.IPenCtrl;
import kr.neolab.sdk.pen.PenCtrl;
import kr.neolab.sdk.pen.bluetooth.BLENotSupportedException;
import kr.neolab.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniPlayMain extends UnityPlayerActivity implements IPenMsgListener {

    /**
     * Static, and created only in onCreate, so GetDotLog must not run before that. The dot
     * listener fills it and GetDotLog drains it, both holding the lock of this class.
     */
    public static Queue<String> QueueDot;

    /**
     * Request code that onActivityResult matches to start a scan after the user answers the enable
     * prompt.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    private SharedPreferences							mPref;

    private BluetoothAdapter mBtAdapter;

    private DHWRService 				mDHWRService = null;
    private ArrayList<Language> 		mode = new ArrayList<Language>();
    private boolean						mStrokeRecogMode = false;
    private String						mResultString = null;
    private Handler						mHandler = new Handler();

    private float f_beforex = 0;
    private float f_beforey = 0;

    private int i_recog_time = 1200;
    private Map<String, Object> map_dot = new HashMap<String, Object>();
    private ArrayList<String> arrPenDotTmp = new ArrayList<String>();

    private int i_qnum = 1;
    private boolean b_only_draw = false;
    private boolean b_scaning_device= false;
    private int i_cancelled_scan = 0;
    private String st_Device = "";

    private boolean b_recog_realtime = true;

    /**
     * Password pair kept in step by pen messages 82 and 83; curPass is replaced by the pen's
     * password when it is authorized.
     */
    private String curPass = "0000";
    private String newPass = "0000";

    private IPenCtrl iPenCtrl;
    public String getCurrentPassword(){return curPass;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pen controller gets both listeners before any connect call, so status messages and
        // dots are delivered from the first connection.
        super.onCreate(savedInstanceState);

        // pen setting
        iPenCtrl = PenCtrl.getInstance();
        iPenCtrl.setListener(this);
        iPenCtrl.setDotListener(this.mPenReceiveDotListener);


        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Dictionary files are copied and the recognizer is set to English before Unity can call
        // change_language or request recognition.
        initializeDiopen();

        // Register for broadcasts when a device is discovered
        IntentFilter filter_scan = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter_scan);
        // Register for broadcasts when discovery has finished
        filter_scan = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // One receiver takes both the device-found and discovery-finished actions; onDestroy
        // removes it for both filters with a single unregister.
        this.registerReceiver(mReceiver, filter_scan);

        QueueDot = new ArrayDeque<String>();
    }

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public void checkBtPairdDevice() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // With Bluetooth off or turning off, the scan is not started here; it starts in
        // onActivityResult only if the user accepts the enable request.
        if(mBtAdapter.getState()==BluetoothAdapter.STATE_TURNING_OFF || mBtAdapter.getState()==BluetoothAdapter.STATE_OFF) {
            mBtAdapter.enable();
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

        }else {
            sendDeviceInfo();
        }
    }

    private void sendDeviceInfo() {
        if(mBtAdapter==null)
            return;

        // A discovery already running is cancelled so that the new one starts with an empty device
        // list. Its finished broadcast is skipped by the receiver.
        if(mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
            // Each cancel adds one to the count of finished broadcasts the receiver must ignore,
            // so the stale broadcast does not publish the new, still empty list.
            i_cancelled_scan++;
        }
        b_scaning_device = true;
        st_Device = "";
        mBtAdapter.startDiscovery();

    }


    public void stop_scan_device() {
        if(mBtAdapter==null)
            return;

        if(mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
            // The count goes up here too, so the finished broadcast of the stopped scan is dropped
            // instead of sending a partial list.
            i_cancelled_scan++;
        }
        st_Device = "";
        b_scaning_device = false;
    }

    // Start scanning once Bluetooth has been enabled
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_ENABLE_BT:
                if(resultCode == RESULT_OK)
                    sendDeviceInfo();
                break;
        }
    }

    public void javaTestFunc(String st_test) {
        UnityPlayer.UnitySendMessage("AndroidManager","SetJavaLog",st_test);
    }

    public void connectPenSelected(String pMacAddress) throws BLENotSupportedException {
        // The address comes from the caller, for example one picked from the list sent by
        // PushBtAddress; connectPen below uses a fixed address instead.
        iPenCtrl.connect(pMacAddress);
    }
    public void connectPen() throws BLENotSupportedException {
        UnityPlayer.UnitySendMessage("AndroidManager","SetJavaLog","connectPen");
        iPenCtrl.connect("00:00:5E:00:53:01");
    }

    //disconnect pen

    public void disconnect_pen() {
        iPenCtrl.disconnect();
    }

    //set quiz num

    public void set_quiz_num(String st_q) {
        Log.d("kkb","set_quiz_num st_q is "+st_q);
        // A value that is not a decimal integer makes parseInt throw NumberFormatException, which
        // reaches the Unity caller.
        i_qnum = Integer.parseInt(st_q);
    }

    //do draw only

    public void setDrawOnly() {
        b_only_draw = true;
    }

    public void setNotDrawOnly() {
        b_only_draw = false;
    }

    // get pen message

    @Override
    public void onReceiveMessage(String MAC, PenMsg msg) {
        // Dispatches on the numeric message type; types 1 to 4 forward a fixed status text to both
        // SetJavaLog and PenStatus, and 2, 4 and 5 also change the connection and authorization
        // flags.
        switch( msg.penMsgType)
        {
            case 81:
                JSONObject jo = msg.getContentByJSONObject();
                try {

                    int retry_count = jo.getInt("retry_count");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 82:

                if (curPass != newPass) {
                    // Type 82 adopts the pending password as the current one, while type 83
                    // reverts the pending one to the current.
                    curPass = newPass;
                }
                break;

            case 83:
                if(curPass != newPass)
                    newPass = curPass;

                break;

            // offline data list: request each entry with its page
            case 99:
                try {
                    String strListContent = msg.getContent();

                    JSONArray joNoteList = new JSONArray(strListContent);

                    int nListCount = joNoteList.length();
                    ArrayList<Integer> pageList = new ArrayList<Integer>();
                    for(int i = 0; i<nListCount; i++) {
                        JSONObject joNote = joNoteList.getJSONObject(i);
                        int section = joNote.getInt("section_id");
                        int owner = joNote.getInt("owner_id");
                        int note = joNote.getInt("note_id");
                        int pageId = joNote.getInt("page_id");
                        pageList.add(pageId);

                        // Page ids pile up in pageList across entries whose section, owner and
                        // note are all -1; the first entry with any real id is requested with all
                        // collected pages, then the list is emptied. Example: page 3 with all -1,
                        // then page 4 with section 1, gives one request for pages 3 and 4.
                        if(section != -1 || owner != -1 || note != -1) {
                            iPenCtrl.reqOfflineData(section, owner, note, Util.convertIntegers(pageList));
                            pageList.clear();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ProtocolNotSupportedException e) {
                    e.printStackTrace();
                }
                break;

            // offline note list: request each note
            case 48:
                try {
                    JSONArray joNoteList = new JSONArray(msg.getContent());

                    for(int i = 0; i<joNoteList.length(); i++) {
                        JSONObject joNote = joNoteList.getJSONObject(i);
                        int section = joNote.getInt("section_id");
                        int owner = joNote.getInt("owner_id");
                        int note = joNote.getInt("note_id");
                        // One whole-note request per entry; a JSONException stops the loop,
                        // leaving notes after the bad entry unrequested.
                        iPenCtrl.reqOfflineData(section, owner, note);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // pen authorized
            case 5:
                isAuthorized = true;

                JSONObject joContent = msg.getContentByJSONObject();
                mPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = mPref.edit();
                try {
                    curPass = joContent.getString("pen_password");
                    String szMacAddress = joContent.getString("pen_mac_address");
                    // The password is saved through getCurrentPassword, so it is the value just
                    // read from the message.
                    edit.putString("password", getCurrentPassword());
                    edit.putString("mac_address", szMacAddress);
                    edit.commit();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Both requests are sent even when reading the password or MAC failed.
                iPenCtrl.reqAddUsingNoteAll();
                iPenCtrl.reqOfflineDataList();

                break;

            case 4:
                isConnected = false;
                isAuthorized = false;

                sendToUnityLog("PEN_DISCONNECTED");
                sendToPenStatus("PEN_DISCONNECTED");

                break;

            case 1:

                sendToUnityLog("PEN_CONNECTION_TRY");
                sendToPenStatus("PEN_CONNECTION_TRY");

                break;
            case 3:

                sendToUnityLog("PEN_CONNECTION_FAILURE");
                sendToPenStatus("PEN_CONNECTION_FAILURE");

                break;

            case 2:

                isConnected = true;

                sendToUnityLog("PEN_CONNECTION_SUCCESS");
                sendToPenStatus("PEN_CONNECTION_SUCCESS");

                break;

            // pen settings: stored in the shared preferences
            case 17:
                JSONObject infoObj = msg.getContentByJSONObject();
                if(null == infoObj) return;
                mPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor mSpEditor = mPref.edit();
                try {
                    String protocol_version = infoObj.getString("protocol_version");
                    long timetic = infoObj.getLong("timetick");
                    int force_max = infoObj.getInt("force_max");
                    int battery_remain = infoObj.getInt("battery");
                    int used_memory = infoObj.getInt("used_memory");
                    boolean auto_power_onoff = infoObj.getBoolean("auto_power_onoff");
                    boolean pencap_onoff  = false;
                    // These three keys are optional and default to false when absent, whereas a
                    // missing required key jumps to the outer catch and nothing is committed.
                    try {pencap_onoff = infoObj.getBoolean("pencap_onoff");} catch(Exception e) {}
                    boolean hover_on_off = false;
                    try {hover_on_off = infoObj.getBoolean("hover_mode");} catch(Exception e) {}
                    boolean offlinedata_save = false;
                    try {offlinedata_save = infoObj.getBoolean("offlinedata_save");} catch(Exception e){};
                    boolean beep_enable = infoObj.getBoolean("beep");
                    int auto_power_off_time = infoObj.getInt("auto_power_off_time");
                    int sensitivity = infoObj.getInt("sensitivity");

                    // Numeric settings are stored as strings, for example a sensitivity of 3
                    // becomes "3".
                    mSpEditor.putString("auto_power_off_time", "" + auto_power_off_time);
                    mSpEditor.putBoolean("auto_power_onoff", auto_power_onoff);
                    mSpEditor.putBoolean("beep_onoff", beep_enable);
                    mSpEditor.putString("sensitivity", "" + sensitivity);
                    mSpEditor.putBoolean("hover_onoff", hover_on_off);
                    mSpEditor.putBoolean("pencap_onoff", pencap_onoff);
                    mSpEditor.putBoolean("offlinedata_save", offlinedata_save);
                    mSpEditor.commit();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                break;
            // firmware version, sub name and device name
            case 16:

                JSONObject jsonObject = msg.getContentByJSONObject();

                try {
                    // A missing firmware version keeps the previous value, while a missing sub
                    // name or device name sets that field to null.
                    mPenFWVersion = jsonObject.getString("pen_fw_version");
                }catch(JSONException e) {
                    e.printStackTrace();
                }
                try {
                    mPenSubName = jsonObject.getString("sub_name");
                }catch(JSONException e) {
                    mPenSubName = null;
                    e.printStackTrace();
                }
                try {
                    mPenName = jsonObject.getString("device_name");
                }catch(JSONException e) {
                    mPenName = null;
                    e.printStackTrace();
                }

                break;
        }
    }


    private void sendToUnityLog(String string){
        UnityPlayer.UnitySendMessage("AndroidManager","SetJavaLog",string);
    }
    private void sendToPenStatus(String string){
        UnityPlayer.UnitySendMessage("AndroidManager","PenStatus",string);
    }


    private String mPenFWVersion = null;
    private String mPenSubName = null;
    private String mPenName = null;

    // Collects discovered devices as "name^address*" and sends the list to Unity
    // when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                String simple_name = device.getName();
                String st_address = device.getAddress();


                if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Both bond-state branches append the same entry, so every found device is
                    // listed in the form name^address*; a device without a name is written as
                    // null^address*.
                    st_Device = st_Device+simple_name+"^"+st_address+"*";
                }
                if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    st_Device = st_Device+simple_name+"^"+st_address+"*";
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A cancelled discovery's broadcast does not end the scan that followed it.
                if(i_cancelled_scan > 0) {
                    i_cancelled_scan--;
                    return;
                }
                Log.i("Unity",st_Device);
                if(!st_Device.equals("")) {
                    // Drops the trailing separator, for example "A^11*B^22*" becomes "A^11*B^22".
                    st_Device = st_Device.substring(0,st_Device.length()-1);
                }

                // After stop_scan_device clears the flag, a late finished broadcast does not send
                // a list to Unity.
                if(b_scaning_device) {
                    UnityPlayer.UnitySendMessage("AndroidManager", "PushBtAddress", st_Device);
                }
                b_scaning_device = false;
            }
        }
    };

    // Copies the handwriting dictionaries from assets/hdic to internal storage
    private void copyAssetHdicFiletoSystem() {

        UnityPlayer.UnitySendMessage("AndroidManager","SetJavaLog","copyAssetHdicFiletoSystem ");

        InputStream		inStream;
        FileOutputStream outStream;

        String szDBFileList[];

        try {
            szDBFileList = getAssets().list("hdic");
        } catch(IOException e) {
            e.printStackTrace();
            szDBFileList = null;
        }

        UnityPlayer.UnitySendMessage("AndroidManager","SetJavaLog","szDBFileList.length is "+ szDBFileList.length);
        for(int i=0;i<szDBFileList.length;i++) {
            try {
                String strAssetFileName = "hdic/" + szDBFileList[i];
                inStream = getAssets().open(strAssetFileName);
                // The whole file is read in one call into a buffer sized by available(), then
                // written under the same name to private storage, replacing any earlier copy.
                int length = inStream.available();
                byte[] buffer = new byte[length];
                inStream.read(buffer);
                outStream = openFileOutput(szDBFileList[i], Context.MODE_PRIVATE);
                outStream.write(buffer);
                outStream.close();
                inStream.close();
            } catch (IOException e) {
                // A failing file is skipped and the loop goes on with the next one.
                e.printStackTrace();
            }
        }
    }

    private void initializeDiopen(){

        copyAssetHdicFiletoSystem();
        mode.add(Language.TYPE_ENGLISH);
        mDHWRService = new DHWRService();
        mDHWRService.setMode(mode);
    }

    public void change_language(String st_r) {
        mode.clear();
        // An unknown code leaves the mode list empty, and that empty list is passed to the
        // service.
        switch(st_r) {
            case "kor":
                mode.add(Language.TYPE_KOREAN);
                break;
            case "chn":
                mode.add(Language.TYPE_SIMPLFIED_CHINESE);
                break;
            case "eng":
                mode.add(Language.TYPE_ENGLISH);
                break;

        }
        mDHWRService.setMode(mode);
    }

    private boolean isConnected = false;
    private boolean isAuthorized = false;

    private IPenDotListener		mPenReceiveDotListener = new IPenDotListener()
    {
        public void onReceiveDot(String currentPenAddress, Dot dot)
        {
            // skip dots of this type that barely moved
            if (dot.dotType == 18)
            {
                // Dots of type 18 that moved less than 0.1 on both axes from the last kept dot are
                // dropped without updating the stored position. Example: last kept (10.00, 5.00),
                // new (10.05, 5.02) is dropped, and the next dot is again compared to (10.00,
                // 5.00).
                float n_cx = Math.abs( dot.x - f_beforex);
                float n_cy = Math.abs( dot.y - f_beforey);

                if ((n_cx < 0.1f) && (n_cy < 0.1f))
                    return;
            }
            f_beforex = dot.x;
            f_beforey = dot.y;

            // Encoded as pageId_x_y_dotType_pressure, the order Unity must split on.
            String st_dot = dot.pageId+"_"+dot.x+"_"+dot.y+"_"+dot.dotType+"_"+dot.pressure;
            // Locks the class, the same lock the static synchronized GetDotLog holds, so adding
            // and draining never overlap.
            synchronized (UniPlayMain.class) { QueueDot.offer(st_dot); }
        }
    };

    /**
     * Synchronized on the activity, so the timer task and RecogByDotList cannot run recognition at
     * the same time.
     */
    private synchronized void RecognizeStart(){
        sendToUnityLog("RecognizeStart");

        // Closes the current stroke before recognition, then sets the languages that
        // change_language chose.
        mDHWRService.endStroke();
        // The mode is set again because change_language may have changed the list since the
        // service last received it.
        mDHWRService.setMode(mode);

        if(mDHWRService.setAttribute(1) == false)
            Log.d("kkb_log","Language is not selected");

        mResultString = mDHWRService.recognize();

        // With mStrokeRecogMode false, the ink is cleared after every recognition, so the next one
        // starts from no strokes.
        if(!mStrokeRecogMode)
            clearScreenAndInk();

        Log.d("kkb_log","mResultString is "+mResultString);

        sendToUnityLog(mResultString);
        // The result goes to both the log and ReturnRecog; when recognize returns null, that null
        // is what is sent.
        UnityPlayer.UnitySendMessage("AndroidManager","ReturnRecog",mResultString);
    }

    private void clearScreenAndInk(){
        mDHWRService.clearInk();
    }

    private Runnable  mUpdateTimeTask = new Runnable() {
        public void run(){

            RecognizeStart();
        }
    };

    void resetHandler(int time){
        // Any pending recognition is removed first, so repeated calls restart the countdown, for
        // example resetHandler(1200) runs recognition 1200 ms after the last call; a negative time
        // only cancels.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // The Handler is bound to the looper of the thread that built the activity, so the task
        // runs there.
        if(time >= 0)
            mHandler.postDelayed(  mUpdateTimeTask, time);
    }

    public void showToast(String st_text){

        Toast.makeText(this, st_text, Toast.LENGTH_SHORT).show();
    }
    public void RecogByDotList(short[] X_List, short[] Y_List, boolean[]Up_List)
    {
        // The arrays are read in parallel, so Y_List and Up_List must be at least as long as
        // X_List. A true Up_List entry ends a stroke after its point; for example, three points
        // with Up_List false, false, true make one stroke of three points.
        mDHWRService.clearInk();

        for(int i=0;i<X_List.length;i++)
        {
            mDHWRService.addPoint(X_List[i], Y_List[i]);

            if(Up_List[i])
                mDHWRService.endStroke();
        }

        RecognizeStart();
    }

    public static synchronized String[] GetDotLog()
    {
        // Returns null rather than an empty array when no dots are waiting.
        if(QueueDot.size()==0)
            return null;
        else
        {
            // The size is read once under the class lock, and the listener needs the same lock, so
            // every queued dot is drained in arrival order.
            String[] list_dot = new String[QueueDot.size()];
            int n_size = QueueDot.size();
            for(int i=0;i<n_size;i++) {
                list_dot[i] = QueueDot.poll();
            }

            return list_dot;
        }
    }
}
