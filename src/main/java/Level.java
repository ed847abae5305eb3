/**
 * Holds one level's runtime state and fills it from packed byte arrays, each decoded with a
 * running offset that advances one field at a time. The static loadLevel builds or refreshes the
 * shared tile map in GameScreen.camera, and the instance loaders decode objects, sprites, groups,
 * keys and shapes into the public arrays, where the init flag chooses between allocating new
 * objects and overwriting existing ones in place. updateTiles, drawShape and updateObjectStates
 * then write object state back into that map. A selection mode shares selector, activeIndex,
 * selectedIndex and the players array across its methods, and releaseData drops the loaded arrays.
 */
public final class Level{

    public short spriteCount;                            //<-- the sprite counter

    /**
     * Sized spriteCount+4 by loadSprites, which fills the first spriteCount slots and leaves the
     * last four null.
     */
    public Actor[] sprites;
    /**
     * Always two players; loadSprites creates them only when init is true, so later loads keep the
     * same instances.
     */
    public Player[] players=new Player[2];
    
    public short objectCount;
    public Piece[] objects;                              //<-- object stack
    public short groupCount;
    public Lane[] groups;                                //<-- group stack
    /**
     * Bit 256 marks a shape as drawn and is preset only for shape 0; the low byte comes from the
     * shape data, so bit 256 is never loaded from it.
     */
    public short[] flags;                                //<-- shape flags
    /**
     * One packed rectangle per entry, with x1, y1, x2 and y2 from the top byte down; drawShape
     * unpacks them.
     */
    public int[][] rects;                                //<-- shape rectangles
    public LinkChain[] chains;                           //<-- completion rules
    /**
     * Parallel to values: both arrays must already be allocated, because loadKeys reads
     * keys.length records.
     */
    public int[] keys;
    public byte[] values;                                //<-- value of each key
    public short number;
    public byte cursorX;
    public byte cursorY;
    public boolean bonus;
    public byte jumpMargin=3;
    public byte cellState;
    
    /**
     * Index of the first trigger object (cell types 12, 13 or 14), or -1 while none has been seen.
     */
    public int firstActive=-1;
    /**
     * Last index of the unbroken run of triggers that starts at firstActive.
     */
    public int lastActive=-1;
    public byte exitX;
    public byte exitY;
    public Actor selector;
    public byte selectedIndex=0;
    public byte startX;
    public byte startY;
    public byte rideEnd;
    /**
     * minCol and maxCol bound the column range that updateTiles and updateObjectStates treat as
     * the current selection.
     */
    public byte minCol;
    public byte maxCol;

    //index of the player held while selecting
    public byte activeIndex=-1;
    public byte rideState;
    public byte rideStep;
    public byte rideTick;
    public byte[][] route;
    public byte[] savableKeys;

    /**
     * Each object takes four bytes, x, y, flags and kind, so object i starts at offset 4*i. With
     * init false the existing Piece instances are rewritten, so objects must already hold
     * objectCount entries.
     */
    public final void loadObjects(byte[] data, boolean init){
        int p=0;
        if(init) objects = new Piece[objectCount];
        Piece obj;
        byte ot;
        boolean isTrigger;
        for(int i=0; i<objectCount; i++){
            if(init){
                obj=objects[i]=new Piece();
            }
            else{
                obj=objects[i];
            }
            obj.id = (byte)(i);
            obj.x = data[p++];
            obj.y = data[p++];
            obj.flags = data[p++];
            obj.kind = data[p++];
            obj.moved=false;
            
            
            // The kind byte is masked so kinds of 128 and above index cellTypes as 128..255 rather
            // than as negative numbers.
            ot = GameScreen.cellTypes[obj.kind&0xFF];
            isTrigger = ot==14 || ot==13 || ot==12;
                    
                    
            // Setting 0x40 here makes updateObjectStates leave the map entries of type-22 objects
            // alone.
            if(ot==22)
                obj.flags |= 0x40;
            if(isTrigger && !init) obj.moved=false;
            
            //remember the first trigger and the last one of the following run
            if(isTrigger && firstActive==-1)
                firstActive=i;
            
            // Example: triggers at indices 2, 3 and 4 and a non-trigger at 5 give firstActive=2
            // and lastActive=4. Later triggers do not change either value.
            if(!isTrigger && firstActive!=-1 && lastActive==-1)
                lastActive=i-1;

        }
        // If the trigger run reaches the end, or there is no trigger at all, lastActive falls back
        // to the last object, and firstActive may stay -1.
        if(lastActive==-1) lastActive=objectCount-1;
    }
    
    
    
