/*
 * Generates the game's binary data files, PNG images and WAV sounds into one output directory,
 * with main calling the static writers in a fixed sequence. writeConfig builds the animation,
 * collision-point, relation and trigger tables from the tile-type constants. writeSheets turns
 * lists of Sprite rows into palette-indexed sheets, while writeImages and writeSounds produce flat
 * PNGs and 8-bit tones. The Level builders fill a tile grid, paths, movers and entities, which
 * Level.bytes serialises and pads to a fixed length. The static field out is shared by every
 * writer and must be set by main first; multi-byte values are big-endian, except the byte-reversed
 * WAV header fields.
 */
import java.awt.Color;
import java.awt.Graphics2D;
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
 * Writes the game's data files (config.dat, the level maps, sprite sheets, images and sounds) in
 * the formats that AnimalSwimCanvas reads. The art is placeholder: flat shapes in plain colours.
 * Run from the project root: java tools/MakeData.java src/main/resources
 */
public class MakeData {

    // tile types: the first index of the trigger table
    static final int EMPTY = 0, SOLID = 1, ONE_WAY = 2, SLOPE_14 = 3, SLOPE_15 = 4, SLOPE_16 = 5, SLOPE_17 = 6,
        AMMO = 7, LIFE = 8, HEALTH = 9, SCORE = 10, SPIKES_LEFT = 11, SPIKES_RIGHT = 12, SPIKES = 13, FIRE = 14,
        EXIT_WALK = 15, EXIT_DIVE = 16, EXIT_LUNGE = 17;

    // tile images: the rows of tiles.bsw
    static final int IMG_GROUND = 0, IMG_ONE_WAY = 1, IMG_SLOPE_14 = 2, IMG_SLOPE_15 = 3, IMG_SLOPE_16 = 4,
        IMG_SLOPE_17 = 5, IMG_AMMO = 6, IMG_LIFE = 7, IMG_HEALTH = 8, IMG_SCORE = 9, IMG_SPIKES = 10, IMG_FIRE = 11,
        IMG_EXIT = 12, IMG_ROCK = 13, IMG_MOVER = 14;

    // the sheets' shared palette; index 0 is transparent
    static final int[] PALETTE = {
        0x000000, 0x000000, 0xffffff, 0xff8c00, 0x8b4500, 0x8b5a2b, 0x00c8ff, 0xcd853f, 0xffd700, 0xff0000,
        0x00c000, 0x0000ff, 0x909090, 0xff4500, 0xffff00, 0x9400d3, 0x008080, 0x006400, 0x808000, 0xb0e0ff,
        0xff00ff, 0x000080, 0xff69b4, 0xadd8e6, 0x505050, 0x4682b4
    };
    /**
     * Indices into PALETTE, used directly as sprite pixel values; each must stay below
     * PALETTE.length (26), and none is 0 because that index is transparent.
     */
    static final int BLACK = 1, WHITE = 2, PLAYER = 3, HANDS = 4, GROUND = 5, PLATFORM = 6, SLOPE = 7, YELLOW = 8,
        RED = 9, GREEN = 10, BLUE = 11, GREY = 12, FIRE_RED = 13, FIRE_YELLOW = 14, PURPLE = 15, TEAL = 16,
        WALKER0 = 17, WALKER1 = 18, YETI = 19, BIRD = 20, ORCA = 21, NARWHAL = 22, SNOW = 23, DYING = 24, ROCK = 25;

    /**
     * The exact byte length each levelN.map is padded to; Level.bytes throws if a map grows past
     * it, and both level builders derive their column count from it, e.g. level 0 gets (12082 -
     * 600) / 130 = 88 columns.
     */
    static final int[] LEVEL_LENGTHS = {12082, 12692, 16413, 18230, 16233, 16194, 16192, 12366};

