/*
 * A checked exception, so every caller of the barcode print has to catch or declare it; it carries
 * only a message.
 */
package com.rscja.deviceapi.exception;

/**
 * Thrown when a 1D barcode's content has the wrong length or a character its type doesn't allow.
 */
public class PrinterBarcodeInvalidException extends Exception {
	public PrinterBarcodeInvalidException(String message) {
		super(message);
	}
}
