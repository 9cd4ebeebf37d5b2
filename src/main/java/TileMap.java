/*
 * Holds a repeating tile map, renders its visible part through a static off-screen ring buffer,
 * and answers collision queries against per-tile flag tables. createBuffer must run first because
 * it sets the tile sheet; then load reads the map and tables, and setBounds fixes the scroll
 * window in whole copies of the map. On each frame, scrollTo redraws only the tiles that came into
 * view, and paint copies the buffer to the screen in up to four clipped pieces. Tile coordinates
 * are unwrapped across map copies and reduced with wrap whenever the tile array is read, and every
 * pixel x gets shiftX added first.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Tile ids stored row by row, cols per row, read as unsigned bytes; ids 0 to 2 are fixed and
     * higher ids are indexed.
     */
    private byte[] tiles;
    private int cols;
    private int rows;

    /**
     * Pixel offset added to every x before it becomes a tile, in scrolling, painting, collision
     * and clamping alike.
     */
    public int shiftX;

    /**
     * Per-id tables, each 3 plus the indexed count long: collisionFlags hold whole-tile bits, the
     * low two used for general sprites and bit 2 for Soldier owners; solidFlags pack four 2-bit
     * half-tile values; signed frameFlags start timers, positive ones in collectFlags and negative
     * ones in collide.
     */
    private byte[] collisionFlags;
    private byte[] solidFlags;
    private byte[] frameFlags;

    /**
     * Scroll window in unwrapped tiles: the view's top-left tile stays between min and max, so
     * tiles from min up to max plus the view size count as in bounds.
     */
    private int minTileX;
    private int minTileY;
    private int maxTileX;
    private int maxTileY;

    /**
     * Last tile examined by collide, collectFlags or raycast, wrapped into the map except after a
     * raycast.
     */
    public int tileX;
    public int tileY;
    public int mapWidthPx;
    public int mapHeightPx;
    /**
     * Soldier whose sprites start negative frameFlags timers in collide and get only the bit-2
     * collision result.
     */
    public Soldier target;

    /**
     * Sheet frame for each indexed id, stored with 3 taken off; drawTile adds 2.
     */
    private int[] tileFrames;
    /**
     * Number of 16-pixel cells in the tile sheet, used as the frame for tile id 0.
     */
    private int blankFrame;

    /**
     * Ring buffer sized by the same formula as viewCols and viewRows in setBounds.
     */
    private static Image buffer;
    public static Image tileImage;
    private static int tilesPerRow;

    private static Graphics bufferGraphics;

    private final int viewWidth;
    private final int viewHeight;
    /**
     * Top-left visible tile, in unwrapped map tiles.
     */
    private int viewTileX;
    private int viewTileY;
    /**
     * Buffer column and row, in tiles, holding the top-left visible tile; scrolling rotates these
     * instead of moving pixels.
     */
    private int scrollX;
    private int scrollY;
    private int viewCols;
    private int viewRows;

    /**
     * Allocates the shared buffer and takes the tile sheet from GMIDlet.images.
     */
    public static final void createBuffer(int width, int height)
    {
        // buffer covers the view plus one spare tile column and row
        width = (width + 8 + 1 >> 4) + 1;

        height = (height + 8 + 1 >> 4) + 1;

        buffer = Image.createImage(width << 4, height << 4);
        bufferGraphics = buffer.getGraphics();
        tileImage = GMIDlet.images[4];
        tilesPerRow = tileImage.getWidth() >> 4;
    }

    /**
     * Makes tile (x >> 4, y >> 4) the view's top-left, clamped to the scroll window, and refreshes
     * the buffer; returns false when that tile did not change, in which case nothing is redrawn.
     */
    public final boolean scrollTo(int x, int y)
    {
        x += shiftX;

        int lastScX = viewTileX;
        int lastScY = viewTileY;

        viewTileX = x >> 4;
        viewTileY = y >> 4;

        if(viewTileX < minTileX) viewTileX = minTileX;
        if(viewTileY < minTileY) viewTileY = minTileY;
        if(viewTileX > maxTileX) viewTileX = maxTileX;
        if(viewTileY > maxTileY) viewTileY = maxTileY;

        int offX = viewTileX - lastScX;
        int offY = viewTileY - lastScY;
        if(offX == 0 && offY == 0)
            return false;

        int maxUpdX = viewTileX + viewCols;
        int maxUpdY = viewTileY + viewRows;

        // scroll per tile
        if(Math.abs(offX) < 2 && Math.abs(offY) < 2)
        {
            // A step of at most one tile per axis rotates the ring offsets and redraws only the
            // row or column that came into view, both for a diagonal step; since the offsets
            // rotate first, the new bottom row lands in the buffer row the old top row held.
            scrollX = wrap(scrollX + offX, viewCols);
            scrollY = wrap(scrollY + offY, viewRows);

            // draw updated regions
            if(offY > 0) // down
                for(int i = viewTileX; i < maxUpdX; i++)
                    drawTile(i, maxUpdY - 1);

            if(offY < 0) // up
                for(int i = viewTileX; i < maxUpdX; i++)
                    drawTile(i, viewTileY);

            if(offX > 0) // right
                for(int i = viewTileY; i < maxUpdY; i++)
                    drawTile(maxUpdX - 1, i);

            if(offX < 0) // left
                for(int i = viewTileY; i < maxUpdY; i++)
                    drawTile(viewTileX, i);
            return true;
        }

        // erase offset and redraw tiles
        scrollX = 0;
        scrollY = 0;
        // Larger jumps, including the first scroll after setBounds, restart the ring at offset
        // zero and redraw every visible tile.
        for(int i = viewTileX; i < maxUpdX; i++)
            for(int j = viewTileY; j < maxUpdY; j++)
                drawTile(i, j);
        return true;
    }

    /**
     * Draws the view whose top-left is map pixel (offX, offY), in the coordinates scrollTo took,
     * so scrollTo must already have run for this position. The buffer's part from the scroll
     * offset to its end goes at the screen's top-left, and its wrapped start fills the rest.
     */
    public final void paint(int offX, int offY)
    {
        offX += shiftX;

        // offX and offY are now the pixel offsets into the top-left tile.
        offX -= viewTileX << 4;
        offY -= viewTileY << 4;

        // ensures visible region only includes loaded tiles
        int bx = Math.min(viewWidth, ((viewCols - scrollX) << 4) - offX);
        // bx is the screen width served by buffer columns from scrollX to the end: with viewCols
        // 12, scrollX 3 and offX 5 it is 9*16 - 5 = 139, and on a 176-pixel view the other ax = 37
        // pixels come from buffer column 0; by works the same way down.
        int by = Math.min(viewHeight, ((viewRows - scrollY) << 4) - offY);

        // defines size of region to render off-loaded tiles
        int ax = viewWidth - bx;
        int ay = viewHeight - by;

        // visible area
        if(bx > 0 && by > 0)
        {
            GMIDlet.graphics.setClip(0, 0, bx, by);
            GMIDlet.graphics.drawImage(buffer, -(offX + (scrollX << 4)), -(offY + (scrollY << 4)), Graphics.TOP | Graphics.LEFT);
        }

        // right area
        if(ax > 0 && by > 0)
        {
            GMIDlet.graphics.setClip(bx, 0, ax, by);
            GMIDlet.graphics.drawImage(buffer, bx, -(offY + (scrollY << 4)), Graphics.TOP | Graphics.LEFT);
        }

        // bottom area
        if(bx > 0 && ay > 0)
        {
            GMIDlet.graphics.setClip(0, by, bx, ay);
            GMIDlet.graphics.drawImage(buffer, -(offX + (scrollX << 4)), by, Graphics.TOP | Graphics.LEFT);
        }

        // bottom-right corner
        if(ax > 0 && ay > 0)
        {
            GMIDlet.graphics.setClip(bx, by, ax, ay);
            GMIDlet.graphics.drawImage(buffer, bx, by, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws unwrapped tile (tx, ty) into its ring cell; both the map lookup and the buffer cell
     * wrap, so every tile inside the view has exactly one cell.
     */
    private final void drawTile(int tx, int ty)
    {
        int tileID = toUnsigned(tiles[wrap(tx, cols) + wrap(ty, rows) * cols]);

        int bx = wrap(tx - viewTileX + scrollX, viewCols) << 4;
        int by = wrap(ty - viewTileY + scrollY, viewRows) << 4;

        // map blank and indexed tiles to their frames
        int frameID = tileID - 1;

        // Id 0 uses blankFrame, ids 1 and 2 use sheet frames 0 and 1, and indexed ids use their
        // tileFrames entry plus 2.
        if(tileID == 0)
            frameID = blankFrame;
        else if(tileID > 0x2)
            frameID = tileFrames[tileID - 0x03] + 2;

        // draw in buffer
        bufferGraphics.setClip(bx, by, 16, 16);
        // Clipping to one cell lets the whole sheet be drawn shifted so only the chosen frame
        // lands in it: with 8 frames per row, frame 10 is column 2, row 1, so the sheet goes at
        // (bx - 32, by - 16).
        bufferGraphics.drawImage(tileImage, bx - ((frameID % tilesPerRow) << 4), by - ((frameID / tilesPerRow) << 4), Graphics.TOP | Graphics.LEFT);
    }

    private final void drawTileIfVisible(int tx, int ty)
    {
        if(tx < viewTileX || tx >= viewTileX + viewCols || ty < viewTileY || ty >= viewTileY + viewRows)
            return;

        drawTile(tx, ty);
    }

    /**
     * Reads the tile under the sprite's position; outside the scroll window it returns 0 and
     * leaves the sprite alone. It returns 0 or 1 from bit 2 for the target's sprites and
     * Soldier-owned ones, and the low two bits for others.
     */
    public final int collide(Sprite sprite)
    {
        // return if outside map bounds
        int tx = (sprite.posX + shiftX) >> 4;
        int ty = (sprite.posY) >> 4;

        if(!inBounds(tx, ty))
            return 0;

        // get frameflags
        tileX = wrap(tx, cols);
        tileY = wrap(ty, rows);

        int frameID = toUnsigned(tiles[tileX + tileY * cols]);

        // determine flag state
        byte flag = collisionFlags[frameID];
        // Tile flags add up on the sprite, so callers must clear tileFlags themselves.
        sprite.tileFlags |= flag;

        if(target != null && sprite.owner == target)
        {
            // A negative frame flag f starts timer -1-f with this tile's coordinates, so -1 starts
            // timer 0 and -3 starts timer 2.
            if((flag = frameFlags[frameID]) < 0)
                GameWorld.setTimer(-1-flag, new short[]{(short)tileX, (short)tileY});
            return (collisionFlags[frameID] & 4) >> 2;
        }

        // return collision data
        return (sprite.owner instanceof Soldier) ? (collisionFlags[frameID] & 4) >> 2 : collisionFlags[frameID] & 3;
    }

    /**
     * ORs the flags of every in-window tile that the box from posX - offsetX to posX + boxWidth,
     * and from posY - offsetY to posY + boxHeight, overlaps into the result and into
     * sprite.tileFlags. Unless noShoot is set, a positive frame flag f starts timer f - 1.
     */
    public final int collectFlags(Sprite sprite, boolean noShoot)
    {
        int flags = 0;

        // determine sprite bounds
        int tminx = (sprite.posX + shiftX - sprite.offsetX) >> 4;
        int tmaxx = (sprite.posX + shiftX + sprite.boxWidth) >> 4;

        int tminy = (sprite.posY - sprite.offsetY) >> 4;
        int tmaxy = (sprite.posY + sprite.boxHeight) >> 4;

        // The same box in 8-pixel half-tiles, for the quadrant tests.
        int minx = (sprite.posX + shiftX - sprite.offsetX) >> 3;
        int maxx = (sprite.posX + shiftX + sprite.boxWidth) >> 3;

        int miny = (sprite.posY - sprite.offsetY) >> 3;
        int maxy = (sprite.posY + sprite.boxHeight) >> 3;

        for(int i = tminx; i <= tmaxx; i++)
            for(int j = tminy; j <= tmaxy; j++)
            {
                if(!inBounds(i, j))
                    continue;

                // get frameID and box
                tileX = wrap(i, cols);
                tileY = wrap(j, rows);

                int frameID = toUnsigned(tiles[tileY * cols + tileX]);

                // check for flags
                int frame = 0;

                if(!noShoot && (frame = frameFlags[frameID]) > 0)
                    GameWorld.setTimer(frame-1, new short[]{(short)tileX, (short)tileY});

                // each half-tile quadrant carries two flag bits
                if((frame = solidFlags[frameID]) != 0)
                {
                    // The unwrapped tile, in the same coordinates as the box.
                    int x = i << 1;
                    int y = j << 1;

                    // Quadrants are packed from the low bits as top-left, top-right, bottom-left,
                    // bottom-right, and each counts only if its half-tile lies in the box: 0x13
                    // gives top-left 3, bottom-left 1 and the others 0. Tiles with quadrant data
                    // skip their whole-tile flags.
                    if(y >= miny && y <= maxy && x >= minx && x <= maxx)
                        flags |= frame & 0x3;

                    frame >>= 2;
                    if(y >= miny && y <= maxy && (x+1) >= minx && (x+1) <= maxx)
                        flags |= frame & 0x3;

                    frame >>= 2;
                    if((y+1) >= miny && (y+1) <= maxy && x >= minx && x <= maxx)
                        flags |= frame & 0x3;

                    frame >>= 2;
                    if((y+1) >= miny && (y+1) <= maxy && (x+1) >= minx && (x+1) <= maxx)
                        flags |= frame & 0x3;
                }
                // whole-tile flags
                else
                    flags |= collisionFlags[frameID];
            }
        sprite.tileFlags |= flags;
        return flags;
    }

    /**
     * Stream order: column and row counts as shorts, the tile bytes, an entry count byte, a byte
     * one less than the number of indexed ids, the entries, a default flag byte, then three lists
     * of id and flag bytes, each preceded by a short count, for collisionFlags, solidFlags and
     * frameFlags. Needs the sheet from createBuffer for blankFrame.
     */
    public final void load(DataInputStream in)
        throws IOException
    {
        cols = in.readShort();
        rows = in.readShort();
        tiles = new byte[cols * rows];
        in.readFully(tiles);

        // load frame index entries
        int entries = toUnsigned(in.readByte());
        int indexedTiles = toUnsigned(in.readByte()) + 1;

        // create frame index
        blankFrame = tileImage.getWidth() * tileImage.getHeight() >> 8;
        tileFrames = new int[indexedTiles];

        // Each entry pairs a sheet frame (short) with a tile id (byte); both are stored minus 3,
        // so drawTile's +2 yields the read frame minus 1.
        while(entries-- > 0)
        {
            int frameID = in.readShort() - 0x03;
            int tileID = toUnsigned(in.readByte()) - 0x03;

            tileFrames[tileID] = frameID;
        }

        // read default flags
        byte defaultFlags = in.readByte();
        collisionFlags = new byte[3 + indexedTiles];
        solidFlags = new byte[3 + indexedTiles];
        frameFlags = new byte[3 + indexedTiles];

        // Indexed ids start with the default flags while ids 0 to 2 start at 0, and the lists then
        // override them; solidFlags and frameFlags start at 0.
        for(int i = collisionFlags.length-1; i >= 0; i--)
            collisionFlags[i] = defaultFlags;

        collisionFlags[0x00] = 0;
        collisionFlags[0x01] = 0;
        collisionFlags[0x02] = 0;

        // load collision data
        for(int il = in.readShort(); il-- > 0; )
        {
            int frameID = toUnsigned(in.readByte());
            collisionFlags[frameID] = in.readByte();
        }

        // load quadrant collision data
        for(int il = in.readShort(); il-- > 0; )
        {
            int frameID = toUnsigned(in.readByte());
            solidFlags[frameID] = in.readByte();
        }

        // load frame flags
        for(int il = in.readShort(); il-- > 0; )
        {
            int frameID = toUnsigned(in.readByte());
            frameFlags[frameID] = in.readByte();
        }
    }

    /**
     * View size in pixels; the tile counts that depend on it are set by setBounds.
     */
    public TileMap(int viewWidth, int viewHeight)
    {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Keeps a pixel x inside the scroll window's full width, shifting and unshifting so the result
     * stays in the caller's coordinates: with minTileX 20 and maxTileX + viewCols 60, shifted x
     * stays within 320 to 959.
     */
    public final int clampX(int x)
    {
        x += shiftX;

        // check if left/right bounds
        int px1 = minTileX << 4;
        if(x < px1)
            x = px1;

        int px2 = (maxTileX + viewCols) << 4;
        if(x >= px2)
            x = px2 - 1;

        return x -= shiftX;
    }

    public final int clampY(int y)
    {
        // check if top/bottom bounds
        int py2 = minTileY << 4;
        if(y < py2)
            y = py2;

        int py1 = (maxTileY + viewRows) << 4;
        if(y >= py1)
            y = py1 - 1;

        return y;
    }

    /**
     * Steps from the start tile toward the end one direction step per pass and returns the first
     * nonzero value: flag bits 2 and up when bits is true, else the low two bits. The pass count
     * is the tile distance on the moving axis, or the smaller one on a diagonal, starting with the
     * start tile, so with unit steps a horizontal ray from tile 2 to 6 checks tiles 2 to 5.
     */
    public final int raycast(int x1, int y1, int x2, int y2, boolean bits)
    {
        int tx1 = (x1 + shiftX) >> 4;
        int ty1 = (y1) >> 4;

        int tx2 = (x2 + shiftX) >> 4;
        int ty2 = (y2) >> 4;

        // Steps in unwrapped tiles, so a ray across the wrap seam keeps its length; each tile
        // read is wrapped into the map.
        tileX = tx1;
        tileY = ty1;

        // get offset and tiles per loop
        int dir = Sprite.directionOf(x2 - x1, y2 - y1);
        int xdir = Sprite.directionDx(dir);
        int ydir = Sprite.directionDy(dir);

        // determine raycast iteration count
        int l1 = Math.abs(tx2 - tx1);
        int l2 = Math.abs(ty2 - ty1);

        int maxIter;
        if(xdir == 0)
            maxIter = l2; // vertical
        else if(ydir == 0)
            maxIter = l1; // horizontal
        else
            maxIter = Math.min(l1, l2); // diagonal

        // iterate rays
        while(--maxIter >= 0)
        {
            // get flags
            int flag = collisionFlags[toUnsigned(tiles[wrap(tileX, cols) + wrap(tileY, rows) * cols])] & 0x7F;

            // The 0x7F mask drops the sign bit first, so the shifted value is never negative.
            if((bits ? flag >> 2 : flag & 0x3) != 0)
                return bits ? flag >> 2 : flag & 0x3;

            // increment raycast by 1 tile
            tileX += xdir;
            tileY += ydir;
        }
        return 0;
    }

    private final boolean inBounds(int tx, int ty)
    {
        return tx < minTileX || tx >= maxTileX + viewCols || ty < minTileY || ty >= maxTileY + viewRows ? false : true;
    }

    /**
     * The window spans map copies scrW to numScrW - 1 across and scrH to numScrH - 1 down, as tile
     * reads wrap every cols and rows: with cols 20, scrW 1 and numScrW 3 it is 40 tiles or 640
     * pixels, minTileX is 20 and maxTileX is 60 - viewCols. The view is capped to the window, so a
     * window narrower than the view never scrolls.
     */
    public final void setBounds(int scrW, int scrH, int numScrW, int numScrH)
    {
        // set map bounds
        int tilesW = (numScrW - scrW) * cols;
        int tilesH = (numScrH - scrH) * rows;

        mapWidthPx = tilesW << 4;
        mapHeightPx = tilesH << 4;

        // size of visible tile area
        viewCols = (viewWidth + 8 + 1 >> 4) + 1;
        viewRows = (viewHeight + 8 + 1 >> 4) + 1;

        if(viewCols > tilesW)
            viewCols = tilesW;

        if(viewRows > tilesH)
            viewRows = tilesH;

        // scroll bounds
        minTileX = scrW * cols;
        minTileY = scrH * rows;
        maxTileX = numScrW * cols - viewCols;
        maxTileY = numScrH * rows - viewRows;

        // forces a full redraw on the next scroll
        viewTileX = -1073741824;
    }

    /**
     * Reduces tw into 0 to d - 1 for positive d, negatives included: wrap(-3, 20) is 17 and
     * wrap(45, 20) is 5.
     */
    public static final int wrap(int tw, int d)
    {
        while(tw < 0)
        {
            tw += d;
        }
        return tw >= d ? tw % d : tw;
    }

    public static final int toUnsigned(byte b)
    {
        return b < 0 ? b + 256 : b;
    }

    /**
     * Changes a tile by its position in the map array and refreshes its buffer cell if it is in
     * view, so the next paint shows it.
     */
    public final void setTile(int i, int j, byte tile)
    {
        tiles[i + j * cols] = tile;
        drawTileIfVisible(i, j);
    }
}
