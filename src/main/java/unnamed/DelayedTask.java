/*
 * Runs deferred work for MainActivity in one of two shapes, chosen by which constructor built it.
 * The bond-timeout shape holds a session, device and address and has no call. The export shape
 * holds the call, text lines, portrait bytes and reply. run() branches on call == null. The
 * timeout closes the session only if it is still the current one. The export builds the report
 * through the activity, then posts success or error to the activity's mainHandler so the reply is
 * not sent from the worker thread.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import com.elmevel.arid_bilge_next.MainActivity;

import java.util.List;
import java.util.Map;

/**
 * Work that runs later, in one of two roles. A bond timeout, posted 30 s after the request,
 * answers a session that is still open with whether the device is bonded by then. A report export,
 * run on its own thread, writes the PDF or DOCX and answers on the main thread.
 */
public final class DelayedTask implements Runnable {
    private final BondErrorHandler onSecurityError;
    private final BondSession session;
    private final BluetoothDevice device;
    private final MainActivity activity;
    private final String address;
    private final MethodCall call;
    private final List<String> lines;
    private final byte[] portrait;
    private final MethodResult result;

    /**
     * Timeout shape: call stays null, which selects the bond branch in run().
     */
    public DelayedTask(BondErrorHandler onSecurityError, BondSession session, BluetoothDevice device,
                       MainActivity activity, String address) {
        this.onSecurityError = onSecurityError;
        this.session = session;
        this.device = device;
        this.activity = activity;
        this.address = address;
        this.call = null;
        this.lines = null;
        this.portrait = null;
        this.result = null;
    }

    public DelayedTask(MethodCall call, MainActivity activity, List<String> lines, byte[] portrait,
                       MethodResult result) {
        this.onSecurityError = null;
        this.session = null;
        this.device = null;
        this.activity = activity;
        this.address = null;
        this.call = call;
        this.lines = lines;
        this.portrait = portrait;
        this.result = result;
    }

    @Override
    public void run() {
        if (call == null) {
            try {
                // Identity check: if the session was already answered, or replaced by a newer one
                // for the address, the timeout does nothing.
                if (activity.bondSessions.get(address) == session) {
                    Logs.log(session.requestId, "TIMEOUT");
                    // The answer is the bond state at timeout time, so a device that bonded
                    // without a broadcast still answers true.
                    activity.completeBond(address, null, device.getBondState() == BluetoothDevice.BOND_BONDED);
                }
            } catch (SecurityException ex) {
                onSecurityError.invoke(ex);
            }
            return;
        }
        try {
            String path;
            if (call.method.equals("exportHistoryPdf")) {
                // Missing zoneSeconds or runPeriods are replaced by empty lists before
                // buildReport.
                List<Double> zoneSeconds = call.argument("zoneSeconds");
                List<Map<String, Object>> runPeriods = call.argument("runPeriods");
                path = activity.buildReport(lines, portrait, call.argument("logo"),
                        zoneSeconds == null ? List.of() : zoneSeconds,
                        Boolean.TRUE.equals(call.argument("charts")),
                        call.argument("headerImage"), call.argument("dryverImage"),
                        runPeriods == null ? List.of() : runPeriods);
            } else {
                // Any method other than exportHistoryPdf takes the DOCX path.
                path = activity.buildDocxReport(lines, portrait);
            }
            activity.mainHandler.post(() -> result.success(path));
        } catch (Exception ex) {
            Logger.error("Report export failed: " + ex);
            activity.mainHandler.post(() -> result.error("export_failed", ex.getMessage(), null));
        }
    }
}
