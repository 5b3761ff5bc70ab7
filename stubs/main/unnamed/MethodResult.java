package unnamed;

/** Stand-in for Flutter's channel reply: each call is answered once through one of these. */
public interface MethodResult extends BondResult {
    void notImplemented();
}
