// Stand-in for the content platform's page-management exception, with only the members this project calls.
package com.day.cq.wcm.api;

public class WCMException extends Exception {
	private static final long serialVersionUID = 1L;

	public WCMException(String message) {
		super(message);
	}
}
