package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import testsupport.Emulator;

/** The rules under the jobs: encodings, streams and stores, the archive index, the licence transport. */
public class RulesTest {
	/**
	 * A serializer with no items, enough for the store tests below.
	 */
	private static final DefinitionSerializer format = new DefinitionSerializer(new DefinitionRegistry(), new Item[0]);

	@BeforeClass
	public static void start() throws Exception {
		// One MIDlet per test class: the store tests need a running MIDlet and the record stores.
		Emulator.setUp("app.ListManager"); // the device, the record stores and a MIDlet
		Emulator.start();
	}

	@Test
	public void envelopeVectorsKeepTheirElementsInLine() throws Exception {
		EnvelopeCodec codec = new EnvelopeCodec();
		Vector v = new Vector();
		v.addElement(new Streamable() {
		});
		v.addElement("next");
		assertEquals("[null, next]", codec.deserialize(codec.serialize(v)).toString());

		Vector tooLong = new Vector();
		// 256 elements fail to write; reading back must raise that failure as code 3003, not
		// return a value.
		tooLong.setSize(256);
		try {
			codec.deserialize(codec.serialize(new Object[] { tooLong, "after" }));
			fail("an element that could not be written reads back as its error");
		} catch (LicenceException e) {
			assertEquals(3003, e.getErrorCode());
		}
	}

	@Test
	public void bufferedInputKeepsItsBytesWhenAMarkGrowsTheBuffer() throws Exception {
		BufferingInputStream in = new BufferingInputStream(new ByteArrayInputStream("abcdef".getBytes()), 4);
		in.mark(1);
		in.read();
		in.reset();
		// The mark limit of 8 is more than the buffer size of 4, so the buffer grows here. The
		// byte read before the reset must still come first.
		in.mark(8); // grows the buffer with the four bytes read
		assertEquals('a', in.read());
	}

	@Test
	public void flushReachesTheWrappedStream() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		BufferingOutputStream out = new BufferingOutputStream(new BufferedOutputStream(file), 16);
		out.write("row".getBytes());
		// Through both buffers: the BufferedOutputStream must be flushed too for the bytes to
		// reach file.
		out.flush();
		assertEquals("row", file.toString());
	}

	@Test
	public void recordsAreCopiedFromTheirOffsetAndFoundByTheirId() throws Exception {
		RecordList block = new RecordList(2);
		// Offset 1, length 2: the leading "|" is not copied.
		block.addRecord("|ab".getBytes(), 1, 2);
		assertEquals("ab", new String(block.getRecord(0)));

		Hashtable cache = new Hashtable();
		// A new IntIdentifier with the same value must find the entry, so equality goes by value.
		cache.put(new IntIdentifier(7), "seven");
		assertEquals("seven", cache.get(new IntIdentifier(7)));
	}

	@Test
	public void aBlockThatGrowsAfterReopeningKeepsItsContinuation() throws Exception {
		ChunkedRecordStore list = new ChunkedRecordStore(new MidletHost(Emulator.midlet()), "Chunks", (byte) -1);
		list.open(format);
		byte[] row = new byte[30];
		for (int i = 0; i < 4; i++) {
			// Three 30-byte rows fill the block, so the fourth goes into its continuation.
			list.add(row); // the fourth is in the block's continuation
		}
		list.close();
		list.open(format);
		list.load(new IntIdentifier(1));
		list.add(row);
		list.close();
		RecordStore store = RecordStore.openRecordStore("Chunks", false);
		// Adding after reopening reuses the continuation; a fourth record would mean it was lost.
		assertEquals(3, store.getNumRecords()); // the catalogue, the block and its continuation
		store.closeRecordStore();
	}

	@Test
	public void aLabelLongerThanItsRecordIsKeptWhole() throws Exception {
		ChunkedRecordStore list = new ChunkedRecordStore(new MidletHost(Emulator.midlet()), "Labelled", (byte) -1);
		list.open(format);
		// A 250-character value, longer than its record can hold.
		String search = new String(new char[250]).replace('\0', 's');
		list.getLabel().put("filter", search);
		list.close();
		list.open(format);
		assertEquals(search, list.getLabel().get("filter"));
		list.close();
	}

	@Test
	public void archiveIndexKeepsLengthsOver16Bits() throws Exception {
		RecordArchiveIndex index = new RecordArchiveIndex("List Manager");
		// 70000 is over 65535, so it does not fit in 16 bits.
		index.addEntry("Big", 2, 70000);
		index = new RecordArchiveIndex(index.toString());
		assertEquals(2, index.getOffset(0));
		assertEquals(70000, index.getLength(0));
	}

	@Test
	public void aChoiceOfEightWithTheTopTwoSelectedKeepsTheNextField() throws Exception {
		ChoiceGroup eight = new ChoiceGroup("Days", ChoiceGroup.MULTIPLE,
			new String[] { "a", "b", "c", "d", "e", "f", "g", "h" }, null);
		ItemSerializer days = new ItemSerializer();
		days.setItems(new Item[] { eight, new EditableItem("Note", "", 20, 0) });
		// The last two of eight choices, indices 6 and 7.
		eight.setSelectedIndex(6, true);
		eight.setSelectedIndex(7, true);
		byte[] record = days.serialize(new Item[] { eight, new EditableItem("Note", "x", 20, 0) });
		assertEquals("x", ItemSerializer.getItemText(days.deserialize(record)[1]));
	}

	@Test
	public void aRedirectToAPathOfTheSameServerIsFollowed() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean moved = exchange.getRequestURI().getPath().equals("/old");
			if (moved) {
				exchange.getResponseHeaders().add("Location", "/new");
			}
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(moved ? 302 : 200, -1);
			exchange.close();
		});
		server.start();
		try {
			HttpConnection c = HttpConnector.openConnection("http://127.0.0.1:" + server.getAddress().getPort() + "/old", null);
			assertEquals(200, c.getResponseCode());
			// The relative Location "/new" is resolved against the same server and followed.
			assertEquals("/new", c.getFile());
			c.close();
		} finally {
			server.stop(0);
		}
	}
}
