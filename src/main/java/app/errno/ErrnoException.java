/*
 * Runtime exception that keeps an errno code, puts it in its message, and adds a description from
 * ErrorCodes when printed.
 */
package app.errno;

import core.ErrorCodes;

/**
 * An exception that carries an errno error code.
 */
public final class ErrnoException extends RuntimeException {
    private final int errno;

    /**
     * Constructs a new ErrnoException instance with the specified error code.
     *
     * @param errno Error code that indicates the reason for the exception
     */
    public ErrnoException(int errno) {
        super("Errno " + errno);
        this.errno = errno;
    }

    @Override
    public final String toString() {
    	// Errno 2 prints as the base text with message "Errno 2", then " : " and
    	// ErrorCodes.describe(2).
    	return super.toString() + " : " + ErrorCodes.describe(errno);
    }

    private static final long serialVersionUID = 5957233088499712341L;
}