    /**
     * Output directory that write, png and the bg0.png writer resolve names against; it is null
     * until main assigns it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // The result of mkdirs is ignored, so a directory that cannot be created surfaces later as
        // an IOException from the first file stream.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        writeConfig();
        writeSheets();
        writeImages();
        writeSounds();
        for (int level = 0; level < LEVEL_LENGTHS.length; level++) {
            // Levels 2 and 5 are water levels and all others are land; the index also selects the
            // LEVEL_LENGTHS entry the map is padded to.
            Level map = (level == 2 || level == 5) ? waterLevel(level) : landLevel(level);
            write("level" + level + ".map", map.bytes(LEVEL_LENGTHS[level]));
        }
    }

    // ---- config.dat -----------------------------------------------------------------------

    static void writeConfig() throws IOException {
        // The whole file is assembled in memory and handed to write at the end, so an exception
        // before that point leaves no config.dat written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // animated tiles: image, mode (0 loops), last frame
        int[][] animated = {{IMG_FIRE, 0, 2}, {IMG_EXIT, 0, 1}};
        // The count is an unsigned 16-bit char, and each entry is three single bytes.
        data.writeChar(animated.length);
        for (int[] row : animated) {
            data.writeByte(row[0]);
            data.writeByte(row[1]);
            data.writeByte(row[2]);
        }
        // collision points: 0-6 the land player (1024 x 2048), 7-12 the swimmer (2048 x 1024)
        int[][] points = {
            {512, 1024}, {512, 2047}, {512, 0}, {1023, 512}, {1023, 1536}, {0, 512}, {0, 1536},
            {1024, 512}, {1024, 1023}, {1024, 0}, {2047, 512}, {0, 512}, {1536, 1023}
        };
        // The point count is one byte, so at most 255 points; each coordinate is a 16-bit char, so
        // it must lie in 0..65535 (the largest here is 2047).
        data.writeByte(points.length);
        for (int[] point : points) {
            data.writeChar(point[0]);
            data.writeChar(point[1]);
        }
        // relations: {code, side}, stored as code + 18
        int[][] relations = {
            {-12, -1}, {-12, 1}, {-13, -1}, {-13, 1}, {-6, 0}, {-14, 0}, {-15, 0}, {-16, 0}, {-17, 0},
            {-8, 0}, {-9, 0}, {-10, 0}, {-11, 0}, {-3, 0}, {-2, 0}, {-1, 0}, {-7, 0}, {-18, 0}, {-18, 1}, {-18, 2}
        };
        // Local names for positions in the relations array, used as the third field of each
        // trigger: oneWay 4 is {-6, 0}, slope14 5 is {-14, 0}, ammo 9 is {-8, 0}, knock 15 is {-1,
        // 0} and exitWalk 17 is {-18, 0}. Reordering relations would silently repoint these.
        int landOn = 0, ceiling = 1, wallRight = 2, wallLeft = 3, oneWay = 4, slope14 = 5, ammo = 9, knockLeft = 13,
            knockRight = 14, knock = 15, damage = 16, exitWalk = 17;
        data.writeChar(relations.length);
        for (int[] relation : relations) {
            // Adding 18 maps the codes -18..-1 onto 0..17, which fit the unsigned char; -18 is
            // stored as 0. The side is written as a full 4-byte int.
            data.writeChar(relation[0] + 18);
            data.writeInt(relation[1]);
        }
        // triggers: {tile type, point, relation}
        List<int[]> triggers = new ArrayList<>();
        // Pairs of {point, relation} for SOLID tiles; the points index the points table, so 0-6
        // cover the land body and 7-12 the swimmer, giving both bodies solid rules.
        int[][] solid = {{0, landOn}, {1, landOn}, {2, ceiling}, {3, wallRight}, {4, wallRight}, {5, wallLeft},
            {6, wallLeft}, {7, landOn}, {8, landOn}, {9, ceiling}, {10, wallRight}, {11, wallLeft}, {12, landOn}};
        for (int[] trigger : solid) {
            triggers.add(new int[]{SOLID, trigger[0], trigger[1]});
        }
        // One-way tiles test only points 1 (512, 2047) and 8 (1024, 1023).
        triggers.add(new int[]{ONE_WAY, 1, oneWay});
        triggers.add(new int[]{ONE_WAY, 8, oneWay});
        // SLOPE_14..SLOPE_17 are consecutive tile types (3..6) paired with the consecutive
        // relations 5..8; only point 1 is tested.
        for (int slope = 0; slope < 4; slope++) {
            triggers.add(new int[]{SLOPE_14 + slope, 1, slope14 + slope});
        }
        // AMMO, LIFE, HEALTH and SCORE are consecutive types (7..10), matching relations 9..12, so
        // pickup k pairs type 7 + k with relation 9 + k; six points each make 24 triggers.
        for (int pickup = 0; pickup < 4; pickup++) {
            for (int point : new int[]{0, 1, 2, 7, 8, 9}) {
                triggers.add(new int[]{AMMO + pickup, point, ammo + pickup});
            }
        }
        // Each spike type is tested at points 1, 7 and 8, giving nine triggers.
        for (int point : new int[]{1, 7, 8}) {
            triggers.add(new int[]{SPIKES_LEFT, point, knockLeft});
            triggers.add(new int[]{SPIKES_RIGHT, point, knockRight});
            triggers.add(new int[]{SPIKES, point, knock});
        }
        // Fire gets two triggers on the same point, one for damage and one for the knock, written
        // in this order.
        triggers.add(new int[]{FIRE, 1, damage});
        triggers.add(new int[]{FIRE, 1, knock});
        // The exit types 15..17 pair with relations 17..19, the three {-18, side} entries, and are
        // tested at point 0 and point 7.
        for (int exit = 0; exit < 3; exit++) {
            triggers.add(new int[]{EXIT_WALK + exit, 0, exitWalk + exit});
            triggers.add(new int[]{EXIT_WALK + exit, 7, exitWalk + exit});
        }
        // The total here is 13 + 2 + 4 + 24 + 9 + 2 + 6 = 60 triggers, each written as three
        // 16-bit chars.
        data.writeChar(triggers.size());
        for (int[] trigger : triggers) {
            data.writeChar(trigger[0]);
            data.writeChar(trigger[1]);
            data.writeChar(trigger[2]);
        }
        write("config.dat", bytes.toByteArray());
    }

    // ---- sprite sheets ------------------------------------------------------------------------

    /** A sprite: width, height and one palette index per pixel. */
    static final class Sprite {
        /**
         * Pixels are row-major, indexed py * width + px, each byte a palette index; a new sprite
         * is all 0, that is, fully transparent.
         */
        final int width, height;
        final byte[] pixels;

