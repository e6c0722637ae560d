package com.brasario.main.utils;

/**
 * Will be used to throw generic exceptions related to the application.
 */
public class BrasaRioException extends Exception {

	/**
	 * Fixed at 1; change it if the serialized form of this class changes.
	 */
	private static final long serialVersionUID = 1L;

	public BrasaRioException(String message) 
	{
        super(message);
    }

    public BrasaRioException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
