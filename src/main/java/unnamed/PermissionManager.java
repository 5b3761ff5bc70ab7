package unnamed;

/** Keeps the lifecycle state of the activity that its host is attached to. */
public final class PermissionManager {
    public final PermissionController controller = new PermissionController();
    private final PermissionHost host;
    public boolean closed;
    public boolean resumed;
    public Object generation;

    PermissionManager(PermissionHost host) {
        this.host = host;
    }

    public boolean isAttached(PermissionHost host) {
        return this.host == host;
    }
}