        Sprite(int width, int height) {
            this.width = width;
            this.height = height;
            pixels = new byte[width * height];
        }

        Sprite fill(int x, int y, int w, int h, int colour) {
            // The loops clip the rectangle to the sprite, so parts past any edge are skipped and a
            // zero or negative width or height draws nothing; returning this lets calls chain.
            for (int py = Math.max(0, y); py < Math.min(height, y + h); py++) {
                for (int px = Math.max(0, x); px < Math.min(width, x + w); px++) {
                    pixels[py * width + px] = (byte) colour;
                }
            }
            return this;
        }

        /** A filled box with a black outline. */
        Sprite box(int x, int y, int w, int h, int colour) {
            // The interior is inset by one pixel on every side, so with w or h of 2 or less only
            // the black fill remains.
            return fill(x, y, w, h, BLACK).fill(x + 1, y + 1, w - 2, h - 2, colour);
        }
    }

    /** A body of one colour with a white eye on the side it faces. */
    static Sprite body(int w, int h, int colour, boolean right) {
        // The 3x3 eye sits at y 3 and at x = w - 5 when facing right, else x 2; for a 16-wide body
        // that is columns 11-13 or 2-4.
        Sprite sprite = new Sprite(w, h).box(0, 0, w, h, colour);
        return sprite.fill(right ? w - 5 : 2, 3, 3, 3, WHITE);
    }

    /**
     * Adds count single-sprite rows that all share the same Sprite instance, which writeSheet
     * emits as type 0 rows; returns the list so calls chain.
     */
    static List<Sprite[]> set(List<Sprite[]> rows, int count, Sprite sprite) {
        for (int idx = 0; idx < count; idx++) {
            rows.add(new Sprite[]{sprite});
        }
        return rows;
    }

    /** Four frames facing right, then four facing left. */
    static List<Sprite[]> facing(int w, int h, int colour, int perSide) {
        // The right-facing rows always come before the left-facing ones, perSide of each.
        List<Sprite[]> rows = new ArrayList<>();
        set(rows, perSide, body(w, h, colour, true));
        return set(rows, perSide, body(w, h, colour, false));
    }

