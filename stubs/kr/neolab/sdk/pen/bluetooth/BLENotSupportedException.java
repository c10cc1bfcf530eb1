// Stand-in for the pen SDK's exception for a device without Bluetooth LE.
package kr.neolab.sdk.pen.bluetooth;

public class BLENotSupportedException extends Exception {
    public BLENotSupportedException(String message) {
        super(message);
    }
}
