package unnamed;

import android.app.Activity;

/** The activity that started a permission request, and so the only one whose result counts. */
public final class ActivityRef {
    public final Activity activity;

    public ActivityRef(Activity activity) {
        this.activity = activity;
    }
}
