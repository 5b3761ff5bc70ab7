package unnamed;

import android.app.Activity;

/**
 * Stand-in for Flutter's activity base, whose engine is not on this machine: a plain
 * {@link Activity}. The Dart side's channel calls reach {@code MainActivity.handleMethodCall}
 * directly (see the example).
 */
public class BaseActivity extends Activity {
}
