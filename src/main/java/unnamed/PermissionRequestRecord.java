package unnamed;

/** What was asked of the platform: the names, the request code, and the reply that waits. */
public final class PermissionRequestRecord {
    public final String[] permissions;
    public final int requestCode;
    public final RequestSlot slot;

    public PermissionRequestRecord(String[] permissions, int requestCode, RequestSlot slot) {
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.slot = slot;
    }
}
