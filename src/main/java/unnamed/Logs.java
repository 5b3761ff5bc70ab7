package unnamed;

import android.util.Log;

/** The bonding log: one line per step of a request. */
public final class Logs {
    private Logs() {
    }

    public static void log(long requestId, String event) {
        Log.i("BondRequest", requestId + " " + event);
    }
}
