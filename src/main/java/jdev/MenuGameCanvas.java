/*
 * Loads a packed resource blob, draws reference-counted images and packed sprite cells, and runs
 * the splash, menus, help, level select and score screens around a GameLevel. The constructor
 * reads the section tables, then starts a thread whose run() shows the splash and then loops at
 * about 20 frames a second, dispatching on screenState. That loop thread and paint() share the
 * fields cursor, tick, menuItems, progress and screenState: the loop changes them and calls
 * flushScreen, and paint only reads them. Input arrives through keyPressed and keyReleased, and
 * pollKey turns it into one key per frame. Settings and the top ten scores persist in one record
 * store.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class MenuGameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Read once, whole, into resourceData by the constructor. Every later loader parses a fresh
     * stream over that array.
     */
    private String dataPath = "/res.png";
    /**
     * Reopened on each image load in refreshImages. Images sit one after another, each as a short
     * size followed by that many bytes.
     */
    private String imagePath = "/resimg.png";
    protected Image[] images;
    private boolean showProgressBar = true;
    /**
     * Holds one reference count per entry of images. An image stays loaded only while its count is
     * above zero, and only refreshImages with bit 1 set actually drops or loads images.
     */
    private byte[] imageRefCounts;
    /**
     * Offset tables, each read with a short count prefix. Entries in sections[1], [4] and [5] are
     * byte offsets from the start of resourceData, because every reader skips from position 0.
     * Entries in sections[3] are offsets into the image file, and there is one per image.
     */
    private int[][] sections;
    /**
     * Holds two ints per cell, so cell n occupies indices 2n and 2n+1 (see drawCell).
     */
    private int[] spriteCells;
    /**
     * Holds lists of packed parts. A cell entry with its top bit set indexes into this array
     * instead of naming a single part.
     */
    protected int[][] spriteGroups;
    /**
     * One row per sequence, and each row holds frames that are int arrays. Filled in the
     * constructor with a matching durations entry.
     */
    protected int[][][] sequences;
    protected int[] durations;
    protected String[] texts;
    protected int[] textOffsets;
    public static final int keySoftLeft = -6;
    public static final int keySoftRight = -7;
    public static final int keyFire = -5;
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyLeft = -3;
    public static final int keyRight = -4;
    static final int keyBack = -8;
    static final int keyMenu = -9;
    /**
     * Both sizes default to 128. The constructor replaces them when the data header has its
     * extra-settings bit set.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;
    static byte configFlag = 0;
    /**
     * Holds pairs of raw key code and replacement code. Remains null when the data carries no map.
     */
    private byte[] keyMap = null;
    private Thread loaderThread;
    /**
     * The key currently reported by pollKey, or 0 when no key is held.
     */
    private int heldKey = 0;
    /**
     * A value of -1 marks a fresh press that pollKey reports at once. A positive value counts
     * polls that still return -1000 before the key repeats.
     */
    private byte repeatTimer = 0;
    /**
     * Counts polls after a release. A press that arrives before it reaches 0 skips the initial
     * repeat delay.
     */
    private byte repeatDelay = 0;
    private int releaseFlag = 0;
    /**
     * The splash counts this down from 10. Menus, the help screen and level select count it up and
     * pass it to drawing as an animation phase.
     */
    private int tick = 10;
    /**
     * Shared by showMenu, runHelpScroll and the score table. paint reads it for the highlighted
     * item or the first visible line.
     */
    private int cursor;
    private int itemCount;
    private int menuX;
    private int menuY;
    /**
     * Holds the loading percentage. paint draws the bar only while it is above 0, and
     * refreshImages sets it to -1 when loading ends.
     */
    private byte progress;
    private byte visibleRows;
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected byte lineHeight = (byte) (font.getHeight() + 2);
    /**
     * The states are 0 splash countdown, 1 loading, 2 help, 3 score table, 100 main menu, 101 in
     * game and 102 level select.
     */
    private byte screenState;
    /**
     * Sprite vectors hold two elements after loadSprite: element 0 is the short[] of image ids and
     * element 1 is the int[] of cell entries.
     */
    protected Vector uiSprites = new Vector();
    private Vector backdropSprites = new Vector();
    protected Vector cachedSprites = new Vector();
    private GameLevel game;
    private String[] helpLines;
    private boolean exitRequested = false;
    private boolean paused = false;
    private boolean allowBack = true;
    private String[] menuItems = null;
    static boolean soundEnabled = true;
    /**
     * Holds one Player per entry of midiPaths. Each is created on first use and set back to null
     * once stopped.
     */
    static Player[] players;
    /**
     * The first 4 bytes are never filled, because the header was already read from the stream.
     * This keeps array indices equal to file offsets.
     */
    private byte[] resourceData;
    static String[] midiPaths = {"/menu.mid", "/high.mid", "/fly.mid"};
    /**
     * A value of -1 turns off the wipe overlay in paint. Values 0 to 3 choose the stripe
     * direction.
     */
    private byte wipeDirection = -1;
    private byte wipeSize;
    private int selection = 0;
    private int score = 0;
    private TextField nameField;
    private Command okCommand;
    private String playerName = "";
    private int recordCount = 0;
    /**
     * The number of entries selectLevel offers. It is saved and restored with the records.
     */
    int level = 1;
    private byte previousState = 0;
    private String storeName = "cfg";
    /**
     * The ten high-score slots, kept in descending order. A slot whose name is empty counts as
     * unused.
     */
    private int[] scores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private String[] playerNames = {"", "", "", "", "", "", "", "", "", ""};

    /**
     * Tracks are indices into midiPaths. Passing -1 with exclusive true stops every playing track
     * and then returns, because the range check fails. Every exception is swallowed, so a failure
     * to create or start a player just means no sound.
     */
    static void playMusic(Object canvas, int track, int loops, boolean exclusive) {
        try {
            for (int i = 0; i < players.length; i++) {
                // When exclusive is false, any playing track turns the call
                // into a no-op. When it is true, the requested track keeps playing untouched and
                // any other playing track is stopped and closed.
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    if (!exclusive) {
                        return;
                    }
                    if (i == track) {
                        return;
                    }
                    players[i].stop();
                    players[i].close();
                    players[i] = null;
                }
            }
            // The check comes after the stop loop, so a call with sound disabled or a negative
            // track still silences other tracks when exclusive is set.
            if (!soundEnabled || track < 0 || track >= players.length) {
                return;
            }
            if (players[track] == null) {
                InputStream stream = canvas.getClass().getResourceAsStream(midiPaths[track]);
                players[track] = Manager.createPlayer(stream, "audio/midi");
                players[track].realize();
            }
            // Player treats a loop count of -1 as endless, so 0 means loop forever here.
            if (loops == 0) {
                loops = -1;
            }
            players[track].setLoopCount(loops);
            players[track].start();
        } catch (Exception e) {
        }
    }

    /**
     * Order matters here: the records are loaded first so soundEnabled is known, and players must
     * exist before the first playMusic call. Any exception aborts loading silently, which leaves
     * later fields null.
     */
    public MenuGameCanvas() {
        try {
            setFullScreenMode(true);
            loadRecords();
            players = new Player[midiPaths.length];
            playMusic(this, 0, 0, true);
            InputStream stream = getClass().getResourceAsStream(dataPath);
            DataInputStream input = new DataInputStream(stream);
            // header: section count in the top byte, extra-settings flag in bit 23, total size in the low 23 bits
            int header = input.readInt();
            boolean hasExtra = ((header >> 23) & 1) != 0;
            sections = new int[header >> 24][];
            int totalBytes = header & 0x7fffff;
            resourceData = new byte[totalBytes];
            // Reading at offset 4 matches the 4 header bytes already consumed, so the skip(4)
            // below puts the parse position right after the header.
            input.readFully(resourceData, 4, totalBytes - 4);
            input.close();
            input = null;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(resourceData);
            DataInputStream reader = new DataInputStream(byteStream);
            reader.skip(4L);
            for (int i = 0; i < sections.length; i++) {
                sections[i] = (int[]) readArray(reader, 0, 1);
            }
            // The number of images equals the length of section 3. Each image starts with no
            // references.
            images = new Image[sections[3].length];
            imageRefCounts = new byte[images.length];
            for (int i = 0; i < imageRefCounts.length; i++) {
                imageRefCounts[i] = 0;
            }
            // Reads one string and discards it, only to advance past it.
            reader.readUTF();
            texts = (String[]) readArray(reader, 0, 0);
            textOffsets = (int[]) readArray(reader, 0, 1);
            // The count is stored as a short and doubled, because each cell takes two ints.
            // Passing an explicit length makes readArray read no count prefix.
            spriteCells = new int[reader.readShort() << 1];
            spriteCells = (int[]) readArray(reader, spriteCells.length, 1);
            short groupCount = reader.readShort();
            spriteGroups = new int[groupCount][];
            for (int i = 0; i < groupCount; i++) {
                spriteGroups[i] = (int[]) readArray(reader, 0, 1);
            }
            // Counts here are single bytes: the sequence count and each sequence's frame count.
            byte seqCount = reader.readByte();
            durations = new int[seqCount];
            sequences = new int[seqCount][][];
            for (int i = 0; i < seqCount; i++) {
                durations[i] = reader.readInt();
                short frameCount = reader.readByte();
                sequences[i] = new int[frameCount][];
                for (int j = 0; j < frameCount; j++) {
                    sequences[i][j] = (int[]) readArray(reader, 0, 1);
                }
            }
            if (hasExtra) {
                configFlag = reader.readByte();
                screenWidth = reader.readShort();
                screenHeight = reader.readShort();
                byte mapSize = reader.readByte();
                if (mapSize > 0) {
                    // mapSize counts pairs, so mapSize << 1 bytes are read straight into keyMap.
                    keyMap = (byte[]) readArray(reader, mapSize << 1, 3);
                }
            }
            reader.close();
            // Backdrop 0 is loaded on the constructor's thread so the splash can draw at once.
            // Everything else loads in run().
            loadSprite(0, backdropSprites, true);
            loaderThread = new Thread(this);
            loaderThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Passing flags 0 only removes references. The images themselves are dropped by the next
     * refreshImages call that has bit 1 set.
     */
    void clearLevel(GameLevel level) {
        refreshImages(level.spriteIds, 0);
        level.spriteIds = null;
        level.title = null;
        level.tileParams = null;
        level.bitMasks = null;
        level.tileCodes = null;
        level.labels = null;
        level.packedLinks = null;
        level.grid = null;
    }

    /**
     * Returns false only when the id is outside section 5. A parse error part-way is swallowed,
     * the call still returns true, and the level keeps whatever fields were read.
     */
    boolean loadLevel(int levelId, GameLevel level, boolean loadImages) {
        clearLevel(level);
        if (sections[5] == null || levelId < 0 || levelId >= sections[5].length) {
            return false;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(resourceData);
        DataInputStream reader = new DataInputStream(byteStream);
        try {
            try {
                // Seeks to this level's record in resourceData and reads the fields in a fixed
                // order: title, image ids, first label and link arrays, 12 parameter bytes, 5
                // masks, tile codes, two reference blocks, extra label sets, then the grid.
                reader.skip(sections[5][levelId]);
                level.title = reader.readUTF();
                level.spriteIds = (short[]) readArray(reader, 0, 2);
                String[] strings = (String[]) readArray(reader, 0, 0);
                int[] ints = (int[]) readArray(reader, 0, 1);
                level.tileParams = new byte[12];
                reader.read(level.tileParams);
                level.bitMasks = (int[]) readArray(reader, 5, 1);
                short tileCodeCount = reader.readShort();
                if (tileCodeCount > 0) {
                    // Reads tileCodeCount pairs of shorts, with no count prefix.
                    level.tileCodes = (short[]) readArray(reader, tileCodeCount * 2, 2);
                }
                for (int i = 0; i < 2; i++) {
                    short refSize = reader.readShort();
                    level.tileRefs[i] = new byte[refSize];
                    reader.read(level.tileRefs[i]);
                }
                short labelCount = reader.readShort();
                // Slot 0 receives the label and link arrays read near the top of the record, so
                // the file's label count describes only the extra sets.
                level.labels = new String[labelCount + 1][];
                level.packedLinks = new int[labelCount + 1][];
                level.labels[0] = strings;
                level.packedLinks[0] = ints;
                for (int i = 0; i < labelCount; i++) {
                    level.labels[i + 1] = (String[]) readArray(reader, 0, 0);
                    level.packedLinks[i + 1] = (int[]) readArray(reader, 0, 1);
                }
                byte width = reader.readByte();
                byte height = reader.readByte();
                level.grid = new int[height][];
                for (int i = 0; i < height; i++) {
                    // Each grid row has exactly width ints and no count prefix.
                    level.grid[i] = (int[]) readArray(reader, width, 1);
                }
                // Combines the grid size with parameter bytes. For example, width 10, height 8,
                // tileParams[6]=16 and tileParams[9]=0 give 160.
                level.viewport[8] = (short) (width * level.tileParams[6] + level.tileParams[9] * height);
                level.viewport[9] = (short) (height * level.tileParams[8] + level.tileParams[7] * width);
                level.viewport[10] = (short) width;
                level.viewport[11] = (short) height;
            } catch (Exception e) {
            }
            reader.close();
            // Flags 3 add references and load images. Flags 1 only add references, and loading
            // waits for a later refresh.
            refreshImages(level.spriteIds, loadImages ? 3 : 1);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * A length of 0 or less makes the method read a short count prefix. Types are 0 for UTF
     * strings, 1 for ints, 2 for shorts and 3 for raw bytes. A count of 0 comes back as null
     * instead of an empty array.
     */
    protected Object readArray(DataInputStream reader, int length, int type) throws Exception {
        if (length <= 0) {
            length = reader.readShort();
        }
        if (length <= 0) {
            return null;
        }
        switch (type) {
            case 0:
                String[] strings = new String[length];
                for (int i = 0; i < length; i++) {
                    strings[i] = reader.readUTF();
                }
                return strings;
            case 1:
                int[] ints = new int[length];
                for (int i = 0; i < length; i++) {
                    ints[i] = reader.readInt();
                }
                return ints;
            case 2:
                short[] shorts = new short[length];
                for (int i = 0; i < length; i++) {
                    shorts[i] = reader.readShort();
                }
                return shorts;
            case 3:
                byte[] bytes = new byte[length];
                reader.read(bytes);
                return bytes;
            default:
                return null;
        }
    }

    /**
     * The mirror of readArray with a prefix read: each array is written with a short count. Null
     * is written as count 0, which readArray turns back into null.
     */
    protected void writeArray(DataOutputStream writer, Object array, int type) throws Exception {
        if (array == null) {
            writer.writeShort(0);
            return;
        }
        switch (type) {
            case 0:
                String[] strings = (String[]) array;
                writer.writeShort(strings.length);
                for (int i = 0; i < strings.length; i++) {
                    writer.writeUTF(strings[i]);
                }
                return;
            case 1:
                int[] ints = (int[]) array;
                writer.writeShort(ints.length);
                for (int i = 0; i < ints.length; i++) {
                    writer.writeInt(ints[i]);
                }
                return;
            case 2:
                short[] shorts = (short[]) array;
                writer.writeShort(shorts.length);
                for (int i = 0; i < shorts.length; i++) {
                    writer.writeShort(shorts[i]);
                }
                return;
            case 3:
                byte[] bytes = (byte[]) array;
                writer.writeShort(bytes.length);
                writer.write(bytes);
                return;
            default:
                return;
        }
    }

    // flags: bit 0 adds a reference (else removes one), bit 1 loads missing images and drops unused ones
    void refreshImages(short[] ids, int flags) {
        // Ids outside the images range are ignored. A duplicate id changes the count once per
        // occurrence.
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                short id = ids[i];
                if (id >= 0 && id < images.length) {
                    if ((flags & 1) != 0) {
                        imageRefCounts[id]++;
                    } else {
                        imageRefCounts[id]--;
                    }
                }
            }
        }
        // First any image without references is dropped, and then the ones still missing are
        // counted so progress can be computed.
        if ((flags & 2) != 0) {
            int count = 0;
            for (int i = 0; i < imageRefCounts.length; i++) {
                if (imageRefCounts[i] <= 0) {
                    images[i] = null;
                } else if (images[i] == null) {
                    count++;
                }
            }
            if (count > 0) {
                // The progress bar is drawn only after the splash and loading states, starting at
                // 10%.
                if (screenState > 1) {
                    progress = 10;
                    flushScreen();
                }
                int loaded = 0;
                try {
                    InputStream stream = getClass().getResourceAsStream(imagePath);
                    DataInputStream reader = new DataInputStream(stream);
                    // Jumps to the first image, then walks every slot in order. Reading an image
                    // moves the stream to the next one, which relies on consecutive offsets being
                    // 2 bytes plus the stored size apart. Slots that are skipped advance by the
                    // offset difference.
                    reader.skipBytes(sections[3][0]);
                    for (int i = 0; i < imageRefCounts.length; i++) {
                        if (imageRefCounts[i] > 0 && images[i] == null) {
                            short size = reader.readShort();
                            byte[] buffer = new byte[size];
                            reader.readFully(buffer);
                            images[i] = Image.createImage(buffer, 0, size);
                            loaded++;
                            if (screenState > 1) {
                                // For example, with 4 images to load, after 2 of them progress
                                // becomes 10 + 90*2/4 = 55.
                                progress = (byte) (10 + (90 * loaded) / count);
                                flushScreen();
                            }
                        } else if (i + 1 < imageRefCounts.length) {
                            reader.skipBytes(sections[3][i + 1] - sections[3][i]);
                        }
                    }
                    // Resets progress to -1 and repaints, so the bar disappears even when it was
                    // never shown.
                    if (progress >= 0) {
                        progress = -1;
                        flushScreen();
                    }
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Element 0 is the id array that loadSprite stored. Its references are removed but the images
     * are not dropped here.
     */
    void releaseSprites(Vector sprites) {
        if (sprites.size() > 0) {
            refreshImages((short[]) sprites.elementAt(0), 0);
        }
        sprites.removeAllElements();
    }

    /**
     * The old references are released before the new ones are added with flags 3. Images shared by
     * the old and new sprite therefore keep a count above zero and are not reloaded. The method
     * always returns true, and on a parse error the vector may stay empty.
     */
    boolean loadSprite(int id, Vector sprites, boolean loadImages) {
        releaseSprites(sprites);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(resourceData);
        DataInputStream reader = new DataInputStream(byteStream);
        short[] ids = null;
        try {
            try {
                reader.skip(sections[4][id]);
                ids = (short[]) readArray(reader, 0, 2);
                int[] indices = (int[]) readArray(reader, 0, 1);
                sprites.addElement(ids);
                sprites.addElement(indices);
            } catch (Exception e) {
            }
            reader.close();
            refreshImages(ids, loadImages ? 3 : 1);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The output is a header string array and int array, each with stringColumns entries, followed
     * by intColumns pairs of rows: a String[] of stringSize then an int[] of intSize. That gives 2
     * + 2*intColumns elements, and the method always returns true.
     */
    boolean loadTextTable(int id, Vector output) {
        output.removeAllElements();
        ByteArrayInputStream byteStream = new ByteArrayInputStream(resourceData);
        DataInputStream reader = new DataInputStream(byteStream);
        try {
            try {
                reader.skip(sections[1][id]);
                short stringColumns = reader.readShort();
                short intColumns = reader.readShort();
                String[] strings = (String[]) readArray(reader, stringColumns, 0);
                int[] ints = (int[]) readArray(reader, stringColumns, 1);
                output.addElement(strings);
                output.addElement(ints);
                short stringSize = reader.readShort();
                short intSize = reader.readShort();
                for (int i = 0; i < intColumns; i++) {
                    String[] stringRow = new String[stringSize];
                    for (int j = 0; j < stringSize; j++) {
                        stringRow[j] = reader.readUTF();
                    }
                    output.addElement(stringRow);
                    int[] intRow = new int[intSize];
                    for (int j = 0; j < intSize; j++) {
                        intRow[j] = reader.readInt();
                    }
                    output.addElement(intRow);
                }
            } catch (Exception e) {
            }
            reader.close();
        } catch (Exception e) {
        }
        return true;
    }

    // a negative entry refers to a group of parts; each part packs cell index (11 bits) and x/y offsets (10 bits, biased by 512)
    void drawSprite(Graphics g, int[] cells, int x, int y, int frame, int part, short[] clip) {
        // Taking frame modulo the length lets callers pass an ever-growing tick, and the animation
        // repeats.
        int cellIndex = frame % cells.length;
        int[] composite = {cells[cellIndex]};
        if (composite[0] >> 31 != 0) {
            composite = spriteGroups[composite[0] & Integer.MAX_VALUE];
        }
        for (int i = 0; i < composite.length; i++) {
            if (part < 0 || i == part) {
                // For example, part (5<<20)|(520<<10)|500 draws cell 5 offset by +8 in x and -12
                // in y.
                drawCell(g, (composite[i] >> 20) & 2047, x + (((composite[i] >> 10) & 1023) - 512), y + ((composite[i] & 1023) - 512), clip, 0);
            }
        }
    }

    /**
     * Needs both elements that loadSprite stores. A vector with fewer elements draws nothing.
     * Clips to the full screen.
     */
    void drawVectorSprite(Graphics g, Vector sprites, int x, int y, int animeId, int groupId) {
        if (sprites.size() < 2) {
            return;
        }
        drawSprite(g, (int[]) sprites.elementAt(1), x, y, animeId, groupId, new short[]{0, 0, screenWidth, screenHeight});
    }

    // each cell is two ints: image index and source x/y (biased by 2048), then flip mode and width/height
    void drawCell(Graphics g, int cellIndex, int x, int y, short[] clip, int frameIndex) {
        // The first int packs the image index in bits 24-31 and the source x and y. The second
        // packs the flip mode in bits 24-31, width in bits 12-23 and height in bits 0-11.
        // frameIndex shifts the source x, and drawNumber uses it to pick a glyph.
        int idx = cellIndex << 1;
        Image img = images[(spriteCells[idx] >> 24) & 255];
        int xOffset = ((spriteCells[idx] >> 12) & 4095) - 2048 + frameIndex;
        int yOffset = (spriteCells[idx] & 4095) - 2048;
        int flipMode = (spriteCells[idx + 1] >> 24) & 255;
        int w = (spriteCells[idx + 1] >> 12) & 4095;
        int h = spriteCells[idx + 1] & 4095;
        // An image with no references, or one not yet loaded, is null and is simply skipped.
        if (img == null) {
            return;
        }
        // Modes 1 and 3 swap width and height for the on-screen box. The image itself is drawn
        // without any transform.
        if (flipMode == 1 || flipMode == 3) {
            int temp = w;
            w = h;
            h = temp;
        }
        // The cell is centred on (x, y). For example, width 10 at x=50 gives drawX 45.
        int drawX = x - (w >> 1);
        int drawY = y - (h >> 1);
        int x1 = drawX;
        int y1 = drawY;
        int x2 = x1 + w;
        int y2 = y1 + h;
        if (clip != null) {
            if (x1 < clip[0]) {
                x1 = clip[0];
            }
            if (y1 < clip[1]) {
                y1 = clip[1];
            }
            if (x2 > clip[2]) {
                x2 = clip[2];
            }
            if (y2 > clip[3]) {
                y2 = clip[3];
            }
        }
        if (x2 <= x1 || y2 <= y1 || x1 >= screenWidth || y1 >= screenHeight || x2 <= 0 || y2 <= 0) {
            return;
        }
        // Draws the whole source image offset so the wanted region lands in the box, and the clip
        // cuts off the rest. The clip is then reset to the full screen, so a clip the caller set
        // does not survive this call.
        g.setClip(x1, y1, x2 - x1, y2 - y1);
        g.drawImage(img, drawX - xOffset, drawY - yOffset, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Leaves out unchanged when the vector has fewer than two elements. Otherwise it unions every
     * part of the entry chosen by animeId.
     */
    void boundsOfVector(int x, int y, Vector sprites, int animeId, short[] out) {
        if (sprites.size() < 2) {
            return;
        }
        int[] composite = (int[]) sprites.elementAt(1);
        int id = composite[animeId % composite.length];
        unionBounds(x, y, id, out, -1);
    }

    /**
     * Produces the same centred box drawCell uses, as x1, y1, x2, y2, without clipping.
     */
    void setCellBounds(int x, int y, int cellIndex, short[] out) {
        int idx = cellIndex << 1;
        int w = (spriteCells[idx + 1] >> 12) & 4095;
        int h = spriteCells[idx + 1] & 4095;
        int flipMode = (spriteCells[idx + 1] >> 24) & 255;
        if (flipMode == 1 || flipMode == 3) {
            int temp = w;
            w = h;
            h = temp;
        }
        out[0] = (short) (x - (w >> 1));
        out[1] = (short) (y - (h >> 1));
        out[2] = (short) (out[0] + w);
        out[3] = (short) (out[1] + h);
    }

    /**
     * The first matching part sets out, and each later part only widens it. An empty group, or a
     * part index that matches nothing, leaves out untouched.
     */
    void unionBounds(int x, int y, int spriteId, short[] out, int part) {
        short[] temp = {0, 0, 0, 0};
        int[] composite = {spriteId};
        boolean initialized = false;
        if (spriteId >> 31 != 0) {
            composite = spriteGroups[spriteId & Integer.MAX_VALUE];
        }
        if (composite.length <= 0) {
            return;
        }
        for (int i = 0; i < composite.length; i++) {
            if (part < 0 || i == part) {
                int cellIndex = (composite[i] >> 20) & 2047;
                int offsetX = ((composite[i] >> 10) & 1023) - 512;
                int offsetY = (composite[i] & 1023) - 512;
                if (!initialized) {
                    setCellBounds(x + offsetX, y + offsetY, cellIndex, out);
                    initialized = true;
                } else {
                    setCellBounds(x + offsetX, y + offsetY, cellIndex, temp);
                    if (out[0] > temp[0]) {
                        out[0] = temp[0];
                    }
                    if (out[1] > temp[1]) {
                        out[1] = temp[1];
                    }
                    if (out[2] < temp[2]) {
                        out[2] = temp[2];
                    }
                    if (out[3] < temp[3]) {
                        out[3] = temp[3];
                    }
                }
            }
        }
    }

    /**
     * Boxes are x1, y1, x2, y2. Edges that only touch do not count as overlap: for example, a
     * right edge at 10 and b left edge at 10 give false.
     */
    static boolean boundsOverlap(short[] a, short[] b) {
        short left = (short) Math.max(a[0], b[0]);
        short right = (short) Math.min(a[2], b[2]);
        if (right <= left) {
            return false;
        }
        short top = (short) Math.max(a[1], b[1]);
        short bottom = (short) Math.min(a[3], b[3]);
        return bottom > top;
    }

    // replaces %0..%9 with the matching parameter
    String formatText(String template, String[] params) {
        // A '%' before a non-digit emits that character, so "%%" gives "%". A trailing '%' is kept
        // as is. A digit with no matching or non-null parameter emits nothing. For example, "Level
        // %0" with {"3"} gives "Level 3".
        String result = "";
        for (int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            if (ch == '%' && i + 1 < template.length()) {
                i++;
                ch = template.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    int index = ch - '0';
                    if (index < params.length && params[index] != null) {
                        result = result + params[index];
                    }
                } else {
                    result = result + ch;
                }
            } else {
                result = result + ch;
            }
        }
        return result;
    }

    /**
     * serviceRepaints blocks until paint has run, so state changed by the loop thread is on screen
     * when this returns.
     */
    void flushScreen() {
        repaint();
        serviceRepaints();
    }

    void waitMillis(int delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for an index outside texts, and the whole string when lineIndex is negative.
     */
    String getTextLine(int stringIndex, int lineIndex) {
        if (stringIndex < 0 || stringIndex >= texts.length) {
            return null;
        }
        if (lineIndex < 0) {
            return texts[stringIndex];
        }
        return getLine(texts[stringIndex], lineIndex);
    }

    /**
     * Counts lines separated by '\n'. For example, ("a\nb", 1) gives "b", and an index past the
     * last line gives "".
     */
    String getLine(String text, int lineIndex) {
        while (text.length() > 0) {
            int newlineIndex = text.indexOf('\n');
            String line;
            if (newlineIndex < 0) {
                line = text;
                text = "";
            } else {
                line = text.substring(0, newlineIndex);
                text = text.substring(newlineIndex + 1);
            }
            if (lineIndex <= 0) {
                return line;
            }
            lineIndex--;
        }
        return "";
    }

    /**
     * Reads lines[0] without a length check, so a non-null array must hold at least one line.
     * outWidths, when given, needs at least lines.length slots.
     */
    int measureMaxWidth(String[] lines, int[] outWidths) {
        if (lines == null) {
            return 0;
        }
        int maxWidth = font.stringWidth(lines[0]);
        if (outWidths != null) {
            outWidths[0] = maxWidth;
        }
        for (int i = 1; i < lines.length; i++) {
            int width = font.stringWidth(lines[i]);
            if (outWidths != null) {
                outWidths[i] = width;
            }
            if (maxWidth < width) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    /**
     * Stops at a newline that is missing or at position 0, so text that begins with '\n' comes
     * back as a single element. The remainder after the last split is always added.
     */
    String[] splitLines(String text) {
        Vector vector = new Vector();
        while (true) {
            int newlineIndex = text.indexOf('\n');
            if (newlineIndex <= 0) {
                break;
            }
            vector.addElement(text.substring(0, newlineIndex));
            text = text.substring(newlineIndex + 1);
        }
        vector.addElement(text);
        String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            lines[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        return lines;
    }

    /**
     * Breaks between characters, not words: a character that would push the width past maxWidth
     * starts a new line. Consecutive newlines yield empty lines, but a trailing empty line is
     * dropped.
     */
    String[] wrapText(String text, int maxWidth) {
        Vector vector = new Vector();
        int length = text.length();
        String line = "";
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                vector.addElement(line);
                line = "";
            } else {
                String next = line + ch;
                if (font.stringWidth(next) > maxWidth) {
                    vector.addElement(line);
                    line = "" + ch;
                } else {
                    line = next;
                }
            }
        }
        if (line.length() > 0) {
            vector.addElement(line);
        }
        String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            lines[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        return lines;
    }

    /**
     * Draws the outline colour one pixel down and right first, then the text over it.
     */
    static void drawShadowText(String text, int x, int y, Graphics g, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows lines starting at firstLine, as many as fit in h. The scroll arrows read the fields
     * cursor and itemCount rather than the parameters, so callers must set those fields first.
     */
    void drawListBox(Graphics g, int x, int y, int w, int h, String[] lines, int firstLine) {
        drawFrame(g, x, y, w, h, 15466420);
        int indent = 0;
        g.setClip(x, y, w, h);
        y++;
        // For example, h 120 and lineHeight 17 give 7 rows.
        int totalLines = h / lineHeight;
        for (int i = 0; i < totalLines; i++) {
            int index = i + firstLine;
            if (index >= lines.length) {
                break;
            }
            if (i > 0) {
                g.setColor(13755801);
                g.drawLine(x + indent, y - 1, (x + w) - 1, y - 1);
            }
            // lines starting with '#' are headings
            if (lines[index].length() > 0 && lines[index].charAt(0) == '#') {
                // Heading lines are nudged one pixel down, and the y increment after the heading
                // carries through to every later row.
                y++;
                drawShadowText(lines[index].substring(1), x + indent + 1, y, g, 127, 13619151);
                y++;
            } else {
                drawShadowText(lines[index], indent + x + 1, y, g, 24320, 13619151);
            }
            y += lineHeight;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (cursor > 0) {
            drawVectorSprite(g, uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
        }
        if (cursor + 1 < itemCount) {
            drawVectorSprite(g, uiSprites, (screenWidth / 2) - 1, screenHeight - 1, 1, 3);
        }
    }

    /**
     * Digit glyphs come from part 3 of the UI cell entries, and each character advances 6 pixels.
     * Right alignment shifts left by 6 per character, so "12" ending at 100 starts at 88.
     * Characters other than digits, '-', '/' and '+' leave a gap.
     */
    protected void drawNumber(Graphics g, int x, int y, String text, boolean alignRight, short[] clip) {
        if (alignRight) {
            x -= text.length() * 6;
        }
        int[] sprites = (int[]) uiSprites.elementAt(1);
        if (sprites.length < 4) {
            return;
        }
        // The entry is unpacked directly as a part, using the same bit layout as drawSprite.
        int cellIndex = (sprites[3] >> 20) & 2047;
        int offsetX = ((sprites[3] >> 10) & 1023) - 512;
        int offsetY = (sprites[3] & 1023) - 512;
        for (int i = 0; i < text.length(); i++) {
            char digit = text.charAt(i);
            int value = digit - '0';
            switch (digit) {
                case '+':
                    value = 12;
                    break;
                case '/':
                    value = 11;
                    break;
                case '-':
                    value = 10;
                    break;
            }
            if (value >= 0 && value <= 12) {
                // glyphs are 5 pixels apart on the source image
                int frameOffset = value * 5;
                drawCell(g, cellIndex, offsetX + x, offsetY + y, clip, frameOffset);
                x += 6;
            } else {
                x += 6;
            }
        }
    }

    /**
     * Fills the box, then places UI entry 0 parts: 0 to 3 at the corners, 4 along the top and
     * bottom every 10 pixels, and 5 along the sides every 8 pixels. The bottom and right copies
     * sit 4 pixels outside the box.
     */
    protected void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        drawVectorSprite(g, uiSprites, x, y, 0, 0);
        drawVectorSprite(g, uiSprites, x + w, y, 0, 1);
        drawVectorSprite(g, uiSprites, x + w, y + h, 0, 2);
        drawVectorSprite(g, uiSprites, x, y + h, 0, 3);
        for (int i = 10; i < w - 10; i += 10) {
            drawVectorSprite(g, uiSprites, x + i, y, 0, 4);
            drawVectorSprite(g, uiSprites, x + i, y + h + 4, 0, 4);
        }
        for (int i = 8; i < h - 8; i += 8) {
            drawVectorSprite(g, uiSprites, x, y + i, 0, 5);
            drawVectorSprite(g, uiSprites, x + w + 4, y + i, 0, 5);
        }
    }

    // mode: bit 0 horizontal keys, bit 1 vertical keys, bit 2 wrap around
    static int wrapCursor(int cursor, int count, int direction, int mode) {
        // Down and right move forward and up and left move back, for example
        // count 4, cursor 3 and down with wrap gives 0. With count 0 or less the cursor never
        // moves forward.
        if ((direction == keyDown && (mode & 2) != 0) || (direction == keyRight && (mode & 1) != 0)) {
            if (cursor + 1 < count) {
                cursor++;
            } else if ((mode & 4) != 0) {
                cursor = 0;
            }
        }
        if ((direction == keyUp && (mode & 2) != 0) || (direction == keyLeft && (mode & 1) != 0)) {
            if (cursor > 0) {
                cursor--;
            } else if ((mode & 4) != 0) {
                cursor = count - 1;
            }
        }
        return cursor;
    }

    /**
     * The frame is 16 pixels wider than the widest item. A negative x centres it, and a negative y
     * places it 10 pixels above the bottom edge.
     */
    protected void drawOptionMenu(Graphics g, String[] items, int x, int y, int rows, int animePhase) {
        int[] widths = new int[items.length];
        int width = measureMaxWidth(items, widths) + 16;
        if (rows <= 0) {
            rows = items.length;
        }
        int spacing = lineHeight;
        int height = spacing * rows;
        if (x < 0) {
            x = (screenWidth - width) >> 1;
        }
        if (y < 0) {
            y = (screenHeight - lineHeight * rows) - 10;
        }
        drawFrame(g, x, y, width, height, 15466420);
        // Scrolls so the cursor sits on the last visible row once it passes the first page. For
        // example, rows 4 and cursor 5 give start 2, which shows items 2 to 5.
        int startIndex = cursor - rows + 1;
        if (startIndex < 0) {
            startIndex = 0;
        }
        y++;
        int centerX = x + (width / 2);
        for (int i = 0; i < rows; i++) {
            int index = (i + startIndex) % items.length;
            drawShadowText(items[index], centerX - widths[index] / 2, y, g, index == cursor ? 12845056 : 1064767, 13619151);
            if (i > 0) {
                g.setColor(13755801);
                g.drawLine(x, y - 1, (x + width) - 1, y - 1);
            }
            if (index == cursor) {
                // The arrows pulse outward by 0 to 2 pixels, stepping every two phase ticks.
                int offset = 1 + ((animePhase / 2) % 3) + (widths[index] / 2);
                drawVectorSprite(g, uiSprites, centerX - offset, y + (spacing / 2), 2, 0);
                drawVectorSprite(g, uiSprites, centerX + offset, y + (spacing / 2), 2, 1);
            }
            y += spacing;
        }
    }

    /**
     * Blocks the loop thread, polling every 50 ms, while paint draws the menu through menuItems.
     * Returns the chosen index, or -1 when back is allowed and pressed.
     */
    int showMenu(String[] items, int rows, int x, int y, boolean allowBack) {
        playMusic(this, 0, 0, true);
        if (rows > items.length) {
            rows = items.length;
        }
        this.allowBack = allowBack;
        this.menuItems = items;
        cursor = 0;
        tick = 0;
        visibleRows = (byte) rows;
        menuX = x;
        menuY = y;
        // A value of 127 in redrawFlags forces a full game redraw once the menu closes.
        game.redrawFlags = 127;
        resetInput();
        boolean running = true;
        while (running) {
            tick++;
            int key = pollKey();
            if (key != 0) {
                // Mode 7 allows vertical and horizontal keys with wrap. Any non-zero poll result,
                // including -1000, then clears the input state.
                cursor = wrapCursor(cursor, menuItems.length, key, 7);
                switch (key) {
                    case keyBack:
                    case keySoftLeft:
                        if (this.allowBack) {
                            running = false;
                            cursor = -1;
                            break;
                        } else {
                            break;
                        }
                    case keySoftRight:
                    case keyFire:
                        running = false;
                        break;
                }
                resetInput();
            }
            if (running) {
                flushScreen();
                waitMillis(50);
            }
        }
        resetInput();
        menuItems = null;
        game.redrawFlags = 127;
        // In the main menu state the loop shows the next screen itself, so no extra repaint is
        // done.
        if (screenState != 100) {
            flushScreen();
        }
        return cursor;
    }

    @Override
    public void run() {
        // Splash: ten passes of 500 ms. On the last pass backdrop 1 loads and the state becomes 1.
        // keyPressed can cut this short by setting tick to 1.
        tick = 10;
        while (tick > 0) {
            tick--;
            if (tick <= 0) {
                loadSprite(1, backdropSprites, true);
                screenState = 1;
            }
            waitMillis(500);
            flushScreen();
        }
        loadSprite(2, uiSprites, true);
        // The help text is wrapped once to the screen width, and its source string is dropped
        // afterwards.
        helpLines = wrapText(texts[3], screenWidth - 8);
        texts[3] = null;
        game = new GameLevel(this, sections[5] == null ? 0 : sections[5].length);
        screenState = 100;
        flushScreen();
        try {
            long lastTime = System.currentTimeMillis();
            while (!exitRequested) {
                if (paused) {
                    waitMillis(50);
                } else {
                    switch (screenState) {
                        case 3:
                            // State 3 is the score table. The scrollable range is the rows that do
                            // not fit below the header.
                            runHelpScroll(recordCount - ((screenHeight - 6) / lineHeight), previousState);
                            break;
                        case 100:
                            // The main menu comes from the lines of texts[0] and has no back
                            // option. The chosen index goes straight to dispatchState.
                            dispatchState(showMenu(splitLines(texts[0]), 4, -1, -1, false));
                            resetInput();
                            break;
                        case 101:
                            int key = pollKey();
                            // update returning true ends the session, and the player is then asked
                            // for a name for the score table.
                            if (game.update(key)) {
                                screenState = 100;
                                loadSprite(1, backdropSprites, true);
                                showNameForm();
                            } else if (key != 0 && !game.isPlaying()) {
                                switch (key) {
                                    case keyMenu:
                                    case keySoftRight:
                                        // In-game results are shifted by one, so the first in-game
                                        // item maps to state 1. A back result of -1 stays -1 and
                                        // dispatchState ignores it.
                                        int menuResult = showMenu(splitLines(texts[1]), 4, -1, -1, true);
                                        playMusic(this, -1, 0, true);
                                        if (menuResult >= 0) {
                                            menuResult++;
                                        }
                                        dispatchState(menuResult);
                                        resetInput();
                                    default:
                                }
                            }
                        default:
                    }
                }
                // Sleeps out the rest of a 50 ms frame. For example, a pass that took 20 ms sleeps
                // 30 ms.
                long now = System.currentTimeMillis();
                if (now - lastTime < 50) {
                    Thread.sleep(50 - (now - lastTime));
                }
                lastTime = System.currentTimeMillis();
                tick++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves both the help list and the score table. Mode 2 moves the cursor only vertically, with
     * no wrap, across 0 to maxCursor-1. Fire or back restores returnState.
     */
    private void runHelpScroll(int maxCursor, byte returnState) {
        itemCount = maxCursor;
        cursor = 0;
        boolean running = true;
        tick = 0;
        flushScreen();
        while (running) {
            int key = pollKey();
            if (key != 0) {
                cursor = wrapCursor(cursor, maxCursor, key, 2);
                switch (key) {
                    case keyBack:
                    case keySoftLeft:
                    case keyFire:
                        running = false;
                        screenState = returnState;
                        resetInput();
                        game.redrawFlags = 127;
                        break;
                }
                flushScreen();
            }
            tick++;
            waitMillis(50);
        }
    }

    /**
     * Main-menu indices: 0 continues or starts a game, 1 picks a level, 2 shows help, 3 shows
     * scores, 4 exits. In game, 0, 1 and 4 instead act on the running level.
     */
    private void dispatchState(int state) {
        switch (state) {
            case 0:
                if (screenState == 101) {
                    game.onTick(state);
                } else {
                    flushScreen();
                    // The backdrop is released before loading so its images can be dropped. It is
                    // reloaded on each path that stays on the menu.
                    releaseSprites(backdropSprites);
                    if (!game.loadGame(screenState == 101)) {
                        loadSprite(1, backdropSprites, true);
                        int levelChoice = selectLevel();
                        if (levelChoice < 0) {
                            return;
                        }
                        if (!game.startLevel(levelChoice)) {
                            loadSprite(1, backdropSprites, true);
                            return;
                        }
                        screenState = 101;
                        return;
                    }
                    playMusic(this, -1, 0, true);
                    screenState = 101;
                }
                break;
            case 1:
                if (screenState == 101) {
                    game.resetLevel();
                    return;
                }
                int choice = selectLevel();
                if (choice >= 0) {
                    flushScreen();
                    releaseSprites(backdropSprites);
                    if (game.startLevel(choice)) {
                        screenState = 101;
                        return;
                    }
                    loadSprite(1, backdropSprites, true);
                    return;
                }
                return;
            case 2:
                byte returnState = screenState;
                screenState = 2;
                // Adds 5 spare lines beyond the visible rows. For example, 30 lines on a 128-pixel
                // screen with lineHeight 17 gives 30 + 5 - 7 = 28.
                int maxCursor = (helpLines.length + 5) - (screenHeight / lineHeight);
                if (maxCursor < 0) {
                    maxCursor = 0;
                }
                runHelpScroll(maxCursor, returnState);
                return;
            case 3:
                insertScore(null, 0);
                return;
            case 4:
                if (screenState == 101) {
                    if (game.resetGame(true)) {
                        loadSprite(1, backdropSprites, true);
                        screenState = 100;
                        return;
                    }
                    return;
                }
                playMusic(this, -1, 0, true);
                // Music stops, the loop ends via exitRequested, and CatMID.quit() is called.
                exitRequested = true;
                CatMID.quit();
                return;
            default:
        }
    }

    /**
     * With no menu open, hint part 0 shows on the right and part 3 on the left. An open menu shows
     * part 1 on the right and part 2 on the left, the latter only when back is allowed.
     */
    private void drawMenuScreen(Graphics g) {
        if (menuItems == null) {
            drawVectorSprite(g, uiSprites, screenWidth - 10, screenHeight - 1, 1, 0);
            drawVectorSprite(g, uiSprites, 10, screenHeight - 1, 1, 3);
        } else {
            drawVectorSprite(g, uiSprites, screenWidth - 10, screenHeight - 1, 1, 1);
            if (allowBack) {
                drawVectorSprite(g, uiSprites, 10, screenHeight - 1, 1, 2);
            }
            drawOptionMenu(g, menuItems, menuX, menuY, visibleRows, tick);
        }
    }

    /**
     * A positive direction shrinks the stripes from 9 by that step until they go below 0, then
     * turns the overlay off. For example, 3 gives sizes 9, 6, 3, 0. A negative direction grows
     * them from 1 to 10, which covers the screen, and leaves the overlay on.
     */
    void playWipeAnimation(int direction) {
        wipeDirection = (byte) game.randomInt(4);
        if (direction > 0) {
            wipeSize = 9;
            while (wipeSize >= 0) {
                game.redrawFlags = 127;
                flushScreen();
                waitMillis(10);
                wipeSize -= direction;
            }
            wipeDirection = -1;
            game.redrawFlags = 127;
            return;
        }
        wipeSize = 1;
        while (wipeSize <= 10) {
            flushScreen();
            waitMillis(10);
            wipeSize -= direction;
        }
    }

    /**
     * Returns 0 straight away when only one level is available. Otherwise it polls every 100 ms
     * and returns the chosen index or -1. selection is a field, so the last choice is remembered
     * between calls.
     */
    private int selectLevel() {
        int choice = 0;
        if (level > 1) {
            playMusic(this, 1, 1, true);
            byte previous = screenState;
            screenState = 102;
            boolean running = true;
            tick = 0;
            flushScreen();
            while (running) {
                int key = pollKey();
                resetInput();
                selection = wrapCursor(selection, level, key, 7);
                switch (key) {
                    case keyBack:
                    case keySoftLeft:
                        choice = -1;
                        running = false;
                        break;
                    case keySoftRight:
                    case keyFire:
                        choice = selection;
                        running = false;
                        break;
                }
                flushScreen();
                waitMillis(100);
                // tick cycles 0 to 100 to animate the backdrop and arrows.
                if (tick < 100) {
                    tick++;
                } else {
                    tick = 0;
                }
            }
            screenState = previous;
        }
        return choice;
    }

    @Override
    protected void paint(Graphics g) {
        g.setFont(font);
        switch (screenState) {
            case 0:
            case 1:
            case 100:
                if (backdropSprites.size() > 0) {
                    // The fill is black for the menu and a different fixed colour for the splash
                    // and loading screens.
                    g.setColor(screenState == 100 ? 0 : 16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawVectorSprite(g, backdropSprites, screenWidth / 2, screenHeight / 2, tick, -1);
                }
                if (screenState == 100) {
                    drawMenuScreen(g);
                    break;
                } else {
                    String text = screenState == 0
                        ? formatText(getLine(texts[4], 0), new String[]{"" + tick})
                        : getLine(texts[4], 1);
                    drawShadowText(text, 2, 2, g, 3166256, 14737632);
                    break;
                }
            case 2:
                drawListBox(g, 4, 4, screenWidth - 8, screenHeight - 8, helpLines, cursor);
                drawVectorSprite(g, uiSprites, 10, screenHeight - 1, 1, 2);
                break;
            case 3:
                int y = 4;
                int x = 6;
                int xScore = (screenWidth / 2) + 2;
                drawFrame(g, 4, 4, screenWidth - 8, screenHeight - 8, 37034);
                g.setColor(10270955);
                g.fillRect(4, y, screenWidth - 8, lineHeight);
                y++;
                drawShadowText(getTextLine(5, 3), x, y, g, 0, 13560812);
                drawShadowText(getTextLine(5, 4), xScore, y, g, 0, 13560812);
                y += lineHeight;
                // Rows start at the scroll cursor and alternate colours by rank. They stop once
                // the next row would reach the bottom 4-pixel margin.
                for (int rank = cursor; rank < recordCount; rank++) {
                    drawShadowText(playerNames[rank], x, y, g, rank % 2 == 1 ? 16777120 : 16777215, 2603733);
                    drawShadowText("" + scores[rank], xScore, y, g, rank % 2 == 1 ? 16777120 : 16777215, 2603733);
                    y += lineHeight;
                    if (y + lineHeight > screenHeight - 4) {
                        break;
                    }
                }
                drawVectorSprite(g, uiSprites, 10, screenHeight - 1, 1, 2);
                break;
            case 101:
                game.paint(g);
                // The menu overlay and soft-key hints are skipped only while play is active and no
                // menu is open.
                if (game.isPlaying() && menuItems == null) {
                    break;
                }
                drawMenuScreen(g);
                break;
            case 102:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawVectorSprite(g, backdropSprites, screenWidth / 2, screenHeight / 2, tick, -1);
                int cX = screenWidth / 2;
                int cY = screenHeight - 24;
                String levelName = formatText(getTextLine(5, 6), new String[]{String.valueOf(selection + 1)});
                // The label box is sized from the unformatted template plus 10 pixels, not from
                // the formatted text.
                int labelWidth = font.stringWidth(getTextLine(5, 6)) + 10;
                int labelHeight = font.getHeight() + 2;
                drawFrame(g, cX - (labelWidth / 2) - 4, cY - (labelHeight / 2), labelWidth + 8, labelHeight, 15466420);
                g.setColor(13619151);
                g.drawString(levelName, cX + 1, (cY - (labelHeight / 2)) + 2, Graphics.TOP | Graphics.HCENTER);
                g.setColor(1064767);
                g.drawString(levelName, cX, (cY - (labelHeight / 2)) + 1, Graphics.TOP | Graphics.HCENTER);
                drawVectorSprite(g, uiSprites, screenWidth - 10, screenHeight - 1, 1, 1);
                drawVectorSprite(g, uiSprites, 10, screenHeight - 1, 1, 2);
                drawVectorSprite(g, uiSprites, (cX - (labelWidth / 2)) + 2 + (tick % 3), cY, 2, 0);
                drawVectorSprite(g, uiSprites, (cX + (labelWidth / 2)) - 2 - (tick % 3), cY, 2, 1);
                break;
        }
        if (progress > 0 && showProgressBar) {
            String text = getLine(texts[4], 1);
            int barWidth = font.stringWidth(text) + 4;
            int barX = (screenWidth - barWidth) >> 1;
            int barY = (screenHeight - lineHeight) - 16;
            drawFrame(g, barX, barY, barWidth, lineHeight, 15466420);
            g.setColor(12308356);
            // For example, progress 55 on an 80-pixel bar fills 44 pixels.
            g.fillRect(barX, barY, (barWidth * progress) / 100, lineHeight);
            drawShadowText(text, barX + 2, barY + 1, g, 24320, 13619151);
        }
        if (wipeDirection >= 0) {
            // stripes every 10 pixels, growing by wipeSize, across the screen in the chosen direction
            boolean running = true;
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;
            int offset = 0;
            while (running) {
                switch (wipeDirection) {
                    case 1:
                    case 3:
                        // Each stripe starts 10 pixels after the previous one. At wipeSize 10 or
                        // more the stripes join and cover the screen.
                        if (offset + 10 >= screenHeight) {
                            running = false;
                        }
                        x = 0;
                        y = wipeDirection == 1 ? offset : (screenHeight - offset) - wipeSize;
                        w = screenWidth;
                        h = wipeSize;
                        break;
                    case 0:
                    case 2:
                    default:
                        if (offset + 10 >= screenWidth) {
                            running = false;
                        }
                        x = wipeDirection == 0 ? offset : (screenWidth - offset) - wipeSize;
                        y = 0;
                        w = wipeSize;
                        h = screenHeight;
                        break;
                }
                g.setColor(0);
                g.fillRect(x, y, w, h);
                offset += 10;
            }
        }
    }

    /**
     * (x, y) is the box's bottom corner: the box grows upward, and leftward when alignRight is
     * set. Flags 3 make a raised box with a dark outline.
     */
    void drawLabel(int x, int y, Graphics g, String text, boolean alignRight, int color) {
        int width = font.stringWidth(text) + 8;
        int height = lineHeight + 4;
        if (alignRight) {
            x -= width;
        }
        y -= height;
        drawBox(x, y, width, height, g, 3, color);
        drawShadowText(text, x + 4, y + 3, g, 4144959, 16777215);
    }

    /**
     * Adds shade to each 8-bit channel, clamped to 0-255. For example, 0x808080 with +40 becomes
     * 0xA8A8A8. Channel 0 is the low byte, which is why the order is reversed in setColor.
     */
    void setShadedColor(Graphics g, int color, int shade) {
        int[] components = {0, 0, 0};
        for (int i = 0; i < 3; i++) {
            components[i] = (color >> (i * 8)) & 255;
            components[i] += shade;
            components[i] = Math.min(255, Math.max(0, components[i]));
        }
        g.setColor(components[2], components[1], components[0]);
    }

    // flags: bit 0 raised (else sunken), bit 1 dark outline
    void drawBox(int x, int y, int width, int height, Graphics g, int flags, int color) {
        // Raised boxes have light top and left edges and dark bottom and right edges. Sunken boxes
        // swap them and use a fixed fill colour.
        if ((flags & 1) != 0) {
            if ((flags & 2) != 0) {
                setShadedColor(g, color, -120);
                g.drawRect(x - 1, y - 1, width + 1, height + 1);
            }
            g.setColor(color);
            g.fillRect(x, y, width, height);
            setShadedColor(g, color, 40);
            g.fillRect(x, y + 1, 1, height - 2);
            g.fillRect(x + 1, y, width - 2, 1);
            setShadedColor(g, color, -60);
            g.fillRect(x + 1, (y + height) - 1, width - 2, 1);
            g.fillRect((x + width) - 1, y + 1, 1, height - 2);
        } else {
            g.setColor(12079);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
            setShadedColor(g, color, -60);
            g.fillRect(x, y + 1, 1, height - 2);
            g.fillRect(x + 1, y, width - 2, 1);
            setShadedColor(g, color, 40);
            g.fillRect(x + 1, (y + height) - 1, width - 2, 1);
            g.fillRect((x + width) - 1, y + 1, 1, height - 2);
        }
    }

    /**
     * Clears everything, so a key still held must be pressed again before it is reported.
     */
    protected void resetInput() {
        releaseFlag = 0;
        heldKey = 0;
        repeatTimer = 0;
        repeatDelay = 0;
    }

    // returns the held key, or -1000 while the repeat delay runs
    protected int pollKey() {
        // A fresh press is reported on the first poll, then -1000 for four polls, then on every
        // poll while held. Callers see -1000 as non-zero.
        int result = 0;
        if (repeatDelay > 0) {
            repeatDelay--;
        }
        if (repeatTimer > 0) {
            repeatTimer--;
            result = -1000;
        } else if (heldKey != 0) {
            result = heldKey;
            if (repeatTimer < 0) {
                repeatTimer = 4;
            }
        }
        // A release is applied after the result is chosen, so the released key is still reported
        // for this one poll.
        if (releaseFlag != 0) {
            releaseFlag = 0;
            heldKey = 0;
            repeatTimer = 0;
            repeatDelay = 5;
        }
        return result;
    }

    @Override
    protected void keyReleased(int code) {
        // Any release counts, whatever its code, while some key is held.
        if (heldKey != 0) {
            releaseFlag = -1;
            if (repeatDelay <= 0) {
                repeatDelay = 5;
            }
        }
    }

    @Override
    protected void keyPressed(int code) {
        // The key map is applied before the number-key translation, so a mapped code that is a
        // number key is translated again.
        if (keyMap != null) {
            for (int i = 0; i < keyMap.length; i += 2) {
                if (code == keyMap[i]) {
                    code = keyMap[i + 1];
                    break;
                }
            }
        }
        // number keys 2, 4, 5, 6, 8 act as directions and fire
        switch (code) {
            case KEY_NUM2:
                code = keyUp;
                break;
            case KEY_NUM4:
                code = keyLeft;
                break;
            case KEY_NUM5:
                code = keyFire;
                break;
            case KEY_NUM6:
                code = keyRight;
                break;
            case KEY_NUM8:
                code = keyDown;
                break;
        }
        // '#' toggles sound, and the setting is kept in the records
        if (code == KEY_POUND) {
            soundEnabled = !soundEnabled;
            saveRecords();
            if (!soundEnabled) {
                playMusic(this, -1, 0, true);
            } else if (screenState == 100) {
                playMusic(this, 0, 0, true);
            } else if (screenState == 102) {
                playMusic(this, 1, 0, true);
            }
        }
        // A press during the splash sets tick to 1, which ends the countdown on the next pass. The
        // press is not queued as input.
        if (screenState == 0 && tick > 1) {
            tick = 1;
            return;
        }
        if (heldKey != code) {
            // A press while another key is held, or soon after a release, sets repeatTimer to 0.
            // That key then repeats from its first poll, with no initial delay.
            if (heldKey == 0 && repeatDelay <= 0) {
                repeatTimer = -1;
            } else {
                repeatTimer = 0;
            }
            heldKey = code;
            releaseFlag = 0;
        }
    }

    @Override
    protected void hideNotify() {
        // Passing -1 stops all music. A running game is saved before the loop pauses.
        playMusic(this, -1, 0, true);
        if (screenState == 101) {
            game.saveGame(0);
        }
        paused = true;
    }

    @Override
    protected void showNotify() {
        // Clearing paused lets the loop resume. A full game redraw is forced, and music is
        // restarted only for the main menu and level select.
        paused = false;
        if (game != null) {
            game.redrawFlags = 127;
        }
        if (screenState == 100) {
            playMusic(this, 0, 0, true);
        } else if (screenState == 102) {
            playMusic(this, 1, 0, true);
        }
    }

    /**
     * Setting paused holds the main loop while the form is shown. showNotify clears it when the
     * canvas returns. The prompts are the lines of texts[7]: title, score label, name label, OK
     * and cancel. Names are limited to 4 characters.
     */
    private void showNameForm() {
        paused = true;
        String[] prompts = splitLines(getTextLine(7, -1));
        Form form = new Form(prompts[0]);
        score = game.getScore();
        form.append(new StringItem("", prompts[1] + score));
        nameField = new TextField(prompts[2], playerName, 4, TextField.ANY);
        form.append(nameField);
        form.setCommandListener(this);
        okCommand = new Command(prompts[3], Command.STOP, 1);
        form.addCommand(okCommand);
        form.addCommand(new Command(prompts[4], Command.CANCEL, 1));
        showScreen(form);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Any command returns to the canvas, but only OK records a score, and insertScore shows
        // the canvas itself. Cancel leaves screenState at the main menu.
        if (command == okCommand) {
            playerName = nameField.getString();
            okCommand = null;
            nameField = null;
            insertScore(playerName, score);
        } else {
            showScreen(this);
        }
    }

    void showScreen(Displayable displayable) {
        // Setting the screen that is already current makes MicroEmulator send hideNotify after
        // showNotify, which would leave the main loop paused.
        Display display = Display.getDisplay(CatMID.instance);
        if (display.getCurrent() != displayable) {
            display.setCurrent(displayable);
        }
    }

    /**
     * A new score goes above the first stored score it is not less than, or into the first empty
     * slot. Lower entries shift down and the tenth is lost. For example, with 50, 30, 10 stored, a
     * new 30 lands at position 1. Returns -1 when all ten slots hold higher scores.
     */
    private byte recordScore(int score, String name) {
        byte position = 0;
        while (position < 10) {
            if (playerNames[position].length() != 0) {
                if (score < scores[position]) {
                    position++;
                    continue;
                } else {
                    for (int i = 9; i > position; i--) {
                        scores[i] = scores[i - 1];
                        playerNames[i] = playerNames[i - 1];
                    }
                }
            }
            scores[position] = score;
            playerNames[position] = name;
            return position;
        }
        return -1;
    }

    void loadRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Record ids start at 1. Only the first non-empty record is read, and fields read
            // before an error are kept.
            for (int id = 1; id < store.getNextRecordID(); id++) {
                if (store.getRecordSize(id) > 0) {
                    byte[] data = store.getRecord(id);
                    if (data != null) {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
                        DataInputStream reader = new DataInputStream(byteStream);
                        try {
                            playerName = reader.readUTF();
                            level = reader.readInt();
                            soundEnabled = reader.readBoolean();
                            for (int i = 0; i < 10; i++) {
                                playerNames[i] = reader.readUTF();
                                scores[i] = reader.readInt();
                            }
                        } catch (Exception e) {
                        }
                        reader.close();
                        break;
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    void saveRecords() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(byteStream);
        try {
            try {
                writer.writeUTF(playerName);
                writer.writeInt(level);
                writer.writeBoolean(soundEnabled);
                for (int i = 0; i < 10; i++) {
                    writer.writeUTF(playerNames[i]);
                    writer.writeInt(scores[i]);
                }
                // The store is deleted and recreated, so it always holds exactly one record. A
                // failed delete is swallowed and the save still goes ahead.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }
            writer.close();
            byte[] data = byteStream.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public void insertScore(String name, int score) {
        if (name != null) {
            if (name.length() == 0) {
                name = getTextLine(5, 5);
            }
            recordScore(score, name);
            saveRecords();
        }
        recordCount = 0;
        while (recordCount < playerNames.length && playerNames[recordCount].length() > 0) {
            recordCount++;
        }
        previousState = screenState;
        screenState = 3;
        cursor = 0;
        showScreen(this);
        flushScreen();
    }
}
