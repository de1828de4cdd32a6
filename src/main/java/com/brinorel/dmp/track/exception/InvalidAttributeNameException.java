package com.brinorel.dmp.track.exception;

/**
 * Exception to be thrown when invalid attribute / variable
 * name is used.
 */
public class InvalidAttributeNameException  extends Exception {
	
	/**
	 * Keep this text in line with the regex in validateAttribute.
	 */
	public InvalidAttributeNameException() {
		super("Data source attribute name should be alphanumeric and have at least 1 and at most 32 characters.");
	}
	
}