    static void writeSheets() throws IOException {
        writeSheet("walk.bsw", facing(16, 32, PLAYER, 4));
        writeSheet("swim.bsw", facing(32, 16, PLAYER, 4));
        // The dive and dup sheets repeat one shared box, so every row in each is identical.
        writeSheet("dive.bsw", set(new ArrayList<>(), 6, new Sprite(16, 32).box(2, 0, 12, 32, PLAYER)));
        writeSheet("dup.bsw", set(new ArrayList<>(), 4, new Sprite(32, 16).box(0, 2, 32, 12, PLAYER)));
        // hands: 8 without ammo, 2 raised, 3 rising body, 8 with ammo
        List<Sprite[]> hands = new ArrayList<>();
        set(hands, 4, new Sprite(16, 32).box(10, 16, 6, 4, GREY));
        set(hands, 4, new Sprite(16, 32).box(0, 16, 6, 4, GREY));
        // The two raised-hand rows are added singly, right-hand position first.
        hands.add(new Sprite[]{new Sprite(16, 32).box(10, 4, 6, 4, HANDS)});
        hands.add(new Sprite[]{new Sprite(16, 32).box(0, 4, 6, 4, HANDS)});
        set(hands, 3, new Sprite(16, 32).box(0, 0, 16, 32, DYING));
        set(hands, 4, new Sprite(16, 32).box(10, 16, 6, 4, HANDS).fill(13, 14, 3, 2, SNOW));
        set(hands, 4, new Sprite(16, 32).box(0, 16, 6, 4, HANDS).fill(0, 14, 3, 2, SNOW));
        // The hands sheet holds 4 + 4 + 1 + 1 + 3 + 4 + 4 = 21 rows.
        writeSheet("hands.bsw", hands);
        writeSheet("tiles.bsw", tiles());
        // enemies, in the order loadEnemySprites reads their sets: 0, 2, 4, 1, 3
        writeSheet("m00.bsw", walker(WALKER0));
        writeSheet("m01.bsw", walker(WALKER1));
        // The yeti gets six left-facing body rows followed by four half-height dying rows, and no
        // right-facing rows.
        List<Sprite[]> yeti = new ArrayList<>();
        set(yeti, 6, body(64, 64, YETI, false));
        set(yeti, 4, new Sprite(64, 64).box(0, 32, 64, 32, DYING));
        writeSheet("m02.bsw", yeti);
        List<Sprite[]> bird = set(new ArrayList<>(), 6, body(32, 16, BIRD, false));
        // The bird sheet ends with a single dying row, seven rows in all.
        writeSheet("m03.bsw", set(bird, 1, new Sprite(32, 16).box(0, 4, 32, 8, DYING)));
        writeSheet("m04.bsw", swimmer(ORCA));
        writeSheet("m06.bsw", swimmer(NARWHAL));
        // The snow sheet is three identical 8x8 squares.
        writeSheet("m07.bsw", set(new ArrayList<>(), 3, new Sprite(8, 8).box(0, 0, 8, 8, SNOW)));
    }

    static List<Sprite[]> walker(int colour) {
        // The layout is 8 left-facing rows, 2 red hit rows, 4 dying rows, 8 right-facing rows and
        // 2 red rows, 24 in all.
        List<Sprite[]> rows = set(new ArrayList<>(), 8, body(32, 32, colour, false));
        set(rows, 2, body(32, 32, RED, false));
        set(rows, 4, new Sprite(32, 32).box(0, 16, 32, 16, DYING));
        set(rows, 8, body(32, 32, colour, true));
        return set(rows, 2, body(32, 32, RED, true));
    }

    static List<Sprite[]> swimmer(int colour) {
        // Four body rows and two red rows per side, twelve in all, with no dying rows.
        List<Sprite[]> rows = set(new ArrayList<>(), 4, body(64, 32, colour, false));
        set(rows, 2, body(64, 32, RED, false));
        set(rows, 4, body(64, 32, colour, true));
        return set(rows, 2, body(64, 32, RED, true));
    }

