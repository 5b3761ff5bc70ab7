/*
 * Checks two plain dispatch paths of MainActivity.handleMethodCall: androidSdkInt answers the
 * running SDK level, and an unknown method name answers notImplemented exactly once.
 */
package com.elmevel.arid_bilge_next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import unnamed.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void answersSdkLevelAndUnknownMethods() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Reply sdk = new Reply();
        MainActivity.handleMethodCall(activity, new MethodCall("androidSdkInt", null), sdk);
        assertEquals(Build.VERSION.SDK_INT, sdk.value);
        // This holds only when Robolectric runs the test at SDK level 35.
        assertEquals(35, sdk.value);

        Reply unknown = new Reply();
        // A method the activity does not handle answers notImplemented exactly once.
        MainActivity.handleMethodCall(activity, new MethodCall("flushBilge", Map.of()), unknown);
        assertTrue(unknown.notImplemented);
        assertEquals(1, unknown.answers);
    }
}