    //<editor-fold defaultstate="collapsed" desc="loadSprites()-loads sprite data">
    public final void loadSprites(byte[] data, byte random, boolean init){
        // Each sprite takes four bytes: tileX, tileY, direction and aiMode. Both current and next
        // tiles start at the loaded cell, so the sprite begins at rest.
        int p=0;
        if(init){
            players[0]=new Player(0, 0);
            players[1]=new Player(1, 1);
            sprites = new Actor[spriteCount+4];
        }
        Actor spr;
        for(int i=0; i<spriteCount; i++){
            if(init){
                sprites[i]=spr=new Actor();
            }
            else{
                spr=sprites[i];
            }
            spr.tileX = spr.nextTileX = data[p++];
            spr.tileY = spr.nextTileY = data[p++];
            spr.direction = data[p++];
            
            //swap directions 3 and 1
            if(spr.direction==3) spr.direction=1;
            else if(spr.direction==1) spr.direction=3;
            
            spr.aiMode = data[p++];
            // A random value of 4 maps to kind 2, the same as a random value of 0; any other value
            // r gives kind 2+r, so r=1 gives kind 3.
            if(random==4) spr.kind=2;
            else spr.kind=(byte)(2+random);
            spr.setState(0);
            
            //if updating the sprites
            if(!init) spr.dead=false;
        }
        
        // Clears the four spare slots past the loaded sprites, so an update load also drops
        // anything stored there earlier.
        for(int i=0; i<4; i++){
            sprites[spriteCount+i]=null;
        }
    }
    //</editor-fold>
    
    
    //loads all groups and their data
    public final void loadGroups(byte[] data){
        // Always allocates fresh groups, so unlike the other loaders there is no in-place update
        // path.
        groups = new Lane[groupCount];
        int p=0;
        //iterate groups
        for(int i=0; i<groupCount; i++){
            groups[i]=new Lane();
            groups[i].group =(byte)i;
            groups[i].start = data[p++];
            groups[i].value = data[p++];
            groups[i].fixed = data[p++];
            groups[i].row = data[p++];
            groups[i].col = data[p++];
            groups[i].nameIndex = data[p++];
            groups[i].locked = data[p++]!=0;
            // A slot takes key, base and cycle, then requirement and action counts each followed
            // by that many pairs; 2 requirements and 1 action take 3+1+4+1+2 = 11 bytes.
            groups[i].count = data[p++];
            groups[i].slots = new TileDef[groups[i].count];
            
            //iterate slots of the current group
            for(int j=0; j<groups[i].count; j++){
                groups[i].slots[j] = new TileDef();
                groups[i].slots[j].key = data[p++];
                groups[i].slots[j].base = data[p++];
                groups[i].slots[j].cycle = data[p++];
                groups[i].slots[j].met = 0;
                //requirements: type, argument
                groups[i].slots[j].needed = data[p++];
                groups[i].slots[j].needTypes = new byte[groups[i].slots[j].needed];
                groups[i].slots[j].needArgs = new byte[groups[i].slots[j].needed];
                for(int k=0; k<groups[i].slots[j].needed; k++){
                    groups[i].slots[j].needTypes[k]= data[p++];
                    groups[i].slots[j].needArgs[k]= data[p++];
                }
                
                //actions: code, argument
                groups[i].slots[j].actionCount = data[p++];
                groups[i].slots[j].actions = new byte[groups[i].slots[j].actionCount];
                groups[i].slots[j].actionArgs = new byte[groups[i].slots[j].actionCount];
                for(int k=0; k<groups[i].slots[j].actionCount; k++){
                    groups[i].slots[j].actions[k]= data[p++];
                    groups[i].slots[j].actionArgs[k]= data[p++];
                }
            }
        }
    }
    
    //load a stack of keys
    public final void loadKeys(byte[] data){
        // Each key takes five bytes, four for the packed int and one for its value.
        int p=0;
        byte in0, in1, in2,in3;
        for(int i=0; i<keys.length; i++){
            in0=data[p++];
            in1=data[p++];
            in2=data[p++];
            in3=data[p++];
            //convert byte to int
            this.keys[i]= in2<<24 | (in3&0xFF)<<16 | (in0&0xFF)<<8 | (in1&0xFF);
            this.values[i]=data[p++];
        }
    }
    
