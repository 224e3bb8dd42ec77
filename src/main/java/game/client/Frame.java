/*
 * Loads sprite definitions from resource files into static caches and draws their animation
 * frames. loadSprites builds a path and readSprites parses it in three passes: an image table,
 * then a pool of frames, then named sprites whose frames point into that pool. Each image's
 * rectangle table and decoded picture are cached by key so they load once. getSprite hands out
 * cached sprites or shallow copies, and copyTransformed makes mirrored ones. update or advance
 * step the frame index by elapsed time, and draw renders each segment of the current frame from
 * its image region.
 */
package game.client;

import game.client.arpg.GameState;
import game.client.arpg.GameText;
import dp.client.ImageLoader;
import app.client.util.MathUtil;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame {
    // Sprite caches
    public static Hashtable spriteCache = new Hashtable();
    /**
     * dataCache holds each image's rectangle table and imageCache its decoded Image, both keyed by
     * the image key from the sprite file, so an image used by several sprite files is read only
     * once.
     */
    public static Hashtable dataCache = new Hashtable();
    public static Hashtable imageCache = new Hashtable();
    public Image[] images = null;
    /**
     * rects[id] is a flat run of 4-byte records (height, width, clip x, clip y), indexed by image
     * id in the same way as images.
     */
    public byte[][] rects;
    /**
     * frames[f][seg] holds six bytes per drawn segment: the image index, the low and high byte of
     * a record offset into rects, the x offset, the y offset and a transform value passed to
     * drawRegion.
     */
    public byte[][][] frames;
    /**
     * Four bytes per frame, and flip mirrors the first two of them.
     */
    public byte[][] frameInfo;
    public byte frame;
    public byte frameCount;
    public boolean flipped = false;
    public boolean loopable;
    /**
     * Time in milliseconds of the last frame step; it starts at 0, so the first update steps at
     * once.
     */
    long lastTime;

    Frame() {}

    // Private constructor for frame initialization
    private Frame(byte frameCount) {
        this.frameCount = frameCount;
        this.frames = new byte[frameCount][][];
        this.frameInfo = new byte[frameCount][];
    }

    // Copy of frame with its own frame info arrays
    private static Frame copyDeep(Frame source) {
        if (source == null) {
            return null;
        }

        Frame copy = new Frame();
        copy.images = source.images;
        copy.rects = source.rects;
        copy.frames = source.frames;
        // frameInfo gets fresh arrays so that flipping the copy leaves the cached sprite
        // untouched, while frames, rects and images stay shared.
        copy.frameInfo = new byte[source.frameInfo.length][];

        for (int i = 0, p = source.frameInfo.length; i < p; i++) {
            copy.frameInfo[i] = new byte[source.frameInfo[i].length];
            System.arraycopy(source.frameInfo[i], 0, copy.frameInfo[i], 0, source.frameInfo[i].length);
        }

        copy.frameCount = source.frameCount;
        return copy;
    }

    public static Frame shallowCopy(Frame source) {
        if (source == null) {
            return null;
        }

        Frame copy = new Frame();
        copy.images = source.images;
        copy.rects = source.rects;
        copy.frames = source.frames;
        copy.frameInfo = source.frameInfo;
        copy.frameCount = source.frameCount;
        copy.flipped = source.flipped;
        return copy;
    }

    public static Frame getSprite(String spriteName, boolean makeCopy) {
        Frame sprite = (Frame)spriteCache.get(spriteName);

        // The copy gets its own frame index, timer and flipped flag but shares every array with
        // the cached sprite; an unknown name yields null either way.
        if (makeCopy) {
            return shallowCopy(sprite);
        }

        return sprite;
    }

    // Create a transformed copy
    public static Frame copyTransformed(Frame source, int flip) {
        Frame result = copyDeep(source);

        if (result != null) {
            result.flip(flip);
        } else {
            System.out.println("null in GetTransSprite");
        }

        return result;
    }

    // Private flip implementation
    private void flip(int i) {
        // Only mode 2 changes anything: the pair is negated and swapped, so an extent of -5..10
        // becomes -10..5.
        if (i == 2) {
            for (int sx = 0, p = frameInfo.length; sx < p; sx++) {
                byte y1 = frameInfo[sx][0];
                byte y2 = frameInfo[sx][1];
                frameInfo[sx][0] = ((byte)(-y2));
                frameInfo[sx][1] = ((byte)(-y1));
            }

            flipped = true;
        }
    }

    // Static resource management
    public static void loadSprites(String resourceName, Hashtable cacheTarget) {
        GameState.textBuffer.setLength(0);
        GameState.textBuffer.append(GameText.spriteDir);
        GameState.textBuffer.append(resourceName);
        GameState.textBuffer.append(GameText.datExt);
        readSprites(new DataInputStream(GameState.openResourceStream(GameState.textBuffer.toString())), cacheTarget);
    }

    public static void clearCache(boolean releaseData) {
        imageCache.clear();
        dataCache.clear();
        spriteCache.clear();

        if (releaseData && spriteCache != null) {
            for (Enumeration e = spriteCache.elements(); e.hasMoreElements();) {
                Frame sprite = (Frame)e.nextElement();
                sprite.rects = (byte[][])null;
                sprite.frameInfo = (byte[][])null;
                sprite.images = null;
                sprite.frames = (byte[][][])null;
            }
        }

        System.gc();
    }

    // Resource cleanup
    public final void release() {
        // Drops only this instance's references; the arrays stay alive while the caches or other
        // copies still hold them.
        images = null;
        rects = (byte[][])null;
        frames = (byte[][][])null;
        frameInfo = (byte[][])null;
    }

    // Animation control
    public final void update(long i) {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastTime > i) {
            // Wraps to the first frame: with frameCount 3, frame 2 steps to 3, which is not below
            // 3, so it becomes 0.
            frame = ++frame >= frameCount
                ? 0
                : frame;
            lastTime = currentTime;
        }
    }

    public final void advance(long i) {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastTime > i) {
            // Unlike update this does not wrap, so callers must keep frame below frameCount before
            // drawing.
            frame++;
            lastTime = currentTime;
        }
    }

    // Rendering
    public final void draw(int sx, int p, Graphics gfx) {
        drawFrame(frame, sx, p, gfx);
    }

    public final void drawFrame(byte n, int sx, int num, Graphics gfx) {
        byte[][] frameData = frames[n];

        for (int i = 0, p = frameData.length; i < p; i++) {
            byte imgIdx = frameData[i][0];
            // Rebuilds the record offset that readSprites split into two bytes.
            int y = (frameData[i][1] & 0xFF) | ((frameData[i][2] & 0xFF) << 8);
            byte[] rect = rects[imgIdx];
            int height = MathUtil.unsignedByte(rect[y++]);
            int width = MathUtil.unsignedByte(rect[y++]);
            int clipX = MathUtil.unsignedByte(rect[y++]);
            int clipY = MathUtil.unsignedByte(rect[y]);

            int drawX, drawY;
            if (flipped) {
                // Mirrors the segment around sx: with sx 100, x offset 10 and width 20, the
                // unflipped segment spans 110..130 and the flipped one spans 70..90.
                drawX = sx - frameData[i][3] - width;
                drawY = num + frameData[i][4];
            } else {
                drawX = sx + frameData[i][3];
                drawY = num + frameData[i][4];
            }

            ImageLoader.drawRegion(images[imgIdx], clipX, clipY, width, height, frameData[i][5], flipped, drawX, drawY, gfx);
        }
    }

    // Helper methods
    private static void readSprites(DataInputStream in, Hashtable cacheTarget) {
        String imgKey = null;
        byte id = 0;

        try {
            if (in == null) {
                System.out.println("dis == null");
                return;
            }

            // Read images
            int numImages = in.readByte();

            byte[][] rects = new byte[numImages][];
            javax.microedition.lcdui.Image[] images = new javax.microedition.lcdui.Image[numImages];

            for (int i = 0; i < numImages; i++) {
                // Each image entry carries its own id, and that id picks its slot rather than the
                // loop counter.
                id = in.readByte();
                imgKey = in.readUTF();

                if (dataCache.containsKey(imgKey)) {
                    rects[id] = (byte[])dataCache.get(imgKey);
                    images[id] = (Image)imageCache.get(imgKey);
                } else {
                    GameState.textBuffer.setLength(0);
                    GameState.resourcePath = null;
                    // textBuffer is shared, so it is cleared before the bin path is built.
                    GameState.resourcePath = GameState.textBuffer.append(GameText.spriteDir).append(imgKey).append(GameText.binExt).toString();
                    DataInputStream dat = new DataInputStream(GameState.openResourceStream(GameState.resourcePath));
                    rects[id] = readRects(dat);

                    // The bytes left after the rectangle table are the compressed image, read
                    // whole with available() as the length.
                    byte[] rawData = new byte[dat.available()];
                    dat.readFully(rawData);
                    dat.close();

                    byte[] imgData = app.client.util.Decompressor.decompress(rawData);
                    images[id] = Image.createImage(imgData, 0, imgData.length);

                    // Images loaded for a caller-supplied table are not added to the global
                    // caches.
                    if (cacheTarget == null) {
                        dataCache.put(imgKey, rects[id]);

                        if (images[id] != null) {
                            imageCache.put(imgKey, images[id]);
                        }
                    }
                }
            }

            System.gc();
            byte[][][] sprFrames;
            byte[][] sprFrameInfo;
            int numLegacyFrames = MathUtil.unsignedByte(in.readByte());
            sprFrames = new byte[numLegacyFrames][][];
            // This is the pool of frames for every sprite in the file; each entry is stored at the
            // index read from the stream.
            sprFrameInfo = new byte[numLegacyFrames][4];

            for (int f = 0; f < numLegacyFrames; f++) {
                int k = MathUtil.unsignedByte(in.readByte());
                sprFrameInfo[k][0] = in.readByte();
                sprFrameInfo[k][1] = in.readByte();
                sprFrameInfo[k][2] = in.readByte();
                sprFrameInfo[k][3] = in.readByte();
                int numSegments = MathUtil.unsignedByte(in.readByte());
                sprFrames[k] = new byte[numSegments][6];

                for (int seg = 0; seg < numSegments; seg++) {
                    sprFrames[k][seg][0] = in.readByte();
                    // The record index is scaled by 4 to a byte offset into the image's rects and
                    // split into two bytes; index 3 gives offset 12, stored as 12 and 0, and
                    // drawFrame then reads bytes 12 to 15.
                    short pos = (short)(in.readByte() << 2);
                    sprFrames[k][seg][1] = ((byte)(pos & 255));
                    sprFrames[k][seg][2] = ((byte)(pos >> 8 & 255));
                    sprFrames[k][seg][3] = in.readByte();
                    sprFrames[k][seg][4] = in.readByte();
                    sprFrames[k][seg][5] = in.readByte();
                }
            }

            // Read sprites
            byte numSprites = in.readByte();

            for (byte s = 0; s < numSprites; s++) {
                String sprKey = in.readUTF();
                byte sprNumFrames = in.readByte();
                Frame spr = new Frame(sprNumFrames);

                for (byte sf = 0; sf < sprNumFrames; sf++) {
                    int frameIdx = MathUtil.unsignedByte(in.readByte());
                    // Sprites reference the pool arrays rather than copying them, so sprites from
                    // the same file share their frame data.
                    spr.frames[sf] = sprFrames[frameIdx];
                    spr.frameInfo[sf] = sprFrameInfo[frameIdx];
                }

                spr.images = images;
                spr.rects = rects;

                // Sprites go to the global cache only when no target table was given.
                if (cacheTarget == null) {
                    spriteCache.put(sprKey, spr);
                } else {
                    cacheTarget.put(sprKey, spr);
                }
            }

            System.gc();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readRects(DataInputStream in) throws Exception {
        // The leading count is the number of records, and each takes five bytes in the stream with
        // the first one skipped; a count of 2 reads 10 bytes and keeps 8.
        byte[] rects = new byte[in.readByte() * 4];

        for (int i = 0, p = rects.length / 4; i < p; i++) {
            int j = i * 4;
            in.readByte();

            for (int k = j; k < j + 4; k++) {
                rects[k] = in.readByte();
            }
        }

        return rects;
    }
}
