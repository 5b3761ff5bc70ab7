/*
 * Tests createBond end to end under Robolectric's Bluetooth shadows. Each test sends calls through
 * Reply.send, steers the shadow device (createBond result, bond state, security exceptions), and
 * then delivers bond broadcasts or advances the main looper's clock. It checks which replies are
 * answered, with what value and how often, and that the session, its receiver and its timeout are
 * all cleared.
 */
package com.elmevel.arid_bilge_next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import unnamed.DelayedTask;

@RunWith(RobolectricTestRunner.class)
public class BondTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private BluetoothDevice device(String address) {
        return activity.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
    }

    private Reply bond(String address) {
        return Reply.send(activity, "createBond", Map.of("deviceId", address));
    }

    private void broadcast(BluetoothDevice device, int state) {
        // The intent carries the device and new state the way the platform's bond broadcast does.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        // Idling the main looper delivers the broadcast to the registered receiver before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bondedBroadcastAnswersEveryJoinedCall() {
        // Makes the shadow's createBond succeed, so the session stays open and waits for a
        // broadcast.
        shadowOf(device(ADDRESS)).setCreatedBond(true);
        Reply first = bond(ADDRESS);
        // A second call for the same address joins the open session rather than starting another
        // request.
        Reply joined = bond(ADDRESS);
        DelayedTask timeout = activity.bondSessions.get(ADDRESS).timeout;
        assertEquals(0, first.answers + joined.answers);

        broadcast(device(ADDRESS), BluetoothDevice.BOND_BONDED);
        assertEquals(true, first.value);
        assertEquals(true, joined.value);
        assertEquals(1, first.answers);
        assertTrue(activity.bondSessions.isEmpty());
        // Once answered, the pending timeout is removed from mainHandler and the receiver is
        // unregistered.
        assertFalse(activity.mainHandler.hasCallbacks(timeout));
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void rejectsMissingOrInvalidDevice() {
        // A missing deviceId and a malformed address both answer invalid_device without opening a
        // session.
        assertEquals("invalid_device", Reply.send(activity, "createBond", Map.of()).code);
        assertEquals("invalid_device", bond("bad").code);
        assertTrue(activity.bondSessions.isEmpty());
    }

    @Test
    public void answersAtOnceWhenBondedOrRefused() {
        shadowOf(device(ADDRESS)).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(true, bond(ADDRESS).value);
        // createBond refused: the session opens and closes straight away.
        Reply refused = bond("66:77:88:99:AA:BB");
        assertEquals(false, refused.value);
        assertEquals(1, refused.answers);
        assertTrue(activity.bondSessions.isEmpty());
    }

    @Test
    public void noneBroadcastAnswersFalseAndOtherDevicesAreIgnored() {
        shadowOf(device(ADDRESS)).setCreatedBond(true);
        Reply reply = bond(ADDRESS);
        // A broadcast for a different address leaves the session unanswered.
        broadcast(device("66:77:88:99:AA:BB"), BluetoothDevice.BOND_BONDED);
        assertEquals(0, reply.answers);
        broadcast(device(ADDRESS), BluetoothDevice.BOND_NONE);
        assertEquals(false, reply.value);
    }

    @Test
    public void timeoutAnswersWithTheBondStateAfterThirtySeconds() {
        BluetoothDevice device = device(ADDRESS);
        shadowOf(device).setCreatedBond(true);
        Reply reply = bond(ADDRESS);
        // At 29 s the 30 s timeout has not fired. One more second runs it, and it reads the bond
        // state set in between, so the answer is true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, reply.answers);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(true, reply.value);
        assertTrue(activity.bondSessions.isEmpty());
    }

    @Test
    public void securityExceptionAnswersBondFailed() {
        shadowOf(device(ADDRESS)).setShouldThrowSecurityExceptions(true);
        Reply reply = bond(ADDRESS);
        assertEquals("bond_failed", reply.code);
        assertTrue(reply.message != null && !reply.message.isEmpty());
        assertTrue(activity.bondSessions.isEmpty());
    }

    @Test
    public void destroyAnswersOpenSessionsFalse() {
        shadowOf(device(ADDRESS)).setCreatedBond(true);
        Reply reply = bond(ADDRESS);
        // Destroying the activity answers open sessions with false rather than an error.
        controller.pause().stop().destroy();
        assertEquals(false, reply.value);
        assertNull(reply.code);
    }
}