    /**
     * Per shape the layout is a flag byte, a rectangle count, then four big-endian bytes per
     * rectangle. flags and rects must be allocated by the caller with the shape count.
     */
    public final void loadShapes(byte[] data){
        int p=0;
        for(int i=0; i<flags.length; i++){
            //first shape
            if(i==0) flags[0] = 256;
            else flags[i] = 0;

            flags[i] |= data[p++]&0xFF;
            rects[i]=new int[data[p++]];

            // Filling from the last index down stores the first rectangle read at the highest
            // index; drawShape also walks downward, so it visits them in data order.
            for(int j=rects[i].length-1; j>=0; j--){
                rects[i][j]=
                        data[p++]<<24 |
                        (data[p++]&0xFF)<<16 |
                        (data[p++]&0xFF)<<8 |
                        (data[p++]&0xFF);

            }
            if(i==0){
                // Each chain holds state, linkIndex and tag, then a sprite list and a piece list
                // each preceded by its length, then pendingIndex.
                chains = new LinkChain[data[p++]];
                for(int j=0; j<chains.length; j++){
                    chains[j] = new LinkChain();
                    chains[j].state = data[p++];
                    chains[j].linkIndex = data[p++];
                    chains[j].tag = data[p++];
                    chains[j].sprites = new byte[data[p++]];                    
                    for(int k=0; k<chains[j].sprites.length; k++){
                        chains[j].sprites[k]=data[p++];
                    }
                    chains[j].pieces = new byte[data[p++]];
                    for(int k=0; k<chains[j].pieces.length; k++){
                        chains[j].pieces[k]=data[p++];
                    }
                    
                    chains[j].pendingIndex = data[p++];
                }
            }
            else p++;   //<<-- chains
        }
    }
    
    //<editor-fold defaultstate="collapsed" desc="static loadLevel(...)-loads the complete map">
    public static final void loadLevel(byte[] data, 
            //init?
            boolean init, 
            boolean setTiles2, 
            //update tiles
            boolean updateTiles
            )
    {
        //</editor-fold>
        
            
        //create tile map
        if(init){
            // Builds a new map even when a camera already exists, reusing its tile and spare
            // images so that only the frame images that changed need to be read.
            TileMap tm= new TileMap(0, 0, 176, 220, true, false, false);
            boolean loadTd = true;
            boolean loadTi = true;
            // The first data byte selects the frame image set. Zero or a negative value means no
            // frame record is read.
            byte ti = data[0];
            
            if(GameScreen.camera!=null){
                tm.tileImages=GameScreen.camera.tileImages;
                tm.spareImages=GameScreen.camera.spareImages;
                loadTd=false;
                
                //reload ti if not the same index
                loadTi = ti>0 && ti!=GameScreen.camera.frameIndex;
            }
            
            //read td data
            byte[] td=null;
            byte[] record=null;
            ResourceReader rr = new ResourceReader("/res/td");
            td=rr.readNext();
            if(ti>0) record = rr.readRecord(ti);
            rr.close();

            //read ti data
            ResourceReader rr2 = null;
            ResourceReader rr3 = null;
            if(loadTd) rr2 = new ResourceReader("/res/ti0");
            if(loadTi) rr3 = new ResourceReader("/res/ti"+ti);
            
            // The new map becomes GameScreen.camera before loadFrame, so code that reaches the
            // camera during loading sees the new map.
            GameScreen.camera=tm;
            GameScreen.camera.loadFrame(td, record, ti, rr2, rr3);
            
            // Each reader is closed under the same flag that opened it, so a null reader is never
            // closed.
            if(loadTd) rr2.close();
            if(loadTi) rr3.close();

            GameScreen.camera.loadMap(data);

        }else{
            // Without init, only the cells are rewritten: the tile bytes start at offset 4, row by
            // row, and mapRows*mapCols bytes are consumed.
            int p=4;
            int map_rows=GameScreen.camera.mapRows;
            int map_cols=GameScreen.camera.mapCols;
            for(int y=0; y<map_rows; y++){
                for(int x=0; x<map_cols; x++){
                    byte tile=data[p++];
                    GameScreen.camera.setCell(y, x, tile);
                }
            }
        }
        if(updateTiles) updateTiles();
        
        //update camera and draw
        GameScreen.camera.update(true);
        GameScreen.camera.repaint(true);
        
    }
    