    static List<Sprite[]> tiles() {
        // The rows must stay in the order of the IMG_ constants, since tiles are looked up by
        // those indices: ground 0 through mover 14.
        List<Sprite[]> rows = new ArrayList<>();
        rows.add(new Sprite[]{new Sprite(16, 16).box(0, 0, 16, 16, GROUND)});
        rows.add(new Sprite[]{new Sprite(16, 16).box(0, 0, 16, 5, PLATFORM)});
        // slopes: the ground below the surface line
        int[][] surfaces = {{8, 0}, {16, 8}, {0, 8}, {8, 16}};
        for (int[] surface : surfaces) {
            Sprite slope = new Sprite(16, 16);
            for (int x = 0; x < 16; x++) {
                // The surface runs from surface[0] at x 0 towards surface[1] at x 16 by integer
                // interpolation; for {8, 0} at x 4, top is 8 + (-8 * 4) / 16 = 6, so rows 6-15 are
                // filled, and at x 15 it is 8 + (-120 / 16) = 1.
                int top = surface[0] + (surface[1] - surface[0]) * x / 16;
                slope.fill(x, top, 1, 16 - top, SLOPE);
            }
            rows.add(new Sprite[]{slope});
        }
        rows.add(new Sprite[]{new Sprite(16, 16).box(3, 3, 10, 10, YELLOW)});
        rows.add(new Sprite[]{new Sprite(16, 16).box(3, 3, 10, 10, RED)});
        rows.add(new Sprite[]{new Sprite(16, 16).box(3, 3, 10, 10, GREEN)});
        rows.add(new Sprite[]{new Sprite(16, 16).box(3, 3, 10, 10, BLUE)});
        rows.add(new Sprite[]{new Sprite(16, 16).box(0, 8, 16, 8, GREY)});
        // Fire has three frames and the exit two, so these are type 1 rows; config.dat lists their
        // last frames as 2 and 1.
        rows.add(new Sprite[]{new Sprite(16, 16).box(0, 6, 16, 10, FIRE_RED), new Sprite(16, 16).box(0, 8, 16, 8, FIRE_YELLOW),
            new Sprite(16, 16).box(0, 4, 16, 12, FIRE_RED)});
        rows.add(new Sprite[]{new Sprite(16, 16).box(0, 0, 16, 16, PURPLE), new Sprite(16, 16).box(2, 0, 12, 16, PURPLE)});
        rows.add(new Sprite[]{new Sprite(16, 16).box(0, 0, 16, 16, ROCK)});
        rows.add(new Sprite[]{new Sprite(16, 16).box(0, 0, 16, 6, TEAL)});
        return rows;
    }

    /** Row count, the transparency flag, the palette, then each row: type 0 one sprite, type 1 frames. */
    static void writeSheet(String name, List<Sprite[]> rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The row count is a 16-bit char, and the boolean is written as one byte 1.
        data.writeChar(rows.size());
        data.writeBoolean(true);
        data.writeByte(PALETTE.length);
        for (int colour : PALETTE) {
            // writeByte keeps only the low 8 bits, so the shifts emit the three colour bytes high
            // to low; 0xff8c00 is written as ff, 8c, 00.
            data.writeByte(colour >> 16);
            data.writeByte(colour >> 8);
            data.writeByte(colour);
        }
        for (Sprite[] row : rows) {
            // A single-sprite row is written as type byte 0, the sprite and a trailing 0 byte; a
            // multi-frame row as type 1, a one-byte frame count, the frames and a trailing 16-bit
            // zero.
            if (row.length == 1) {
                data.writeByte(0);
                writeSprite(data, row[0]);
                data.writeByte(0);
            } else {
                data.writeByte(1);
                data.writeByte(row.length);
                for (Sprite frame : row) {
                    writeSprite(data, frame);
                }
                data.writeChar(0);
            }
        }
        write(name, bytes.toByteArray());
    }

    static void writeSprite(DataOutputStream data, Sprite sprite) throws IOException {
        // Width and height are 16-bit chars, followed by width * height raw palette bytes in
        // row-major order with no compression.
        data.writeChar(sprite.width);
        data.writeChar(sprite.height);
        data.write(sprite.pixels);
    }

    // ---- images and sounds --------------------------------------------------------------------

    static void writeImages() throws IOException {
        // Each call fills one rectangle given as {x, y, width, height} in an opaque colour on a
        // transparent ARGB canvas.
        png("livesIcon.png", 16, 14, new int[]{1, 1, 14, 12}, PALETTE[PLAYER]);
        png("ammoIcon.png", 12, 14, new int[]{2, 3, 8, 8}, PALETTE[SNOW]);
        png("ShotImage.png", 4, 4, new int[]{0, 0, 4, 4}, 0x00ffff);
        png("arrow.png", 24, 15, new int[]{4, 4, 16, 7}, 0x000000);
        png("bar.png", 44, 15, new int[]{0, 0, 44, 15}, 0xbac8d3);
        png("bg1.png", 176, 208, new int[]{0, 0, 176, 208}, 0x3070c0);
        // land: a strip of sky and hills wider than the screen, scrolled as the player goes
        BufferedImage land = new BufferedImage(352, 193, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = land.createGraphics();
        g.setColor(new Color(0xf8fafd));
        g.fillRect(0, 0, 352, 193);
        for (int hill = 0; hill < 4; hill++) {
            g.setColor(new Color(hill % 2 == 0 ? 0xc8dce8 : 0xb0c8d8));
            // Four 88-wide bands alternate between two heights: even bands start at y 70 with
            // height 123, odd bands at y 50 with height 143, so both reach the bottom edge at 193.
            g.fillRect(hill * 88, 70 - hill % 2 * 20, 88, 123 + hill % 2 * 20);
        }
        ImageIO.write(land, "png", new File(out, "bg0.png"));
    }

    static void png(String name, int w, int h, int[] rect, int colour) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        ImageIO.write(image, "png", new File(out, name));
    }

