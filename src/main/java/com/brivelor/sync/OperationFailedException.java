/*
 * Checked exception for failed sync operations that carries an optional error code alongside the
 * message. toString shows both.
 */
package com.brivelor.sync;

/**
 * Exception thrown when a sync operation fails.
 */
public class OperationFailedException extends Exception {
	private static final long serialVersionUID = 7199192706213682249L;
	private String _errorCode;

	public OperationFailedException(String errorMessage) {
		this(null, errorMessage);
	}

	public OperationFailedException(String errorCode, String errorMessage) {
		super(errorMessage);
		_errorCode = errorCode;
	}

	/**
	 * Wraps a cause. The error code stays null here, just as with the message-only constructor.
	 */
	public OperationFailedException(Throwable x) {
		super(x);
	}

	public String getErrorCode() {
		return _errorCode;
	}

	@Override
	public String toString() {
		return "OperationFailedException: errorCode = " + _errorCode + ". message=" + getMessage();
	}
}
