/*
 * Checked exception type with no fields, constructors or message of its own.
 */
package com.elrelia.component.xmp.exceptions;

public class noJPGDataFoundException extends Exception {

	private static final long serialVersionUID = 1L;

}
