package unnamed;

/** An activity's permission support: enabled, with a manager attached to it. */
public final class PermissionHost {
    public boolean enabled = true;
    public final PermissionManager manager = new PermissionManager(this);
}
