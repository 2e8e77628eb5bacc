package net.alleza.core.api.ex;

/**
 * Thrown when the server or one of its modules cannot start.
 */
public class InitializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
