/*
 * Checked exception that carries an integer error code along with its message and, from the
 * three-argument constructor, a cause.
 */
package com.cn.zenvalio.ntzy.face;

public class FaceException extends Exception {
    private static final long serialVersionUID = 4612165403066357760L;
    private Throwable cause;
    private int errorCode;
    private String errorMessage;

    @Override
    public Throwable getCause() {
        return this.cause;
    }

    public FaceException(int errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.cause = cause;
        this.errorCode = errorCode;
    }

    /**
     * Returns 0 when the no-argument constructor was used.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    public FaceException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public FaceException() {
    }
}
