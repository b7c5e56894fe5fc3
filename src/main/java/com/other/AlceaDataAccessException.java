package com.other;

/**
 * Thrown when the bug store cannot be read.
 */
public class AlceaDataAccessException extends Exception {
	public AlceaDataAccessException(String message) {
		super(message);
	}
}
