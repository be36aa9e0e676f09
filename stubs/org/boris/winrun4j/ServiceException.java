/*
 * Stand-in for WinRun4J's ServiceException, the checked exception serviceMain may throw.
 */
package org.boris.winrun4j;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
