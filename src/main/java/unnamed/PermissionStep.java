package unnamed;

import java.util.List;

/**
 * One outcome of a permission request: a code, a state (1 granted, 2 denied, 3 failed) and the
 * permission names it concerns.
 */
public final class PermissionStep {
    public static final int GRANTED = 1;
    public static final int DENIED = 2;
    public static final int FAILED = 3;

    public final int code;
    public final int state;
    public final List<String> permissions;

    public PermissionStep(int code, int state, List<String> permissions) {
        this.code = code;
        this.state = state;
        this.permissions = permissions;
    }
}