    static void writeSounds() throws IOException {
        String[] names = {"bearattack", "beardie", "bird", "foxattack", "foxdie", "nawaal", "orca", "penguindie",
            "penguinshoot", "penguinvictory", "yetiattack", "yetidie"};
        for (int idx = 0; idx < names.length; idx++) {
            // a short plain tone, 8-bit mono PCM at 8000 Hz, each sound its own pitch and length
            int rate = 8000, samples = 1000 + idx * 100, frequency = 300 + idx * 60;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence
            // reverseBytes; the RIFF size is 36 header bytes after this field plus one byte per
            // sample.
            data.writeInt(Integer.reverseBytes(36 + samples));
            data.writeBytes("WAVEfmt ");
            // The fmt chunk: size 16, format 1 (PCM), 1 channel, the sample rate, a byte rate
            // equal to the rate because each sample is one byte, block align 1, and 8 bits per
            // sample.
            data.writeInt(Integer.reverseBytes(16));
            data.writeShort(Short.reverseBytes((short) 1));
            data.writeShort(Short.reverseBytes((short) 1));
            data.writeInt(Integer.reverseBytes(rate));
            data.writeInt(Integer.reverseBytes(rate));
            data.writeShort(Short.reverseBytes((short) 1));
            data.writeShort(Short.reverseBytes((short) 8));
            data.writeBytes("data");
            data.writeInt(Integer.reverseBytes(samples));
            for (int s = 0; s < samples; s++) {
                // 8-bit PCM samples are unsigned and centred on 128; an amplitude of 60 keeps
                // every value within 68..188.
                data.writeByte(128 + (int) (60 * Math.sin(2 * Math.PI * frequency * s / rate)));
            }
            write(names[idx] + ".wav", bytes.toByteArray());
        }
    }

    // ---- levels -----------------------------------------------------------------------------

    /** A level map as loadLevel reads it. */
    static final class Level {
        final int rows, cols;
        final boolean water;
        /**
         * Both grids are row-major, indexed row * cols + col; types start at 0 (EMPTY), and images
         * start at -1 for cells with no image.
         */
        final byte[] types, images;
        int startX, startY;
        final List<int[][]> paths = new ArrayList<>();
        final List<int[]> movers = new ArrayList<>();
        final List<int[]> entities = new ArrayList<>();

        Level(int rows, int cols, boolean water) {
            this.rows = rows;
            this.cols = cols;
            this.water = water;
            types = new byte[rows * cols];
            images = new byte[rows * cols];
            java.util.Arrays.fill(images, (byte) -1);
        }

        void set(int col, int row, int type, int image) {
            types[row * cols + col] = (byte) type;
            images[row * cols + col] = (byte) image;
        }

        /**
         * Both ranges are inclusive at each end.
         */
        void fill(int col0, int col1, int row0, int row1, int type, int image) {
            for (int row = row0; row <= row1; row++) {
                for (int col = col0; col <= col1; col++) {
                    set(col, row, type, image);
                }
            }
        }

        /** A path through tile positions, each point with its delta to the next (the last back to the first). */
        int path(int[][] points) {
            int[][] path = new int[points.length][4];
            for (int idx = 0; idx < points.length; idx++) {
                int[] next = points[(idx + 1) % points.length];
                // Coordinates are scaled by 1024 per tile, and the delta wraps from the last point
                // back to the first; {{48, 6}, {53, 6}} gives {49152, 6144, 5120, 0} and {54272,
                // 6144, -5120, 0}.
                path[idx] = new int[]{points[idx][0] * 1024, points[idx][1] * 1024,
                    (next[0] - points[idx][0]) * 1024, (next[1] - points[idx][1]) * 1024};
            }
            paths.add(path);
            // The returned index is what mover expects as its path argument.
            return paths.size() - 1;
        }

        /** mode 0 loops, 1 runs forward then back, -1 runs backward first. */
        void mover(int path, int mode, int startPoint) {
            movers.add(new int[]{path, mode, startPoint});
        }

        /** A walker (0, 1) or the yeti (2) on the ground row, patrolling between two columns. */
        void walker(int type, int col, int groundRow, int height, int leftCol, int rightCol) {
            // The y value sits height * 64 units above the ground row's top; a 32-high walker on
            // row 7 starts at 7168 - 2048 = 5120. The 0 in the fourth field is written as a single
            // byte.
            entities.add(new int[]{type, col * 1024, groundRow * 1024 - height * 64, 0, leftCol * 1024, rightCol * 1024});
        }

