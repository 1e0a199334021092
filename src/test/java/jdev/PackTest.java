package jdev;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** The shipped resource files, in the formats their readers take. */
public class PackTest {

    @Test
    public void musicParsesAsMidi() throws Exception {
        for (String path : MenuGameCanvas.midiPaths)
            try (InputStream in = new BufferedInputStream(getClass().getResourceAsStream(path))) {
                assertTrue(path, MidiSystem.getSequence(in).getTickLength() > 0);
            }
    }

    @Test
    public void packHeaderHoldsItsSizeAndSections() throws Exception {
        try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res.png"))) {
            int header = in.readInt();
            assertTrue(header >>> 24 >= 6);                    // sections up to the levels
            assertEquals(1, header >> 23 & 1);                 // the device settings follow
            assertEquals(in.available() + 4, header & 0x7fffff);
        }
    }
}
