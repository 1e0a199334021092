import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource pack in the format that MenuGameCanvas reads: res.png (the data
 * pack), resimg.png (the images, each a short size and its PNG bytes) and the three MIDI files.
 * The art is a placeholder of flat-coloured boxes and the music a few plain notes.
 *
 * Run from the project root: java tools/MakePack.java src/main/resources
 */
public class MakePack {
    static final int SCREEN_W = 176, SCREEN_H = 220, CELL = 24;

    static List<byte[]> images = new ArrayList<>();
    static List<int[]> cells = new ArrayList<>();
    static List<int[]> groups = new ArrayList<>();
    static List<Integer> params = new ArrayList<>();
    static List<int[][]> sequences = new ArrayList<>();

    // ---- images, cells, parts and groups ----

    /** A transparent image with flat boxes, each {x, y, w, h, rgb}. */
    static int image(int w, int h, int[]... boxes) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int[] b : boxes)
            for (int y = b[1]; y < b[1] + b[3]; y++)
                for (int x = b[0]; x < b[0] + b[2]; x++)
                    img.setRGB(x, y, 0xff000000 | b[4]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        images.add(out.toByteArray());
        return images.size() - 1;
    }

    /** A cell: image, source x and y biased by 2048, then flip mode 0 and the size. */
    static int cell(int image, int x, int y, int w, int h) {
        cells.add(new int[] {image << 24 | (x + 2048) << 12 | (y + 2048), w << 12 | h});
        return cells.size() - 1;
    }

    /** A part word: cell index and the offset from the sprite's origin, biased by 512. */
    static int part(int cell, int dx, int dy) {
        return cell << 20 | (dx + 512) << 10 | (dy + 512);
    }

    static int group(int... parts) {
        groups.add(parts);
        return 0x80000000 | (groups.size() - 1);
    }

    /** Every frame of an animation the same entry. */
    static int[] frames(int entry, int count) {
        int[] a = new int[count];
        java.util.Arrays.fill(a, entry);
        return a;
    }

    /** The param word that Actor.init unpacks. */
    static int param(int delay, int kind, int step, int spread, int margin) {
        return delay | kind << 4 | step << 10 | spread << 16 | margin << 24;
    }

    static int sequence(int param, int[]... animations) {
        params.add(param);
        sequences.add(animations);
        return sequences.size() - 1;
    }

    // ---- the texts ----

    static final String[] TEXTS = {
        "开始游戏\n选择关卡\n帮助\n高分榜\n退出",
        "重新开始\n帮助\n高分榜\n结束游戏",
        "",
        "#按键\n方向键或2、4、6、8:移动。\n左右:跑动,碰到箱子就推。\n上或2:跳跃,在边缘处攀爬,在横杆下抓住横杆。\n"
            + "下或8:在边缘处爬下,否则缩成球滚动;滚动时按上恢复。\n5、3或左软键:放炸弹,站在开关旁按则拨动开关。\n"
            + "1:查看地图,其它键返回。\n右软键:游戏菜单。\n按#键:音乐开关。\n#目标\n站到出口上即可过关。",
        "%0\n正在载入...",
        "目标已启动\n这个平台的开关在这里\n目标已停止\n名字\n分数\n玩家\n第%0关\n秒\n分",
        "本关用时:%0\n基本得分:%1\n本关得分:%2\n总用时:%3\n总分:%4",
        "记录成绩\n得分:\n名字\n确定\n取消",
    };

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();

        // images
        int splash = image(SCREEN_W, SCREEN_H, new int[] {0, 0, SCREEN_W, SCREEN_H, 0x3060a0},
            new int[] {48, 80, 80, 60, 0xf0c040});
        int menu = image(SCREEN_W, SCREEN_H, new int[] {0, 0, SCREEN_W, SCREEN_H, 0x204070},
            new int[] {38, 30, 100, 40, 0xf0c040});
        int ui = image(80, 24,
            new int[] {0, 0, 8, 8, 0x806040},      // frame corner
            new int[] {8, 0, 10, 4, 0x806040},     // horizontal edge
            new int[] {18, 0, 4, 8, 0x806040},     // vertical edge
            new int[] {24, 0, 8, 6, 0xffffff},     // up arrow
            new int[] {32, 0, 8, 6, 0x40c040},     // OK mark
            new int[] {40, 0, 8, 6, 0xc04040},     // back mark
            new int[] {48, 0, 8, 6, 0xffffff},     // down arrow
            new int[] {56, 0, 5, 7, 0xc02020},     // pointers
            new int[] {0, 10, 65, 7, 0xffff80});   // digit strip: 13 glyphs 5 pixels apart
        int background = image(64, 64, new int[] {0, 0, 64, 64, 0x88aacc}, new int[] {0, 0, 32, 32, 0x7799bb},
            new int[] {32, 32, 32, 32, 0x7799bb});
        int background2 = image(64, 64, new int[] {0, 0, 64, 64, 0x99aa77}, new int[] {0, 32, 64, 32, 0x889966});

        // Sprite 0 and 1: the backdrops; sprite 2: the user interface.
        int splashCell = cell(splash, 0, 0, SCREEN_W, SCREEN_H);
        int menuCell = cell(menu, 0, 0, SCREEN_W, SCREEN_H);
        int corner = cell(ui, 0, 0, 8, 8), hEdge = cell(ui, 8, 0, 10, 4), vEdge = cell(ui, 18, 0, 4, 8);
        int frameGroup = group(part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0),
            part(hEdge, 0, 0), part(vEdge, -4, 0));
        int keyGroup = group(part(cell(ui, 24, 0, 8, 6), 0, -4), part(cell(ui, 32, 0, 8, 6), 0, -4),
            part(cell(ui, 40, 0, 8, 6), 0, -4), part(cell(ui, 48, 0, 8, 6), 0, -4));
        int pointer = cell(ui, 56, 0, 5, 7);
        int pointerGroup = group(part(pointer, 0, 0), part(pointer, 0, 0));
        int digits = part(cell(ui, 0, 10, 5, 7), 2, 3);
        int bg1 = part(cell(background, 0, 0, 64, 64), 32, 32);   // drawMap tiles from the corner
        int bg2 = part(cell(background2, 0, 0, 64, 64), 32, 32);
        int[][] sprites = {
            {splash}, {part(splashCell, 0, 0)},
            {menu}, {part(menuCell, 0, 0)},
            {ui}, {frameGroup, keyGroup, pointerGroup, digits},
            {background, background2}, {bg1, bg2},
        };

        Levels.build();

        // sections: 0-2 unused, 3 image offsets in resimg.png, 4 sprite offsets, 5 level offsets
        ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(imageFile);
        int[] imageOffsets = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            imageOffsets[i] = imageOut.size();
            imageOut.writeShort(images.get(i).length);
            imageOut.write(images.get(i));
        }

        // The body after the section table; offsets are fixed up once the table's size is known.
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        body.writeUTF("catmid");
        writeStrings(body, TEXTS);
        writeInts(body, new int[0]);
        body.writeShort(cells.size());
        for (int[] c : cells) {
            body.writeInt(c[0]);
            body.writeInt(c[1]);
        }
        body.writeShort(groups.size());
        for (int[] g : groups)
            writeInts(body, g);
        body.writeByte(sequences.size());
        for (int i = 0; i < sequences.size(); i++) {
            body.writeInt(params.get(i));
            body.writeByte(sequences.get(i).length);
            for (int[] a : sequences.get(i))
                writeInts(body, a);
        }
        body.writeByte(0);              // configFlag
        body.writeShort(SCREEN_W);
        body.writeShort(SCREEN_H);
        body.writeByte(0);              // no key map
        int[] spriteOffsets = new int[sprites.length / 2];
        for (int i = 0; i < spriteOffsets.length; i++) {
            spriteOffsets[i] = body.size();
            writeShorts(body, sprites[2 * i]);
            writeInts(body, sprites[2 * i + 1]);
        }
        int[] levelOffsets = new int[Levels.data.size()];
        for (int i = 0; i < levelOffsets.length; i++) {
            levelOffsets[i] = body.size();
            body.write(Levels.data.get(i));
        }

        int sectionCount = 6;
        int tableSize = 2 * sectionCount + 4 * (imageOffsets.length + spriteOffsets.length + levelOffsets.length);
        int start = 4 + tableSize;
        int total = start + body.size();
        ByteArrayOutputStream packBytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(packBytes);
        pack.writeInt(sectionCount << 24 | 1 << 23 | total);
        writeInts(pack, new int[0]);
        writeInts(pack, new int[0]);
        writeInts(pack, new int[0]);
        writeInts(pack, imageOffsets);
        writeInts(pack, shift(spriteOffsets, start));
        writeInts(pack, shift(levelOffsets, start));
        pack.write(bodyBytes.toByteArray());
        if (pack.size() != total)
            throw new IllegalStateException("size " + pack.size() + " != " + total);

        write(new File(dir, "res.png"), packBytes.toByteArray());
        write(new File(dir, "resimg.png"), imageFile.toByteArray());
        write(new File(dir, "menu.mid"), midi(new int[] {60, 64, 67, 72, 67, 64}));
        write(new File(dir, "high.mid"), midi(new int[] {72, 76, 79, 84}));
        write(new File(dir, "fly.mid"), midi(new int[] {55, 59, 62, 67, 62, 59}));
    }

    static int[] shift(int[] a, int by) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = a[i] + by;
        return r;
    }

    static void writeStrings(DataOutputStream out, String[] a) throws IOException {
        out.writeShort(a.length);
        for (String s : a)
            out.writeUTF(s);
    }

    static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int v : a)
            out.writeInt(v);
    }

    static void writeShorts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int v : a)
            out.writeShort(v);
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** A format 0 standard MIDI file that plays the notes one after another. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int n : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 80});
            track.write(new byte[] {0x60, (byte) 0x80, (byte) n, 0});
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return file.toByteArray();
    }

    /**
     * The two levels of the trial. Each is drawn as two maps of the same size: the tiles, and the
     * things placed on them (the hero's start, actors, link markers and items).
     */
    static class Levels {
        static List<byte[]> data = new ArrayList<>();

        // Tile characters: their index + 1 is the value of a cell's tile field (0 is empty).
        //   1-3 '#', '%', '*' ground; 4-6 '-', '_', '~' bars; 7 '+' ground; 8 'w' the crawler's
        //   track; 9, 10 ':', '!' ground; 11 'E' the exit; 12-14 'A', 'B', 'C' horizontal tubes;
        //   15-17 'D', 'F', 'G' vertical tubes; 18-21 corners 'H' (left-bottom), 'I' (left-top),
        //   'J' (right-bottom), 'K' (right-top); 22-29 slopes 'a' .. 'h'; 30-34 thin platforms
        //   '1' .. '5'.
        static final String TILES = "#%*-_~+w:!EABCDFGHIJKabcdefgh12345";

        // Thing characters: the actor types, in the order of each level's type table.
        //   'h' the hero's start; 't' thrower; 'f' fire thrower; 'w' walker; 'c' checkpoint;
        //   'b' block; 'l' lift beam; 'p' platform that runs by itself; 'q' platform started by
        //   a switch; 'o' collectible; 's' switch; 'z' laser; 'g' shooter; 'k' crawler;
        //   'm' message marker; 'r' respawn marker; 'i' item.
        static int hero, bomb, effects, thrower, fireThrower, walker, checkpoint, block, lift,
            platform, collectible, toggle, laser, shooter, crawler, item;

        static void build() throws Exception {
            Sheet tiles = new Sheet();
            int[] tileCells = new int[TILES.length()];
            int[] tileFlags = new int[TILES.length()];
            for (int n = 1; n <= TILES.length(); n++) {
                int[][] boxes;
                int dy = 0;
                if (n == 4 || n == 5 || n == 6) {            // bars: a slab at the top of the cell
                    boxes = new int[][] {{0, 0, 24, 10, 0x8a6a3a}};
                    dy = -7;
                } else if (n == 11) {                        // the exit
                    boxes = new int[][] {{0, 0, 24, 24, 0x30e060}, {6, 6, 12, 12, 0xffffff}};
                } else if (n >= 12 && n <= 14) {             // horizontal tube
                    boxes = new int[][] {{0, 0, 24, 3, 0x6080a0}, {0, 21, 24, 3, 0x6080a0}};
                } else if (n >= 15 && n <= 17) {             // vertical tube
                    boxes = new int[][] {{0, 0, 3, 24, 0x6080a0}, {21, 0, 3, 24, 0x6080a0}};
                } else if (n >= 18 && n <= 21) {             // corners: the two closed sides
                    boolean right = n <= 19, top = n == 18 || n == 20;
                    boxes = new int[][] {{right ? 21 : 0, 0, 3, 24, 0x6080a0},
                        {0, top ? 0 : 21, 24, 3, 0x6080a0}};
                } else if (n >= 22 && n <= 29) {             // slopes: a stair of the surface
                    boxes = new int[4][];
                    for (int i = 0; i < 4; i++) {
                        int y = SLOPES[n - 22][i] + 5;
                        boxes[i] = new int[] {i * 6, y, 6, 29 - y, 0x9a7a4a};
                    }
                    dy = -3;
                } else if (n >= 30) {                        // thin platforms: posts 14 wide
                    boxes = new int[][] {{0, 0, 14, n == 30 ? 34 : 28, 0x707070}};
                    dy = n == 30 ? -5 : -2;
                } else {
                    int color = n == 8 ? 0x504030 : n == 2 ? 0x5a8a3a : n == 3 ? 0x808080 : 0x8a6a3a;
                    boxes = new int[][] {{0, 0, 24, 24, color}, {0, 0, 24, 3, color + 0x202020}};
                }
                int w = 0, h = 0;
                for (int[] b : boxes) {
                    w = Math.max(w, b[0] + b[2]);
                    h = Math.max(h, b[1] + b[3]);
                }
                tileCells[n - 1] = tiles.region(w, h, boxes);
                // bit 15 set: a vertical offset in the low 7 bits, biased by 32
                tileFlags[n - 1] = dy == 0 ? 0 : 0x8000 | (dy + 32);
            }
            tiles.done();

            Sheet sheet = new Sheet();
            int body = sheet.box(16, 24, 0x3050d0), eye = sheet.box(4, 4, 0xffffff);
            int climbBody = sheet.box(16, 24, 0x7050c0), pushBody = sheet.box(16, 24, 0x2040a0);
            int deadBody = sheet.box(16, 24, 0xc03030), ball = sheet.box(16, 16, 0x203090);
            int ballMark = sheet.box(4, 4, 0xffffff), flash = sheet.box(8, 8, 0xffff40);
            int[][] heroAnims = new int[40][];
            for (int code = 0; code < 19; code++)
                for (int dir = 0; dir < 2; dir++) {
                    int side = dir == 0 ? 4 : -4;
                    int look = group(part(body, 0, 0), part(eye, side, -6));
                    int[] anim;
                    switch (code) {
                        case 3: anim = frames(group(part(pushBody, 0, 0), part(eye, side, -6)), 4); break;
                        case 8: case 9: case 11: case 12: case 16:
                            anim = frames(group(part(climbBody, 0, 0), part(eye, side, -6)), 3); break;
                        case 13: case 15: anim = frames(part(ball, 0, 4), 3); break;
                        case 14:
                            anim = new int[8];
                            for (int i = 0; i < 8; i++)
                                anim[i] = group(part(ball, 0, 0), part(ballMark, i < 4 ? -4 + 2 * i : 4 - 2 * (i - 4),
                                    i < 4 ? -4 + 2 * i : 4 - 2 * (i - 4)));
                            break;
                        case 17: anim = frames(part(deadBody, 0, 0), 8); break;
                        case 6: anim = frames(look, 3); break;
                        default: anim = frames(look, 4);
                    }
                    heroAnims[2 * code + dir] = anim;
                }
            heroAnims[38] = frames(part(ball, 0, 0), 4);     // rolling in a tube
            heroAnims[39] = new int[] {part(flash, 0, -16), part(flash, 0, -18)};
            hero = sequence(param(2, 0, 3, 0, 12), heroAnims);

            int bombCell = sheet.box(10, 10, 0x202020), litCell = sheet.box(10, 10, 0xe04020);
            int blast = sheet.box(40, 40, 0xffa020);
            bomb = sequence(param(3, 9, 0, 0, 5), frames(part(bombCell, 0, 0), 2),
                new int[] {part(bombCell, 0, 0), part(litCell, 0, 0), part(bombCell, 0, 0), part(litCell, 0, 0),
                    part(bombCell, 0, 0), part(litCell, 0, 0), part(bombCell, 0, 0), part(litCell, 0, 0)},
                frames(part(blast, 0, 0), 4));

            int stone = sheet.box(6, 6, 0x909090), puff = sheet.box(12, 12, 0xeeeeee);
            int fire = sheet.box(10, 6, 0xff4010), shot = sheet.box(8, 8, 0xe040e0);
            effects = sequence(param(2, 13, 0, 0, 3), frames(part(stone, 0, 0), 2), frames(part(puff, 0, 0), 2),
                frames(part(fire, 0, 0), 2), frames(part(shot, 0, 0), 2), frames(part(puff, 0, 0), 3),
                frames(part(puff, 0, 0), 3));

            int enemy = sheet.box(16, 24, 0x8a4a1a), angry = sheet.box(16, 24, 0xb05020);
            int beaten = sheet.box(16, 24, 0x909090), flame = sheet.box(8, 8, 0xff6020);
            thrower = sequence(param(3, 1, 0, 0, 12), enemyAnims(enemy, angry, beaten, eye));
            int[][] fireAnims = java.util.Arrays.copyOf(enemyAnims(angry, enemy, beaten, eye), 7);
            fireAnims[6] = new int[] {part(flame, 0, 0)};
            fireThrower = sequence(param(3, 1, 2, 0, 12), fireAnims);
            int walkerCell = sheet.box(16, 24, 0x309030);
            walker = sequence(param(3, 2, 7, 0, 12), enemyAnims(walkerCell, walkerCell, beaten, eye));
            checkpoint = sequence(param(4, 3, 0, 0, 12), new int[][] {{part(sheet.box(6, 24, 0x20c0c0), 0, 0),
                part(sheet.box(6, 24, 0x10a0a0), 0, 0)}});
            block = sequence(param(2, 4, 0, 0, 12), new int[][] {{part(sheet.box(24, 24, 0xa07030), 0, 0)}});
            int emitter = sheet.box(20, 8, 0x40a060), emitterOn = sheet.box(20, 8, 0x60ff88);
            lift = sequence(param(3, 5, 0, 0, 4), new int[][] {{part(emitter, 0, 0)}, frames(part(emitterOn, 0, 0), 2)});
            platform = sequence(param(2, 6, 0, 0, 12), new int[][] {{part(sheet.box(40, 8, 0x806040), 0, -8)}});
            collectible = sequence(param(3, 7, 0, 0, 5), new int[][] {{part(sheet.box(10, 10, 0xffd020), 0, 0),
                part(sheet.box(8, 10, 0xffe060), 0, 0)}});
            toggle = sequence(param(2, 8, 0, 0, 12), new int[][] {{part(sheet.box(12, 10, 0xc02020), 0, 7)},
                {part(sheet.box(12, 10, 0x20c020), 0, 7)}});
            int laserCell = sheet.box(14, 8, 0x2050b0), laserOn = sheet.box(14, 8, 0x80c0ff);
            laser = sequence(param(3, 10, 0, 0, 4), new int[][] {{part(laserCell, 0, 0)}, frames(part(laserOn, 0, 0), 2)});
            int gun = sheet.box(16, 16, 0x604060), gunOn = sheet.box(16, 16, 0xa060a0);
            shooter = sequence(param(3, 11, 0, 0, 8), new int[][] {{part(gun, 0, 0)}, frames(part(gunOn, 0, 0), 2)});
            crawler = sequence(param(4, 12, 1, 0, 4), new int[][] {{part(sheet.box(12, 8, 0xd0d030), 0, 4),
                part(sheet.box(12, 6, 0xb0b020), 0, 5)}});
            item = sequence(param(8, 15, 0, 0, 0), new int[][] {{part(sheet.box(6, 6, 0xff80c0), 0, 8),
                part(sheet.box(6, 6, 0xffa0d0), 0, 8)}});
            sheet.done();

            int[] spriteIds = {tiles.id, sheet.id};
            int[] tileCodes = new int[2 * TILES.length()];
            for (int i = 0; i < TILES.length(); i++) {
                tileCodes[2 * i] = tileCells[i];
                tileCodes[2 * i + 1] = tileFlags[i];
            }

            data.add(level("1", spriteIds, tileCodes, LEVEL1_TILES, LEVEL1_THINGS, LEVEL1_WAYPOINTS, LEVEL1_MESSAGES));
            data.add(level("2", spriteIds, tileCodes, LEVEL2_TILES, LEVEL2_THINGS, LEVEL2_WAYPOINTS, LEVEL2_MESSAGES));
        }

        // The surface of each slope at x = 0, 6, 12 and 18, as GameLevel.cellCost gives it.
        static final int[][] SLOPES = {{6, 3, 0, 0}, {0, 0, 0, 3}, {17, 14, 11, 8}, {7, 4, 1, -2},
            {0, 0, 0, -2}, {-5, -2, 0, 0}, {7, 10, 13, 16}, {-5, -2, 1, 4}};

        /** Two animations (one per direction) for each of the codes 0 to 2. */
        static int[][] enemyAnims(int idle, int acting, int beaten, int eye) {
            int[][] anims = new int[6][];
            for (int dir = 0; dir < 2; dir++) {
                int side = dir == 0 ? 4 : -4;
                anims[dir] = new int[] {group(part(idle, 0, 0), part(eye, side, -6)), group(part(idle, 0, 1), part(eye, side, -5))};
                anims[2 + dir] = frames(group(part(acting, 0, 0), part(eye, side, -6)), 4);
                anims[4 + dir] = frames(part(beaten, 0, 0), 2);
            }
            return anims;
        }

        static byte[] level(String title, int[] spriteIds, int[] tileCodes, String[] tileMap, String[] things,
                int[][] waypoints, String[] messages) throws IOException {
            int w = tileMap[0].length(), h = tileMap.length;
            int[] types = {hero, bomb, effects, thrower, fireThrower, walker, checkpoint, block, lift, platform,
                platform, collectible, toggle, laser, shooter, crawler};
            String typeChars = "..." + "tfwcblpqoszgk";
            List<int[]> linkInts = new ArrayList<>();
            List<String[]> linkTexts = new ArrayList<>();
            int[][] grid = new int[h][w];
            int start = 0;
            int switchLink = -1, switchedPlatform = -1, switchX = 0, switchY = 0;
            int platforms = 0, markers = 0, exitX = 0, exitY = 0;
            for (int y = 0; y < h; y++)
                if (tileMap[y].indexOf('E') >= 0) {
                    exitX = tileMap[y].indexOf('E');
                    exitY = y;
                }
            for (int y = 0; y < h; y++) {
                if (tileMap[y].length() != w || things[y].length() != w)
                    throw new IllegalStateException("level " + title + " row " + y + " is not " + w + " wide");
                for (int x = 0; x < w; x++) {
                    char t = tileMap[y].charAt(x);
                    int tile = t == '.' ? 0 : TILES.indexOf(t) + 1;
                    if (tile == 0 && t != '.')
                        throw new IllegalStateException("tile " + t);
                    char c = things[y].charAt(x);
                    int actor = typeChars.indexOf(c) + 1, link = 0, itemField = 0;
                    if (c == '.')
                        actor = 0;
                    else if (c == 'h') {
                        start = x << 16 | y << 8;
                        actor = 0;
                    } else if (c == 'i') {
                        itemField = 1;
                        actor = 0;
                    } else if (c == 'm' || c == 'r') {
                        actor = 0;
                        // a message is shown at the exit; a respawn marker needs no cell
                        linkInts.add(new int[] {c == 'm' ? 10 << 24 | exitX << 8 | exitY : 11 << 24});
                        linkTexts.add(new String[] {c == 'm' ? messages[markers++] : ""});
                        link = linkInts.size();
                    } else if (c == 'p' || c == 'q') {
                        int[] path = waypoints[platforms++];
                        int[] ints = new int[path.length / 2 + 1];
                        for (int i = 0; i < path.length / 2; i++)
                            ints[i + 1] = path[2 * i] << 8 | path[2 * i + 1];
                        linkInts.add(ints);
                        linkTexts.add(new String[] {""});
                        link = linkInts.size();
                        if (c == 'q')
                            switchedPlatform = link;
                    } else if (c == 's') {
                        linkInts.add(new int[1]);
                        linkTexts.add(new String[] {""});
                        link = linkInts.size();
                        switchLink = link;
                        switchX = x;
                        switchY = y;
                    } else if (actor <= 0)
                        throw new IllegalStateException("thing " + c);
                    grid[y][x] = tile | itemField << 6 | actor << 10 | link << 18;
                }
            }
            if (switchLink > 0) {
                // The switch names its platform's link; the platform's header, with a non-zero
                // top byte so that it waits, names the switch's cell.
                linkInts.get(switchLink - 1)[0] = switchedPlatform;
                linkInts.get(switchedPlatform - 1)[0] = 1 << 24 | switchX << 8 | switchY;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(title);
            writeShorts(out, spriteIds);
            writeStrings(out, new String[] {title});
            writeInts(out, new int[] {start});
            // tileParams: the shifts of the tile, item, actor, link and spare fields, then the
            // cell width and height (24, as Actor.updatePhysics counts on)
            out.write(new byte[] {0, 0, 6, 10, 18, 24, CELL, 0, CELL, 0, CELL, CELL});
            for (int mask : new int[] {63, 15, 255, 63, 0})
                out.writeInt(mask);
            out.writeShort(tileCodes.length / 2);
            for (int code : tileCodes)
                out.writeShort(code);
            byte[] itemRefs = {(byte) item};
            out.writeShort(itemRefs.length);
            out.write(itemRefs);
            out.writeShort(types.length);
            for (int type : types)
                out.writeByte(type);
            out.writeShort(linkInts.size());
            for (int i = 0; i < linkInts.size(); i++) {
                writeStrings(out, linkTexts.get(i));
                writeInts(out, linkInts.get(i));
            }
            out.writeByte(w);
            out.writeByte(h);
            for (int[] row : grid)
                for (int cell : row)
                    out.writeInt(cell);
            return bytes.toByteArray();
        }

        static final String[] LEVEL1_TILES = {
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..................**............--------..................#",
            "#......%%%.........**....................................E.#",
            "#########################.########.....######....##....#####",
            "##################################.....######....##....#####",
        };
        static final String[] LEVEL1_THINGS = {
            "............................................................",
            "............................................................",
            "............................................................",
            "............................................................",
            "............................................................",
            "............................................................",
            "........o...................................................",
            ".hiom......c.....w.....b....r.t...........s.............i...",
            ".............................................q.....p........",
            "............................................................",
        };
        static final int[][] LEVEL1_WAYPOINTS = {{45, 8, 48, 8}, {51, 8, 54, 8}};
        static final String[] LEVEL1_MESSAGES = {"出口在这里:站到上面即可过关。"};
        static final String[] LEVEL2_TILES = {
            "#...........................................%%%%%..........#",
            "#...........................................%%%%%..........#",
            "#...........................................%%%%%..........#",
            "#...........................................%%%%%..........#",
            "#...........................................%%%%%..........#",
            "#...........................................%%%%%..........#",
            "#...........................................%%%%%..........#",
            "#...................................%%%%%%hgAAH%%..........#",
            "#..................................%%%%%%%%%%%D%%..........#",
            "#.................wwww............%%%%%%%%%%%%D%%..........#",
            "#######################hg.cd##2#############%%KBB........E.#",
            "############################################%%%%%###########",
        };
        static final String[] LEVEL2_THINGS = {
            "............................................................",
            "............................................................",
            "............................................................",
            "............................................................",
            "............................................................",
            ".............z..............................................",
            "................g....................r..............l.......",
            "............................................................",
            "............................................................",
            ".h.i....f..c.......k.............o..........................",
            ".......................................................o....",
            "............................................................",
        };
        static final int[][] LEVEL2_WAYPOINTS = {};
        static final String[] LEVEL2_MESSAGES = {};
    }

    /** An image laid out row by row from flat boxes; its cells are made as the boxes are added. */
    static class Sheet {
        static final int WIDTH = 256;
        final int id = images.size();
        List<int[]> boxes = new ArrayList<>();
        int x, y, rowHeight;

        Sheet() {
            images.add(null);
        }

        /** A cell w by h holding boxes given relative to its corner. */
        int region(int w, int h, int[][] parts) {
            if (x + w > WIDTH) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            for (int[] b : parts)
                boxes.add(new int[] {x + b[0], y + b[1], b[2], b[3], b[4]});
            int c = cell(id, x, y, w, h);
            x += w + 1;
            rowHeight = Math.max(rowHeight, h + 1);
            return c;
        }

        int box(int w, int h, int rgb) {
            return region(w, h, new int[][] {{0, 0, w, h, rgb}});
        }

        void done() throws IOException {
            image(WIDTH, y + rowHeight, boxes.toArray(new int[0][]));
            images.set(id, images.remove(images.size() - 1));
        }
    }
}
