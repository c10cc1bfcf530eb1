/*
 * Drives UniPlayMain under Robolectric and reads its output from two stub logs: messages to Unity
 * from the UnityPlayer tag, requests to the pen from the PenCtrl tag. Pen messages and dots are
 * fed through the listeners the activity registered with the PenCtrl singleton during setup, so
 * they reach the activity just as the pen SDK's callbacks would. Bluetooth events are sent as
 * broadcasts, and delayed work is run by moving the paused main looper's clock forward.
 */
package com.mivinix.uniplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cylazo.dhwr.sample.DHWRService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.neolab.sdk.ink.structure.Dot;
import kr.neolab.sdk.pen.PenCtrl;
import kr.neolab.sdk.pen.penmsg.PenMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UniPlayMainTest {
    private UniPlayMain activity;
    private SharedPreferences pref;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so whatever it does while
        // starting has already happened before each test.
        activity = Robolectric.buildActivity(UniPlayMain.class).setup().get();
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** The messages sent to the Unity method, in order. */
    private static List<String> sent(String method) {
        List<String> messages = new ArrayList<String>();
        // The stub logs "gameObject.methodName: message", so "AndroidManager.PenStatus:
        // PEN_DISCONNECTED" yields "PEN_DISCONNECTED" for method PenStatus.
        String prefix = "AndroidManager." + method + ": ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            if (item.msg.startsWith(prefix))
                messages.add(item.msg.substring(prefix.length()));
        return messages;
    }

    private static List<String> penRequests() {
        List<String> requests = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PenCtrl.TAG))
            requests.add(item.msg);
        return requests;
    }

    private static void penMessage(int type, String content) {
        PenCtrl.getInstance().getListener().onReceiveMessage("mac", new PenMsg(type, content));
    }

    private static void dot(float x, float y, int type) {
        // Page 7 and pressure 200 are fixed, and they show up as the first and last fields of each
        // dot-log entry.
        PenCtrl.getInstance().getDotListener().onReceiveDot("mac", new Dot(7, x, y, type, 200));
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void found(String name, String address, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void discoveryFinished() {
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startCopiesDictionariesUnderTheirBareNames() throws Exception {
        File copied = new File(activity.getFilesDir(), "test.hdic");
        assertEquals("hdic test dictionary\n", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));
        // Index 1 is the second log message sent to Unity while the activity starts.
        assertEquals("szDBFileList.length is 1", sent("SetJavaLog").get(1));
    }

    @Test
    public void scanWithAdapterOnSendsFoundDevicesWhenDiscoveryFinishes() {
        activity.checkBtPairdDevice();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found("A", "00:11:22:33:44:01", BluetoothDevice.BOND_BONDED);
        found("B", "00:11:22:33:44:02", BluetoothDevice.BOND_NONE);
        discoveryFinished();
        // Bonded and unbonded devices alike go out in one message when discovery ends, each as
        // name^address, joined by "*".
        assertEquals(List.of("A^00:11:22:33:44:01*B^00:11:22:33:44:02"), sent("PushBtAddress"));
    }

    @Test
    public void scanWithAdapterOffAsksToEnableAndScansOnlyOnResultOk() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        activity.checkBtPairdDevice();
        // With the adapter off, the activity asks for Bluetooth to be enabled instead of scanning.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        discoveryFinished();
        // A cancelled request sends nothing, even when a discovery-finished broadcast follows.
        assertEquals(List.of(), sent("PushBtAddress"));

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        discoveryFinished();
        // After RESULT_OK the scan runs and finds no device, so one empty message is sent.
        assertEquals(List.of(""), sent("PushBtAddress"));
    }

    @Test
    public void scanRequestedDuringADiscoverySendsTheNewDiscoverysDevices() {
        activity.checkBtPairdDevice();
        activity.checkBtPairdDevice();
        discoveryFinished(); // the cancelled discovery's
        found("A", "00:11:22:33:44:01", BluetoothDevice.BOND_NONE);
        discoveryFinished();
        // Only the device from the second discovery is sent, and only once.
        assertEquals(List.of("A^00:11:22:33:44:01"), sent("PushBtAddress"));
    }

    @Test
    public void stoppedScanSendsNothing() {
        activity.checkBtPairdDevice();
        found("A", "00:11:22:33:44:01", BluetoothDevice.BOND_NONE);
        activity.stop_scan_device();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        discoveryFinished();
        // Device A was found, but after stopping, the finished broadcast sends no list.
        assertEquals(List.of(), sent("PushBtAddress"));
    }

    @Test
    public void penConnectionStatusGoesToUnity() throws Exception {
        activity.connectPenSelected("00:11:22:33:44:55");
        penMessage(2, null);
        activity.disconnect_pen();
        // The stub's connect sends types 1 then 3 (TRY, FAILURE); message type 2 gives SUCCESS,
        // and disconnect sends type 4 (DISCONNECTED).
        assertEquals(List.of("PEN_CONNECTION_TRY", "PEN_CONNECTION_FAILURE", "PEN_CONNECTION_SUCCESS",
                "PEN_DISCONNECTED"), sent("PenStatus"));
        // Each status is also logged through SetJavaLog, after the two messages sent at start.
        assertEquals(sent("PenStatus"), sent("SetJavaLog").subList(2, 6));
    }

    @Test
    public void authorizedPenStoresPasswordAndRequestsNotes() {
        penMessage(5, "{\"pen_password\":\"1234\",\"pen_mac_address\":\"00:11:22:33:44:55\"}");
        assertEquals("1234", pref.getString("password", null));
        assertEquals("00:11:22:33:44:55", pref.getString("mac_address", null));
        assertEquals("1234", activity.getCurrentPassword());
        // Type 5 with both keys stores them and makes the two note requests, in this order.
        assertEquals(List.of("reqAddUsingNoteAll", "reqOfflineDataList"), penRequests());
    }

    @Test
    public void authorizedPenWithAKeyMissingStoresNothingButStillRequests() {
        penMessage(5, "{\"pen_password\":\"1234\"}");
        // With the MAC address missing, neither key is stored, not even the password.
        assertFalse(pref.contains("password"));
        assertFalse(pref.contains("mac_address"));
        assertEquals(List.of("reqAddUsingNoteAll", "reqOfflineDataList"), penRequests());
    }

    @Test
    public void passwordChangeFailureThenSuccessKeepsTheCurrentPassword() {
        penMessage(5, "{\"pen_password\":\"1234\",\"pen_mac_address\":\"m\"}");
        penMessage(81, "{\"retry_count\":1}");
        penMessage(83, null);
        penMessage(82, null);
        // Messages 81, 83 and 82 in that order leave the password from type 5 in place.
        assertEquals("1234", activity.getCurrentPassword());
    }

    @Test
    public void offlineDataListBatchesPagesUntilAnIdIsSet() {
        penMessage(99, "[{\"section_id\":-1,\"owner_id\":-1,\"note_id\":-1,\"page_id\":1},"
                + "{\"section_id\":-1,\"owner_id\":-1,\"note_id\":-1,\"page_id\":2},"
                + "{\"section_id\":3,\"owner_id\":-1,\"note_id\":-1,\"page_id\":5}]");
        // The three pages go out in a single request, pages [1, 2, 5], with the ids of the one
        // entry whose section is set (3, -1, -1).
        assertEquals(List.of("reqOfflineData 3 -1 -1 [1, 2, 5]"), penRequests());
    }

    @Test
    public void offlineNoteListRequestsSectionOwnerNoteInThatOrder() {
        penMessage(48, "[{\"section_id\":3,\"owner_id\":27,\"note_id\":603},"
                + "{\"section_id\":1,\"owner_id\":2,\"note_id\":4}]");
        // Type 48 makes one request per note, taking section, owner and note from each entry.
        assertEquals(List.of("reqOfflineData 3 27 603", "reqOfflineData 1 2 4"), penRequests());
    }

    @Test
    public void penSettingsAreStoredWithOptionalKeysFalse() {
        penMessage(17, "{\"protocol_version\":\"2\",\"timetick\":1,\"force_max\":255,\"battery\":80,"
                + "\"used_memory\":10,\"auto_power_onoff\":true,\"beep\":true,\"auto_power_off_time\":20,"
                + "\"sensitivity\":3}");
        assertEquals("20", pref.getString("auto_power_off_time", null));
        assertEquals("3", pref.getString("sensitivity", null));
        assertTrue(pref.getBoolean("auto_power_onoff", false));
        assertTrue(pref.getBoolean("beep_onoff", false));
        // Keys missing from the JSON are stored as false; a default of true proves the value was
        // written.
        assertFalse(pref.getBoolean("hover_onoff", true));
        assertFalse(pref.getBoolean("pencap_onoff", true));
        assertFalse(pref.getBoolean("offlinedata_save", true));
    }

    @Test
    public void penSettingsWithARequiredKeyMissingStoreNothing() {
        penMessage(17, "{\"protocol_version\":\"2\",\"timetick\":1,\"force_max\":255,\"battery\":80,"
                + "\"used_memory\":10,\"auto_power_onoff\":true,\"beep\":true,\"auto_power_off_time\":20}");
        // The same settings without "sensitivity" leave the preferences empty.
        assertTrue(pref.getAll().isEmpty());
    }

    @Test
    public void dotsAreQueuedAndDrained() {
        dot(3.5f, 4.25f, 18);
        dot(3.55f, 4.3f, 18);
        dot(3.55f, 4.3f, 17);
        // Entries read pageId_x_y_type_pressure; the second dot is missing from the drained log,
        // and draining empties it, so a second call gives null.
        assertArrayEquals(new String[] { "7_3.5_4.25_18_200", "7_3.55_4.3_17_200" }, UniPlayMain.GetDotLog());
        assertNull(UniPlayMain.GetDotLog());
    }

    @Test
    public void recognitionSendsCandidatesRankByRank() {
        // a flat stroke, then a tall one
        activity.RecogByDotList(new short[] { 10, 40, 70, 40, 40 }, new short[] { 10, 10, 10, 0, 60 },
                new boolean[] { false, false, true, false, true });
        assertEquals(List.of("- 1 , _ l , "), sent("ReturnRecog"));
    }

    @Test
    public void resetHandlerRecognizesAfterItsDelayAndANewCallCancels() {
        activity.resetHandler(1000);
        idleFor(500);
        // A second call at 500 ms moves the run to 1500 ms, so nothing is sent by 1499 ms and the
        // empty result arrives at 1500.
        activity.resetHandler(1000);
        idleFor(999);
        assertEquals(List.of(), sent("ReturnRecog"));
        idleFor(1);
        assertEquals(List.of(""), sent("ReturnRecog"));

        activity.resetHandler(1000);
        // The -1 call leaves no recognition running within the next 2000 ms.
        activity.resetHandler(-1);
        idleFor(2000);
        assertEquals(1, sent("ReturnRecog").size());
    }

    @Test
    public void changeLanguageSetsTheRecognizerLanguage() throws Exception {
        // The private recognizer is read by reflection so that its language can be tested
        // directly.
        Field field = UniPlayMain.class.getDeclaredField("mDHWRService");
        field.setAccessible(true);
        DHWRService service = (DHWRService) field.get(activity);
        activity.change_language("kor");
        assertTrue(service.setAttribute(1));
        activity.change_language("fra");
        activity.RecogByDotList(new short[] { 10 }, new short[] { 10 }, new boolean[] { true });
        // "fra" leaves the recognizer with no language, even after a recognition has run.
        assertFalse(service.setAttribute(1));
    }

    @Test
    public void javaTestFuncEchoesAndShowToastShows() {
        activity.javaTestFunc("hello");
        activity.showToast("toast");
        // The echo is the third message sent to Unity through SetJavaLog.
        assertEquals("hello", sent("SetJavaLog").get(2));
        assertEquals("toast", ShadowToast.getTextOfLatestToast());
    }
}
