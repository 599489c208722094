import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** The placeholder resources: images /0../38 as PNG files, font sheets, the MIDI tune /39. */
public class ResourcesTest {
	@Test
	public void everyImageTheGameLoadsIsAPngAndEachFontSheetSplitsIntoItsGlyphs() throws IOException {
		// Literal source ids in the code, then the sources behind the sprite rows and animation frames.
		Set<Integer> ids = new TreeSet<Integer>(Arrays.asList(0, 1, 5, 7, 8, 10, 11, 12, 13, 14, 15, 23, 24, 25, 26, 27, 29, 31, 32, 33, 35, 36, 37, 38));
		for (short[] row : GameData.spriteTable) {
			ids.add((int) row[0]);
		}
		for (short[][] animation : GameData.animations) {
			for (short[] frame : animation) {
				if (frame[0] >= 0 && frame[0] < 99) {
					ids.add((int) (frame[0] < 47 ? frame[0] : GameData.spriteTable[frame[0] - 47][0]));
				}
			}
		}
		for (int id : ids) {
			assertTrue("image id " + id, id >= 0 && id < 39);
			pngSize(id);
		}
		// {sheet, glyphs} as GameCore and PuzzleScreen pass them to BitmapFont.init.
		int[][] fonts = {{0, 3}, {12, 100}, {13, 11}, {14, 80}, {24, 21}, {25, 21}, {26, 21}, {27, 21}, {31, 11}};
		for (int[] font : fonts) {
			int width = pngSize(font[0])[0];
			assertTrue("/" + font[0] + " has " + font[1] + " glyphs of whole pixels", width >= font[1] && width % font[1] == 0);
		}
	}

	@Test
	public void musicIsALengthPrefixedStandardMidiFile() throws Exception {
		DataInputStream in = new DataInputStream(open(39));
		byte[] midi = new byte[in.readInt()];
		in.readFully(midi);
		assertEquals("nothing after the stated length", -1, in.read());
		assertEquals("MThd", new String(midi, 0, 4, "US-ASCII"));
		assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(midi)).getTracks().length > 0);
	}

	private static InputStream open(int id) {
		InputStream in = ResourcesTest.class.getResourceAsStream("/" + id);
		assertNotNull("/" + id, in);
		return in;
	}

	/** Checks the PNG signature and returns the width and height from the IHDR chunk. */
	private static int[] pngSize(int id) throws IOException {
		DataInputStream in = new DataInputStream(open(id));
		byte[] head = new byte[16];
		in.readFully(head);
		assertArrayEquals("/" + id + " is a PNG", new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'}, head);
		int[] size = {in.readInt(), in.readInt()};
		in.close();
		return size;
	}
}
