package app.remote;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler that also holds a reference to the main thread's looper.
 */
public class MainThreadHandler extends Handler {
    @SuppressWarnings("FieldCanBeLocal")
    private final Looper mainLooper = Looper.getMainLooper();

    public MainThreadHandler(Looper looper) {
        super(looper);
    }

    public MainThreadHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }
}
