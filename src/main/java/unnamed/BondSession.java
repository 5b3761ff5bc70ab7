package unnamed;

import java.util.ArrayList;

/** The replies waiting for one device address, with the receiver and timeout that answer them. */
public final class BondSession {
    public final ArrayList<BondResult> results;
    public final long requestId;
    public BondStateReceiver receiver;
    public DelayedTask timeout;

    public BondSession(ArrayList<BondResult> results, long requestId) {
        this.results = results;
        this.requestId = requestId;
    }
}
