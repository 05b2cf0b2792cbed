/*
 * Holds one static list of buffers shared across the process.
 */
package com.cyroren.media;

import java.nio.Buffer;
import java.util.LinkedList;

public class PreviewFrame {
	public static LinkedList<Buffer> frameList = new LinkedList<Buffer>();
}
