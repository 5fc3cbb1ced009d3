package com.elrelia.component.view.modules;

/**
 * Implementers receive no arguments and must read the new matrix themselves.
 */
public abstract class onMatrixChangeListener {
	/**
	 * Fired whenever the matrix changes
	 */
	public abstract void onMatrixChange();
}
