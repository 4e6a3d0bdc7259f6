/*
 * Declares one no-argument dispose method with no result and no checked exceptions.
 */
package com.brarivo.lib.util;

public interface Disposable {
	public void dispose();
}
