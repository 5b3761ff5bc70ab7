/*
 * Runs channel calls from a JSON file against a real MainActivity under Robolectric and prints
 * each reply, so call sequences can be tried without the Dart side. sendCalls reads the array,
 * turns each call's arguments into plain Java maps, lists and byte arrays through toJava, and
 * hands them to MainActivity.handleMethodCall with a PrintedReply. It then pumps the main looper
 * until that reply's answered flag is set, or until no thread started by the call is left. Calls
 * run strictly one after another, and each waits for its own reply before the next is sent.
 */
package com.elmevel.arid_bilge_next;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.MethodCall;
import unnamed.MethodResult;

/**
 * Does the Dart side's part: starts MainActivity under Robolectric, hands each channel call of a
 * JSON file (-Dcalls=FILE) to MainActivity.handleMethodCall, lets the main looper run and prints
 * each reply. A string argument starting with "@" names a file, beside the calls file, whose
 * bytes are sent. Run: mvn -B test -Dtest=ChannelExample -Dcalls=example/calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    @Test
    public void sendCalls() throws Exception {
        // Paths.get throws a NullPointerException when -Dcalls is not given, so the run stops
        // before any activity is built.
        Path path = Paths.get(System.getProperty("calls"));
        // setup() drives the activity through create, start and resume, so calls see it in the
        // resumed state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The file must hold a JSON array whose elements are objects with a "method" string and an
        // optional "arguments" value.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            @SuppressWarnings("unchecked")
            Map<String, Object> arguments = (Map<String, Object>) toJava(call.opt("arguments"), path);
            PrintedReply reply = new PrintedReply(method);
            // Baseline thread count: a higher count later means the call has started a worker,
            // such as an export thread, that may still answer.
            int threads = Thread.activeCount();
            MainActivity.handleMethodCall(activity, new MethodCall(method, arguments), reply);
            // The exports answer from their own thread: run the main looper until the reply
            // comes or no such thread is left.
            for (int wait = 0; wait < 3000 && !reply.answered; wait++) {
                // Read before idling, so a call with no worker thread gets exactly one looper
                // pass, which delivers anything already posted, and then stops.
                boolean working = Thread.activeCount() > threads;
                shadowOf(Looper.getMainLooper()).idle();
                if (!working) break;
                Thread.sleep(20);
            }
            if (!reply.answered) System.out.println(method + " -> no reply yet (it waits for the platform or the viewer)");
        }
    }

    /**
     * Converts org.json values recursively: objects become insertion-ordered maps, arrays become
     * lists, JSONObject.NULL becomes null, and other values pass through unchanged.
     */
    private static Object toJava(Object json, Path calls) throws IOException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key), calls));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).opt(i), calls));
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("@")) {
            // The name is resolved beside the calls file, so "@logo.png" with calls at
            // example/calls.json reads example/logo.png. A missing file throws IOException and
            // ends the run.
            return Files.readAllBytes(calls.resolveSibling(((String) json).substring(1)));
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static final class PrintedReply implements MethodResult {
        private final String method;
        /**
         * Volatile, so the wait loop sees a write made on any thread.
         */
        volatile boolean answered;

        PrintedReply(String method) {
            this.method = method;
        }

        @Override
        public void success(Object value) {
            answered = true;
            System.out.println(method + " -> success(" + value + ")");
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            // The details argument is not printed.
            System.out.println(method + " -> error(" + code + ", " + message + ")");
        }

        @Override
        public void notImplemented() {
            answered = true;
            System.out.println(method + " -> notImplemented()");
        }
    }
}
