package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules that play rests on, tried on the two real levels of the pack with the hero put where
 * each rule is met, then moved by keys.
 */
public class GameRulesTest {

    @Test
    public void tileCostsOfTheRealLevels() {
        startLevel(0);
        GameLevel g = game();
        int x = 5 * 24 + 12 << 4;
        assertEquals(8 * 24 << 4, g.cellCost(5, 8, x, false, 0));                  // ground: its top
        assertEquals(g.viewport[9] << 4, g.cellCost(57, 7, 57 * 24 + 12 << 4, false, 0)); // exit: no floor
        assertEquals(8 * 24 << 4, g.pathCost(5, 5, x, 0, 5 * 24 << 4, false, 0));  // first floor below
        assertEquals((6 * 24 + 10) << 4, g.riseCellCost(35, 6, 35 * 24 + 12 << 4, false)); // bar: its underside
        assertEquals(19 * 24 << 4, g.sideCellCost(19, 7, 7 * 24 + 12 << 4, false)); // wall: its left edge
        startLevel(1);
        g = game();
        assertEquals(g.viewport[8] << 4, g.sideCellCost(44, 7, 7 * 24 + 12 << 4, true));  // a ball enters the tube
        assertEquals(44 * 24 << 4, g.sideCellCost(44, 7, 7 * 24 + 12 << 4, false));      // walking, it is a wall
        assertEquals((10 * 24 + 17 - 3) << 4, g.cellCost(26, 10, 26 * 24 + 6 << 4, false, 0)); // slope rises
        assertEquals(g.viewport[9] << 4, g.cellCost(30, 10, 30 * 24 << 4, false, 0));     // beside a post: nothing
        assertEquals((10 * 24 - 4) << 4, g.cellCost(30, 10, 30 * 24 + 12 << 4, false, 0)); // on the post
    }

    @Test
    public void fallingLandsOrKills() {
        startLevel(0);
        place(3, 5);
        assertTrue(waitFor(() -> hero().state[1] == 7 && hero().state[10] == 0, 3000));
        assertEquals(7 * 24 + 12, hero().coords[1] >> 4);
        place(5, 0);                                   // seven rows up: lands too fast
        assertTrue(waitFor(() -> hero().state[10] == 17, 3000));
    }

    @Test
    public void hangingAndClimbing() {
        startLevel(0);
        place(18, 7);                                  // a wall two cells high ahead
        press(UP);
        assertTrue(waitFor(() -> hero().state[10] == 8, 2000));
        press(UP);
        assertTrue(waitFor(() -> hero().state[10] == 0 && hero().state[1] == 5, 2000));
        place(20, 5);                                  // at the edge, facing back: climb down to hang
        hero().setState(1, 0);
        press(DOWN);
        assertTrue(waitFor(() -> hero().state[10] == 8 && hero().state[0] == 21, 2000));
        place(33, 7);                                  // under the bars
        press(UP);
        assertTrue(waitFor(() -> hero().state[10] == 11, 2000));
        runTo(36, 3000);                               // along the bars, over the pit
        assertEquals(7, hero().state[1]);
        assertEquals(11, hero().state[10]);
        press(DOWN);                                   // let go: into the pit
        assertTrue(waitFor(() -> hero().state[10] == 17, 3000));
    }

    @Test
    public void pushingABlockIntoThePit() {
        startLevel(0);
        Actor block = actorOfKind(4);
        place(21, 7);
        runTo(26, 8000);                               // push it in, then walk over the filled pit
        assertEquals(25, block.state[0]);
        assertEquals(8, block.state[1]);
        assertEquals(7, hero().state[1]);
    }

