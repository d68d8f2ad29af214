/*
 * Declares a public class that has no fields or methods.
 */
package com.sap.ims.debug.gui;

public class ExpressionsMouseAdapter {
}
