package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream with mark/reset that can grow the buffer to honour a mark limit.
 */
public final class BufferingInputStream extends InputStream {
	
	private InputStream in;
	private byte buffer[];
	/**
	 * count ends the valid bytes, pos is the next byte to hand out, and markPos -1 means no mark
	 * is set.
	 */
	private int count, pos, markPos, markLimit;
	private boolean eof;
	
	public BufferingInputStream(InputStream bis, int bufSize) {
		markPos = -1;
		markLimit = 0;
		eof = false;
		in = bis;
		buffer = new byte[bufSize];
		count = pos = 0;
	}
	
	/**
	 * Returns negative number (which can only be -1) for EOF*/
	public final int read() throws IOException {
		// Loops until at least one unread byte sits in the buffer or the source reports EOF.
		while(pos >= count) {
			int toRead = buffer.length - count;
			// Buffer full and fully consumed, so refill from the start; any mark inside it is
			// overwritten, so it is dropped.
			if(toRead == 0) {
				//Range to read is 0; space is exhausted
				pos = count = 0;
				markPos = -1;
				toRead = buffer.length;
			}
			// Reads at pos, which equals count here, so new bytes land right after existing ones.
			int read = in.read(buffer, pos, toRead);
			// eof makes read(byte[], int, int) return -1 at once until reset clears it.
			if(read == -1) {
				//Physical EOF
				eof = true;
				return -1;
			} else {
				//Successful read happened
				count += read;
			}
		}
		//No physical EOF happened and we have one byte in buffer
		//Invalidate mark if read position passes mark.
		if((markPos >= 0) && (pos >= (markPos + markLimit))) {
			markPos = -1;
		}
		//Return a non-negative number
		return buffer[pos++] & 0xFF;
	}
	
	/**
	 * Returns positive number which is the count of bytes read OR
	 * negative 1 in case of EOF having grabbed no bytes.
	 * @see java.io.InputStream#read()
	 */
	public final int read(byte bytes[]) throws IOException {
		return read(bytes, 0, bytes.length);
	}
	
	public final int read(byte bytes[], int offset, int length) throws IOException {
		// A zero-length request returns 0 before the EOF check, so it gives 0 even at EOF.
		if(length == 0) return 0;
		if(eof) return -1;
		int totalRead = 0;
		// Caps the request at what can be had without blocking, but always reads at least one
		// byte.
		int available = available() ;
		if(length > available) {
			length = available;
		}
		// With nothing available, one byte is still requested, so the call blocks instead of
		// returning 0.
		if(length == 0) length = 1;
		while(totalRead < length) {
			int byt;
			if((byt = read()) != -1) {
				bytes[offset + totalRead] = (byte)byt;
				totalRead ++;
			} else if(totalRead == 0) {
				return -1;
			} else {
				break;
			}
		}
		return totalRead;
	}
	
	public final int available() throws IOException {
		return (count - pos) + in.available();
	}
	
	public final void close() throws IOException {
		if(in != null) {
			in.close();
		}
	}
	
	/**
	 * If fewer than readlimit slots remain after pos, unread bytes are shifted to the front and
	 * the buffer grown to at least readlimit.
	 */
	public final void mark(int readlimit){
		if((buffer.length - pos) < readlimit) {
			int c = 0;
			// At pos 0 the unread bytes already start the buffer and need no shift.
			if(pos > 0) {
				while(pos < count) {
					buffer[c++] = buffer[pos++];
				}
				count = c; //Some buffer slots are now filled with useless bytes in the end but they will be overwritten eventually
			}
			pos = 0;
			if(buffer.length < readlimit) {
				byte newBuffer[] = new byte[readlimit];
				// Only the first count bytes are valid, so only they are copied.
				System.arraycopy(buffer, 0, newBuffer, 0, count);
				buffer = newBuffer;
			}
		}
		markPos = pos;
		markLimit = readlimit;
	}
	
	public final boolean markSupported(){
		return true;
	}
	
	/**
	 * Throws when no mark is set or the mark was invalidated by reading past its limit.
	 */
	public final void reset()  throws IOException{
		if(markPos == -1) throw new IOException("Reset not possible");
		pos = markPos;
		// Clearing eof lets reads go on from the mark; once past the buffered bytes they ask the
		// source again.
		eof = false;
	}
	
	/**
	 * Skips buffered bytes first; any remainder is passed to the source's own skip.
	 */
	public final long skip(long n1) throws IOException {
		int avail = count - pos;
		if(n1 <= avail) {
			pos += n1;
			return n1;
		} else {
			// Everything buffered is skipped first, so the source is only asked for the rest.
			pos = count;
			return avail + in.skip(n1 - avail);
		}
	}

}
