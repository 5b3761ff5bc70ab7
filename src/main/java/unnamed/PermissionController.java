package unnamed;

/** The permission request of the activity, and whether the activity is active to show it. */
public final class PermissionController {
    public PermissionRequest request;
    public boolean requestInFlight;
    public boolean closed;
    public boolean active;

    public synchronized void setActive(boolean active) {
        if (!closed) this.active = active;
    }
}
