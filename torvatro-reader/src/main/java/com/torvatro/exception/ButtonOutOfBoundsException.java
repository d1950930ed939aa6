/*
 * Checked exception with a fixed message directing callers to a message-dialog method to set the
 * index.
 */
package com.torvatro.exception;

public class ButtonOutOfBoundsException extends Exception {

	private static final long serialVersionUID = -2602033822630009865L;

	public ButtonOutOfBoundsException(){
		super("ButtonOutOfBoundsException\n Use method of Message Dialog to set index");
	}
	
}
