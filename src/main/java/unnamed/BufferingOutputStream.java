/*
 * Collects written bytes in a fixed array and hands them to the wrapped stream in whole-buffer
 * chunks. flush pushes any partial chunk, then flushes the target.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferingOutputStream extends OutputStream {
	
	private OutputStream out;
	private byte buffer[];
	private int bufSize, count;
	
	public BufferingOutputStream(OutputStream out, int bufSize){
		this.out = out;
		this.buffer = new byte[bufSize];
		this.bufSize = bufSize;
	}
	
	public final void write(int intby) throws IOException{
		// Flushing before storing, not after, leaves a full buffer pending until the next write or
		// flush.
		flushIfFull();
		buffer[count++] = (byte)intby;
	}
	
	public final void write(byte bytes[], int offset, int length) throws IOException {
		while(length > 0) {
			flushIfFull();
			buffer[count++] = bytes[offset++];
			length --;
		}
	}
	
	public final void write(byte bytes[]) throws IOException{
		write(bytes, 0, bytes.length);
	}
	
	private final void flushIfFull() throws IOException {
		if(count >= bufSize) {
			out.write(buffer);
			count = 0;
		}
	}
	
	public final void flush() throws IOException {
		if(count > 0) {
			out.write(buffer, 0, count);
			count = 0;
		}
		out.flush();
	}
	
	public final void close() throws IOException {
		try {
			flush();
		} finally {
			// The finally closes the target even when the final flush throws.
			if(out != null) out.close();
		}
	}

}
