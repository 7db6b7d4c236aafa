import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable
{
    // packed resource table; entries hold two 16-bit halves per word
    int[] bankTable;

    /**
     * Image slot numbers in the table must be below 0x2c; iconImages has the same size.
     */
    Image[] spriteImages = new Image[0x2c];

    byte[][] soundData = new byte[2][];

    byte[][] blobs = new byte[0x10][];

    // length of the image file held in buffer
    int bufferPos;

    byte[] buffer;

    // recolouring mode applied while loading images, -1 for plain loading
    int currentSound = -1;

    // parameters of the recolouring mode
    int[] chunkIndex;

    // mirrored copies of spriteImages
    Image[] iconImages = new Image[0x2c];

    int phase;

    long lastTickTime;

    boolean exitRequested;

    int screenWidth;

    int screenHeight;

    boolean paused2;

    boolean running;

    int clipX;

    int clipY2;

    int clipWidth;

    int clipHeight;

    boolean soundEnabled;

    int difficulty;

    int activeBuffer;

    long[] crcTable = new long[256];
    int crcReady = 0;

    Random random = new Random(System.currentTimeMillis());

    // soft-key label texts
    String[] hudLabels = new String[9];

    int leftKey = 0;

    int rightKey = 0;

    int buttonWidth;

    int buttonHeight;

    TextRenderer activeRenderer;

    static Image leftKeyImage;

    static Image rightKeyImage;

    static Graphics leftKeyGraphics;

    static Graphics rightKeyGraphics;

    int backgroundColor;

    int textColor;

	static Graphics currentGraphics;

    boolean repainting = false;
    boolean repaintDone = false;

    /**
     * Reads element idx of a list at offset. The count is in the high half of the first word, and
     * the elements follow as 16-bit halves, high before low. Element 0 is the low half of word
     * offset+0, element 1 the high half of offset+1, and element 2 the low half of offset+1.
     */
    final int readShort(int offset, int idx)
    {
        idx += 1;
        int word = bankTable[offset + (idx >> 1)];
        return (idx & 1) != 0
            ? word & 0xffff
            : word >> 16 & 0xffff;
    }

    private void initCrcTable()
    {
        for (int i = 0; i < 256; i++)
        {
            long val = i;

            for (int j = 0; j < 8; j++)
                if ((val & 1L) != 0L) val = 0xedb88320L ^ val >> 1;
                else val >>= 1;

            crcTable[i] = val;
        }

        crcReady = 1;
    }

    private long updateCrc(long crc, byte[] b, int n, int off)
    {
        long v = crc;

        // The table is built on first use.
        if (crcReady == 0) initCrcTable();

        for (int i = 0; i < n; i++)
            v = crcTable[(int)(v ^ b[i + off]) & 0xff] ^ v >> 8;

        return v;
    }

    // writes the CRC-32 of the chunk data right after it
    private boolean writeCrc(byte[] b, int length, int off)
    {
        // Starts from all ones and inverts at the end. The four bytes after the data must exist in
        // b.
        long v = updateCrc(0xffffffffL, b, length, off) ^ 0xffffffffL;
        b[off + length + 0] = (byte)(v >> 24 & 0xff);
        b[off + length + 1] = (byte)(v >> 16 & 0xff);
        b[off + length + 2] = (byte)(v >> 8 & 0xff);
        b[off + length + 3] = (byte)(v >> 0 & 0xff);

        return true;
    }

    // finds a PNG chunk by its type; dst receives the type offset and the data length plus 4
    private boolean findChunk(int chunkId, int[] dst)
    {
        for (int i = 0; i < bufferPos; i++)
            if (buffer[i] != chunkId >> 24 || buffer[i + 1] != (chunkId >> 16 & 0xff) || buffer[i + 2] != (chunkId >> 8 & 0xff) || buffer[i + 3] != (chunkId & 0xff));
            else
            {
                // The four bytes before the type are the big-endian data length. Adding 4 makes
                // the span cover the type too, e.g. a 3-colour palette of length 9 gives 13.
                dst[1] = ((buffer[i - 4] & 0xff) << 24) + ((buffer[i - 3] & 0xff) << 16) + ((buffer[i - 2] & 0xff) << 8) + ((buffer[i - 1] & 0xff) << 0) + 4;
                dst[0] = i;
                return true;
            }

        return false;
    }


    private int loadImage(String s, int key, boolean wrapped, boolean mirror)
    {
        String path = s;

        if (currentSound == -1)
        {
            try
            {
                Image img = Image.createImage(path);

                // Transform 2 is Sprite.TRANS_MIRROR, a horizontal flip.
                if (mirror) img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);

                // A failed load leaves the slot unchanged and still returns 0.
                if (wrapped) iconImages[key] = img;
                else spriteImages[key] = img;
            }
            catch (Exception ex)
            {
                s.concat(ex.toString());
            }
            catch (Error e)
            {
                s.concat(e.toString());
            }
        }
        else
        {
            bufferPos = 0;

            if (buffer != null)
            {
                System.gc();
                buffer = null;
            }

            try
            {
                DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream(path));
                int header = 0;
                int read;

                // the first four bytes are either the PNG signature or the file length
                while ((read = data.read()) != -1)
                {
                    if (bufferPos < 4)
                    {
                        header = (header << 8) + read;

                        // If the first four bytes are not the PNG signature, they are a big-endian
                        // total length and counting stops. Otherwise the loop counts the whole
                        // file.
                        if (bufferPos == 3 && header != 0x89504e47)
                        {
                            bufferPos = header;
                            break;
                        }
                    }

                    bufferPos++;
                }

                data.close();
                // The stream is opened again because the length is only known after the first
                // pass. buffer must be exactly bufferPos long, since that length is handed to
                // Image.createImage.
                data = new DataInputStream(this.getClass().getResourceAsStream(path));
                buffer = new byte[bufferPos];
                data.readFully(buffer);
                data.close();
            }
            catch (Exception ex)
            {
                buffer = null;
                // -1 only when the file can't be read. A decode failure below is swallowed and
                // still returns 0.
                return -1;
            }
            catch (Error err)
            {
                buffer = null;
                return -1;
            }

            // restore the PNG signature, recolour the palette and fix its CRC
            buffer[0] = -119;
            buffer[1] = 80;
            buffer[2] = 78;
            buffer[3] = 71;
            int[] idx = new int[2];
            // idx[0] is the offset of the type bytes and idx[1] the data length plus 4. So the CRC
            // covers type and data, as PNG defines it, while recolouring gets only the data.
            findChunk(0x504c5445, idx);
            recolorPixels(buffer, idx[0] + 4, idx[1] - 4);
            // The CRC must be rewritten after recolouring, or it would no longer match the changed
            // palette bytes.
            writeCrc(buffer, idx[1], idx[0]);

            if (wrapped)
                try
                {
                    iconImages[key] = Image.createImage(buffer, 0, bufferPos);
                }
                catch (ArrayIndexOutOfBoundsException ie) {}
                catch (IllegalArgumentException ie) {}
                catch (NullPointerException ex) {}
            else
                try
                {
                    spriteImages[key] = Image.createImage(buffer, 0, bufferPos);
                }
                catch (ArrayIndexOutOfBoundsException ie) {}
                catch (IllegalArgumentException ie) {}
                catch (NullPointerException ex) {}

            // Dropped so the raw file does not stay in memory once decoded.
            buffer = null;
        }

        return 0;
    }


    private void setLoadMode(int mode, int[] dst)
    {
        currentSound = mode;
        chunkIndex = dst;
    }

    // entry: low half is the reference count, high half the image slot; next word's low half the file number
    private void loadTileImage(int idx, boolean wrapped) throws Exception
    {
        // Files load only when the count goes from 0 to 1, and the count rises even if loading
        // failed. File number 12 gives "/12.png", and when wrapped also "/f/12.png" into
        // iconImages under the same slot.
        int image = (short)((bankTable[idx + 0] & 0xffff) >> 0);
        short key = (short)((bankTable[idx + 0] & ~0xffff) >> 16);
        short fileId = (short)((bankTable[idx + 0 + 1] & 0xffff) >> 0);

        if (0 == image++)
        {
            loadImage(new StringBuffer().append("/").append(Integer.toString(fileId)).append(".png").toString(), key, false, false);

            if (wrapped) loadImage(new StringBuffer().append("/f/").append(Integer.toString(fileId)).append(".png").toString(), key, true, false);
        }

        bankTable[idx + 0] = bankTable[idx + 0] & ~0xffff | image << 0;
    }

    private void releaseTile(int idx)
    {
        int image = (short)((bankTable[idx + 0] & 0xffff) >> 0);
        short key = (short)((bankTable[idx + 0] & ~0xffff) >> 16);

        // Only spriteImages is cleared at zero; iconImages keeps its copy. The clamp stops extra
        // releases from driving the count negative.
        if (--image == 0) spriteImages[key] = null;

        if (image < 0) image = 0;

        bankTable[idx + 0] = bankTable[idx + 0] & ~0xffff | image << 0;
    }


    /**
     * Counts like loadTileImage. The high half picks the blobs slot (0 to 15) and the file
     * "<slot>.dat", whose first int is the payload length. With no leading slash, the name
     * resolves relative to this class's package.
     */
    private void loadBlob(int idx) throws Exception
    {
        int image = (short)((bankTable[idx + 0] & 0xffff) >> 0);

        if (0 == image++)
        {
            short pattern = (short)((bankTable[idx + 0] & ~0xffff) >> 16);
            String name = new StringBuffer().append(Integer.toString(pattern)).append(".dat").toString();
            DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream(name));
            int length = data.readInt();
            blobs[pattern] = new byte[length];
            data.readFully(blobs[pattern]);
            data.close();
        }

        bankTable[idx + 0] = bankTable[idx + 0] & ~0xffff | image << 0;
    }

    private void releaseBlob(int idx)
    {
        int image = (short)((bankTable[idx + 0] & 0xffff) >> 0);

        // Unlike releaseTile the count is not clamped, so each release must follow a load.
        if (--image == 0)
        {
            short h = (short)((bankTable[idx + 0] & ~0xffff) >> 16);
            blobs[h] = null;
            System.gc();
        }

        bankTable[idx + 0] = bankTable[idx + 0] & ~0xffff | image << 0;
    }


    // second word: top byte is the map number, next byte the load count, low half the tile entry
    private void loadMap(int idx) throws Exception
    {
        // This count only moves from 0 to 1, and a later load takes no extra tile reference.
        // releaseMap drops one tile reference on every call, so loads and releases should pair one
        // to one.
        int image = (byte)((bankTable[idx + 1] & 0xff0000) >> 16);

        if (0 == image)
        {
            // The map number indexes soundData, which has two slots. The .map file starts with its
            // byte length.
            byte m = (byte)((bankTable[idx + 1] & ~0xffffff) >> 24);
            String s = new StringBuffer().append(Integer.toString(m)).append(".map").toString();
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(s));
            int mapSize = in.readInt();
            soundData[m] = new byte[mapSize];
            in.readFully(soundData[m]);
            in.close();
            loadTileImage((short)((bankTable[idx + 1] & 0xffff) >> 0), false);
            image++;
        }

        bankTable[idx + 1] = bankTable[idx + 1] & ~0xff0000 | image << 16;
    }

    private void releaseMap(int idx)
    {
        releaseTile((short)((bankTable[idx + 1] & 0xffff) >> 0));
        int image = (byte)((bankTable[idx + 1] & 0xff0000) >> 16);

        if (--image == 0)
        {
            byte j = (byte)((bankTable[idx + 1] & ~0xffffff) >> 24);
            soundData[j] = null;
        }

        if (image < 0) image = 0;

        bankTable[idx + 1] = bankTable[idx + 1] & ~0xff0000 | image << 16;
    }


    /**
     * The low half of the entry's second word points at the counted entry that loadBlob uses.
     */
    final void acquireBlob(int blob) throws Exception
    {
        loadBlob((short)((bankTable[blob + 1] & 0xffff) >> 0));
    }

    final void releaseBlobRef(int blob)
    {
        releaseBlob((short)((bankTable[blob + 1] & 0xffff) >> 0));
    }


    private void loadSpriteTiles(int idx, boolean wrapped) throws Exception
    {
        loadTileImage((short)((bankTable[idx + 2] & ~0xffff) >> 16), wrapped);
    }

    private void releaseSprite(int idx)
    {
        releaseTile((short)((bankTable[idx + 2] & ~0xffff) >> 16));
    }


    /**
     * Sprite entry layout: word0 holds the x/y offset, word1 the width/height, word2 high half the
     * image entry and low half the source x, and word3 high half the source y. The sheet is placed
     * so that source (pivotX, pivotY) lands on (ul, vt), and only a wd by ht window there shows.
     * Example: ul 10 and pivotX 40 draw the sheet at x -30.
     */
    private void drawSpriteAt(int sprite, int dx, int dy)
    {
        final int pack = 0xffff0000;
        int ul = dx + (short)((bankTable[sprite + 0] & pack) >> 16);
        int vt = dy + (short)((bankTable[sprite + 0] & 0xffff) >> 0);
        int wd = (short)((bankTable[sprite + 1] & pack) >> 16);
        int ht = (short)((bankTable[sprite + 1] & 0xffff) >> 0);
        int pivotX = (short)((bankTable[sprite + 2] & 0xffff) >> 0);
        int pivotY = (short)((bankTable[sprite + 3] & pack) >> 16);
        int ref = (short)((bankTable[sprite + 2] & pack) >> 16);
        int image = (short)((bankTable[ref + 0] & pack) >> 16);

        // fixed layout for particular sprites
        if (sprite == 0x36)
        {
            ul = 0;
            vt = 0;
        }
        else
        if (sprite == 0xf2)
        {
            wd = 0xe8;
            ht = 0x118;
        }

        // these sizes stand for the full clip area
        if (wd == 0xb0) wd = clipWidth;

        if (ht == 0xd0) ht = clipHeight;

        // 0x55 is 85, the buttonWidth that layoutMenu sets. These are the soft-key backgrounds
        // drawn by drawMenuLabel.
        if (sprite == 0x1a || sprite == 0x1e)
        {
            wd = 0x55;

            if (sprite == 0x1e) pivotX = 0x1b;
        }

        drawTile(image, ul - pivotX, vt - pivotY, ul, vt, wd, ht, false);
    }

    /**
     * Mirror of drawSpriteAt that draws from iconImages. The window is wd wide and ends at ul, and
     * the sheet is placed from its right edge. Example: sheet width 100, pivotX 40 and ul 50 put
     * the mirrored sheet at x -10. This relies on the mirrored copy being as wide as
     * spriteImages[image].
     */
    private void drawSpriteMirrored(int sprite, int dx, int dy)
    {
        int ul = dx - (short)((bankTable[sprite + 0] & 0xffff0000) >> 16);
        int vt = dy + (short)((bankTable[sprite + 0] & 65535) >> 0);
        int wd = (short)((bankTable[sprite + 1] & 0xffff0000) >> 16);
        int ht = (short)((bankTable[sprite + 1] & 0xffff) >> 0);
        int pivotX = (short)((bankTable[sprite + 2] & 0xffff) >> 0);
        int pivotY = (short)((bankTable[sprite + 3] & 0xffff0000) >> 16);
        int ref = (short)((bankTable[sprite + 2] & 0xffff0000) >> 16);
        int image = (short)((bankTable[ref + 0] & 0xffff0000) >> 16);

        drawTile(image, ul + pivotX - spriteImages[image].getWidth(), vt - pivotY, ul - wd, vt, wd, ht, true);
    }

    final void drawTile(int key, int dstX, int dstY, int srcX, int srcY, int w, int h, boolean wrapped)
    {
        if (srcX < clipX)
        {
            w -= clipX - srcX;
            srcX = clipX;
        }

        if (srcX + w > clipX + clipWidth)
            w = clipX + clipWidth - srcX;

        if (srcY < clipY2)
        {
            h -= clipY2 - srcY;
            srcY = clipY2;
        }

        if (srcY + h > clipY2 + clipHeight)
            h = clipY2 + clipHeight - srcY;

        // A fully clipped draw returns without touching the Graphics clip.
        if (w <= 0 || h <= 0) return;

        // The clip is set before the null check, so a missing image still leaves this clip active.
        // Mirrored draws need both the plain and the mirrored image.
        currentGraphics.setClip(srcX, srcY, w, h);

        if (spriteImages[key] == null || wrapped && iconImages[key] == null) return;

        if (wrapped)
        {
            // Anchor 20 is TOP|LEFT.
            currentGraphics.drawImage(iconImages[key], dstX, dstY, 20);
        }
        else currentGraphics.drawImage(spriteImages[key], dstX, dstY, 20);
    }


    private void loadChildren(int container, boolean flag) throws Exception
    {
        final int pack = 0xffff0000;
        int outer = (short)((bankTable[container + 1] & pack) >> 16);
        int count = (short)((bankTable[outer + 0] & pack) >> 16);

        for (int i = 0; i < count; i++)
        {
            loadSpriteTiles(readShort(outer, i), flag);
        }
    }

    private void releaseChildren(int container)
    {
        final int mask = 0xffff0000;
        int list = (short)((bankTable[container + 1] & mask) >> 16);
        int o = (short)((bankTable[list + 0] & mask) >> 16);

        for (int i = 0; i < o; i++)
            releaseSprite(readShort(list, i));
    }


    /**
     * The high half of word1 is the sprite list and the low half a parallel list of offset entries
     * (x high, y low). skip omits one child, and any index outside 0..count-1 draws them all.
     */
    final void drawChildren(int group, int dx, int dy, int skip)
    {
        final int p = 0xffff0000;
        int archive = (short)((bankTable[group + 1] & p) >> 16);
        int image = (short)((bankTable[group + 1] & 0xffff) >> 0);
        int count = (short)((bankTable[archive + 0] & p) >> 16);

        for (int i = 0; i < count; i++)
        {
            if (i == skip) continue;

            int l = readShort(image, i);
            drawSpriteAt(readShort(archive, i), dx + (short)((bankTable[l + 0] & p) >> 16), dy + (short)((bankTable[l + 0] & 0xffff) >> 0));
        }
    }

    final void drawChildrenMirrored(int group, int dx, int dy, int skip)
    {
        final int p = 0xffff0000;
        int archive = (short)((bankTable[group + 1] & p) >> 16);
        int image = (short)((bankTable[group + 1] & 0xffff) >> 0);
        int count = (short)((bankTable[archive + 0] & p) >> 16);

        for (int i = 0; i < count; i++)
        {
            if (i == skip) continue;

            int l = readShort(image, i);
            // x offsets are negated for the mirrored layout.
            drawSpriteMirrored(readShort(archive, i), dx - (short)((bankTable[l + 0] & p) >> 16), dy + (short)((bankTable[l + 0] & 0xffff) >> 0));
        }
    }


    private void loadSubtree(int subtree, boolean wrapped) throws Exception
    {
        final int pack = 0xffff0000;
        int sub = (short)((bankTable[subtree + 0] & pack) >> 16);
        int count = (short)((bankTable[sub + 0] & pack) >> 16);

        for (int i = 0; i < count; i++)
            loadChildren(readShort(sub, i), wrapped);
    }

    private void releaseSubtree(int subtree)
    {
        int sub = (short)((bankTable[subtree + 0] & 0xffff0000) >> 16);
        int count = (short)((bankTable[sub + 0] & 0xffff0000) >> 16);

        for (int i = 0; i < count; i++)
            releaseChildren(readShort(sub, i));
    }


    private void loadSpriteBase(int idx) throws Exception
    {
        loadSpriteTiles((short)((bankTable[idx + 1] & 0xffff) >> 0), false);
    }

    private void releaseSpriteBase(int idx)
    {
        releaseSprite((short)((bankTable[idx + 1] & 0xffff) >> 0));
        setLoadMode(-1, null);
    }


    // loads each frame tinted with its own colour
    final void loadAnimation(int anim) throws Exception
    {
        // Each frame replaces chunkIndex with its own tint. The mode returns to -1 at the end so
        // later loads are plain.
        setLoadMode(1, null);
        int sub = (short)((bankTable[anim + 1] & 0xffff) >> 0);
        int count = (short)((bankTable[sub + 0] & 0xffff0000) >> 16);

        for (int i = 0; i < count; i++)
        {
            int idx = readShort(sub, i);
            final int pack = 0xffff0000;
            int r = (short)((bankTable[idx + 0] & pack) >> 16);
            int gb = (short)((bankTable[idx + 0] & 0xffff) >> 0);
            int b = (short)((bankTable[idx + 1] & pack) >> 16);
            // Each field must be 0..255, or it spills into the neighbouring channel when packed.
            setLoadMode(1, new int[] {r << 16 | gb << 8 | b});
            loadSpriteBase(idx);
        }

        setLoadMode(-1, null);
    }

    final void unloadAnimation(int anim)
    {
        int sub = (short)((bankTable[anim + 1] & 0xffff) >> 0);
        int bunch = (short)((bankTable[sub + 0] & 0xffff0000) >> 16);

        // releaseSpriteBase also resets the load mode to -1 on every call.
        for (int i = 0; i < bunch; i++)
            releaseSpriteBase(readShort(sub, i));
    }

    // rewrites the RGB palette entries according to the current load mode
    private void recolorPixels(byte[] arr, int offset, int length)
    {
        switch (currentSound)
        {
            case 1:
                // tint grey entries with the colour in chunkIndex[0]
                for (int i = offset; i < offset + length; i += 3)
                {
                    int r = arr[i + 0] & 0xff;
                    if (r < 0) r = 255 + r;
                    int g = arr[i + 1] & 0xff;
                    if (g < 0) g = 255 + g;
                    int b = arr[i + 2] & 0xff;

                    if (b < 0) b = 255 + b;

                    if (r != g || r != b || g != b) continue;

                    int value = r;
                    int mulR = chunkIndex[0] >> 16 & 0xff;
                    int mulG = chunkIndex[0] >> 8 & 0xff;
                    int mulB = chunkIndex[0] & 0xff;
                    arr[i + 0] = (byte)(mulR * value >> 8);
                    arr[i + 1] = (byte)(mulG * value >> 8);
                    arr[i + 2] = (byte)(mulB * value >> 8);
                }

                break;

            case 2:
                try
                {
                    acquireBlob(chunkIndex[0]);
                }
                catch (Exception e)
                {
                    return;
                }

                // This is the blobs slot of the counted entry, the same slot loadBlob filled.
                int blobRef = (short)((bankTable[chunkIndex[0] + 1] & 0xffff) >> 0);
                int archive = (short)((bankTable[blobRef + 0] & 0xffff0000) >> 16);
                final int bitmask = 0xff;

                // start is the first source byte in the blob. paletteSize covers both halves, so
                // each replacement sits paletteSize/2 bytes after its source.
                int start = bankTable[chunkIndex[0] + 0];
                int paletteSize = (short)((bankTable[chunkIndex[0] + 1] & 0xffff0000) >> 16);

                // the blob holds source colours followed by their replacements; use the nearest source colour
                for (int i = offset; i < offset + length; i += 3)
                {
                    int dist = 0xfffffff;
                    int j = start;
                    int curr_dist = 0;
                    int r = arr[i + 0] & bitmask;
                    int gb = arr[i + 1] & bitmask;
                    int b = arr[i + 2] & bitmask;

                    for (; j < start + (paletteSize >> 1); j += 3)
                    {
                        int bits_R = blobs[archive][j + 0] & bitmask;
                        int bits_G = blobs[archive][j + 1] & bitmask;
                        int bits_B = blobs[archive][j + 2] & bitmask;

                        // Uses squared RGB distance, and the strict comparison keeps the earlier
                        // source on ties. With a non-empty source list every entry gets replaced.
                        if ((curr_dist = (r - bits_R) * (r - bits_R) + (gb - bits_G) * (gb - bits_G) + (b - bits_B) * (b - bits_B)) >= dist) continue;

                        int j2 = j + (paletteSize >> 1);
                        int newR = blobs[archive][j2 + 0] & bitmask;
                        int newG = blobs[archive][j2 + 1] & bitmask;
                        int newB = blobs[archive][j2 + 2] & bitmask;
                        arr[i + 0] = (byte)newR;
                        arr[i + 1] = (byte)newG;
                        arr[i + 2] = (byte)newB;
                        dist = curr_dist;
                    }
                }

                // Pairs with the acquire above, so the blob is freed once its count returns to
                // zero.
                releaseBlobRef(chunkIndex[0]);
                break;

            default:
                break;
        }
    }


    private int nextRandom2()
    {
        return random.nextInt();
    }

    private void pause()
    {
        setActive(false);
        paused2 = true;
    }

    private void resume()
    {
        paused2 = false;
        lastTickTime = System.currentTimeMillis();
        setActive(true);
        // run() is called directly, so it runs on the calling thread.
        run();
    }

    private void setLevel2(int level)
    {
        // Any positive level turns sound on, and zero or below turns it off.
        difficulty = level;

        if (level > 0)
        {
            soundEnabled = true;
            return;
        }

        soundEnabled = false;
    }

    private void layoutMenu()
    {
        activeRenderer.getHeight();

        for (int i = 0; i < 9; i++)
            activeRenderer.getTextWidth(hudLabels[i], 0, hudLabels[i].length());

        // The size is fixed whatever the text measures. 85 matches the soft-key width override in
        // drawSpriteAt.
        buttonWidth = 85;
        buttonHeight = 14;
    }

    private void initMenu() throws Exception
    {
        activeRenderer = new TextRenderer();

        activeRenderer.reset();
        activeRenderer.setImage(1004);
        layoutMenu();

        if (screenWidth - (buttonWidth << 1) < buttonWidth >> 1)
            layoutMenu();

        backgroundColor = 0x8a2133;
        textColor = 0;
        // Image.createImage(width, height) yields a mutable image, which getGraphics requires.
        leftKeyImage = Image.createImage(buttonWidth, buttonHeight);
        rightKeyImage = Image.createImage(buttonWidth, buttonHeight);
        leftKeyGraphics = leftKeyImage.getGraphics();
        rightKeyGraphics = rightKeyImage.getGraphics();
    }

    private void clearMenu()
    {
        // Zero means no key, so nothing is rendered into the images before they are dropped.
        setSoftKeys(0, 0);
        leftKeyImage = null;
        rightKeyImage = null;
    }

    // renders a soft-key label into its off-screen image
    private void drawMenuLabel(Graphics g, int labelIndex, boolean left)
    {
        Graphics prevG = currentGraphics;
        // Swapped so drawSpriteAt and drawTile paint into the label image. The full-screen clip is
        // restored at the end.
        currentGraphics = g;
        g.setClip(0, 0, buttonWidth, buttonHeight);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, buttonWidth, buttonHeight);
        Graphics innerG = currentGraphics;
        currentGraphics = g;

        if (left) drawSpriteAt(0x1e, 0, 0);
        else drawSpriteAt(0x1a, 0, 0);

        currentGraphics = innerG;
        activeRenderer.setColorRgb(textColor);
        setClipRect(0, 0, buttonWidth, buttonHeight);
        activeRenderer.drawText(hudLabels[labelIndex & 0xffff], 0, hudLabels[labelIndex & 0xffff].length(), buttonWidth >> 1, (buttonHeight >> 1) + 1, 5);
        currentGraphics = prevG;
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private void setSoftKeys(int left, int right)
    {
        leftKey = left;
        rightKey = right;

        // Labels render only once initMenu has created the images.
        if (leftKey != 0 && leftKeyImage != null) drawMenuLabel(leftKeyGraphics, leftKey, true);

        if (rightKey != 0 && rightKeyImage != null) drawMenuLabel(rightKeyGraphics, rightKey, false);
    }

    private void paintSoftKeys()
    {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);

        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which pin the labels to the lower
        // corners.
        if (leftKey != 0) 
            currentGraphics.drawImage(leftKeyImage, 0, screenHeight, 36);

        if (rightKey != 0) 
            currentGraphics.drawImage(rightKeyImage, screenWidth, screenHeight, 40);
    }

    // maps the soft keys to their current commands
    private int mapKeyCode(int keyCode)
    {
        // The raw key code passes through when no label is set, so command ids share one range
        // with key codes.
        if (keyCode == -6 && leftKey != 0) return leftKey;

        if (keyCode == -7 && rightKey != 0) return rightKey;

        return keyCode;
    }

    private void forceRepaint()
    {
        repainting = true;
        repaint();
        // serviceRepaints blocks until the pending paint is done, so paint sees repainting as
        // true.
        serviceRepaints();
        repainting = false;
        repaintDone = true;
    }

}
