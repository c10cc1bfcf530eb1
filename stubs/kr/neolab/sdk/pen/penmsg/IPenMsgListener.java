// Stand-in for the pen SDK's message listener.
package kr.neolab.sdk.pen.penmsg;

public interface IPenMsgListener {
    void onReceiveMessage(String macAddress, PenMsg msg);
}
