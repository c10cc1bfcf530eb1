// Stand-in for the pen SDK's dot listener.
package kr.neolab.sdk.pen.penmsg;

import kr.neolab.sdk.ink.structure.Dot;

public interface IPenDotListener {
    void onReceiveDot(String macAddress, Dot dot);
}
