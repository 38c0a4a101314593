/*
 * Mutable holder for one unzip's path, status code and progress count.
 */
package com.tormeren.app.util;

public class UnzipProgress {
	public String path = "";
	public int status = 0;
	public long progress = 0;
}