    //<editor-fold defaultstate="collapsed" desc="updateTiles()-refreshes visible tiles">
    public final static void updateTiles(){
        //for each trigger
        for(int i=0; i<GameScreen.level.objectCount; i++){
            Piece obj=GameScreen.level.objects[i];
            // An x of -1 marks an object with no map position, so it is skipped.
            if(obj.x==-1) continue;
            
            boolean isCurrent;
            int tileId;
            byte tat=GameScreen.cellTypes[obj.kind];
            
            
            // Trigger objects that have not moved have their cell cleared.
            if(tat==14 || tat==13 || tat==12){
                if(!obj.moved)
                    obj.clearCell();
            }
            
            else if(tat==19 ||
                    tat==20 ||
                    tat==9 ||
                    tat==17){
                
                if(!obj.moved){
                    
                    //objects inside the selection columns keep their cell
                    byte mincol=GameScreen.level.minCol;
                    byte maxcol=GameScreen.level.maxCol;
                    isCurrent = (obj.x>=mincol && obj.x<=maxcol);
                    
                    // Objects inside [minCol, maxCol] keep their cell; the others get a map entry
                    // of their own kind.
                    if(!isCurrent)
                        GameScreen.camera.addEntry(obj.x, obj.y, (short)obj.kind);
                }
            }
            else if(tat==2 ||
                    tat==3 ||
                    tat==4
                ){

                // A moved object of type 2, 3 or 4 advances its cell to the next tile id, so a
                // cell value of 5 becomes 6.
                if(obj.moved){
                    tileId=GameScreen.camera.getCellValue(obj.x, obj.y);
                    GameScreen.camera.setCell(obj.x, obj.y, 1+tileId);
                }
            }
        }
        
    }
    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc="resetCursors()-sets player placement">
    public final void resetCursors(){
        // Both indices are captured before modes 0, 2 and 4 reset currentPlayer, so the counter
        // reset at the end still covers both players.
        int playerIndex = GameScreen.currentPlayer;
        int otherIndex = (playerIndex+1)%2;
        if(GameScreen.mode==0 || GameScreen.mode==2 || GameScreen.mode==4){
            GameScreen.currentPlayer=0;
            // Both players share the cursor column, with player 0 one cell above the cursor and
            // player 1 one cell below.
            players[0].nextTileX = players[0].tileX = cursorX;
            players[0].nextTileY = players[0].tileY = (byte)(cursorY-1);
            players[1].nextTileX = players[1].tileX = cursorX;
            players[1].nextTileY = players[1].tileY = (byte)(cursorY+1);
            GameScreen.savedRow=players[GameScreen.currentPlayer].nextTileX;
            GameScreen.savedCol=players[GameScreen.currentPlayer].nextTileY;
        }
        else if(GameScreen.mode==1){
            // In modes 1 and 3 only the current player is placed at the cursor and the other is
            // marked dead.
            players[playerIndex].nextTileX = players[playerIndex].tileX = cursorX;
            players[playerIndex].nextTileY = players[playerIndex].tileY = cursorY;
            players[playerIndex].dead=false;
            players[otherIndex].dead=true;
        }
        else if(GameScreen.mode==3){
            players[playerIndex].nextTileX = players[playerIndex].tileX = cursorX;
            players[playerIndex].nextTileY = players[playerIndex].tileY = cursorY;
            players[playerIndex].dead=false;
            players[otherIndex].dead=true;
        }

        //reset waits
        players[playerIndex].tickCount = players[playerIndex].stepCount = 0;
        players[otherIndex].tickCount = players[otherIndex].stepCount = 0;
    }
    //</editor-fold>
    
   
    
    //creates the cell selector on the map
    public final void createSelector(){
        // Built only once; releaseSelector must clear selector before a new selector is made.
        if(selector==null){
            selector=new Actor();
            // The selector's kind follows the level index: levelIx 2 gives kind 8.
            selector.kind =(byte)((6)+GameScreen.levelIx);
            selector.tileX = selector.nextTileX = startX;
            selector.tileY = selector.nextTileY = startY;
            // rideState and the selector's direction both start at 3; cancelSelect restores
            // rideState to the same value.
            rideState = selector.direction = 3;
            selector.stepsPerTile = 6;
            selector.tickDivisor=1;
            selector.setState(0);
            selector.updateFrame();
        }
    }

    //begins the selection state-mode
    public final void beginSelect(){
        GameScreen.screen = 2;
        // Clearing keyBits stops keys that were held on entry from acting in the selection screen.
        GameScreen.keyBits=0;
        
        
        //auto select 
        activeIndex=(byte)GameScreen.currentPlayer;
        //freeze player
        players[activeIndex].dead=true;
        // Freezing adds map entries for the selectable objects in the column range.
        updateObjectStates(true);
    }
    
