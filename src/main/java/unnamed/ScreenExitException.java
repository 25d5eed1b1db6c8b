package unnamed;

/**
 * Thrown by CommandSet from a waiting call once its listener is gone.
 */
public final class ScreenExitException extends RuntimeException {
}
