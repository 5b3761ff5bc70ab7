package com.elmevel.arid_bilge_next;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;

import unnamed.MethodCall;
import unnamed.MethodResult;

/** A channel reply that keeps what it was answered and how often. */
final class Reply implements MethodResult {
    int answers;
    Object value;
    String code;
    String message;
    boolean notImplemented;

    /** Hands a channel call to the activity as Flutter's channel would, and returns its reply. */
    static Reply send(MainActivity activity, String method, Map<String, ?> arguments) {
        Reply reply = new Reply();
        MainActivity.handleMethodCall(activity, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Lets the main looper run until the reply comes from another thread, for up to 30 s. */
    Reply await() throws InterruptedException {
        for (int i = 0; i < 1500 && answers == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    @Override
    public void success(Object value) {
        answers++;
        this.value = value;
    }

    @Override
    public void error(String code, String message, Object details) {
        answers++;
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        answers++;
        notImplemented = true;
    }
}
