// Stand-in for the pen SDK's exception for a request that the pen's protocol lacks.
package kr.neolab.sdk.pen.bluetooth.lib;

public class ProtocolNotSupportedException extends Exception {
    public ProtocolNotSupportedException(String message) {
        super(message);
    }
}