    @Test
    public void bombsBeatEnemiesAndHurtTheHero() {
        startLevel(0);
        Actor walker = actorOfKind(2);
        int bonus = game().stats[4];
        place(14, 7);                                  // the walker, seen, comes
        assertTrue(waitFor(() -> walker.coords[0] - hero().coords[0] < 40 << 4, 8000));
        press(FIRE);
        assertTrue(waitFor(() -> hero().state[10] == 6 || game().bomb.state[10] >= 0, 1000));
        runTo(12, 2000);
        assertTrue(waitFor(() -> walker.state[10] == 2 && game().stats[4] == bonus + 5, 3000));   // beaten: flies up
        int ticks = game().stats[0];                  // its puff does not stop the game
        assertTrue(waitFor(() -> game().stats[0] > ticks + 10, 2000));
        place(5, 7);                                   // a bomb dropped where the hero stays
        press(FIRE);
        assertTrue(waitFor(() -> hero().state[10] == 17, 4000));
    }

    @Test
    public void switchStartsItsPlatformAndTheOtherRunsAlone() {
        startLevel(0);
        Actor toggle = actorOfKind(8);
        Actor platform = actor(toggle.index + 1);
        assertEquals(6, platform.kind);
        assertEquals(0, platform.state[10]);           // waits for its switch
        assertEquals(1, actor(toggle.index + 2).state[10]);   // runs by itself
        place(44, 7);
        runTo(45, 2000);                               // on the waiting platform: it shows its switch
        assertTrue(waitFor(() -> platform.state[10] == 2, 8000));
        place(40, 7);
        hold(RIGHT, 800);                              // walk up to the switch
        pause(300);
        press(FIRE);
        assertTrue(waitFor(() -> toggle.state[10] == 1 && platform.state[10] == 1, 3000));
        assertTrue(waitFor(() -> platform.state[0] == 48, 15000));
    }

    @Test
    public void respawnAtTheLastMarkerOrCheckpoint() {
        startLevel(0);
        place(26, 7);
        runTo(28, 3000);                               // onto the respawn marker
        assertEquals(28, hero().state[2]);
        place(10, 7);
        runTo(12, 3000);                               // through the checkpoint
        assertEquals(11, hero().state[2]);
        assertEquals(-1, actorOfKindAt(3, 11).state[10]);
        int deaths = game().accessStat(3, 0, false);
        place(8, 0);                                   // a long fall onto the step
        assertTrue(waitFor(() -> hero().state[10] == 17, 3000));
        // the death is counted just after the hero stands again
        assertTrue(waitFor(() -> hero().state[10] == 0 && game().accessStat(3, 0, false) == deaths + 1, 5000));
        assertEquals(11, hero().state[0]);
        assertEquals(7, hero().state[1]);
    }

    private static Actor actorOfKindAt(int kind, int x) {
        for (int i = 0; i < game().actors.size(); i++)
            if (actor(i).kind == kind && actor(i).state[0] == x)
                return actor(i);
        throw new AssertionError();
    }

    @Test
    public void ballRollsThroughTheTubes() {
        startLevel(1);
        place(42, 6);                                  // on the slope above the tube
        runTo(43, 2000);
        press(DOWN);
        assertTrue(waitFor(() -> hero().state[10] == 14, 2000));
        assertTrue(waitFor(() -> hero().state[1] == 10 && hero().state[0] >= 49, 8000));
        press(UP);
        assertTrue(waitFor(() -> hero().state[10] == 0, 3000));
    }

    @Test
    public void scoringAtTheExit() {
        startLevel(0);
        place(2, 7);
        runTo(3, 2000);                                // the collectible at 3 adds 2
        assertEquals(2, game().stats[4]);
        int before = game().getScore();
        place(56, 7);
        runTo(57, 2000);
        assertTrue(waitFor(() -> field(game(), "lines") != null && hero().state[10] == -1, 5000));
        int ticks = game().stats[3] / 10, deaths = game().accessStat(3, 0, false);
        int divisor = 1;
        while (ticks > 0) {
            ticks >>= 1;
            divisor++;
        }
        int added = 4000 / (deaths + 1) / divisor + 2 * 5;
        assertEquals(before + added, game().getScore());
        press(KEY_0);
    }
}
