import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    // Transform codes indexed by a tile's rotation parameter
    public static final int[] rotationTable = new int[] { 0, 5, 3, 6, 2 };
    /**
     * When set, entry changes mark their cells dirty so the next paint redraws them.
     */
    public boolean dirtyTracking;
    public int offsetX;
    public int offsetY;
    public int maxStep;
    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * One flag per buffer slot, indexed by buffer row and column rather than by map cell; null
     * while no buffer exists.
     */
    private boolean[][] dirty;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public Image[] tileImages;
    public int tileWidth;
    public int tileHeight;
    public int animCount;
    public byte[] tileType;
    public byte[] tileAux;
    public byte[] tileParam;
    public short[] tileImageIndex;
    public byte[][] cells;
    public int mapPixelHeight;
    public int mapPixelWidth;
    public int mapRows;
    public int mapCols;
    public int indexMask;
    public int startRow;
    public int startCol;
    public int pixelOffsetX;
    public int pixelOffsetY;
    public int targetX;
    public int targetY;
    public int scrollX;
    public int scrollY;
    private int bufWidth;
    private int bufHeight;
    public int visibleRows;
    public int visibleCols;
    private int slackX;
    private int slackY;
    /**
     * Buffer slot that currently holds startRow; the buffer wraps around this origin in both axes.
     */
    private int bufRowOrigin;
    private int bufColOrigin;
    private int prevRowOrigin;
    private int prevColOrigin;
    public Image[] spareImages;
    public int frameIndex;
    public Node firstEntry;
    public Node[] entryIndex;
    public byte[] collisionBits;
    public int rowStride;
    
    public TileMap(final int viewX, final int viewY, final int viewWidth, final int viewHeight, final boolean tracking, final boolean b, final boolean b2) {
        this(viewX, viewY, viewWidth, viewHeight);
        this.dirtyTracking = tracking;
    }
    
    public TileMap(final int viewX, final int viewY, final int viewWidth, final int viewHeight) {
        // The offset moves at most 30 pixels per smoothScroll call; indexMask keeps all 8 bits
        // until loadFrame reads the real mask.
        this.maxStep = 30;
        this.indexMask = 255;
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }
    
    /**
     * Header: frame count, base image count, one extra count per frame, base tile count, one extra
     * count per frame, then tile size and index mask among skipped bytes.
     */
    public final void loadFrame(byte[] array, final byte[] array2, final int frameIndex, final ResourceReader resourceReader, final ResourceReader resourceReader2) {
        int n = 0;
        this.frameIndex = frameIndex;
        final byte frameCount = array[n++];
        final int baseImageCount = array[n++] & 255;
        int imageCount = baseImageCount;
        // frameIndex counts from 1; 0 or a value above the frame count adds nothing.
        for (int n10 = 1; n10 <= frameCount; ++n10) {
            final int n11 = array[n++] & 255;
            if (n10 == frameIndex) {
                imageCount += n11;
            }
        }
        final int baseTileCount = array[n++] & 255;
        this.animCount = baseTileCount;
        for (int n12 = 1; n12 <= frameCount; ++n12) {
            final int n13 = array[n++] & 255;
            if (n12 == frameIndex) {
                this.animCount += n13;
            }
        }
        n += 2;
        this.tileWidth = array[n++] & 255;
        this.tileHeight = array[n++] & 255;
        this.indexMask = array[n++] & 255;
        n += 5;
        // Without a base reader the images already loaded are kept, so tileImages must already
        // exist.
        if (resourceReader == null) {
            final Image[] array3 = this.tileImages;
            // The array is rebuilt only when the count changes, which drops the images added by a
            // previous frame.
            if (array3.length != imageCount) {
                this.tileImages = new Image[imageCount];
                for (int n14 = 0; n14 < baseImageCount; ++n14) {
                    this.tileImages[n14] = array3[n14];
                }
            }
        }
        else {
            this.tileImages = new Image[imageCount];
        }
        if (resourceReader != null) {
            for (int n15 = 0; n15 < baseImageCount; ++n15) {
                final byte[] byteArray = resourceReader.readNext();
                this.tileImages[n15] = Image.createImage(byteArray, 0, byteArray.length);
            }
            resourceReader.close();
        }
        if (resourceReader2 != null && baseImageCount < imageCount) {
            // Frees memory before the frame's extra images are decoded.
            System.gc();
            for (int n16 = baseImageCount; n16 < imageCount; ++n16) {
                final byte[] byteArray2 = resourceReader2.readNext();
                this.tileImages[n16] = Image.createImage(byteArray2, 0, byteArray2.length);
            }
            resourceReader2.close();
        }
        ++n;
        this.tileType = new byte[this.animCount];
        this.tileAux = new byte[this.animCount];
        this.tileParam = new byte[this.animCount];
        this.tileImageIndex = new short[this.animCount];
        // Each tile record is 8 bytes: a skipped byte, type, image index, rotation parameter, aux,
        // then 4 skipped bytes.
        for (int n17 = 0; n17 < this.animCount; ++n17) {
            // Tiles added by the frame continue in the second data block
            if (n17 == baseTileCount) {
                array = array2;
                n = 0;
            }
            ++n;
            this.tileType[n17] = array[n++];
            this.tileImageIndex[n17] = (short)(array[n++] & 255);
            this.tileParam[n17] = array[n++];
            this.tileAux[n17] = array[n++];
            n += 4;
        }
    }
    
    /**
     * Rows and columns are signed bytes at offsets 2 and 3, followed by the cells row by row; tile
     * size must already be set by loadFrame.
     */
    public final void loadMap(final byte[] array) {
        int n = 2;
        this.mapRows = array[n++];
        this.mapCols = array[n++];
        this.mapPixelWidth = this.mapCols * this.tileWidth;
        this.mapPixelHeight = this.mapRows * this.tileHeight;
        this.cells = new byte[this.mapRows][this.mapCols];
        for (int i = 0; i < this.mapRows; ++i) {
            for (int j = 0; j < this.mapCols; ++j) {
                this.cells[i][j] = array[n++];
            }
        }
        // Bytes per row of collision bits: 20 columns give (20 + 8) >> 3 = 3 bytes.
        this.rowStride = this.mapCols + 8 >> 3;
        this.collisionBits = new byte[this.rowStride * this.mapRows];
        // Entries and collision bits start empty for each new map.
        this.entryIndex = new Node[this.mapRows];
        this.firstEntry = null;
    }
    
    public final void initBuffer() {
        // One column more than a full view needs, to cover any sub-tile offset: width 176 with
        // 16-pixel tiles gives 175 / 16 + 2 = 12 columns, a 192-pixel buffer and 16 pixels of
        // slack.
        this.visibleCols = (this.viewWidth - 1) / this.tileWidth + 2;
        this.visibleRows = (this.viewHeight - 1) / this.tileHeight + 2;
        this.bufWidth = this.visibleCols * this.tileWidth;
        this.bufHeight = this.visibleRows * this.tileHeight;
        this.slackX = this.bufWidth - this.viewWidth;
        this.slackY = this.bufHeight - this.viewHeight;
        // An existing buffer is reused without being resized.
        if (this.buffer == null) {
            System.gc();
            this.buffer = Image.createImage(this.bufWidth, this.bufHeight);
        }
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufRowOrigin = 0;
        this.bufColOrigin = 0;
        // Origins are reset first because the pixel offsets include them.
        this.recomputeView();
        // All slots start dirty so the first paintTiles fills the whole buffer.
        this.dirty = new boolean[this.visibleRows][this.visibleCols];
        for (int i = 0; i < this.visibleRows; ++i) {
            for (int j = 0; j < this.visibleCols; ++j) {
                this.dirty[i][j] = true;
            }
        }
    }
    
    /**
     * initBuffer recreates the image afterwards; markDirty and fillBits skip dirty tracking while
     * the flags are null.
     */
    public final void releaseBuffer() {
        this.bufferGraphics = null;
        this.buffer = null;
        this.dirty = null;
        System.gc();
    }
    
    public final void unload() {
        this.releaseBuffer();
        this.cells = null;
        if (this.tileImages != null) {
            for (int i = this.tileImages.length - 1; i >= 0; --i) {
                if (this.tileImages[i] != null) {
                    this.tileImages[i] = null;
                    System.gc();
                }
            }
            this.tileImages = null;
        }
        this.tileType = null;
        this.tileAux = null;
        this.tileParam = null;
        this.tileImageIndex = null;
        System.gc();
    }
    
    /**
     * Keeps the target within 0 to size - 1.
     */
    public final void setTarget(final int n, final int n2) {
        this.targetX = clamp(n, this.mapPixelWidth);
        this.targetY = clamp(n2, this.mapPixelHeight);
    }
    
    /**
     * Moves each offset toward its goal by at most maxStep, ignoring a gap of 1: offset 0 and goal
     * 100 give 30.
     */
    public final void smoothScroll(final int n, final int n2) {
        final int n3 = n - this.offsetX;
        final int n4 = (n3 < 0) ? (-n3) : n3;
        if (n4 > 1) {
            final int maxStep = this.maxStep;
            final int n5 = (maxStep < n4) ? maxStep : n4;
            this.offsetX += ((n3 != n4) ? (-n5) : n5);
        }
        final int n6 = n2 - this.offsetY;
        final int n7 = (n6 < 0) ? (-n6) : n6;
        if (n7 > 1) {
            final int maxStep2 = this.maxStep;
            final int n8 = (maxStep2 < n7) ? maxStep2 : n7;
            this.offsetY += ((n6 != n7) ? (-n8) : n8);
        }
    }
    
    /**
     * True when scrollView had to reset the buffer or when b is set; in both cases the dirty flags
     * no longer cover everything to redraw.
     */
    public final boolean update(final boolean b) {
        final boolean scrolled = this.scrollView();
        if (!scrolled && !b) {
            return false;
        }
        return true;
    }
    
    public final void repaint(final boolean b) {
        this.paintTiles(b);
    }
    
    public final void paintTiles(final boolean b) {
        for (int i = this.visibleRows - 1; i >= 0; --i) {
            for (int j = this.visibleCols - 1; j >= 0; --j) {
                if (b || this.dirty[i][j]) {
                    // Slot i holds map row startRow + (i - bufRowOrigin), wrapped to the buffer:
                    // with 10 rows and origin 3, slot 1 holds startRow + 8.
                    int n = this.startRow + i - this.bufRowOrigin;
                    if (n < this.startRow) {
                        n += this.visibleRows;
                    }
                    // Wrapping by the map size makes positions past the map edge repeat the map.
                    final int wrapIndex = wrapIndex(n, this.mapRows);
                    int n2 = this.startCol + j - this.bufColOrigin;
                    if (n2 < this.startCol) {
                        n2 += this.visibleCols;
                    }
                    final int wrapIndex2 = wrapIndex(n2, this.mapCols);
                    // A set collision bit paints the cell black and hides its entry overlay.
                    this.drawCell(this.cells[wrapIndex][wrapIndex2], j * this.tileWidth, i * this.tileHeight, 0, this.getEntryValue(wrapIndex, wrapIndex2), (this.collisionBits != null) && this.isBitSet(wrapIndex, wrapIndex2));
                    // A full repaint leaves the dirty flags untouched.
                    if (!b) {
                        this.dirty[i][j] = false;
                    }
                }
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        // The clip stays set even when there is no buffer to draw.
        graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        if (this.buffer == null) {
            return;
        }
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage(this.buffer, this.viewX - this.pixelOffsetX, this.viewY - this.pixelOffsetY, 20);
        // Past the slack, the view crosses the buffer's wrap seam, so the buffer is drawn again
        // one buffer width to the right; likewise one height below and at the corner.
        if (this.pixelOffsetX > this.slackX) {
            graphics.drawImage(this.buffer, this.viewX + this.bufWidth - this.pixelOffsetX, this.viewY - this.pixelOffsetY, 20);
        }
        if (this.pixelOffsetY > this.slackY) {
            graphics.drawImage(this.buffer, this.viewX - this.pixelOffsetX, this.viewY + this.bufHeight - this.pixelOffsetY, 20);
            if (this.pixelOffsetX > this.slackX) {
                graphics.drawImage(this.buffer, this.viewX + this.bufWidth - this.pixelOffsetX, this.viewY + this.bufHeight - this.pixelOffsetY, 20);
            }
        }
    }
    
    /**
     * n5 is an entry's tile drawn over the cell tile; -1 means none.
     */
    private void drawCell(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        this.drawTile(n, n2, n3, n4, b);
        if (!b && n5 != -1) {
            this.drawTile(n5, n2, n3, n4, false);
        }
    }
    
    private void drawTile(final int n, final int n2, final int n3, final int n4, final boolean b) {
        final int n5 = n & this.indexMask;
        final int n6 = this.tileType[n5];
        if (n6 != 0 && !b) {
            // Only types 1, 5 and 6 draw an image; other non-zero types draw nothing.
            switch (n6) {
                case 1:
                case 5:
                case 6: {
                    final int tileParam;
                    // A non-zero n4 overrides the tile's parameter; 0 draws the image
                    // untransformed, other values go through rotationTable.
                    final int n7 = ((tileParam = ((n4 == 0) ? this.tileParam[n5] : n4)) == 0) ? tileParam : TileMap.rotationTable[tileParam];
                    if (n7 == 0) {
                        this.bufferGraphics.drawImage(this.tileImages[this.tileImageIndex[n5]], n2, n3, 20);
                        break;
                    }
                    GameCanvas.drawRegion(this.bufferGraphics, this.tileImages[this.tileImageIndex[n5]], n2, n3, 20, n7);
                    break;
                }
            }
        }
        else if (b) {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(n2, n3, this.tileWidth, this.tileHeight);
        }
    }
    
    public final void clearBits(final int n, final int n2, final int n3, final int n4) {
        this.fillBits(n, n2, n3, n4, false);
    }
    
    /**
     * Columns are packed 8 per byte with column 0 in the top bit, so column 10 lands in byte 1,
     * bit 5. The area is clipped at the right and bottom edges, but the start must not be
     * negative.
     */
    private void fillBits(int mapCols, int mapRows, final int n, final int n2, final boolean b) {
        final int n3;
        final int n4 = ((n3 = mapCols + n) > this.mapCols) ? this.mapCols : n3;
        final int n5;
        final int n6 = ((n5 = mapRows + n2) > this.mapRows) ? this.mapRows : n5;
        for (int i = mapRows; i < n6; ++i) {
            for (int j = mapCols; j < n4; ++j) {
                final int n7 = i * this.rowStride;
                final int n8 = j >> 3;
                final int n9 = 7 - (j - (n8 << 3));
                final int n10 = this.collisionBits[n7 + n8] & 0xFF;
                int n11;
                if (b) {
                    n11 = (n10 | 1 << n9);
                }
                else {
                    n11 = (n10 & ~(1 << n9));
                }
                // Each changed cell is marked so the next paint shows the new state.
                if (this.dirty != null) {
                    this.markDirty(i, j);
                }
                this.collisionBits[n7 + n8] = (byte)(n11 & 0xFF);
            }
        }
    }
    
    public final boolean isBitSet(final int n, final int n2) {
        final int n3 = n * this.rowStride;
        final int n4 = n2 >> 3;
        final int n5 = 7 - (n2 - (n4 << 3));
        // An index past the array is reported and read as clear.
        if (n3 + n4 >= this.collisionBits.length) {
            System.err.println("rowOffset + colOffset >= mBitMaskMap.length. This is unexpected.");
        }
        else {
            final int n6 = this.collisionBits[n3 + n4] & 0xFF;
            if ((n6 & 1 << n5) >> n5 == 1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The three arrays are parallel, must be non-empty and grouped by row (type), with level as
     * the column; each row's index entry points at its first node.
     */
    public final void loadEntries(final byte[] array, final byte[] array2, final short[] array3) {
        this.entryIndex = new Node[this.mapRows];
        final Node first = new Node(this);
        this.firstEntry = first;
        Node last = first;
        first.type = array[0];
        last.level = array2[0];
        last.score = array3[0];
        this.entryIndex[last.type] = last;
        if (this.dirtyTracking) {
            this.markDirty(first.type, first.level);
        }
        byte type = array[0];
        for (int n = 1; n < array.length; ++n) {
            final Node node = new Node(this);
            node.type = array[n];
            node.level = array2[n];
            node.score = array3[n];
            last.next = node;
            last = node;
            // The first node of each row starts that row's index entry
            if (type != node.type) {
                this.entryIndex[node.type] = node;
                type = node.type;
            }
            if (this.dirtyTracking) {
                this.markDirty(node.type, node.level);
            }
        }
    }
    
    /**
     * The first entry needs no sorting; later ones go through insertEntry, which also updates an
     * existing cell.
     */
    public final void addEntry(final byte b, final byte b2, final short n) {
        if (this.firstEntry == null) {
            final Node node = new Node(this);
            node.type = b;
            node.level = b2;
            node.score = n;
            this.firstEntry = node;
            this.entryIndex[b] = node;
        }
        else {
            this.insertEntry(b, b2, n, null, this.firstEntry);
        }
        if (this.dirtyTracking) {
            this.markDirty(b, b2);
        }
    }
    
    /**
     * The list is sorted by row, then column, so the walk stops at the first larger row, or at a
     * larger column within the row.
     */
    public final boolean removeEntry(final int type, final int n) {
        Node node = this.firstEntry;
        Node previousNode = null;
        for (; node != null && node.type <= type; node = node.next) {
            if (node.type == type) {
                if (node.level > n) {
                    return false;
                }
                if (node.level == n) {
                    if (previousNode == null) {
                        this.firstEntry = node.next;
                    }
                    else {
                        previousNode.next = node.next;
                    }
                    // If the removed node headed its row, the index moves to the next node of the
                    // same row or is cleared.
                    if (this.entryIndex[node.type] == node) {
                        if (node.next != null && node.next.type == node.type) {
                            this.entryIndex[node.type] = node.next;
                        }
                        else {
                            this.entryIndex[node.type] = null;
                        }
                    }
                    if (this.dirtyTracking) {
                        this.markDirty(type, n);
                    }
                    return true;
                }
            }
            previousNode = node;
        }
        return false;
    }
    
    /**
     * Returns the entry's score for a cell, or -1 when it has none; row n must be within the map.
     */
    public final int getEntryValue(final int n, final int n2) {
        if (this.entryIndex[n] == null) {
            return -1;
        }
        for (Node node = this.entryIndex[n]; node != null && node.type == n; node = node.next) {
            if (node.level == n2) {
                return (int)node.score;
            }
        }
        return -1;
    }
    
    // Inserts or updates an entry, keeping the list sorted by row, then column
    private void insertEntry(final byte b, final byte b2, final short n, Node firstEntry, Node node) {
        while (true) {
            if (b == node.type && b2 == node.level) {
                node.score = n;
                return;
            }
            // Still before the insert position: advance, or append at the tail.
            if (b >= node.type && (b != node.type || b2 >= node.level)) {
                if (node.next == null) {
                    final Node added = new Node(this);
                    added.type = b;
                    added.level = b2;
                    added.score = n;
                    node.next = added;
                    // A node appended at the tail is the last of its row, so it becomes the row's
                    // index entry only when the row had none.
                    if (this.entryIndex[b] == null) {
                        this.entryIndex[b] = added;
                    }
                    return;
                }
                firstEntry = node;
                node = node.next;
                continue;
            }
            final Node inserted = new Node(this);
            inserted.type = b;
            inserted.level = b2;
            inserted.score = n;
            if (firstEntry == null) {
                final Node oldFirst = this.firstEntry;
                this.firstEntry = inserted;
                inserted.next = oldFirst;
            }
            else {
                firstEntry.next = inserted;
                inserted.next = node;
            }
            // An inserted node heads its row when the row was empty or its column is smaller than
            // the current head's.
            if (this.entryIndex[b] == null || this.entryIndex[b].level > b2) {
                this.entryIndex[b] = inserted;
            }
            return;
        }
    }
    
    public final int getCellValue(final int n, final int n2) {
        return this.cells[n][n2] & this.indexMask;
    }
    
    /**
     * An entry on the cell overrides the map cell value.
     */
    public final int getCellOrDefault(final int n, final int n2) {
        int entryValue = this.getEntryValue(n, n2);
        if (entryValue == -1) {
            entryValue = this.getCellValue(n, n2);
        }
        return entryValue;
    }
    
    public final void setCell(final int n, final int n2, final int n3) {
        // Stored as a byte, so only the low 8 bits are kept.
        this.cells[n][n2] = (byte)n3;
        this.markDirty(n, n2);
    }
    
    /**
     * Inverse of the paintTiles mapping, from map cell to buffer slot; a cell outside the visible
     * window also lands on some slot.
     */
    public final void markDirty(final int n, final int n2) {
        if (this.dirty != null) {
            this.dirty[wrapIndex(n - this.startRow + this.bufRowOrigin, this.visibleRows)][wrapIndex(n2 - this.startCol + this.bufColOrigin, this.visibleCols)] = true;
        }
    }
    
    /**
     * Converts a map pixel x to a screen x using the current scroll and buffer origin.
     */
    public final int toScreenX(final int n) {
        return n + this.viewX - (this.startCol - this.bufColOrigin) * this.tileWidth - this.pixelOffsetX;
    }
    
    public final int toScreenY(final int n) {
        return n + this.viewY - (this.startRow - this.bufRowOrigin) * this.tileHeight - this.pixelOffsetY;
    }
    
    public final boolean isInBounds(final int n, final int n2) {
        return n >= 0 && n2 >= 0 && n < this.mapRows && n2 < this.mapCols;
    }
    
    // Wraps n into the range [0, n2)
    public static final int wrapIndex(final int n, final int n2) {
        int i;
        // n2 must be positive.
        for (i = n; i >= n2; i -= n2) {}
        for (; i < 0; i += n2) {}
        return i;
    }
    
    /**
     * Limits n to 0 to n2 - 1; n2 must be at least 1.
     */
    public static final int clamp(final int n, final int n2) {
        int n3 = n;
        if (n < 0) {
            n3 = 0;
        }
        else if (n >= n2) {
            n3 = n2 - 1;
        }
        return n3;
    }
    
    // Moves the ring buffer origin after a scroll and marks the uncovered rows and columns dirty;
    // returns true when the whole buffer has to be redrawn
    private boolean scrollView() {
        boolean reset = false;
        this.prevRowOrigin = this.bufRowOrigin;
        this.prevColOrigin = this.bufColOrigin;
        final int startRow = this.startRow;
        final int startCol = this.startCol;
        // The new start row and column are found with the old origin first.
        this.recomputeView();
        final int rowDelta = this.startRow - startRow;
        final int colDelta = this.startCol - startCol;
        if (rowDelta == 0 && colDelta == 0) {
            return false;
        }
        // A shift smaller than the buffer reuses it, redrawing only the slots that now hold new
        // rows or columns.
        if (Math.abs(rowDelta) < this.visibleRows && Math.abs(colDelta) < this.visibleCols) {
            this.bufRowOrigin = wrapIndex(this.bufRowOrigin + rowDelta, this.visibleRows);
            this.bufColOrigin = wrapIndex(this.bufColOrigin + colDelta, this.visibleCols);
            // With 10 rows and old origin 3, a delta of +2 marks slots 3 and 4, while a delta of
            // -2 marks slots 2 and 1.
            int rowStart = this.prevRowOrigin;
            if (rowDelta < 0) {
                rowStart = wrapIndex(rowStart - 1, this.visibleRows);
            }
            final int rowEnd = wrapIndex(rowStart + rowDelta, this.visibleRows);
            final int rowStep = (rowDelta < 0) ? -1 : 1;
            for (int i = rowStart; i != rowEnd; i = wrapIndex(i + rowStep, this.visibleRows)) {
                for (int j = 0; j < this.visibleCols; ++j) {
                    this.dirty[i][j] = true;
                }
            }
            int colStart = this.prevColOrigin;
            if (colDelta < 0) {
                colStart = wrapIndex(colStart - 1, this.visibleCols);
            }
            final int colEnd = wrapIndex(colStart + colDelta, this.visibleCols);
            final int colStep = (colDelta < 0) ? -1 : 1;
            for (int j = colStart; j != colEnd; j = wrapIndex(j + colStep, this.visibleCols)) {
                for (int i = 0; i < this.visibleRows; ++i) {
                    this.dirty[i][j] = true;
                }
            }
        }
        else {
            // A larger jump resets the origin without touching the dirty flags, so a full repaint
            // is needed afterwards.
            this.bufRowOrigin = 0;
            this.bufColOrigin = 0;
            reset = true;
        }
        // Recomputed so the pixel offsets use the new origin.
        this.recomputeView();
        return reset;
    }
    
    /**
     * Centres the view on target minus offset, clamped to the map: target x 100, offset 0, width
     * 176 and 16-pixel tiles give scrollX 12, startCol 0 and a pixel offset of 12 plus origin
     * times 16.
     */
    private void recomputeView() {
        this.scrollX = this.targetX - this.offsetX - (this.viewWidth >> 1);
        this.scrollY = this.targetY - this.offsetY - (this.viewHeight >> 1);
        this.startRow = this.scrollY / this.tileHeight;
        this.startCol = this.scrollX / this.tileWidth;
        this.pixelOffsetX = this.scrollX - this.startCol * this.tileWidth + this.bufColOrigin * this.tileWidth;
        this.pixelOffsetY = this.scrollY - this.startRow * this.tileHeight + this.bufRowOrigin * this.tileHeight;
        // The clamps run after the division, so truncation toward zero of a negative scroll has no
        // effect.
        if (this.scrollX < 0) {
            this.startCol = 0;
            this.scrollX = 0;
            this.pixelOffsetX = this.bufColOrigin * this.tileWidth;
        }
        else if (this.scrollX >= this.mapPixelWidth - this.viewWidth) {
            this.startCol = this.mapCols - this.visibleCols;
            this.scrollX = this.startCol * this.tileWidth;
            this.pixelOffsetX = this.mapPixelWidth - this.viewWidth - this.startCol * this.tileWidth + this.bufColOrigin * this.tileWidth;
        }
        if (this.scrollY < 0) {
            this.startRow = 0;
            this.scrollY = 0;
            this.pixelOffsetY = this.bufRowOrigin * this.tileHeight;
            return;
        }
        if (this.scrollY >= this.mapPixelHeight - this.viewHeight) {
            this.startRow = this.mapRows - this.visibleRows;
            this.scrollY = this.startRow * this.tileHeight;
            this.pixelOffsetY = this.mapPixelHeight - this.viewHeight - this.startRow * this.tileHeight + this.bufRowOrigin * this.tileHeight;
        }
    }
}
