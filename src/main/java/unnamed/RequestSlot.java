package unnamed;

/** The channel reply that waits for a permission request's outcome; it is answered once. */
public final class RequestSlot {
    private MethodResult result;

    public RequestSlot(MethodResult result) {
        this.result = result;
    }

    public synchronized void answer(Object value) {
        if (result == null) return;
        result.success(value);
        result = null;
    }
}
