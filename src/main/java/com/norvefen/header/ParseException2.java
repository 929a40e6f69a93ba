package com.norvefen.header;

/**
 * @Package com.norvefen.header
 * @Description: Exception2 of parse header param
 */

public class ParseException2 extends Exception{
	/** The specific detail message. */
    private String message = "";

    /**
     * Constructs a ParseException with null
     * as its error detail message.
     */
    public ParseException2() {
        super();
    }
    
    /**
     * Constructs a ParseException with the specified detail message.
     * The error message string <code>s</code> can later be
     * retrieved by the <code>{@link java.lang.Throwable#getMessage}</code>
     * method of class <code>java.lang.Throwable</code>.
     *
     * @param s the detail message.
     */
    public ParseException2(String s) {
        super(s);
        // Kept in a private field alongside the superclass message; the no-argument constructor
        // leaves it as the empty string.
        message = s;
    }
}
