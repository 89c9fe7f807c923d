package unnamed;

/**
 * Thrown by Decoder when a general's stat formula cannot be read.
 */
public final class PathException extends Exception {
    public PathException(String message) {
        super(message);
    }
}
