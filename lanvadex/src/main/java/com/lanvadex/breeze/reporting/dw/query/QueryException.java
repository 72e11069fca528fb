package com.lanvadex.breeze.reporting.dw.query;

/**
 * A report query that cannot be read or built: malformed XML, or an unknown report, column or
 * filter type.
 */
public class QueryException extends Exception {

	public QueryException(String message) {
		super(message);
	}

	public QueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
