/*
 * A BufferedWriter whose single-argument write(String) adds a CRLF after the text, so each such
 * call emits one line. The offset and char-array forms write exactly what they are given.
 */
package org.privedex.easysms;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class BufferedLineBreakWriter extends BufferedWriter {
	
	public BufferedLineBreakWriter(Writer out, int size) {
		super(out, size);
	}

	@Override
	public void write(String str) throws IOException {
		// Writer.write(String) goes through write(String, int, int), which this class passes
		// straight on, so the text ends with only one CRLF.
		super.write(str);
		super.write("\r\n");
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		super.write(str, off, len);
	}

	@Override
	public void write(char[] cbuf) throws IOException {
		super.write(cbuf);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		super.write(cbuf, off, len);
	}
	
}