    //ends the selection state
    public final void cancelSelect(){
        if(selector!=null){
            GameScreen.screen = 1;

            selector.tileX = selector.nextTileX = startX;
            selector.tileY = selector.nextTileY = startY;
            
            selector.resetOffsets();

            rideState = 3;
            selector.frameIndex = 0;
            rideStep = 0;

            //put the player back at the selected group
            players[activeIndex].tileX=players[activeIndex].nextTileX=groups[selectedIndex].row;
            players[activeIndex].tileY=players[activeIndex].nextTileY=(byte)(groups[selectedIndex].col+1);
            players[activeIndex].dead=false;
        }

        //unfreeze the objects
        activeIndex=-1;
        updateObjectStates(false);
    }
    
    
    public final void releaseSelector(){
        // Cancelling only when the selection screen (2) is showing avoids resetting the screen and
        // the player from any other screen.
        if(GameScreen.screen==2 && selector!=null){
            cancelSelect();
        }
        // selector is dropped even outside selection, so the next createSelector builds a new one.
        selector=null;
    }
    
    //freezes/unfreezes the object animations
    public final void updateObjectStates(boolean freeze){
        for(int i=objectCount-1; i>=0; i--){
            Piece co=objects[i];
            // Only objects inside the selection column range are frozen or unfrozen.
            if(co.x<minCol || co.x>maxCol) continue;
            
            byte type=GameScreen.cellTypes[co.kind];
            if(type==9 || type==22){
                co.moved=!freeze;
                // On unfreeze, the first slot of the selected group restarts its cycle unless the
                // group's state is 4.
                if(!freeze && groups[selectedIndex].state!=4){
                    groups[selectedIndex].slots[0].cycleStep=0;
                }
                 
                //set tiles unless the 0x40 bit is set
                if(((co.flags&0x40))==0){
                    // The check against the current entry keeps both directions idempotent:
                    // freezing twice adds no duplicate, and unfreezing removes only an entry of
                    // this object's kind.
                    boolean isTile=GameScreen.camera.getEntryValue(co.x, co.y)==co.kind;
                    if(freeze){
                        if(!isTile) 
                            GameScreen.camera.addEntry(co.x, co.y, (short)co.kind);
                    }
                    else if(isTile) GameScreen.camera.removeEntry(co.x, co.y);
                }
            }
        }
    }
    
    //returns any existant slot in the key map having the key id key
    public final int indexOfKey(byte key, byte key2){
        // Scanning from the end returns the highest matching index when several keys match; -1
        // means that no key has both bytes.
        for(int i=keys.length-1; i>=0; i--){
            int theKey=keys[i];
            
            if( GameScreen.getGreenByte(theKey) == key &&
                    GameScreen.getBlueByte(theKey) == key2
                    ) return i;
        }
        return -1;
    }

    //Marks the shape as drawn and clears its rectangles on the map.
    public final void drawShape(int index){
        flags[index]|=256;
        for(int i=rects[index].length-1; i>=0; i--){
            // Example: a rectangle packed as 0x02030506 gives x1=2, y1=3, x2=5, y2=6, which clears
            // a 4 by 4 block from (2, 3).
            int x1=(rects[index][i]&0xFF000000)>>24;
            int y1=(rects[index][i]&0x00FF0000)>>16;
            int x2=(rects[index][i]&0x0000FF00)>>8;
            int y2=rects[index][i]&0x000000FF;
            GameScreen.camera.clearBits(x1, y1, x2-x1+1, y2-y1+1);
        }
    }
    
    //releases instance fields
    public final void releaseData(){
        // objects, groups and sprites must be loaded; only chains is checked for null.
        for(int i=objects.length-1; i>=0; i--)
             objects[i]=null;
        objects = null;
        // Each array is cleared element by element and set to null before System.gc is requested,
        // so the request comes after the references are gone.
        System.gc();

        for(int i=groups.length-1;i>=0; i--){
            if(groups[i].slots!=null){
                for(int j=groups[i].slots.length-1; j>=0; j--)
                    groups[i].slots[j]=null;
                groups[i].slots=null;
            }
            groups[i]=null;
        }
        groups = null;
        System.gc();

        if(chains!=null){
            for(int i=chains.length-1; i>=0; i--){
                chains[i].pieces=null;
                chains[i]=null;
            }
            chains = null;
            System.gc();
        }

        // Every slot is cleared, including the four spare slots past the loaded sprites.
        for(int i=sprites.length-1; i>=0; i--)
             sprites[i]=null;
        sprites = null;
        System.gc();
        
    }


    
    
    
}
