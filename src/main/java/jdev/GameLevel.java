/*
 * Runs one playable level of a tile-based game on a MIDP canvas. It asks the host canvas to load a
 * level, builds the hero, bomb, effects and map actors from the loaded tables, then advances and
 * draws them tick by tick. Each grid int packs several bit fields (tile kind, item, actor, link),
 * read and written through bitMasks and the shifts in tileParams. A level starts with startLevel
 * or loadGame, both of which reach loadLevel and then centerView; update is called once per tick,
 * and paint redraws while redrawFlags is non-zero. The scene, level number and other small values
 * live as bytes packed into stats[1], and progress goes to a single record-store record through
 * saveGame and loadGame.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameLevel {
	/**
	 * Canvas this class calls back into for tile sequences and durations, text, input polling,
	 * waiting and screen flushes.
	 */
	protected MenuGameCanvas host;
	/**
	 * Set to 2 by the constructor; finishLevel shows the end text once the next level index would
	 * reach it.
	 */
	private int levelCount = 1;
	/**
	 * Record-store name shared by saveGame and loadGame.
	 */
	private String saveName = "game";
	
	protected short[] spriteIds;
	protected String title;
	/**
	 * Indexes 1 to 5 are the bit shifts of grid fields 0 to 4, 6 and 8 are the column and row
	 * steps in pixels, and 10 and 11 are the cell width and height used for centring and for the
	 * visible range.
	 */
	protected byte[] tileParams;
	/**
	 * Mask of each grid field, applied after shifting; a zero mask marks a field as absent, and
	 * setCellField then refuses it.
	 */
	protected int[] bitMasks;
	/**
	 * Pairs per tile kind: entry 2k-2 is the cell id passed to drawCell and entry 2k-1 holds
	 * flags, with bit 15 marking a vertical offset.
	 */
	protected short[] tileCodes;
	/**
	 * Row 0 maps item values from grid field 1 to sprite indexes; row 1 maps actor values from
	 * field 2, plus the hero, bomb and effect tiles, to indexes into host.sequences.
	 */
	protected byte[][] tileRefs;
	protected String[][] labels;
	/**
	 * Entry [0][0] packs the hero start: x in bits 16-23, y in bits 8-15 and the initial state in
	 * bits 0-7.
	 */
	protected int[][] packedLinks;
	/**
	 * Rows of packed cells indexed grid[y][x]; the cost methods bound x by grid[0].length, so they
	 * assume every row is at least as long as row 0.
	 */
	protected int[][] grid;

	// 0,1: screen position, 2-5: visible cell range, 6,7: scroll offset,
	// 8,9: map width/height, 10,11: map size in cells, 12,13: cursor cell
	protected short[] viewport;
	// redraw flags; bits 0-1 request a full repaint
	protected byte redrawFlags = 127;
	// screen clip rectangle: left, top, right, bottom
	protected short[] clipBounds;
	// 0: total ticks, 1: packed byte fields, 2: score, 3: level ticks, 4: bonus count
	protected int[] stats = new int[5];
	/**
	 * True while no level is running; update then tears the level down on each call, and paint
	 * draws nothing.
	 */
	private boolean idle = true;
	private boolean checked = false;
	
	/**
	 * Actor with reserved id 127, placed from packedLinks in loadLevel.
	 */
	protected Actor hero;
	/**
	 * Single reusable bomb with reserved id 126; its coords[2] also stores the effect tile index.
	 */
	protected Actor bomb;
	/**
	 * Map actors in grid scan order, row by row and left to right; loadLevel with reuse relies on
	 * this order to pair saved actors with cells.
	 */
	protected Vector actors;
	/**
	 * Scratch list refilled and returned by findActorsAt.
	 */
	protected Vector neighbors;
	/**
	 * Short-lived actors added by spawnEffect and removed by dispatchEvent once they are waiting.
	 */
	protected Vector effects;
	/**
	 * Sprite set loaded by startLevel and loadGame and released at teardown; drawMap draws the
	 * background from it.
	 */
	protected Vector messages = new Vector();
	private Random rng = new Random();
	/**
	 * Set when a level is loaded or reloaded; paint skips drawing until the next update plays the
	 * wipe animation and clears it.
	 */
	private boolean reloading = false;
	private static byte[] levelCosts = new byte[] {
            0, 0, 1, 2, 2, 4, 7, 9, 13, 20 };
    private int[][] slotPathA = new int[][] { {16,0,36,20,62,20},
            {1,37,11,37,21,47,21,62}, {22,53,43,53,43,30,62,30} };
    private int[][] slotPathB = new int[][] { {16,1,34,19,62,19},
            {1,36,9,36,20,47,20,62}, {22,52,42,52,42,29,62,29} };
	/**
	 * Wrapped text of the open message box or of the end text; null hides the box.
	 */
	private String[] lines;
	private int boxX;
	private int boxY;
	/**
	 * Shared counter: blink phase of the message box, bounce of the look-around cursor, and y
	 * position of the scrolling end text.
	 */
	private int msgTimer;
	private int boxTop;
	private int boxWidth;
	
	/**
	 * The clip rectangle starts as the whole screen, and the random generator is seeded from the
	 * clock so actor start states differ between runs.
	 */
	public GameLevel(MenuGameCanvas host, int levels) {
        this.host = host;
        levelCount = 2;
        viewport = new short[14];
        tileRefs = new byte[2][];
        clipBounds = new short[4];
        clipBounds[0] = 0;
        clipBounds[1] = 0;
        clipBounds[2] = MenuGameCanvas.screenWidth;
        clipBounds[3] = MenuGameCanvas.screenHeight;
        actors = new Vector();
        neighbors = new Vector();
        effects = new Vector();
        hero = new Actor(this, (byte)127);
        bomb = new Actor(this, (byte)126);
        rng.setSeed(System.currentTimeMillis());
	}
	
	/**
	 * Ids 126 and 127 are reserved for the bomb and the hero; negative or unused ids return
	 * null.
	 */
	Actor getActor(int id) {
		Actor ret = null;
		if (id < 0) return ret;
		switch (id) {
		case 126:
			ret = bomb;
			break;
		case 127:
			ret = hero;
			break;
		default:
			// Ids past the end of the list give null rather than throwing.
			if (id >= actors.size()) break;
			ret = (Actor)actors.elementAt(id);
			break;
		}
		return ret;
	}
	
	// reuse keeps the actors already in the list
	private boolean loadLevel(int levelId, boolean reuse) {
		// On failure the level is marked idle, so the next update clears it, and nothing below
		// runs.
		if (!host.loadLevel(levelId, this, true)) {
			idle = true;
			return false;
		}
		// The level number goes into byte 2 of stats[1].
		accessStat(2, levelId, true);
		for (int gi = 0; gi < tileRefs[1].length; ++gi) {
			int ti = tileRefs[1][gi];
			// Bits 4-9 of a tile's duration word select its role: 9 is the bomb and 13 the effect
			// sprite; other values are skipped.
			switch ((host.durations[ti] >> 4) & 63) {
			case 9:
				bomb.init(0, 0, host.sequences[ti], host.durations[ti]
				, 0, reuse);
				break;
			// The index of this tile is kept in bomb.coords[2]; spawnEffect builds every new
			// effect from it.
			case 13:
				bomb.coords[2] = (short)ti;
				for (int ei = 0; ei < effects.size(); ++ei) {
					Actor ai = (Actor)effects.elementAt(ei);
					ai.init(0, 0, host.sequences[ti], host.durations[ti]
					, 0, reuse);
				}
				break;
			default:
				break;
			}
		}
		// The first entry of tileRefs[1] supplies the hero's sprite.
		if (tileRefs[1].length > 0) {
			int ti = tileRefs[1][0];
			int xpos = 0, ypos = 0, state = 0;
			// packed start position and state
			if (packedLinks[0].length > 0) {
			    xpos = (packedLinks[0][0] >> 16) & 255;
			    ypos = (packedLinks[0][0] >> 8) & 255;
			    state = packedLinks[0][0] & 255;
			}
			hero.init(xpos, ypos, host.sequences[ti]
			, host.durations[ti], 0, reuse);
			// A reloaded hero keeps the state read from the save.
			if (!reuse) hero.setState(state, 0);
			hero.onScreen = true;
		}
		// With reuse, the loaded actors stay in the list and are re-initialised below in the same
		// scan order.
		if (!reuse) actors.removeAllElements();
		// Scene 1 makes the next update show the level-number message.
		accessStat(0, 1, true);
		int index = 0;
		for (int y_ = 0; y_ < grid.length; ++y_) {
			for (int x_ = 0; x_ < grid[y_].length; ++x_) {
				// Field 2 is a 1-based index into tileRefs[1] and field 3 a link id; the actor
				// field is cleared once read.
				int ai = (grid[y_][x_] >> tileParams[3]) & bitMasks[2];
				setCellField(x_, y_, 2, 0);
				int linkId = (grid[y_][x_] >> tileParams[4]) & bitMasks[3];
				if ((ai > 0) || (linkId > 0)) {
					Actor obj;
					// Reuse takes actors by position, so a saved list with fewer entries than
					// marked cells makes elementAt throw.
					if (reuse)
						obj = (Actor)actors.elementAt(index);
					else
						obj = new Actor(this, (byte)actors.size());
					int ti = 0;
					int duration = 0;
					int[][] sequence = null;
					// A cell holding only a link id gets an actor with no sequence and a zero
					// duration.
					if (ai > 0) {
						ti = tileRefs[1][ai - 1];
						duration = host.durations[ti];
						sequence = host.sequences[ti];
					}
					obj.init(x_, y_, sequence, duration
							, linkId, reuse);
					if (!reuse) {
						// New actors start in state 0 or 1 at random.
						obj.setState(randomInt(2), 0);
						actors.addElement(obj);
					} else ++index;
				}
			}
		}
		return true;
    }

	// returns false when the field or the cell is out of range
    boolean setCellField(int x_, int y_, int id_, int n_) {
        // Example: mask 7, shift 4 and n_ 9 give n_ 1, clear bits 4-6 and set 0x10; values wider
        // than the mask are cut, so they never spill into other fields.
        if ((id_ < 0) || (id_ > 4) || (bitMasks[id_] == 0)) return false;
        int mask = bitMasks[id_];
        int shift = tileParams[id_ + 1];
        if ((x_ < 0) || (y_ < 0) || (y_ >= grid.length)
                || (x_ >= grid[y_].length))
            return false;
        n_ &= mask;
        grid[y_][x_] &= ~(mask << shift);
        grid[y_][x_] |= n_ << shift;
        return true;
    }

    private void drawMap(Graphics g) {
        // background tiles
        int x_ = clipBounds[0] + viewport[6] / 2 % 64;
        int y_ = clipBounds[1] + (viewport[7] - (tileParams[8] << 2)) / 2 % 64;
        while (y_ < clipBounds[3]) {
            int x = x_;
            while (x < clipBounds[2]) {
                // The background sprite index is the level number.
                int k = accessStat(2, 0, false);
                host.drawVectorSprite(g, messages, x, y_, k, -1);
                x += 64;
            }
            y_ += 64;
        }
        // Dodging actors are drawn before the tiles so the tiles cover them.
        if (hero.isDodging())
            hero.paint(g, clipBounds);
        for (int i = 0; i < actors.size(); ++i) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.isDodging())
                actor.paint(g, clipBounds);
        }
        if (grid == null) return;
        // Writes the first visible cell's pixel centre into viewport[0..1]; adding the scroll
        // offset gives its screen position.
        cellToScreen(viewport[2], viewport[3], viewport, false);
        x_ = viewport[0] + viewport[6];
        y_ = viewport[1] + viewport[7];
        int hx = tileParams[10] >> 1;
        int hy = tileParams[11] >> 1;
        for (int y = viewport[3]; y < viewport[5]; ++y) {
            int x = x_;
            for (int x0 = viewport[2]; x0 < viewport[4]; ++x0) {
                // Field 0 value k selects a tileCodes pair; zero is an empty cell, and a k beyond
                // the table is skipped.
                int k = (grid[y][x0] >> tileParams[1]) & bitMasks[0];
                k *= 2;
                if ((k > 0) && (k <= tileCodes.length)) {
                    if ((tileCodes[k - 1] & 0x8000) == 0) {
                        host.drawCell(g, tileCodes[k - 2], x
                        , y_, clipBounds, 0);
                    } else {
                        // bit 15 set: low 7 bits hold a vertical offset biased by 32
                        int dy = (tileCodes[k - 1] & 0x7f) - 32;
                        host.drawCell(g, tileCodes[k - 2], x
                        , y_ + dy, clipBounds, 0);
                    }
                }
                // Field 1 holds a 1-based item whose first sequence is drawn, animated by the
                // total tick count.
                k = (grid[y][x0] >> tileParams[2]) & bitMasks[1];
                if (k > 0) {
                    host.drawSprite(g, host.sequences[tileRefs[0][k - 1]][0]
                    , x, y_, stats[0], -1, clipBounds);
                }
                x += tileParams[6];
            }
            y_ += tileParams[8];
        }
	}
    
    /**
     * Unlike setCellField, the field id is not range-checked, so id_ must index bitMasks; a cell
     * outside the grid or a zero mask reads as 0.
     */
    int getCellField(int x_, int y_, int id_) {
        int mask = bitMasks[id_];
        if (mask == 0) return 0;
        int shift = tileParams[id_ + 1];
        if ((x_ < 0) || (y_ < 0) || (y_ >= grid.length)
        	|| (x_ >= grid[y_].length)) 
        	return 0;
        return (grid[y_][x_] >> shift) & mask;
    }

    /**
     * Gives the pixel centre of a cell. Example with 24-pixel cells: cell (3, 1) gives (84, 36),
     * or (1344, 576) with sub set. A null obj writes into viewport[0..1] and returns viewport.
     */
    short[] cellToScreen(int x_, int y_, short[] obj, boolean sub) {
        if (obj == null) obj = viewport;
        obj[0] = (short) (tileParams[6] * x_);
        obj[1] = (short) (tileParams[8] * y_);
        obj[0] += tileParams[10] >> 1;
        obj[1] += tileParams[11] >> 1;
        if (sub) {
            obj[0] <<= 4;
            obj[1] <<= 4;
        }
        return obj;
    }

    /**
     * Negative y rounds down, not toward zero: with 24-pixel rows, y -1 and -24 give row -1 and y
     * -25 gives row -2. x uses plain division, so a negative x truncates toward zero.
     */
    short[] screenToCell(int x_, int y_, short[] obj) {
        if (obj == null) obj = viewport;
        if (y_ < 0)
        	obj[1] = (short) (-1 - (-1 - y_) / tileParams[8]);
        else obj[1] = (short) (y_ / tileParams[8]);
        obj[0] = (short) (x_ / tileParams[6]);
        return obj;
    }

    // x and y are cell no or screen position (when not cellMode)
    boolean centerView(int x_, int y_, boolean cellMode, boolean force) {
        if (cellMode) {
            cellToScreen(x_, y_, viewport, false);
            x_ = viewport[0];
            y_ = viewport[1];
        } else {
            x_ = Actor.toTile(x_);
            y_ = Actor.toTile(y_);
        }
        // The old offsets are kept to tell whether the view moved.
        short x0 = viewport[6];
        short y0 = viewport[7];
        // The offset puts the point at the clip centre and is clamped so no space shows left of
        // the map or past its width; vertically, up to two extra rows may show above the map.
        // Example: clip 0-176, point x 300, map 600 wide: the offset 88-300 = -212 stands, since
        // 176+212 = 388 is within 600.
        viewport[6] = (short) ((clipBounds[2] + clipBounds[0] >> 1) - x_);
        if (viewport[6] > clipBounds[0])
            viewport[6] = clipBounds[0];
        if (clipBounds[2] - viewport[6] > viewport[8])
            viewport[6] = (short) (clipBounds[2] - viewport[8]);
        viewport[7] = (short) ((clipBounds[3] + clipBounds[1] >> 1) - y_);
        if (viewport[7] > clipBounds[1] + (tileParams[8] << 1))
            viewport[7] = (short) (clipBounds[1] + (tileParams[8] << 1));
        if (clipBounds[3] - viewport[7] > viewport[9])
            viewport[7] = (short) (clipBounds[3] - viewport[9]);
        // Without force, an unchanged offset skips the range update and the repaint.
        if (!(force || (x0 != viewport[6]) || (y0 != viewport[7])))
            return false;
        // visible cell range
        viewport[2] = (short) ((clipBounds[0] - viewport[6]) / tileParams[10]);
        viewport[4] = (short) ((clipBounds[2] - viewport[6] + tileParams[10]
        	- 1) / tileParams[10]);
        viewport[3] = (short) ((clipBounds[1] - viewport[7]) / tileParams[11]);
        viewport[5] = (short) ((clipBounds[3] - viewport[7] + tileParams[11]
        	- 1) / tileParams[11]);
        if (viewport[2] < 0) viewport[2] = 0;
        if (viewport[3] < 0) viewport[3] = 0;
        if (viewport[5] > viewport[11]) viewport[5] = viewport[11];
        if (viewport[4] > viewport[10]) viewport[4] = viewport[10];
        layoutActors();
        redrawFlags |= 1;
        return true;
    }

	private void dispatchEvent(int keyCode) {
		// A hero or actor step that returns true ends dispatch for this key, so later actors and
		// all effects do not move this tick. The bomb's result is ignored.
		if (hero.step(keyCode)) return;
		bomb.step(keyCode);
        for (int i = 0; i < actors.size(); ++i) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.step(keyCode)) return;
        }
        // 反序循环，方便移除元素
        for (int i = effects.size() - 1; i >= 0; --i) {
            // An effect that is waiting after its step has finished and is dropped.
            Actor effect = (Actor) effects.elementAt(i);
            effect.step(keyCode);
            if (effect.isWaiting())
                effects.removeElementAt(i);
        }
	}
	
	void onTick(int keyCode) { }

    boolean update(int keyCode) {
    	// An idle level is torn down on every call and true is returned; every other path returns
    	// false.
    	if (idle) {
    		actors.removeAllElements();
    		host.clearLevel(this);
    		host.releaseSprites(messages);
    		return true;
    	}
    	// stats[0] counts all ticks and stats[3] the ticks in this level; finishLevel divides both
    	// by 10 to show them as seconds.
    	++stats[0];
    	++stats[3];
    	int scene = accessStat(0, 0, false);
    	// After a load, the wipe animation runs once here and pending input is discarded.
    	if (reloading) {
	    	host.playWipeAnimation(-1);
    		reloading = false;
    		host.playWipeAnimation(1);
    		host.resetInput();
	    }
    	switch (scene) {
	    // Scene 1 (fresh level) forces a full repaint and falls through to scene 3 (restored
	    // game); both switch to scene 4 and show the level number for up to 40 ticks.
	    case 1:
	    	redrawFlags |= 1 | 2;
		case 3:
			accessStat(0, 4, true);
			String[] words = new String[] { String.valueOf(
					accessStat(2, 0, false) + 1) };
			showMessage(host.formatText(host.getTextLine(5, 6), words)
					, MenuGameCanvas.screenWidth / 2
					, MenuGameCanvas.screenHeight / 2, 40, false);
			break;
		case 4:
			// Key 1 opens a look-around mode (scene 5). This blocks in its own loop until a key
			// other than the four directions arrives.
			if (keyCode == Canvas.KEY_NUM1) {
				accessStat(0, 5, true);
				// save hero pos for re-locate
				viewport[12] = hero.state[0];
				viewport[13] = hero.state[1];
				
				host.resetInput();
				msgTimer = 0;
				boolean looping = true;
				host.flushScreen();
				// The arrows move the cursor cell in viewport[12..13], which stays one cell short
				// of the right and bottom edges; a poll result of -1000 is ignored. Each pass
				// repaints and waits 100 ms.
				while(looping) {
					if (msgTimer < 1000) msgTimer++; 
					else msgTimer = 0;
					int k = host.pollKey();
					if (k != 0) {
						switch (k) {
						case -1000:
							break;
						case MenuGameCanvas.keyRight:
							if (viewport[12] + 1 < (grid[0].length - 1))
								viewport[12]++;
							break;
						case MenuGameCanvas.keyLeft:
							if (viewport[12] > 0) viewport[12]--;
							break;
						case MenuGameCanvas.keyDown:
							if (viewport[13] + 1 < (grid.length - 1))
								viewport[13]++;
							break;
						case MenuGameCanvas.keyUp:
							if (viewport[13] > 0) viewport[13]--;
							break;
						default:
							host.resetInput();
							looping = false;
							break;
						}
						centerView(viewport[12]
						, viewport[13], true, false);
					}
					redrawFlags = 127;
					host.flushScreen();
					host.waitMillis(100);
				}
				// Back in play, the view re-centres on the cell saved from hero.state.
				accessStat(0, 4, true);
				centerView(hero.state[0], hero.state[1]
				, true, false);
			}
			// The key-1 press that opened look-around mode is also passed to dispatchEvent.
			dispatchEvent(keyCode);
			break;
		default:
			break;
        }
    	// Any pending redraw flag triggers a screen flush.
    	if (redrawFlags != 0) {
    		host.flushScreen();
    	}
    	return false;
    }

	protected boolean isPlaying() {
		// Returns true in every scene except 4.
		if (accessStat(0, 0, false) != 4) 
			return true;
		return false;
	}
	
    boolean startLevel(int level) {
    	// Every stat is zeroed, score and tick counts included, before the scene and level bytes
    	// are set; resetLevel then loads the level.
    	host.loadSprite(3, messages, false);
        // clear stats
        for (int i = 0; i < stats.length; ++i) stats[i] = 0;
        idle = false;
        accessStat(0, 4, true);
        accessStat(2, level, true);
        resetLevel();
        return true;
    }
    
    void resetLevel() {
    	MenuGameCanvas.playMusic(this, 2, 1, true);
        // Level ticks, the bonus count and stat byte 3 are cleared; finishLevel uses that byte in
        // its score.
        stats[3] = 0;
        stats[4] = 0;
        accessStat(3, 0, true);
        reloading = true;
        // Fresh actors are loaded and the view is centred on the hero; saving right away makes a
        // reload return to the start of the level.
        loadLevel(accessStat(2, 0, false), false);
        centerView(hero.coords[0], hero.coords[1], false, true);
        for (int i = 0; i < actors.size(); ++i) {
            Actor actor = (Actor) actors.elementAt(i);
            actor.markDirty();
        }
        layoutActors();
        saveGame(0);
        redrawFlags = 127;
    }
    
    boolean resetGame(boolean deep) {
    	// Saves progress, then empties the actors and releases the level's sprites, the same
    	// teardown update does when idle.
    	saveGame(0);
    	actors.removeAllElements();
    	host.clearLevel(this);
    	host.releaseSprites(messages);
    	return true;
    }

	boolean saveGame(int five) {
		// Nothing is saved before a level is loaded.
		if (grid == null) {
			return false;
		}
		boolean success = false;
		DataOutputStream output = null;
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		output = new DataOutputStream(bas);
		try {
		    try {
                // Write order is stats[1..], hero, bomb, effect count and effects, actor
                // count and actors; loadGame reads in the same order. Deleting the store first
                // keeps a single record. When no store exists yet, the delete throws inside the
                // inner try, which is ignored, so the first save still goes through.
                host.writeArray(output, stats, 1);
                hero.save(output);
                bomb.save(output);
                output.writeInt(effects.size());
                for (int i = 0; i < effects.size(); ++i) {
                    Actor effect = (Actor) effects.elementAt(i);
                    effect.save(output);
                }
                output.writeInt(actors.size());
                for (int i = 0; i < actors.size(); ++i)
                    ((Actor) actors.elementAt(i)).save(output);
                output.close();
                RecordStore.deleteRecordStore(saveName);
            } catch (Exception e1) {
            }
            byte[] bs = bas.toByteArray();
            RecordStore store;
            store = RecordStore.openRecordStore(saveName, true);
            try {
                store.addRecord(bs, 0, bs.length);
            } finally {
                store.closeRecordStore();
            }
            // A failure to open or write the store leaves success false; no exception escapes.
            success = true;
        } catch (Exception e2) {
        }
        return success;
    }

	/**
	 * Example with 125 seconds: "2" plus text line (5, 8), then "5" plus text line (5, 7). Whole
	 * minutes drop the seconds part, and 0 gives an empty string.
	 */
	private String formatTime(int secs) {
		String line = "";
		if (secs >= 60) {
			line = line + secs / 60 + host.getTextLine(5, 8);
		}
		if ((secs % 60) != 0) {
			line = line + secs % 60 + host.getTextLine(5, 7);
		}
		return line;
	}

	void finishLevel() {
		int level = accessStat(2, 0, false);
		// The base score is 4000 divided by (stat byte 3 + 1), then by 1 plus the bit length of
		// the level time in seconds. Example: byte 3 at 0 and 600 ticks give 60 seconds, bit
		// length 6, divisor 7 and base 571; each bonus adds 5.
		int num = 4000 / (accessStat(3, 0, false) + 1);
		// divisor grows with the bit length of the level time
		int divisor = 1;
		int head = stats[3] / 10;
		while (head > 0) {
			head >>= 1;
			++divisor;
		}
		int baseScore = (num / divisor);
		int scoreToAdd = baseScore + stats[4] * 5;
		stats[2] += scoreToAdd;
		String[] words = new String[] { formatTime(stats[3] / 10),
				String.valueOf(baseScore),
				String.valueOf(scoreToAdd),
				formatTime(stats[0] / 10),
				String.valueOf(stats[2]), };
		// Text line (6, -1) is the template, filled with the level time, base score, added score,
		// total time and total score.
		String def = host.getTextLine(6, -1);
		showMessage(host.formatText(def, words), MenuGameCanvas.screenWidth / 2
		, host.lineHeight + 12, 100, false);
		hero.state[10] = 0;
		// With levelCount 2, finishing level index 1 or later shows the end text instead of the
		// next level.
		if ((level + 1) >= levelCount) {
			// scrolling end text
			msgTimer = MenuGameCanvas.screenHeight;
			int width = MenuGameCanvas.screenWidth - 12;
			if(width > 160) width = 160;
			String endStr = "感谢你的参与!\n" +
					"试玩版只提供两个关卡。\n" +
					"欲了解更多内容请登陆百宝箱，进入冒险游戏分类下载正式版";
			lines = host.wrapText(endStr, width);
			int height = lines.length * host.lineHeight;
			accessStat(0, 6, true);
			host.resetInput();
			// The text starts below the screen and rises 2 pixels every 50 ms; a key ends it
			// early, otherwise it stops once its bottom passes y 8. Scene 6 makes paint draw it.
			while (true) {
				msgTimer -= 2;
				if ((msgTimer + height) >= 8) {
					if (host.pollKey() == 0) {
						host.flushScreen();
						host.waitMillis(50);
						continue;
					}
				}
				break;
			}
			// The level then goes idle, so the next update tears it down.
			idle = true;
			lines = null;
		} else {
			level = level + 1;
			// host.level is saved only when the 1-based number of the next level exceeds it.
			if (host.level < (level + 1)) {
				host.level = level + 1;
				host.saveRecords();
			}
			accessStat(2, level, true);
			resetLevel();
		}
	}
    
	boolean loadGame(boolean discard) {
		// Effects read below are appended to the current list, while the actors are replaced.
		host.clearLevel(this);
		host.loadSprite(3, messages, false);
		boolean success = false;
		DataInputStream input = null;
        try {
            // reloading is set first so paint draws nothing until update runs the wipe.
            reloading = true;
            RecordStore store = RecordStore.openRecordStore(saveName, true);
            // Only the first record holding data is read; saveGame deletes the store before adding
            // its record.
            for (int id = 1; id < store.getNextRecordID(); ++id)
                if (store.getRecordSize(id) > 0) {
                    byte[] bs = store.getRecord(id);
                    if (bs == null)
                        continue;
                    ByteArrayInputStream bas = new ByteArrayInputStream(bs, 0
                            , bs.length);
                    input = new DataInputStream(bas);
                    try {
                        // stats is replaced by the array read back, restoring the level byte
                        // before loadLevel reads it.
                        stats = (int[]) host.readArray(input, 0, 1);
                        hero.load(input);
                        bomb.load(input);
                        int size = input.readInt();
                        for (int li = 0; li < size; ++li) {
                            Actor actor = new Actor(this, (byte) li);
                            actor.load(input);
                            effects.addElement(actor);
                        }
                        size = input.readInt();
                        actors.removeAllElements();
                        for (int li = 0; li < size; ++li) {
                            Actor actor = new Actor(this, (byte) li);
                            actor.load(input);
                            actors.addElement(actor);
                        }
                        input.close();
                        // loadLevel runs with reuse so the restored actors keep their saved state;
                        // scene 3 then shows the level message on the next update.
                        if (loadLevel(accessStat(2, 0, false), true)) {
                            centerView(hero.coords[0], hero.coords[1]
                            , false, true);
                            accessStat(0, 3, true);
                            success = true;
                            idle = false;
                        }
                    } catch (Exception e) {

                    }
                    // Actors are marked dirty whether or not the load succeeded.
                    for (int li = 0; li < actors.size(); ++li) {
                        Actor actor = (Actor) actors.elementAt(li);
                        actor.markDirty();
                    }
                    break;
                }
            store.closeRecordStore();
        } catch (Exception e) {

        }
        return success;
    }
	
    protected int randomInt(int range) {
        // A range of 0 or less returns the value unreduced; randomInt(2) gives 0 or 1.
        int res = Math.abs(rng.nextInt());
        if (range > 0)
            res = res % range;
        return res;
    }

    void paint(Graphics g) {
    	// Nothing is drawn while reloading or idle.
    	if (reloading || idle)
    		return;
    	int scene = accessStat(0, 0, false);
    	if (scene == 6) {
    		drawMap(g);
			int x = MenuGameCanvas.screenWidth - 12;
			if(x > 160) x = 160;
			x = (MenuGameCanvas.screenWidth - x) / 2;
			int y = msgTimer;
			int len = lines.length;
			for (int i = 0; i < len; ++i) {
				if ((y + host.lineHeight) > 0) {
					// fade lines in and out near the screen edges
					int alpha = 0;
					int top = y + host.lineHeight / 2;
					if (top < 0)
						alpha = 0;
					else if (top >= MenuGameCanvas.screenHeight)
						alpha = 0;
					else if (top < (host.lineHeight * 2))
						alpha = top;
					else if (top > (MenuGameCanvas.screenHeight - (host.lineHeight * 2)))
						alpha = MenuGameCanvas.screenHeight - top;
					else
						alpha = host.lineHeight * 2;
					// Example with a 12-pixel line: the fade band is 24 pixels, so a line centred
					// 6 pixels from the top gets alpha 6, giving red and green 63 and blue 48;
					// fully inside, it is drawn as 255, 255, 192.
					int r = 255 * alpha / (host.lineHeight * 2);
					int b = 192 * alpha / (host.lineHeight * 2);
					int c = (r << 16) + (r << 8) + b;
					MenuGameCanvas.drawShadowText(lines[i], x, y, g, c, 0);
				}
				// Lines at or below the screen bottom end the loop, while lines wholly above the
				// top are skipped.
				if (y >= MenuGameCanvas.screenHeight)
					break;
				y += host.lineHeight;
			}
			return;
    	}
        // The full scene is repainted only when bit 0 or 1 is set. Dodging actors and the dodging
        // hero's body are drawn inside drawMap, under the tiles. The rest follow in this order,
        // with the message box last.
        if ((redrawFlags & 3) != 0) {
            drawMap(g);
            for (int i = 0; i < actors.size(); ++i) {
                Actor obj = (Actor) actors.elementAt(i);
                if (!obj.isDodging())
                    obj.paint(g, clipBounds);
            }
            if (!hero.isDodging())
            	hero.paint(g, clipBounds);
           	else hero.paintTile(g, clipBounds);
            bomb.paint(g, clipBounds);
            for (int i = 0; i < effects.size(); ++i) {
                Actor obj = (Actor) effects.elementAt(i);
                obj.paint(g, clipBounds);
            } 
            for (int i = 0; i < actors.size(); ++i) {
                Actor obj = (Actor) actors.elementAt(i);
                if (!obj.isDodging()) obj.paintPopup(g, clipBounds);
            } 
            drawMessage(g);
        }        
        scene = accessStat(0, 0, false);
		// In look-around mode, four arrow sprites frame the cursor cell and shift by msgTimer % 3
		// pixels so they pulse.
		if (scene == 5) {
		    short[] pos = cellToScreen(viewport[12], viewport[13], null, false);
		    pos[0] += viewport[6];
		    pos[1] += viewport[7];
			int x = pos[0];
			int y = pos[1];
			int i = msgTimer % 3;
			host.drawVectorSprite(g, host.uiSprites, x - 4, y - 7 + i, 1, 0);
            host.drawVectorSprite(g, host.uiSprites, x + 5, y + 13 - i, 1, 3);
            host.drawVectorSprite(g, host.uiSprites, x - 7 + i, y, 2, 0);
            host.drawVectorSprite(g, host.uiSprites, x + 8 - i, y, 2, 1);
        }
        redrawFlags = 0;
    }
    
	// index < 4: byte of stats[1] (0: scene, 2: level); otherwise 16-bit part of stats[2]
	int accessStat(int index, int value, boolean set) {
		int ret = 0;
		// value is not masked, so it must fit in 0-255 or it spills into the next byte. Example:
		// setting scene 4 clears bits 0-7 and ORs in 4, and level 1 at index 2 goes into bits
		// 16-23.
		if (set) {
			if (index < 4) {
				index = index * 8;
				stats[1] &= ~(255 << index);
				stats[1] |= value << index;
			} else {
				index = index * 16;
				stats[2] &= ~(65535 << index);
				stats[2] |= value << index;
			}
		} else {
			if (index < 4) {
				ret = (stats[1] >> (index * 8)) & 255;
			} else {
				ret = (stats[2] >> (index * 16)) & 65535;
			}
		}
		return ret;
	}

    int clamp(int val, int min, int max) {
        if (val < min)
        	val = min;
        if (val > max)
        	val = max;
        return val;
    }

    // lowest obstacle below a row across the span x0..x1
    int minHorizontalCost(int speed, int y0, int x0
    		, int x1, int y1, boolean highjump) {
    	// rows is the number of cell rows the span y1 covers, rounded up, plus one. Each column
    	// from x0 to x1 is probed at its left edge (at x0 for the first), and the last column also
    	// at x1; the smallest floor wins, and map height << 4 means none was found.
    	int span = Actor.toTile(y1);
        int res = (viewport[9] << 4);
        int rows = ((span + tileParams[8] - 1) / tileParams[8]) + 1;
        if (y0 < grid.length) {
            int first = Actor.toTile(x0) / tileParams[6];
            int last = Actor.toTile(x1) / tileParams[6];
            int x2 = first * tileParams[6];
            for (int x = first; x <= last; ++x) {
                if (x < 0) continue;
                if (x >= grid[y0].length) break; 
                int cost = pathCost(x, y0, (x == first) ? x0 : x2 << 4
                	, rows, speed, highjump, 0);
                if (res > cost) res = cost;
                if (x == last) {
                    cost = pathCost(x, y0, x1, rows, speed, highjump, 0);
                    if (res > cost) res = cost;
                }
                x2 += tileParams[6];
            }
        }
        return res;
    }

    // nearest obstacle to the right of a column across the span y0..y1
    int minVerticalCost(int speed, int x0, int y0
    		, int y1, int x1, boolean highjump) {
        int span = Actor.toTile(x1);
        // Same sampling as minHorizontalCost, but down rows with sideCost; the smallest left edge
        // wins, and map width << 4 means no wall.
        int res = (viewport[8] << 4);
        int cols = ((span + tileParams[6] - 1) / tileParams[6]) + 1;
        if (x0 < grid[0].length) {
            int first = Actor.toTile(y0) / tileParams[8];
            int last = Actor.toTile(y1) / tileParams[8];
            int y2 = first * tileParams[8];
            for (int y = first; y <= last; ++y) {
                if (y < 0) continue;
                if (y >= grid.length) break; 
                int cost = sideCost(x0, y , (y == first) ? y0 : y2 << 4
                		, cols, speed, highjump);
                if (res > cost) res = cost;
                if (y == last) {
                    cost = sideCost(x0, y, y1, cols, speed, highjump);
                    if (res > cost) res = cost;
                }
                y2 += tileParams[8];
            }
        }
        return res;
    }

    // nearest obstacle to the left of a column across the span y0..y1
    int maxDropCost(int speed, int x0, int y0
    		, int y1, int x1, boolean highjump) {
        // A negative x0 returns 0 at once; otherwise the largest right edge found by fallCost
        // across the rows wins, and 0 means none.
        int res = 0;
        if (x0 >= 0) {
            int span = Actor.toTile(x1);
            int first = Actor.toTile(y0) / tileParams[8];
            int last = Actor.toTile(y1) / tileParams[8];
            int y2 = first * tileParams[8];
            int cols = ((span + tileParams[6] - 1) / tileParams[6]) + 1;
            for (int y = first; y <= last; ++y) {
                if (y < 0) continue;
                if (y >= grid.length)
                    break;
                int cost = fallCost(x0, y, ((y == first) ? y0 : y2 << 4)
                		, cols, speed, highjump);
                if (res < cost) res = cost;
                if (y == last) {
                    cost = fallCost(x0, y, y1, cols, speed, highjump);
                    if (res < cost) res = cost;
                }
                y2 += tileParams[8];
            }
        }
        return res;
    }

    // from up to down, first obstacle
    int pathCost(int x_, int y_, int pos, int limit
    		, int speed, boolean jump, int frame) {
        // Costs are in 1/16 pixels. Scanning goes down from y_ for limit rows, or to the map
        // bottom when limit is 0 or less. A surface at or above speed does not count, and map
        // height << 4 means no floor.
        if (limit <= 0) limit = grid.length - y_;
        int res = viewport[9] << 4;
        int cost = cellCost(x_, y_, pos, jump, frame);
        // A valid first cell needs no scan. Example: limit 3 from row 5 checks row 5, then rows 6
        // and 7, stopping at the first floor below speed; if none qualifies, the last value read
        // decides.
        if (cost >= res || cost < speed) {
            for (int y = 1; y < limit; ++y) {
                cost =  cellCost(x_, (y_+y), pos, jump, frame);
                if (cost < res && cost > speed) break;
            }
        }
        if (cost <= speed) cost = res;
        return cost;
    }

    // top edge of the tile in a cell at the given x, in fixed point
    int cellCost(int x_, int y_, int sg, boolean jump, int frame) {
        int cost = 0;
        // Rows outside the grid and empty cells give map height, meaning no floor; a probe outside
        // the map width gives 0. x_ is not bounds-checked, so callers keep it inside the row.
        if ((y_ >= grid.length) || (y_< 0)) {
            cost = viewport[9];
        } else if (sg < 0 || sg >= (viewport[8] << 4)) {
            cost = 0;
        } else {
        	int kind = ((grid[y_][x_] >> tileParams[1]) & bitMasks[0]) - 1;
			if (kind < 0) {
                cost = viewport[9];
            } else {
                int lo = 0;
                // sg becomes a pixel x so slopes can use its offset from the cell's left edge.
                sg = Actor.toTile(sg);
                cost =  (short)(y_ * tileParams[8]);
                // Kinds 21-28 are slopes whose surface moves half a pixel per pixel of x, and
                // kinds 29-33 count only within 7 pixels of the point 12 pixels into the cell.
                // Example for kind 23 with sg 10 pixels into the cell: top edge + 17 - 5, that is
                // top edge + 12.
                switch (kind) {
				case 10:
                    cost = viewport[9];
                    break;
				case 11:
				case 12:
				case 13:
					cost += 2;
					break;
				case 14:
				case 16:
					if (jump) cost = viewport[9];
					break;
                case 15:
                   if (Math.abs(frame) <= 240 && jump)
                       cost = viewport[9];
                   break;
                case 18:
                case 20:
                	if (jump) cost += tileParams[8] - 2;
                	else cost += 2;
                	break;
                case 21:
                    lo = sg - (x_ * tileParams[6] + 12);
                    if (lo < 0)
                        cost += (0 - lo) >> 1;
                    break;
                case 22:
                    lo = sg - (x_ * tileParams[6] + 10);
                    if (lo > 0)
                        cost += lo >> 1;
                    break;
                case 23:
                    cost += 17 - ((sg - x_ * tileParams[6]) >> 1);
                    break;
                case 24:
                    cost += 7 - ((sg - x_ * tileParams[6]) >> 1);
                    break;
                case 25:
                    lo = sg - (x_ * tileParams[6] + 14);
                    if (lo > 0)
                        cost -= lo >> 1;
                    break;
                case 26:
                	lo = sg - (x_ * tileParams[6] + 10);
                    if (lo < 0)
                        cost += lo >> 1;
                    break;
                case 28:
                	cost -= 12;
                	// falls through
                case 27:
                    cost += 7 + ((sg - x_ * tileParams[6]) >> 1);
					break;
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    lo = sg - (x_ * tileParams[6] + 12);
                    if ((lo < -7) || (lo > 7))
                        cost = viewport[9];
                    else {
                        if (kind == 29) cost -= 10;
                        else cost -= 4;
                	}
					break;
                default:
                	break;
				}
            }
        }
        // Scaled to 1/16 pixels to match the fixed-point probe positions.
        cost =  cost << 4;
        return cost;
    }

    // from left to right, first obstacle
    int sideCost(int x_, int y_, int pos, int limit
    		, int speed, boolean jump) {
        // Mirror of pathCost scanning rightward: a left edge counts only beyond speed, and map
        // width << 4 means none.
        int res = viewport[8] << 4;
        if (limit <= 0) limit = grid[0].length - x_;
        int delta = sideCellCost(x_, y_, pos, jump);
        if (delta >= res || delta < speed) {
            for (int x = 1; x < limit; ++x) {
                delta = sideCellCost(x_ + x, y_, pos, jump);
                if ((delta < res) && (delta > speed)) break;
            }
        }
        if (delta <= speed) delta = res;
        return delta;
    }

    // left edge of the tile in a cell at the given y, in fixed point
    int sideCellCost(int x_, int y_, int pos, boolean jump) {
        int delta = 0;
        // Cells past the right edge, or a negative probe, give map width, meaning no wall; a
        // negative x_ is not checked.
        if ((x_ >= grid[0].length) || (pos < 0)) {
            delta = viewport[8];
        } else {
            int k = (grid[y_][x_] >> tileParams[1]) & bitMasks[0];
            --k;
            int lo = 0;
            int sg = Actor.toTile(pos);
            delta = (short) (x_ * tileParams[6]);
            // Kinds -1, 10, 22 and 25 never block from this side; 11-13 block only when not
            // jumping; the diagonal kinds move the edge 2 pixels per pixel of height. Example:
            // kind 21, not jumping, probe 4 pixels into the row moves the edge 10 - 8 = 2 pixels
            // right.
            switch (k) {
            case -1:
			case 10:
			case 22:
			case 25:
				delta = viewport[8];
				break;
            case 11:
			case 12:
			case 13:
				if (jump) delta = viewport[8];
				break;
            case 14:
            case 15:
            case 16:
				delta += 2;
				break;
			case 17:
            case 18:
				if (jump) delta += tileParams[8];
				break;
            case 19:
            case 20:
				break;
            case 21:
				if (jump) {
                    delta = viewport[8];
                    break;
				}
                lo = sg - (y_ * tileParams[8]);
                if (lo <= +14)
                    delta += 10 + ((0 - lo) << 1);
                else
                    delta = viewport[8];
                break;
            case 23:
                if (jump) {
                    delta = viewport[8];
                    break;
                }
                lo = sg - (y_ * tileParams[8]);
                if (lo >= +5)
                    delta += 35 - (lo << 1);
                else
                    delta = viewport[8];
                break;
            case 24:
				if (jump) {
                    delta = viewport[8];
                    break;
				}
                lo = 12 - (sg - (y_ * tileParams[8]) << 1);
                delta += lo;
                break;
            case 26:
				if (jump) {
                    delta = viewport[8];
                    break;
                }
                lo = sg - (y_ * tileParams[8] + 10);
                if (lo < 14)  
                    delta += (lo << 1);
                else delta = viewport[8];
                break;
            case 27:
				if (jump) {
                    delta = viewport[8];
                    break;
				}
                lo = sg - (y_ * tileParams[8]);
                if (lo < +5)
                    delta = viewport[8];
                else
                    delta += (lo << 1) - 14;
                break;
            case 28:
				if (jump) {
                    delta = viewport[8];
                    break;
                }
                lo = sg - (y_ * tileParams[8]);
                if (lo > +12)
                    delta = viewport[8];
                else
                   delta += lo << 1;
                break;
            case 29:
            case 30:
            case 31:
            case 32:
			case 33:
				delta += 5;
				break;
			// Other kinds block only while the probe is at most 14 pixels into the row.
			default:
				lo = sg - (y_ * tileParams[8] + 14);
				if (lo > 0) delta = viewport[8];
            }
        }
        delta =  delta << 4;
        return delta;
    }

    // right edge of the tile in a cell at the given y, in fixed point
    int stepCellCost(int x_, int y_, int pos, boolean jump) {
        int delta = 0;
        // Gives the right edge of the cell, or 0 when nothing blocks; a negative x_ or probe gives
        // 0, and x_ or y_ past the grid are not checked.
        if ((x_ >= 0) && (pos >= 0)) {
            int k = (grid[y_][x_] >> tileParams[1]) & bitMasks[0];
            --k;
            int lo;
            int sg = Actor.toTile(pos);
            delta = (short) ((x_ + 1) * tileParams[6]);
            // Example: kind 27, not jumping, probe 6 pixels into the row moves the edge by 12 - 36
            // = -24 pixels.
            switch (k) {
            case -1:
			case 21:
			case 26:
				delta = 0;
				break;
            case 10:
				delta = 0;
				break;
			case 11:
			case 12:
			case 13:
				if (jump) delta = 0;
				break;
			case 14:
			case 15:
			case 16:
				delta -= 2;
				break;
			case 17:
            case 18:
				break;
			case 19:
			case 20:
				if (jump) delta -= tileParams[6];
				break;
            case 22:
				if (jump) {
                    delta = 0;
                    break;
                }
                lo = sg - (y_ * tileParams[8]);
                if (lo > 14)
                    delta = 0;
                else
                    delta -= 10 - (lo << 1);
                break;
            case 23:
				if (jump) {
                    delta = 0;
                    break;
				}
                lo = sg - (y_ * tileParams[8]);
                if (lo < 5)
                    delta = 0;
                else
                    delta += 24 - (lo << 1);
                break;
            case 24:
            case 25:
				if (jump) {
                    delta = 0;
                    break;
				}
                lo = sg - (y_ * tileParams[8]);
                if (lo > 14)
                    delta = 0;
                else
                    delta += -(lo << 1);
                break;
            case 27:
				if (jump) {
                    delta = 0;
                    break;
                }
                lo = sg - (y_ * tileParams[8]);
                if (lo > 12)
                    delta = 0;
                else
                    delta += (lo << 1) - 36;
                break;
            case 28:
				if (jump) {
                    delta = 0;
                    break;
                }
                lo = sg - (y_ * tileParams[8]);
                if (lo < 6)
                    delta = 0;
                else
                    delta += (lo << 1) - 12;
                break;
            case 29:
            case 30:
            case 31:
            case 32:
			case 33:
				delta -= 5;
				break;
			default:
				lo = sg - (y_ * tileParams[8] + 14);
				if (lo > 0) delta = 0;
            }
        }
        delta =  delta << 4;
        return delta;
    }

    // highest obstacle above a row across the span x0..x1
    int maxRiseCost(int speed, int y0, int x0, int x1, int y1
    		, boolean jump) {
        // -384 means no ceiling and is also returned at once for a negative row; the largest
        // bottom edge across the columns wins.
        int res = -384;
        if (y0 >= 0) {
            int span = Actor.toTile(y1);
            int first = Actor.toTile(x0) / tileParams[6];
            int last = Actor.toTile(x1) / tileParams[6];
            int rows = ((span + tileParams[6] - 1) / tileParams[6]) + 1;
            int v = first * tileParams[6];
            for (int x = first; x <= last; ++x) {
                if (x < 0) continue;
                if (x >= grid[y0].length)
                    break;
                int cost = riseCost(x, y0, ((x == first) ? x0 : v << 4)
                		, rows, speed, jump);
                if (res < cost) res = cost;
                if (x == last) {
                    cost = riseCost(x, y0, x1, rows, speed, jump);
                    if (res < cost) res = cost;
                }
                v += tileParams[6];
            }
        }
        return res;
    }

    // from down to up, first obstacle
    int riseCost(int x_, int y_, int pos, int limit
    		, int speed, boolean jump) {
        // This scans upward for limit rows, or up to row 0 when limit is 0 or less. A bottom
        // edge at or below speed does not count.
        if (limit <= 0) limit = y_;
        // -768 means no ceiling; riseCellCost's empty value, minus two row heights << 4, equals it
        // when rows are 24 pixels.
        int res = -768;
        int cost =  riseCellCost(x_, y_, pos, jump);
        if (cost <= res || cost > speed) {
            for (int y = 1; y < limit; ++y) {
                cost =  riseCellCost(x_, (y_ - y), pos, jump);
                if ((cost >= res) && (cost < speed)) break;
            }
        }
        if (cost >= speed) 
        	cost = res;
        return cost;
    }
    
    // bottom edge of the tile in a cell at the given x, in fixed point
    int riseCellCost(int x_, int y_, int pos, boolean jump) {
        int cost = 0;
        // Rows outside the grid, empty cells and kind 10 give minus two row heights; a probe
        // outside the map width gives 0.
        if ((y_ >= grid.length) || (y_< 0)) {
            cost = -(tileParams[8] << 1);
        } else if (pos < 0 || pos >= (viewport[8] << 4)) {
            cost = 0;
        } else {
            int k = (grid[y_][x_] >> tileParams[1]) & bitMasks[0];
            --k;
            if (k < 0)
            	cost = -(tileParams[8] << 1);
            else {
                int lo = 0;
                pos = Actor.toTile(pos);
                cost = (short) ((y_ + 1) * tileParams[8]);
                switch (k) {
                case 10:
                	cost = -(tileParams[8] << 1);
					break;
                case 11:
				case 12:
				case 13:
					cost -= 2;
					break;
                case 14:
				case 15:
				case 16:
					if (jump) cost = -(tileParams[8] << 1);
					break;
				// Kinds 17 and 19 fall through to no change when not jumping.
				case 19:
				case 17:
					if (jump) {
                        cost -= tileParams[8] - 2;
                        break;
                    }
                case 18:
				case 20:
					break;
                case 23:
                    lo = pos - x_ * tileParams[6];
                    cost -= lo >> 1;
                    break;
                case 24:
                case 25:
                    lo = pos - x_ * tileParams[6];
                    cost -= 12 + (lo >> 1);
                    break;
				case 26:
				case 28:
					lo = pos - (x_ * tileParams[6]);
                    cost += (lo >> 1) - 24;
                    break;
                case 27:
                    lo = pos - (x_ * tileParams[6]);
                    cost += (lo >> 1) - 12;
                    break;
                case 29:
                case 30:
				case 31:
				case 32:
				case 33:
                    lo = pos - (x_ * tileParams[6] 
                    + 12);
                    // Outside the 7-pixel band the result is -24 pixels, which becomes -384 once
                    // scaled, the same as maxRiseCost's no-ceiling value.
                    if ((lo < -7) || (lo > 7))
                        cost = -24;
                    else 
                    	if (k != 30) cost -= 6;
					break;
                default:
					// Other kinds lift the bottom edge by 14 pixels.
					cost -= 14;
                }
            }
        }
        cost =  cost << 4;
        return cost;
    }

    // from right to left, first obstacle
    int fallCost(int x_, int y_, int pos, int limit
    		, int speed, boolean jump) {
        // Mirror of riseCost scanning leftward: a right edge counts only when above 0 and below
        // speed, and 0 means none. A limit of 0 or less scans down to column 1.
        int res = 0;
        if (limit <= 0) limit = x_;
        int cost = stepCellCost(x_, y_, pos, jump);
        if (cost <= res || cost > speed) {
            for (int c = 1; c < limit; ++c) {
                cost = stepCellCost(x_ - c, y_, pos, jump);
                if (cost > res && cost < speed) break;
            }
        }
        if (cost >= speed) cost = res;
        return cost;
    }

    /**
     * The returned vector is shared and refilled on every call, so callers must not keep it. The
     * bomb and effects are never included.
     */
    Vector findActorsAt(Actor except, int x, int y) {
    	neighbors.removeAllElements();
        // The hero is checked first, then the actors in list order.
        if (except != hero)
        	if (hero.collideWith(except, x, y))
            	neighbors.addElement(hero);
        for (int i = 0; i < actors.size(); ++i) {
            Actor b = (Actor) actors.elementAt(i);
            if (except != b && b.collideWith(except, x, y)) {
            	neighbors.addElement(b);
            }
        }
        return neighbors;
    }

    /**
     * This does nothing unless the bomb is waiting. Success means moveBy returned 0.
     */
    boolean placeBomb(int x, int y, int dir
    		, boolean drop) {
    	if (!bomb.isWaiting())
    		return false;
    	// The bomb is reset, then moved by DIRECTIONS[dir] * 64; only a dropped bomb plays the
    	// sound, while any other sets state[10] to -1.
    	bomb.setPosition(x, y);
		bomb.state[4] = 1;
    	bomb.onScreen = true;
    	bomb.coords[4] = bomb.coords[3] = 0;
    	bomb.setState(0, 5);
    	boolean success = bomb.moveBy(Actor.DIRECTIONS[dir]
    		* 64, 0, 0) == 0;
		if (!drop) {
		    bomb.state[10] = -1;
		} else {
			MenuGameCanvas.playMusic(this, 6, 2, true);
		}
		return success;
    }
    
    /**
     * The effect sprite comes from the tile index that loadLevel stored in bomb.coords[2].
     * Types other than 0-2 play no sound.
     */
    void spawnEffect(int x0, int y0, int type, int delta, int ttl) {
    	// The id is the current list size, so ids can repeat once dispatchEvent removes finished
    	// effects.
    	Actor effect = new Actor(this, (byte) effects.size());
    	short ti = bomb.coords[2];
    	effect.init(0, 0, host.sequences[ti], host.durations[ti]
        , 0, false);
    	effect.setPosition(x0, y0);
		effect.onScreen = false;
    	effect.setState(type, type);
		effect.coords[3] = (short) delta;
		effect.coords[4] = (short) ttl;
		// Visibility is computed now because layoutActors runs only when the view is centred or
		// the level reset.
		effect.checkVisible(clipBounds);
		switch(type) {
		case 2:
			MenuGameCanvas.playMusic(this, 3, 1, true);
			break;
		case 1:
			MenuGameCanvas.playMusic(this, 2, 1, true);
			break;
		case 0:
			MenuGameCanvas.playMusic(this, 3, 1, true);
			break;
		}
    	effects.addElement(effect);
    }

    private void layoutActors() {
        // Refreshes each actor's on-screen state against the clip, then the bomb's and the
        // effects'; the hero is not included.
        for (int i = 0; i < actors.size(); ++i) {
            Actor actor = (Actor) actors.elementAt(i);
            actor.checkVisible(clipBounds);
        }
        bomb.checkVisible(clipBounds);
        
        for (int i = 0; i < effects.size(); ++i) {
            Actor effect = (Actor) effects.elementAt(i);
            effect.checkVisible(clipBounds);
        }
    }

	// scrolls the view in halving steps toward (cx, cy)
	void moveCameraTo(int zoomX, int zoomY, int cx, int cy) {
		// Example: from 0 to 2000 the first step is 1000, and the distance halves twice to reach
		// 250, so two steps land at 1000 and 1500 (the step halving each time) before the last
		// call jumps to 2000; each frame waits 30 ms.
		int stepX = (cx - zoomX) >> 1, stepY = (cy - zoomY) >> 1;
		int steps = 0;
		int distance = Math.max(Math.abs(stepX), Math.abs(stepY));
		while (distance > 256) {
			distance >>= 1;
			steps++;
		}
		for (int step = 0; step < steps; step++) {
			zoomX += stepX;
			zoomY += stepY;
			if ((stepX >> 1) != 0)
				stepX >>= 1;
			if ((stepY >> 1) != 0)
				stepY >>= 1;
			centerView(zoomX, zoomY, false, true);
			host.waitMillis(30);
			host.flushScreen();
		}
		centerView(cx, cy, false, true);
		host.flushScreen();
	}
	
    int getScore() { return stats[2]; }

	private void drawMessage(Graphics g) {
		if (lines == null) return;
		int time = msgTimer;
		// The pointer sprite at the anchor blinks, drawn only on even values of msgTimer.
		if ((time % 2) == 0)
			host.drawVectorSprite(g, host.uiSprites
			, boxX + 5, boxY, 1, 3);
		int len = lines.length;
		int nl = host.font.getHeight();
		int h = nl * len + 2;
		// The box is centred horizontally; its height is one font line per text line, plus 2.
		int x = (MenuGameCanvas.screenWidth - boxWidth) / 2;
		g.setColor(0);
		g.fillRect(x, boxTop, boxWidth, h);
		time = boxTop + 1;
		for (int ni = 0; ni < len; ++ni) {
			MenuGameCanvas.drawShadowText(lines[ni], x + 2, time, g, 0xFFFFFF, 0);
			time += nl;
		}
	}
	
	// shows a message box until a key is pressed or maxTicks ticks pass
	void showMessage(String message, int mapX, int mapY, int maxTicks
			, boolean isCell) {
		MenuGameCanvas.playMusic(this, 5, 1, true);
		// With isCell, positions go through Actor.toTile and the scroll offset to reach screen
		// space.
		if (isCell) {
			boxX = Actor.toTile(mapX) + viewport[6];
			boxY = Actor.toTile(mapY) + viewport[7];
		} else {
			boxX = mapX;
			boxY = mapY;
		}
		msgTimer = 0;
		// Example on a 176-wide screen: 164 is capped to 140, the text wraps at 136, and a widest
		// line of 100 shrinks the box to 104.
		boxWidth = MenuGameCanvas.screenWidth - 12;
		if (boxWidth > 140) boxWidth = 140;
		lines = host.wrapText(message, boxWidth - 4);
		int len = lines.length, wd = 0;
		for (int ni = 0; ni < len; ++ni) {
			mapX = host.font.stringWidth(lines[ni]);
			if (wd < mapX) wd = mapX;
		}
		if (boxWidth > wd + 4) boxWidth = wd + 4;
		int line = host.font.getHeight();
		int height = len * line + 16;
		// The box goes above the anchor when it fits, else 12 pixels below it, else flush with the
		// screen bottom.
		if ((boxY - height) > 0) boxTop = boxY - height;
		else if ((boxY + height) <= MenuGameCanvas.screenHeight)
			boxTop = boxY + 12;
		else boxTop = MenuGameCanvas.screenHeight - height;
		host.resetInput();
		host.flushScreen();
		// Blocks until a key arrives or, when maxTicks is positive, until that many 50 ms ticks
		// pass; 0 or less waits for a key only.
		for (;;) {
			if (host.pollKey() != 0) break;
			if (maxTicks > 0) {
				maxTicks--;
				if (maxTicks <= 0) break;
			}
			msgTimer++;
			host.waitMillis(50);
			redrawFlags = 127;
			host.flushScreen();
		}
		// Clearing lines hides the box on the final flush.
		lines = null;
		host.flushScreen();
	}
	
}
