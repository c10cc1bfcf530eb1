// Stand-in for the pen SDK's controller interface: the calls that UniPlayMain makes.
package kr.neolab.sdk.pen;

import kr.neolab.sdk.pen.bluetooth.BLENotSupportedException;
import kr.neolab.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;

public interface IPenCtrl {
    void setListener(IPenMsgListener listener);

    void setDotListener(IPenDotListener listener);

    void connect(String macAddress) throws BLENotSupportedException;

    void disconnect();

    void reqOfflineData(int sectionId, int ownerId, int noteId);

    void reqOfflineData(int sectionId, int ownerId, int noteId, int[] pageIds) throws ProtocolNotSupportedException;

    void reqAddUsingNoteAll();

    void reqOfflineDataList();
}
