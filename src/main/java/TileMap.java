/*
 * Keeps a scrolling tile map for a MIDP screen. It loads tile definitions and images, a grid of
 * cell bytes, a collision bit mask, and a linked list of per-cell overlay entries sorted by row
 * and then column. The visible window is drawn into an off-screen buffer that works as a ring.
 * Setup runs loadFrame, then loadMap, then initBuffer. Each frame runs setTarget or smoothScroll,
 * then update, then repaint, then paint. update calls scrollView, which uses recomputeView to
 * rotate the ring origin and flag slots dirty, and paintTiles redraws only flagged slots. Edits to
 * cells, collision bits and entries flag their slot through markDirty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    // Transform codes indexed by a tile's rotation parameter
    public static final int[] rotationTable = new int[] { 0, 5, 3, 6, 2 };
    /**
     * Only the entry-list methods read this flag; cell and collision edits mark slots whenever a
     * buffer exists.
     */
    public boolean dirtyTracking;
    /**
     * Displacement of the view centre from the target, in pixels; smoothScroll moves it and
     * recomputeView subtracts it.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Largest pixel move per axis in one smoothScroll call.
     */
    public int maxStep;
    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * One flag per buffer slot, visibleRows by visibleCols, indexed by slot rather than map cell;
     * null while no buffer exists.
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
    /**
     * Raw bytes indexed [row][col]; getCellValue and drawTile mask them with indexMask to pick a
     * tile definition.
     */
    public byte[][] cells;
    public int mapPixelHeight;
    public int mapPixelWidth;
    public int mapRows;
    public int mapCols;
    /**
     * ANDed with cell and tile values to index the tile tables; stays 255 until loadFrame reads it
     * from the header.
     */
    public int indexMask;
    /**
     * startRow and startCol are the map row and column of the window's top-left tile.
     */
    public int startRow;
    public int startCol;
    /**
     * Buffer x where the view's left edge starts; it includes bufColOrigin * tileWidth, so it can
     * pass slackX and force a wrapped second blit in paint.
     */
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
    /**
     * Spare buffer pixels beyond the view; paint adds a wrapped copy once the pixel offset passes
     * them.
     */
    private int slackX;
    private int slackY;
    /**
     * Buffer slot row holding startRow; slots before it hold the rows that wrapped to the bottom
     * of the window.
     */
    private int bufRowOrigin;
    private int bufColOrigin;
    private int prevRowOrigin;
    private int prevColOrigin;
    public Image[] spareImages;
    public int frameIndex;
    public Node firstEntry;
    /**
     * For each map row, that row's first list node, or null.
     */
    public Node[] entryIndex;
    public byte[] collisionBits;
    /**
     * Bytes per collision row, (mapCols + 8) >> 3; 20 columns give 3.
     */
    public int rowStride;
    
    /**
     * Same as the four-argument constructor, plus the dirtyTracking flag.
     */
    public TileMap(final int viewX, final int viewY, final int viewWidth, final int viewHeight, final boolean tracking, final boolean b, final boolean b2) {
        this(viewX, viewY, viewWidth, viewHeight);
        this.dirtyTracking = tracking;
    }
    
    /**
     * Builds no buffer or data; loadFrame, loadMap and initBuffer must run in that order before
     * painting, since initBuffer needs tile sizes and view clamping needs the map size.
     */
    public TileMap(final int viewX, final int viewY, final int viewWidth, final int viewHeight) {
        this.maxStep = 30;
        this.indexMask = 255;
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }
    
    /**
     * Header layout: frame count, base image count, one extra image count per frame, base tile
     * count, one extra tile count per frame, then tile width, height and indexMask between skipped
     * bytes. Only the extras for frameIndex are added, so frameIndex 0 loads base content only.
     * Example: base images 10, extras 3 and 4, frameIndex 2 gives 14 images. A null baseReader
     * keeps the base images already held, so an earlier load must have filled tileImages.
     */
    public final void loadFrame(byte[] headerData, final byte[] frameData, final int frameIndex, final ResourceReader baseReader, final ResourceReader frameReader) {
        int pos = 0;
        this.frameIndex = frameIndex;
        final byte frameCount = headerData[pos++];
        final int baseImageCount = headerData[pos++] & 255;
        int imageCount = baseImageCount;
        for (int frame = 1; frame <= frameCount; ++frame) {
            final int extraImages = headerData[pos++] & 255;
            if (frame == frameIndex) {
                imageCount += extraImages;
            }
        }
        final int baseTileCount = headerData[pos++] & 255;
        this.animCount = baseTileCount;
        for (int frame = 1; frame <= frameCount; ++frame) {
            final int extraTiles = headerData[pos++] & 255;
            if (frame == frameIndex) {
                this.animCount += extraTiles;
            }
        }
        // Two header bytes are not read here; five more are skipped after indexMask.
        pos += 2;
        this.tileWidth = headerData[pos++] & 255;
        this.tileHeight = headerData[pos++] & 255;
        this.indexMask = headerData[pos++] & 255;
        pos += 5;
        // If the count changes, a new array receives only the base images; frame images are read
        // below when frameReader is given.
        if (baseReader == null) {
            final Image[] oldImages = this.tileImages;
            if (oldImages.length != imageCount) {
                this.tileImages = new Image[imageCount];
                for (int i = 0; i < baseImageCount; ++i) {
                    this.tileImages[i] = oldImages[i];
                }
            }
        }
        else {
            this.tileImages = new Image[imageCount];
        }
        if (baseReader != null) {
            for (int i = 0; i < baseImageCount; ++i) {
                final byte[] imageData = baseReader.readNext();
                this.tileImages[i] = Image.createImage(imageData, 0, imageData.length);
            }
            baseReader.close();
        }
        // Frame images fill slots from baseImageCount upward; memory is collected first to make
        // room for decoding.
        if (frameReader != null && baseImageCount < imageCount) {
            System.gc();
            for (int i = baseImageCount; i < imageCount; ++i) {
                final byte[] imageData = frameReader.readNext();
                this.tileImages[i] = Image.createImage(imageData, 0, imageData.length);
            }
            frameReader.close();
        }
        // Skips one byte before the first tile record; each record is nine bytes: one skipped,
        // type, image index, parameter, aux, four skipped.
        ++pos;
        this.tileType = new byte[this.animCount];
        this.tileAux = new byte[this.animCount];
        this.tileParam = new byte[this.animCount];
        this.tileImageIndex = new short[this.animCount];
        for (int tile = 0; tile < this.animCount; ++tile) {
            // Tiles added by the frame continue in the second data block
            if (tile == baseTileCount) {
                headerData = frameData;
                pos = 0;
            }
            ++pos;
            this.tileType[tile] = headerData[pos++];
            this.tileImageIndex[tile] = (short)(headerData[pos++] & 255);
            this.tileParam[tile] = headerData[pos++];
            this.tileAux[tile] = headerData[pos++];
            pos += 4;
        }
    }
    
    /**
     * Bytes 0 and 1 are skipped; bytes 2 and 3 give rows and columns as signed bytes, then cells
     * follow row by row. Pixel sizes use tileWidth and tileHeight, so loadFrame must run first;
     * collision bits start cleared and the entry list empty.
     */
    public final void loadMap(final byte[] data) {
        int pos = 2;
        this.mapRows = data[pos++];
        this.mapCols = data[pos++];
        this.mapPixelWidth = this.mapCols * this.tileWidth;
        this.mapPixelHeight = this.mapRows * this.tileHeight;
        this.cells = new byte[this.mapRows][this.mapCols];
        for (int i = 0; i < this.mapRows; ++i) {
            for (int j = 0; j < this.mapCols; ++j) {
                this.cells[i][j] = data[pos++];
            }
        }
        this.rowStride = this.mapCols + 8 >> 3;
        this.collisionBits = new byte[this.rowStride * this.mapRows];
        this.entryIndex = new Node[this.mapRows];
        this.firstEntry = null;
    }
    
    /**
     * The buffer is the view rounded up to whole tiles plus one tile: viewWidth 176 and tileWidth
     * 16 give 175 / 16 + 2 = 12 columns, 192 pixels, slackX 16.
     */
    public final void initBuffer() {
        this.visibleCols = (this.viewWidth - 1) / this.tileWidth + 2;
        this.visibleRows = (this.viewHeight - 1) / this.tileHeight + 2;
        this.bufWidth = this.visibleCols * this.tileWidth;
        this.bufHeight = this.visibleRows * this.tileHeight;
        this.slackX = this.bufWidth - this.viewWidth;
        this.slackY = this.bufHeight - this.viewHeight;
        // An existing buffer is reused as is; only releaseBuffer makes the next call allocate
        // again.
        if (this.buffer == null) {
            System.gc();
            this.buffer = Image.createImage(this.bufWidth, this.bufHeight);
        }
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufRowOrigin = 0;
        this.bufColOrigin = 0;
        // recomputeView clamps with visibleRows and visibleCols, so it runs after they are set and
        // after the ring origins reset to 0.
        this.recomputeView();
        // Every slot starts dirty so the first repaint fills the whole buffer.
        this.dirty = new boolean[this.visibleRows][this.visibleCols];
        for (int i = 0; i < this.visibleRows; ++i) {
            for (int j = 0; j < this.visibleCols; ++j) {
                this.dirty[i][j] = true;
            }
        }
    }
    
    /**
     * Afterwards markDirty and fillBits skip marking and paint draws nothing; initBuffer must run
     * again before paintTiles.
     */
    public final void releaseBuffer() {
        this.bufferGraphics = null;
        this.buffer = null;
        this.dirty = null;
        System.gc();
    }
    
    /**
     * Also drops cells and tile tables; collision bits and entries are kept.
     */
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
     * Clamps to the map's pixel range: x -5 becomes 0, and x 700 on a 640-pixel-wide map becomes
     * 639.
     */
    public final void setTarget(final int x, final int y) {
        this.targetX = clamp(x, this.mapPixelWidth);
        this.targetY = clamp(y, this.mapPixelHeight);
    }
    
    /**
     * Each call moves an offset toward its goal by at most maxStep and stops within one pixel:
     * from 0 toward 100 it goes 30, 60, 90, 100; a remaining distance of exactly 1 is left.
     */
    public final void smoothScroll(final int goalX, final int goalY) {
        final int deltaX = goalX - this.offsetX;
        final int distX = (deltaX < 0) ? (-deltaX) : deltaX;
        if (distX > 1) {
            final int stepX = (this.maxStep < distX) ? this.maxStep : distX;
            // deltaX differs from distX only when it is negative, so the step is subtracted.
            this.offsetX += ((deltaX != distX) ? (-stepX) : stepX);
        }
        final int deltaY = goalY - this.offsetY;
        final int distY = (deltaY < 0) ? (-deltaY) : deltaY;
        if (distY > 1) {
            final int stepY = (this.maxStep < distY) ? this.maxStep : distY;
            this.offsetY += ((deltaY != distY) ? (-stepY) : stepY);
        }
    }
    
    /**
     * True when scrollView had to reset the buffer or when redrawAll is set; in both cases the dirty
     * flags no longer cover everything to redraw.
     */
    public final boolean update(final boolean redrawAll) {
        // scrollView comes first so the view and dirty flags update even when redrawAll is true;
        // swapping operands would let short-circuiting skip it.
        return this.scrollView() || redrawAll;
    }
    
    /**
     * Only redraws the buffer; paint then copies it to the screen.
     */
    public final void repaint(final boolean redrawAll) {
        this.paintTiles(redrawAll);
    }
    
    /**
     * Slot i holds map row startRow + i - bufRowOrigin, raised by visibleRows when that falls
     * before startRow: with 12 rows, origin 3 and startRow 10, slot 3 holds row 10 and slot 0
     * holds row 19. Rows and columns also wrap around the map. Flags are cleared only on a partial
     * redraw.
     */
    public final void paintTiles(final boolean redrawAll) {
        for (int i = this.visibleRows - 1; i >= 0; --i) {
            for (int j = this.visibleCols - 1; j >= 0; --j) {
                if (redrawAll || this.dirty[i][j]) {
                    int row = this.startRow + i - this.bufRowOrigin;
                    if (row < this.startRow) {
                        row += this.visibleRows;
                    }
                    final int mapRow = wrapIndex(row, this.mapRows);
                    int col = this.startCol + j - this.bufColOrigin;
                    if (col < this.startCol) {
                        col += this.visibleCols;
                    }
                    final int mapCol = wrapIndex(col, this.mapCols);
                    // Rotation 0 lets each tile's own parameter apply; a set collision bit blacks
                    // the cell out.
                    this.drawCell(this.cells[mapRow][mapCol], j * this.tileWidth, i * this.tileHeight, 0, this.getEntryValue(mapRow, mapCol), (this.collisionBits != null) && this.isBitSet(mapRow, mapCol));
                    if (!redrawAll) {
                        this.dirty[i][j] = false;
                    }
                }
            }
        }
    }
    
    /**
     * The clip is set before the buffer check, so it stays set even when nothing is drawn. The
     * buffer is a ring: with bufWidth 192, viewWidth 176 and pixelOffsetX 50, the first copy fills
     * view pixels 0 to 141 and a copy 192 pixels to its right fills the rest. The same wrap
     * happens vertically, so up to four blits are needed.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        if (this.buffer == null) {
            return;
        }
        graphics.drawImage(this.buffer, this.viewX - this.pixelOffsetX, this.viewY - this.pixelOffsetY, 20);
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
     * entryTile is an entry's tile drawn over the cell tile; -1 means none.
     */
    private void drawCell(final int tile, final int x, final int y, final int rotation, final int entryTile, final boolean blocked) {
        this.drawTile(tile, x, y, rotation, blocked);
        // A blocked cell shows only the black fill; its entry tile is hidden.
        if (!blocked && entryTile != -1) {
            this.drawTile(entryTile, x, y, rotation, false);
        }
    }
    
    /**
     * Type 0 draws nothing, and types 1, 5 and 6 draw the image at tileImageIndex; other non-zero
     * types draw nothing. When blocked, the cell is filled black whatever its type.
     */
    private void drawTile(final int tile, final int x, final int y, final int rotation, final boolean blocked) {
        final int index = tile & this.indexMask;
        final int type = this.tileType[index];
        if (type != 0 && !blocked) {
            switch (type) {
                case 1:
                case 5:
                case 6: {
                    // A non-zero rotation overrides the tile's parameter; 0 draws the image
                    // untransformed, other values go through rotationTable.
                    final int param = (rotation == 0) ? this.tileParam[index] : rotation;
                    // param must lie in 0 to 4 to index rotationTable.
                    final int transform = (param == 0) ? param : TileMap.rotationTable[param];
                    if (transform == 0) {
                        this.bufferGraphics.drawImage(this.tileImages[this.tileImageIndex[index]], x, y, 20);
                        break;
                    }
                    // A non-zero transform is drawn through GameCanvas.drawRegion with that code.
                    GameCanvas.drawRegion(this.bufferGraphics, this.tileImages[this.tileImageIndex[index]], x, y, 20, transform);
                    break;
                }
            }
        }
        else if (blocked) {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
        }
    }
    
    /**
     * The area ends at the map edge, but the start is not checked, so col and row must not be
     * negative.
     */
    public final void clearBits(final int col, final int row, final int width, final int height) {
        this.fillBits(col, row, width, height, false);
    }
    
    /**
     * Bits are stored most significant first: column 10 is in byte 1 of its row at shift 7 - 2 =
     * 5, mask 0x20. Each touched cell also flags its buffer slot when a buffer exists.
     */
    private void fillBits(int firstCol, int firstRow, final int width, final int height, final boolean set) {
        final int endCol = (firstCol + width > this.mapCols) ? this.mapCols : firstCol + width;
        final int endRow = (firstRow + height > this.mapRows) ? this.mapRows : firstRow + height;
        for (int i = firstRow; i < endRow; ++i) {
            for (int j = firstCol; j < endCol; ++j) {
                final int rowOffset = i * this.rowStride;
                final int colOffset = j >> 3;
                final int shift = 7 - (j - (colOffset << 3));
                final int bits = this.collisionBits[rowOffset + colOffset] & 0xFF;
                int newBits;
                if (set) {
                    newBits = (bits | 1 << shift);
                }
                else {
                    newBits = (bits & ~(1 << shift));
                }
                if (this.dirty != null) {
                    this.markDirty(i, j);
                }
                this.collisionBits[rowOffset + colOffset] = (byte)(newBits & 0xFF);
            }
        }
    }
    
    /**
     * Same bit layout as fillBits; an offset past the array end logs to stderr and returns false,
     * while negative values are not checked.
     */
    public final boolean isBitSet(final int row, final int col) {
        final int rowOffset = row * this.rowStride;
        final int colOffset = col >> 3;
        final int shift = 7 - (col - (colOffset << 3));
        if (rowOffset + colOffset >= this.collisionBits.length) {
            System.err.println("rowOffset + colOffset >= mBitMaskMap.length. This is unexpected.");
        }
        else {
            final int bits = this.collisionBits[rowOffset + colOffset] & 0xFF;
            if ((bits & 1 << shift) >> shift == 1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The three arrays (row, column and tile per entry) are parallel, must be non-empty and grouped
     * by row; each row's index entry points at its first node.
     */
    public final void loadEntries(final byte[] rows, final byte[] cols, final short[] tiles) {
        // Replaces any earlier list and index. Nodes keep array order, and later inserts and
        // removals assume rows ascending and columns ascending within a row.
        this.entryIndex = new Node[this.mapRows];
        final Node first = new Node(this);
        this.firstEntry = first;
        Node last = first;
        first.row = rows[0];
        last.col = cols[0];
        last.tile = tiles[0];
        this.entryIndex[last.row] = last;
        if (this.dirtyTracking) {
            this.markDirty(first.row, first.col);
        }
        byte row = rows[0];
        for (int i = 1; i < rows.length; ++i) {
            final Node node = new Node(this);
            node.row = rows[i];
            node.col = cols[i];
            node.tile = tiles[i];
            last.next = node;
            last = node;
            // The first node of each row starts that row's index entry
            if (row != node.row) {
                this.entryIndex[node.row] = node;
                row = node.row;
            }
            if (this.dirtyTracking) {
                this.markDirty(node.row, node.col);
            }
        }
    }
    
    /**
     * An empty list starts with this node; otherwise insertEntry places it in order or replaces
     * the tile of an existing entry at the same cell. entryIndex must already be sized by loadMap.
     */
    public final void addEntry(final byte row, final byte col, final short tile) {
        if (this.firstEntry == null) {
            final Node node = new Node(this);
            node.row = row;
            node.col = col;
            node.tile = tile;
            this.firstEntry = node;
            this.entryIndex[row] = node;
        }
        else {
            this.insertEntry(row, col, tile, null, this.firstEntry);
        }
        if (this.dirtyTracking) {
            this.markDirty(row, col);
        }
    }
    
    /**
     * Walks the sorted list and gives up once past the row, or within the row at the first larger
     * column. A hit unlinks the node and moves the row's index to the next node of the same row,
     * or to null. Returns true only when a node was removed.
     */
    public final boolean removeEntry(final int row, final int col) {
        Node node = this.firstEntry;
        Node previousNode = null;
        for (; node != null && node.row <= row; node = node.next) {
            if (node.row == row) {
                if (node.col > col) {
                    return false;
                }
                if (node.col == col) {
                    if (previousNode == null) {
                        this.firstEntry = node.next;
                    }
                    else {
                        previousNode.next = node.next;
                    }
                    if (this.entryIndex[node.row] == node) {
                        if (node.next != null && node.next.row == node.row) {
                            this.entryIndex[node.row] = node.next;
                        }
                        else {
                            this.entryIndex[node.row] = null;
                        }
                    }
                    if (this.dirtyTracking) {
                        this.markDirty(row, col);
                    }
                    return true;
                }
            }
            previousNode = node;
        }
        return false;
    }
    
    /**
     * Returns the entry's tile for a cell, or -1 when it has none; row must be within the map.
     */
    public final int getEntryValue(final int row, final int col) {
        if (this.entryIndex[row] == null) {
            return -1;
        }
        // Walks from the row's first node until the list leaves that row, relying on rows being
        // grouped.
        for (Node node = this.entryIndex[row]; node != null && node.row == row; node = node.next) {
            if (node.col == col) {
                return node.tile;
            }
        }
        return -1;
    }
    
    // Inserts or updates an entry, keeping the list sorted by row, then column
    private void insertEntry(final byte row, final byte col, final short tile, Node previous, Node node) {
        // Example: with list (2,5),(3,1), inserting (3,0) passes (2,5), then stops at (3,1)
        // because column 0 is smaller, and links in between.
        while (true) {
            if (row == node.row && col == node.col) {
                node.tile = tile;
                return;
            }
            // Equal cells returned above, so this means the new cell sorts after node: walk on, or
            // append at the tail.
            if (row >= node.row && (row != node.row || col >= node.col)) {
                if (node.next == null) {
                    final Node added = new Node(this);
                    added.row = row;
                    added.col = col;
                    added.tile = tile;
                    node.next = added;
                    // The appended node is last, so any node already in this row precedes it; the
                    // index changes only if the row had none.
                    if (this.entryIndex[row] == null) {
                        this.entryIndex[row] = added;
                    }
                    return;
                }
                previous = node;
                node = node.next;
                continue;
            }
            // The new cell sorts before node: link it after previous, or at the head when previous
            // is null.
            final Node inserted = new Node(this);
            inserted.row = row;
            inserted.col = col;
            inserted.tile = tile;
            if (previous == null) {
                final Node oldFirst = this.firstEntry;
                this.firstEntry = inserted;
                inserted.next = oldFirst;
            }
            else {
                previous.next = inserted;
                inserted.next = node;
            }
            // In the example, entryIndex[3] pointed at (3,1); its column 1 exceeds 0, so the new
            // node becomes the row's first.
            if (this.entryIndex[row] == null || this.entryIndex[row].col > col) {
                this.entryIndex[row] = inserted;
            }
            return;
        }
    }
    
    /**
     * Masks the raw byte; entries are ignored.
     */
    public final int getCellValue(final int row, final int col) {
        return this.cells[row][col] & this.indexMask;
    }
    
    /**
     * An entry's tile, not masked, takes precedence over the cell value.
     */
    public final int getCellOrDefault(final int row, final int col) {
        int entryValue = this.getEntryValue(row, col);
        if (entryValue == -1) {
            entryValue = this.getCellValue(row, col);
        }
        return entryValue;
    }
    
    /**
     * Keeps only the low 8 bits, so 300 is stored as 44.
     */
    public final void setCell(final int row, final int col, final int value) {
        this.cells[row][col] = (byte)value;
        this.markDirty(row, col);
    }
    
    /**
     * Inverse of the mapping in paintTiles: with 12 rows, origin 3 and startRow 10, map row 19
     * goes to slot wrap(19 - 10 + 3) = 0. Cells outside the window still flag the slot they wrap
     * to.
     */
    public final void markDirty(final int row, final int col) {
        if (this.dirty != null) {
            this.dirty[wrapIndex(row - this.startRow + this.bufRowOrigin, this.visibleRows)][wrapIndex(col - this.startCol + this.bufColOrigin, this.visibleCols)] = true;
        }
    }
    
    /**
     * Buffer x 0 shows map x (startCol - bufColOrigin) * tileWidth: with tileWidth 16, startCol
     * 10, origin 0, pixelOffsetX 5 and viewX 0, map x 165 lands on screen x 0.
     */
    public final int toScreenX(final int x) {
        return x + this.viewX - (this.startCol - this.bufColOrigin) * this.tileWidth - this.pixelOffsetX;
    }
    
    /**
     * Same conversion vertically, using rows and tileHeight.
     */
    public final int toScreenY(final int y) {
        return y + this.viewY - (this.startRow - this.bufRowOrigin) * this.tileHeight - this.pixelOffsetY;
    }
    
    public final boolean isInBounds(final int row, final int col) {
        return row >= 0 && col >= 0 && row < this.mapRows && col < this.mapCols;
    }
    
    // Wraps value into the range [0, size)
    public static final int wrapIndex(final int value, final int size) {
        // Steps by size, so run time grows with distance: -1 with size 12 gives 11, and 25 gives
        // 1.
        int i;
        // size must be positive.
        for (i = value; i >= size; i -= size) {}
        for (; i < 0; i += size) {}
        return i;
    }
    
    /**
     * Limits value to 0 to size - 1; size must be at least 1.
     */
    public static final int clamp(final int value, final int size) {
        int result = value;
        if (value < 0) {
            result = 0;
        }
        else if (value >= size) {
            result = size - 1;
        }
        return result;
    }
    
    // Moves the ring buffer origin after a scroll and marks the uncovered rows and columns dirty;
    // returns true when the whole buffer has to be redrawn
    private boolean scrollView() {
        boolean reset = false;
        this.prevRowOrigin = this.bufRowOrigin;
        this.prevColOrigin = this.bufColOrigin;
        final int prevStartRow = this.startRow;
        final int prevStartCol = this.startCol;
        // The first recompute uses the old origins only to find the new start tile; if no tile
        // boundary was crossed, the pixel offsets it set are already current.
        this.recomputeView();
        final int rowDelta = this.startRow - prevStartRow;
        final int colDelta = this.startCol - prevStartCol;
        if (rowDelta == 0 && colDelta == 0) {
            return false;
        }
        // A shift smaller than the window rotates the origins, so surviving slots keep their
        // pixels.
        if (Math.abs(rowDelta) < this.visibleRows && Math.abs(colDelta) < this.visibleCols) {
            this.bufRowOrigin = wrapIndex(this.bufRowOrigin + rowDelta, this.visibleRows);
            this.bufColOrigin = wrapIndex(this.bufColOrigin + colDelta, this.visibleCols);
            // Example with 12 rows and origin 3: rowDelta +2 makes origin 5 and flags slots 3 and
            // 4, which now map to startRow + 10 and + 11. rowDelta -2 starts at slot 2 and steps
            // down, flagging 2 and 1, which become the new top rows under origin 1.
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
            this.bufRowOrigin = 0;
            this.bufColOrigin = 0;
            reset = true;
        }
        // Recomputes the pixel offsets, since they include the origins just changed.
        this.recomputeView();
        return reset;
    }
    
    /**
     * Derives the scroll position, top-left tile and buffer source offsets from the target,
     * offsets and ring origins; dirty flags are untouched.
     */
    private void recomputeView() {
        // The target sits at the view centre less the offsets: targetX 300, offsetX 0 and
        // viewWidth 176 give scrollX 212, startCol 13 with 16-pixel tiles, and pixelOffsetX 4 plus
        // origin * 16.
        this.scrollX = this.targetX - this.offsetX - (this.viewWidth >> 1);
        this.scrollY = this.targetY - this.offsetY - (this.viewHeight >> 1);
        this.startRow = this.scrollY / this.tileHeight;
        this.startCol = this.scrollX / this.tileWidth;
        this.pixelOffsetX = this.scrollX - this.startCol * this.tileWidth + this.bufColOrigin * this.tileWidth;
        this.pixelOffsetY = this.scrollY - this.startRow * this.tileHeight + this.bufRowOrigin * this.tileHeight;
        // The left clamp is tested first and the right one only in else, so a map narrower than
        // the view pins to column 0.
        if (this.scrollX < 0) {
            this.startCol = 0;
            this.scrollX = 0;
            this.pixelOffsetX = this.bufColOrigin * this.tileWidth;
        }
        else if (this.scrollX >= this.mapPixelWidth - this.viewWidth) {
            // Example: 40 columns of 16 pixels, view 176 and 12 visible columns give startCol 28,
            // scrollX 448 and pixelOffsetX 640 - 176 - 448 = 16 plus the origin term, so the map's
            // last pixels meet the view's right edge.
            this.startCol = this.mapCols - this.visibleCols;
            this.scrollX = this.startCol * this.tileWidth;
            this.pixelOffsetX = this.mapPixelWidth - this.viewWidth - this.startCol * this.tileWidth + this.bufColOrigin * this.tileWidth;
        }
        // The return skips the bottom clamp, so the top clamp wins when the map is shorter than
        // the view.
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
