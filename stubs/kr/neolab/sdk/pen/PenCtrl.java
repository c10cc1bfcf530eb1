// Stand-in for the pen SDK's controller: no pen can be reached here, so a connection is tried and
// fails, and each request to the pen becomes one log line under the tag "PenCtrl".
package kr.neolab.sdk.pen;

import android.util.Log;

import java.util.Arrays;

import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;

public class PenCtrl implements IPenCtrl {
    public static final String TAG = "PenCtrl";
    private static final PenCtrl instance = new PenCtrl();

    private IPenMsgListener listener;
    private IPenDotListener dotListener;

    public static PenCtrl getInstance() {
        return instance;
    }

    public IPenMsgListener getListener() {
        return listener;
    }

    public IPenDotListener getDotListener() {
        return dotListener;
    }

    @Override
    public void setListener(IPenMsgListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDotListener(IPenDotListener listener) {
        this.dotListener = listener;
    }

    @Override
    public void connect(String macAddress) {
        // Both messages reach the listener at once, on the caller's thread and with no content, so
        // setListener must come first; the SDK's connect instead works over Bluetooth and reports
        // back later.
        listener.onReceiveMessage(macAddress, new PenMsg(1, null));
        listener.onReceiveMessage(macAddress, new PenMsg(3, null));
    }

    @Override
    public void disconnect() {
        listener.onReceiveMessage(null, new PenMsg(4, null));
    }

    @Override
    public void reqOfflineData(int sectionId, int ownerId, int noteId) {
        Log.i(TAG, "reqOfflineData " + sectionId + " " + ownerId + " " + noteId);
    }

    @Override
    public void reqOfflineData(int sectionId, int ownerId, int noteId, int[] pageIds) {
        Log.i(TAG, "reqOfflineData " + sectionId + " " + ownerId + " " + noteId + " " + Arrays.toString(pageIds));
    }

    @Override
    public void reqAddUsingNoteAll() {
        Log.i(TAG, "reqAddUsingNoteAll");
    }

    @Override
    public void reqOfflineDataList() {
        Log.i(TAG, "reqOfflineDataList");
    }
}
