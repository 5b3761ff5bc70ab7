/*
 * Tests requestPermissions against the activity's permission host. Requests go out through
 * Reply.send, and platform answers arrive as direct onRequestPermissionsResult calls with request
 * code 4130, the code these tests show being matched. The tests check the {code, state,
 * permissions} map each case produces, that a request is answered once, and that results for
 * another code or another activity change nothing. They also check that only one request may be in
 * flight and that pause and resume update the manager's resumed flag, the controller's active
 * flag, and a fresh generation object.
 */
package com.elmevel.arid_bilge_next;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import unnamed.PermissionController;
import unnamed.PermissionManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String SCAN = "android.permission.BLUETOOTH_SCAN";
    private ActivityController<MainActivity> lifecycle;
    private MainActivity activity;
    private PermissionController controller;

    @Before
    public void setUp() {
        lifecycle = Robolectric.buildActivity(MainActivity.class).setup();
        activity = lifecycle.get();
        // The controller is read from the first activity. Tests that build new activities read
        // theirs directly.
        controller = activity.permissionHost.manager.controller;
    }

    private Reply request(String... names) {
        return Reply.send(activity, "requestPermissions", Map.of("permissions", List.of(names)));
    }

    private static Map<String, Object> step(int code, int state, String... names) {
        return Map.of("code", code, "state", state, "permissions", List.of(names));
    }

    @Test
    public void grantedRequestIsAnsweredOnce() {
        Reply reply = request(CONNECT, SCAN);
        // The names go to the platform in the order they were asked.
        assertArrayEquals(new String[]{CONNECT, SCAN}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(controller.requestInFlight);
        shadowOf(activity.getApplication()).grantPermissions(CONNECT, SCAN);
        // The platform lists names in a different order, and the request still answers granted:
        // code 0, state 1, no names.
        activity.onRequestPermissionsResult(4130, new String[]{SCAN, CONNECT}, new int[]{0, 0});
        assertEquals(step(0, 1), reply.value);
        assertFalse(controller.requestInFlight);
        // A repeated result is not answered again.
        activity.onRequestPermissionsResult(4130, new String[]{SCAN, CONNECT}, new int[]{0, 0});
        assertEquals(1, reply.answers);
    }

    /** A request of a new activity, answered by the platform with these names and grants. */
    private Reply answered(String[] requested, String[] names, int[] grants) {
        // Replaces the activity field, so each case gets its own permission host. Grants made on
        // the shared application still carry over to later cases.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Reply reply = request(requested);
        activity.onRequestPermissionsResult(4130, names, grants);
        assertFalse(activity.permissionHost.manager.controller.requestInFlight);
        return reply;
    }

    @Test
    public void deniedCancelledAndUnmatchedResultsHaveTheirCodes() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CONNECT, true);
        String[] connect = {CONNECT};
        // Case one: CONNECT is refused while a rationale would show, giving code 4, state denied,
        // and CONNECT.
        assertEquals(step(4, 2, CONNECT), answered(connect, connect, new int[]{-1}).value);
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        String[] both = {CONNECT, SCAN};
        // Case two: CONNECT was granted at the line above and SCAN is refused, giving code 5,
        // state denied, and only SCAN.
        assertEquals(step(5, 2, SCAN), answered(both, both, new int[]{0, -1}).value);
        // Case three: empty result arrays give code 6, state failed, and no names.
        assertEquals(step(6, 3), answered(both, new String[0], new int[0]).value);
        // Case four: a duplicated name that does not match the request gives code 9, state failed.
        assertEquals(step(9, 3), answered(both, new String[]{CONNECT, CONNECT}, new int[]{0, 0}).value);
    }

    @Test
    public void resultsForAnotherRequestCodeOrActivityChangeNothing() {
        Reply reply = request(CONNECT);
        // A result with request code 7 is ignored.
        activity.onRequestPermissionsResult(7, new String[]{CONNECT}, new int[]{0});
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second activity shares the first one's host, but a request is answered only by the
        // activity that started it, so this result is ignored too.
        other.permissionHost = activity.permissionHost;
        other.onRequestPermissionsResult(4130, new String[]{CONNECT}, new int[]{0});
        assertEquals(0, reply.answers);
        assertTrue(controller.requestInFlight);
    }

    @Test
    public void oneRequestAtATimeAndLifecycleStateIsKept() {
        // An absent permissions list and an empty one both answer invalid_permissions.
        assertEquals("invalid_permissions", Reply.send(activity, "requestPermissions", Map.of()).code);
        assertEquals("invalid_permissions", request().code);
        request(CONNECT);
        assertEquals("request_in_flight", request(SCAN).code);
        // The refused second request never reached the platform: the last request still holds only
        // CONNECT.
        assertArrayEquals(new String[]{CONNECT}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        PermissionManager manager = activity.permissionHost.manager;
        assertTrue(manager.resumed && controller.active);
        Object resumedGeneration = manager.generation;
        lifecycle.pause();
        assertFalse(manager.resumed || controller.active);
        Object pausedGeneration = manager.generation;
        // Each pause and each resume installs a new generation object, so holders of an older one
        // can tell that the lifecycle moved on.
        assertNotSame(resumedGeneration, pausedGeneration);
        lifecycle.resume();
        assertTrue(manager.resumed && controller.active);
        assertNotSame(pausedGeneration, manager.generation);
    }
}
