package unnamed;

/**
 * Stand-in for Flutter's channel reply as the bonding code names it; {@link MethodResult} is the
 * same reply.
 */
public interface BondResult {
    void success(Object value);

    void error(String code, String message, Object details);
}
