package unnamed;

import com.elmevel.arid_bilge_next.MainActivity;

/**
 * Answers a bond request whose device threw a SecurityException: the open session for the address
 * if there is one, else the request's own reply.
 */
public final class BondErrorHandler {
    private final MainActivity activity;
    private final String address;
    private final long requestId;
    private final MethodResult result;

    public BondErrorHandler(MainActivity activity, String address, long requestId, MethodResult result) {
        this.activity = activity;
        this.address = address;
        this.requestId = requestId;
        this.result = result;
    }

    public void invoke(SecurityException ex) {
        Logs.log(requestId, "SECURITY_EXCEPTION " + ex.getMessage());
        if (activity.bondSessions.containsKey(address)) {
            activity.completeBond(address, ex.getMessage(), false);
        } else {
            result.error("bond_failed", ex.getMessage(), null);
        }
    }
}