        void bird(int col, int row, int range) {
            entities.add(new int[]{3, col * 1024, row * 1024, 0, 6, -80, 80, range});
        }

        void swimmer(int type, int col, int row, int speed) {
            // Speeds are integers, so speed / 2 truncates; a speed of 40 gives 20 and -20.
            entities.add(new int[]{type, col * 1024, row * 1024, -speed, 0, 2, 1, speed, -speed, speed / 2, -speed / 2});
        }

        byte[] bytes(int length) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(0);
            data.writeByte(0);
            data.writeByte(water ? 1 : 0);
            data.writeByte(1);
            data.writeInt(0);
            data.writeInt(startX);
            data.writeInt(startY);
            data.writeInt(0);
            // After the 24-byte header come rows and cols as shorts, then each cell as 10 bytes:
            // type, image and two zero ints.
            data.writeShort(rows);
            data.writeShort(cols);
            for (int cell = 0; cell < types.length; cell++) {
                data.writeByte(types[cell]);
                data.writeByte(images[cell]);
                data.writeInt(0);
                data.writeInt(0);
            }
            // The path count is one byte; each path holds a point count, a speed short and four
            // ints per point.
            data.writeByte(paths.size());
            for (int[][] path : paths) {
                data.writeShort(path.length);
                // 960 / 15 = 64 units (one pixel) a tick
                data.writeShort(960);
                for (int[] point : path) {
                    for (int value : point) {
                        data.writeInt(value);
                    }
                }
            }
            // Each mover takes 13 bytes: path index, a 0 byte, the mover image, mode, start point
            // and two zero ints.
            data.writeShort(movers.size());
            for (int[] mover : movers) {
                data.writeByte(mover[0]);
                data.writeByte(0);
                data.writeByte(IMG_MOVER);
                data.writeByte(mover[1]);
                data.writeByte(mover[2]);
                data.writeInt(0);
                data.writeInt(0);
            }
            data.writeByte(entities.size());
            for (int[] entity : entities) {
                data.writeByte(entity[0]);
                for (int idx = 1; idx < entity.length; idx++) {
                    // For entity types 0 to 2, the fourth value is the single byte walker set;
                    // every other value is a 4-byte int.
                    if (entity[0] <= 2 && idx == 3) {
                        data.writeByte(entity[idx]);
                    } else {
                        data.writeInt(entity[idx]);
                    }
                }
            }
            // An oversize map is rejected instead of truncated; otherwise the tail is zero-padded
            // up to length.
            if (bytes.size() > length) {
                throw new IOException("level map of " + bytes.size() + " bytes is longer than " + length);
            }
            byte[] padded = new byte[length];
            System.arraycopy(bytes.toByteArray(), 0, padded, 0, bytes.size());
            return padded;
        }
    }

    /**
     * Thirteen rows, the ground surface at row 7 so that the camera, which centres on the player's
     * feet, follows him. From the start: one-way platforms, a wall, a slope up to a plateau and down
     * again, pickups, spikes, a walker, a pit crossed by a moving platform, fire, a second walker and
     * a bird, then (from level 4) the yeti, and the exit.
     */
    static Level landLevel(int level) {
        // Wider maps come from longer LEVEL_LENGTHS entries; level 3 gets (18230 - 600) / 130 =
        // 135 columns.
        int cols = (LEVEL_LENGTHS[level] - 600) / 130;
        Level map = new Level(13, cols, false);
        int g = 7;
        // Rows 7 to 12 are solid ground and rows 0 to 6 are open air.
        map.fill(0, cols - 1, g, 12, SOLID, IMG_GROUND);
        map.startX = 2;
        // The start values are stored unscaled, unlike path and entity coordinates, which are
        // multiplied by 1024.
        map.startY = g - 4;
        map.fill(8, 10, g - 3, g - 3, ONE_WAY, IMG_ONE_WAY);
        map.set(9, g - 4, SCORE, IMG_SCORE);
        map.fill(13, 13, g - 2, g - 1, SOLID, IMG_GROUND);
        map.set(17, g - 1, SLOPE_15, IMG_SLOPE_15);
        map.set(18, g - 1, SLOPE_14, IMG_SLOPE_14);
        map.fill(19, 23, g - 1, g - 1, SOLID, IMG_GROUND);
        map.set(21, g - 2, SCORE, IMG_SCORE);
        map.set(24, g - 1, SLOPE_16, IMG_SLOPE_16);
        map.set(25, g - 1, SLOPE_17, IMG_SLOPE_17);
        map.set(28, g - 1, AMMO, IMG_AMMO);
        map.set(30, g - 1, HEALTH, IMG_HEALTH);
        map.set(32, g - 1, LIFE, IMG_LIFE);
        // the land levels in turn: 0, 1, 3, 4, 6, 7
        int landIndex = level - level / 3;
        map.set(35, g - 1, new int[]{SPIKES_LEFT, SPIKES_RIGHT, SPIKES}[landIndex % 3], IMG_SPIKES);
        map.walker(level % 2, 42, g, 32, 38, 45);
        // a pit one tile deep, crossed by a moving platform
        map.fill(49, 52, g, g, EMPTY, -1);
        int pathIndex = map.path(new int[][]{{48, g - 1}, {53, g - 1}});
        int mode = new int[]{0, 1, -1}[landIndex % 3];
        // Mode -1 starts at point 1; the other modes start at point 0.
        map.mover(pathIndex, mode, mode == -1 ? 1 : 0);
        map.set(56, g - 1, FIRE, IMG_FIRE);
        map.set(59, g - 1, AMMO, IMG_AMMO);
        // 1 - level % 2 picks the walker type the first walker did not use.
        map.walker(1 - level % 2, 64, g, 32, 60, 67);
        map.bird(66, g - 7, 8000);
        map.set(70, g - 1, SCORE, IMG_SCORE);
        // Because levels 2 and 5 are water, this branch runs for levels 3, 4, 6 and 7. The yeti's
        // patrol bounds both equal its own column.
        if (level >= 3) {
            map.walker(2, cols - 16, g, 64, cols - 16, cols - 16);
            map.fill(cols - 24, cols - 22, g - 4, g - 4, ONE_WAY, IMG_ONE_WAY);
            // A vertical path at column cols - 28 from row g - 5 to g - 2, run forward then back.
            map.mover(map.path(new int[][]{{cols - 28, g - 5}, {cols - 28, g - 2}}), 1, 0);
        }
        // Levels 1 and 4 end in a dive exit; the other land levels end in a walk exit.
        int exitType = level == 1 || level == 4 ? EXIT_DIVE : EXIT_WALK;
        map.fill(cols - 6, cols - 6, g - 2, g - 1, exitType, IMG_EXIT);
        return map;
    }

    /** Twenty rows of water with a rock floor and pillars; swimmers, pickups, spikes, the exit up top. */
    static Level waterLevel(int level) {
        // Level 2 gets (16413 - 600) / 200 = 79 columns and level 5 gets 77.
        int cols = (LEVEL_LENGTHS[level] - 600) / 200;
        Level map = new Level(20, cols, true);
        map.fill(0, cols - 1, 18, 19, SOLID, IMG_ROCK);
        map.startX = 2;
        map.startY = 2;
        // For both water levels the pillars sit at columns 12, 28, 44 and 60, each with a floor
        // pillar, a ceiling pillar eight columns on, a score, spikes and a swimmer.
        for (int pillar = 12; pillar < cols - 10; pillar += 16) {
            map.fill(pillar, pillar + 1, 10, 17, SOLID, IMG_ROCK);
            map.fill(pillar + 8, pillar + 9, 0, 6, SOLID, IMG_ROCK);
            map.set(pillar + 4, 12, SCORE, IMG_SCORE);
            map.set(pillar + 5, 16, SPIKES, IMG_SPIKES);
            // pillar % 32 is 12 for columns 12 and 44 and 28 for the others, so type 4 and type 6
            // swimmers alternate.
            map.swimmer(pillar % 32 == 12 ? 4 : 6, pillar + 3, 8, 40);
        }
        map.set(8, 5, HEALTH, IMG_HEALTH);
        map.set(20, 14, LIFE, IMG_LIFE);
        map.set(30, 3, AMMO, IMG_AMMO);
        map.mover(map.path(new int[][]{{6, 9}, {9, 9}, {9, 12}, {6, 12}}), 0, 0);
        map.fill(cols - 4, cols - 4, 1, 3, EXIT_LUNGE, IMG_EXIT);
        return map;
    }

    static void write(String name, byte[] bytes) throws IOException {
        // Try-with-resources closes the stream even when the write fails, and any existing file of
        // that name is overwritten.
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(bytes);
        }
    }
}
