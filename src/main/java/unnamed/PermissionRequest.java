package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A permission request of one activity; its record is dropped once the request is answered. */
public final class PermissionRequest {
    public final ActivityRef activityRef;
    public PermissionRequestRecord record;
    public boolean cancelled;

    public PermissionRequest(ActivityRef activityRef, PermissionRequestRecord record) {
        this.activityRef = activityRef;
        this.record = record;
    }

    public static PermissionStep failure(int code) {
        return new PermissionStep(code, PermissionStep.FAILED, List.of());
    }

    /** A request whose activity is finishing or destroyed can no longer be answered. */
    public void refresh() {
        Activity activity = activityRef.activity;
        if (activity.isFinishing() || activity.isDestroyed()) cancelled = true;
    }

    /** Granted when every requested permission is held, else denied (4) with the missing names. */
    public PermissionStep currentStatus() {
        List<String> denied = new ArrayList<>();
        for (String name : record.permissions) {
            if (activityRef.activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                denied.add(name);
            }
        }
        return denied.isEmpty()
                ? new PermissionStep(0, PermissionStep.GRANTED, denied)
                : new PermissionStep(4, PermissionStep.DENIED, denied);
    }

    /** Answers the record's reply with the step as {code, state, permissions}; the record is dropped unless kept. */
    public void finish(PermissionRequestRecord record, PermissionStep step, boolean keepRecord) {
        if (!keepRecord && this.record == record) this.record = null;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", step.code);
        reply.put("state", step.state);
        reply.put("permissions", step.permissions);
        record.slot.answer(reply);
    }
}
