/*
 * Ends a bond session from ACTION_BOND_STATE_CHANGED broadcasts. The receiver is bound to one
 * device, one address and one session object, and it acts only while MainActivity.bondSessions
 * still maps that address to that exact session. BOND_BONDED and BOND_NONE each close the session
 * through completeBond. A SecurityException is handed to the shared BondErrorHandler.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmevel.arid_bilge_next.MainActivity;

/** Completes a bond session when its device becomes bonded (true) or falls back to none (false). */
public final class BondStateReceiver extends BroadcastReceiver {
    private final BondErrorHandler onSecurityError;
    private final BondSession session;
    private final BluetoothDevice device;
    private final MainActivity activity;
    private final String address;

    public BondStateReceiver(BondErrorHandler onSecurityError, BondSession session, BluetoothDevice device,
                             MainActivity activity, String address) {
        this.onSecurityError = onSecurityError;
        this.session = session;
        this.device = device;
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A SecurityException raised here or by the address reads below goes to
            // onSecurityError.
            BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts for other devices, or for a session that has been answered, are ignored.
            if (changed == null || !device.getAddress().equals(changed.getAddress())
                    || activity.bondSessions.get(address) != session) return;
            // A missing state defaults to ERROR, which matches neither branch, so the broadcast is
            // ignored. BOND_BONDING is ignored in the same way.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            if (state == BluetoothDevice.BOND_BONDED) {
                activity.completeBond(address, null, true);
            } else if (state == BluetoothDevice.BOND_NONE) {
                activity.completeBond(address, null, false);
            }
        } catch (SecurityException ex) {
            onSecurityError.invoke(ex);
        }
    }
}
