/*
 * Loads a binary map made of image names, per-slot parameters and three layers of placements,
 * builds a Skin for each slot from an image or a layered animation file, then draws and
 * collision-tests those placements together with a list of movable sprites and overlays clipped to
 * a viewport. readMapFile parses the file into fields, loadMap turns the names into slots and
 * drops the name and parameter tables, and initVisibility turns the per-layer condition and
 * hide-rule tables into visibility flags the first time a layer is painted or tested. A caller
 * sets the visible rectangle with setViewport; paintLayers draws the mid layer and then the
 * background layer with sprites interleaved by y, and paintForeground and paintOverlays draw on
 * top. releaseResources drops slots, placements and sprite images but keeps the file paths, so
 * restoreResources can re-read the map and reload images.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Class TileMap.
 */
public final class TileMap
{
    /** The view x. */
    private short viewX;
    
    /** The view y. */
    private short viewY;
    
    /** The view width. */
    private short viewWidth;
    
    /** The view height. */
    private short viewHeight;
    
    /** The slots. */
    public Skin[] slots;
    
    /** The sprites. */
    public Sprite[] sprites;
    
    /** The bg placements. */
    private short[][] bgPlacements;
    
    /** The mid placements. */
    private short[][] midPlacements;
    
    /** The fg placements. */
    private short[][] fgPlacements;
    
    /** The overlays. */
    public Sprite[] overlays;
    
    /** The map path. */
    private String mapPath;
    
    /** The base dir. */
    private String baseDir;
    
    /** The asset dir. */
    private String assetDir;
    
    /** The image names. */
    private String[] imageNames;
    
    /** The slot params. */
    private short[][] slotParams;
    
    /** The bg conditions. */
    private int[][] bgConditions;
    
    /** The mid conditions. */
    private int[][] midConditions;
    
    /** The fg conditions. */
    private int[][] fgConditions;
    
    /** The bg hide rules. */
    private short[][] bgHideRules;
    
    /** The mid hide rules. */
    private short[][] midHideRules;
    
    /** The fg hide rules. */
    private short[][] fgHideRules;
    
    /** The bg visible. */
    private boolean[] bgVisible;
    
    /** The mid visible. */
    private boolean[] midVisible;
    
    /** The fg visible. */
    private boolean[] fgVisible;

    /** The most recently created map. */
    static TileMap current;
    
    /**
     * Instantiates a new tile map.
     */
    public TileMap()
    {
        // Every construction overwrites the static field, so it refers to the newest map, which
        // need not be the one being painted.
        current = this;
    }
    
    /**
     * Load map.
     *
     * @param path the map file
     * @param base the base dir
     * @param assets the asset dir
     */
    public final void loadMap(final String path, final String base, final String assets)
    {
        // Reused for every .av entry; each pass creates a fresh AnimatedSprite, and only the Skin
        // built from it keeps a reference.
        AnimatedSprite sprite = null;

        // On a failed read none of the asset loading runs, so slots from an earlier load stay
        // while the placements have already been cleared or only partly refilled by readMapFile.
        if (readMapFile(path, base, assets))
        {
            // Load sprite/image assets based on loaded map data
            // Optional name aliases and byte transforms; none are set here
            String[] aliasNames = null;
            String[] aliasFiles = null;
            int[] substFrom = null;
            int[] substTo = null;
            // With both alias tables and both substitution tables null and key at -1, every image
            // takes the direct loadImage branch below and the byte-transform branch is never
            // reached.
            int key = -1;
            // The same cache group is passed to every image, byte and animation lookup in this
            // loop.
            final int group = 0;

            if (imageNames != null && imageNames.length > 0)
            {
                // One Skin per name index; placements refer to these indices through their first
                // element, so an entry left null here makes every placement using it be skipped by
                // the paint and collision loops.
                slots = new Skin[imageNames.length];

                for (int j = 0; imageNames != null && j < imageNames.length; j++)
                {
                    // A null or empty name leaves its slot null.
                    if (imageNames[j] == null || imageNames[j].equals(""))
                    {
                        continue;
                    }

                    // fileName differs from the name only when an alias applies, and it is read
                    // only on the raw-byte path.
                    String fileName = imageNames[j];

                    // Plain image files
                    if (imageNames[j].toLowerCase().endsWith(".gf") || imageNames[j].toLowerCase().endsWith(".png"))
                    {
                        Image image = null;

                        if (aliasNames != null)
                        {
                            // Name aliases take priority; the first alias whose name equals this
                            // entry supplies the file name.
                            for (int i = 0; aliasNames != null && i < aliasNames.length; i++)
                            {
                                if (aliasNames[i].equals(imageNames[j]))
                                {
                                    fileName = aliasFiles[i];
                                    break;
                                }
                            }
                        }
                        else if(aliasFiles != null && j < aliasFiles.length && aliasFiles[j] != null)
                        {
                            fileName = aliasFiles[j];
                        }

                        if (substTo == null && key < 0)
                        {
                            // The path is a plain concatenation, so baseDir must already end with
                            // a separator; a null baseDir becomes the text "null" through
                            // String.valueOf.
                            image = ResourceCache.loadImage(new StringBuffer(String.valueOf(baseDir)).append(imageNames[j]).toString(), group);
                        }
                        else
                        {
                            // Load raw bytes and transform them before decoding
                            final byte[] data = ResourceCache.loadBytes(new StringBuffer(String.valueOf(baseDir)).append(fileName).toString(), group);

                            // When the bytes cannot be loaded the image stays null, yet a Skin is
                            // still created for the slot below.
                            if (data != null)
                            {
                                byte[] bytes = data;

                                // Substitution runs before the key is applied, so both transforms
                                // are applied in this fixed order.
                                if (substTo != null)
                                {
                                    bytes = ByteProcessor.substitute(bytes, substFrom, substTo);
                                }

                                if (key >= 0)
                                {
                                    bytes = ByteProcessor.applyKey(bytes, key);
                                }

                                image = ResourceUtil.createImageFromBytes(bytes);
                            }
                        }

                        // slotParams is indexed by the name index, so it needs at least as many
                        // entries as there are names; a slot whose parameter count was zero or
                        // negative receives a null array.
                        slots[j] = new Skin(image, slotParams[j]);
                    }
                    else if (imageNames[j].toLowerCase().endsWith(".av"))
                    {
                        sprite = new AnimatedSprite();
                        // The layered animation is given the asset directory, which readMapFile
                        // has already ended with a slash.
                        sprite.loadLayered(new StringBuffer(String.valueOf(baseDir)).append(imageNames[j]).toString(), assetDir, aliasNames, aliasFiles, substFrom, substTo, group);
                        slots[j] = new Skin(sprite, slotParams[j]);
                    }
                }
            }

            // Clean up temp loading data
            imageNames = null;
            slotParams = null;
        }
    }

    /**
     * Read map file.
     *
     * @param path the map file
     * @param base the base dir
     * @param assets the asset dir
     * @return true, if successful
     */
    private boolean readMapFile(final String path, final String base, final String assets)
    {
        // Store paths for loading assets after map is read
        mapPath = path;
        // baseDir is kept exactly as given, unlike assetDir below.
        baseDir = base;
        // Normalize asset dir and save for later image loading
        assetDir = assets;
        // For example "gfx" becomes "gfx/", while "gfx/" and null are left as they are;
        // restoreResources passes the normalized value back in and this leaves it unchanged.
        if(assetDir != null && !assetDir.endsWith("/"))
        {
            assetDir = new StringBuffer(String.valueOf(assetDir)).append("/").toString();
        }

        // Clear any existing data
        imageNames = null;
        slotParams = null;
        bgPlacements = null;
        midPlacements = null;
        fgPlacements = null;
        // Clearing the flags makes initVisibility compute them again from the tables read below.
        bgVisible = null;
        midVisible = null;
        fgVisible = null;

        byte[] bytes = null;

        // GameConfig.cacheMap chooses between the resource cache under its configured group and a
        // direct file read.
        if (GameConfig.cacheMap)
        {
            bytes = ResourceCache.loadBytes(path, GameConfig.cacheMapGroup);
        }
        else
        {
            bytes = ResourceUtil.readFile(path);
        }

        // A missing file returns before any parsing, after the placements above have already been
        // cleared.
        if (bytes == null)
        {
            return false;
        }

        final ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
        // DataInputStream reads big-endian shorts and ints, and readUTF expects a two-byte length
        // followed by modified UTF-8 text.
        final DataInputStream in = new DataInputStream(bytesIn);

        try
        {
            // Image names
            short count = in.readShort();
            // A negative count throws NegativeArraySizeException, which the catch below turns into
            // a false result.
            imageNames = new String[count];

            for (int i = 0; i < count; i++)
            {
                imageNames[i] = in.readUTF();
            }

            // Slot params (variable number of shorts per slot)
            count = in.readShort();
            // This count is stored separately from the name count; loadMap still indexes this
            // table by name index.
            slotParams = new short[count][];

            for (int i = 0; i < count; i++)
            {
                // The count is a signed byte, so a slot holds at most 127 values; zero or a
                // negative count leaves the entry null.
                final byte paramCount = in.readByte();

                if (paramCount > 0)
                {
                    slotParams[i] = new short[paramCount];

                    for (int j = 0; j < paramCount; j++)
                    {
                        slotParams[i][j] = in.readShort();
                    }
                }
            }

            // Background placements
            count = in.readShort();

            // A count of zero or less leaves the layer null, which every paint and collision loop
            // treats as an empty layer.
            if (count > 0)
            {
                // Each record is three shorts used as slot index, x and y; paintLayers interleaves
                // sprites by y, so the file has to list background placements in ascending y.
                bgPlacements = new short[count][];

                for (int i = 0; i < count; i++)
                {
                    bgPlacements[i] = new short[3];

                    for (int j = 0; j < 3; j++)
                    {
                        bgPlacements[i][j] = in.readShort();
                    }
                }
            }

            // Middle placements
            count = in.readShort();

            if (count > 0)
            {
                midPlacements = new short[count][];

                for (int i = 0; i < count; i++)
                {
                    midPlacements[i] = new short[3];

                    for (int j = 0; j < 3; j++)
                    {
                        midPlacements[i][j] = in.readShort();
                    }
                }
            }

            // Foreground placements
            count = in.readShort();

            if (count > 0)
            {
                fgPlacements = new short[count][];

                for (int i = 0; i < count; i++)
                {
                    fgPlacements[i] = new short[3];

                    for (int j = 0; j < 3; j++)
                    {
                        fgPlacements[i][j] = in.readShort();
                    }
                }
            }

            // BG conditional placements    
            count = in.readShort();
            // Shared by all six variable-length sections below and overwritten for each entry.
            int entryLength = 0;

            if (count > 0)
            {
                bgConditions = new int[count][];

                for (int i = 0; i < count; i++)
                {
                    // An entry whose length is zero or negative stays null, because appendInt is
                    // never called for it; initVisibility reads the length of every entry, so each
                    // needs at least its placement index.
                    entryLength = in.readShort();

                    for (int j = 0; j < entryLength; j++)
                    {
                        // Each value is appended, so an entry of length 3 is built by three
                        // appends; element 0 is the placement index and the rest are the values
                        // tested by initVisibility.
                        bgConditions[i] = ResourceUtil.appendInt(bgConditions[i], in.readInt());
                    }
                }
            }

            // Middle conditional placements
            count = in.readShort();

            if (count > 0)
            {
                midConditions = new int[count][];

                for (int i = 0; i < count; i++)
                {
                    entryLength = in.readShort();

                    for (int j = 0; j < entryLength; j++)
                    {
                        midConditions[i] = ResourceUtil.appendInt(midConditions[i], in.readInt());
                    }
                }
            }

            // Foreground conditional placements
            count = in.readShort();

            if (count > 0)
            {
                fgConditions = new int[count][];

                for (int i = 0; i < count; i++)
                {
                    entryLength = in.readShort();

                    for (int j = 0; j < entryLength; j++)
                    {
                        fgConditions[i] = ResourceUtil.appendInt(fgConditions[i], in.readInt());
                    }
                }
            }

            // BG hide rules
            count = in.readShort();

            if (count > 0)
            {
                bgHideRules = new short[count][];

                for (int i = 0; i < count; i++)
                {
                    // Hide rules use the same layout with shorts: element 0 is a placement index
                    // and later elements are the flags initVisibility inspects.
                    entryLength = in.readShort();

                    for (int j = 0; j < entryLength; j++)
                    {
                        bgHideRules[i] = ResourceUtil.appendShort(bgHideRules[i], in.readShort());
                    }
                }
            }

            // Middle hide rules
            count = in.readShort();

            if (count > 0)
            {
                midHideRules = new short[count][];

                for (int i = 0; i < count; i++)
                {
                    entryLength = in.readShort();

                    for (int j = 0; j < entryLength; j++)
                    {
                        midHideRules[i] = ResourceUtil.appendShort(midHideRules[i], in.readShort());
                    }
                }
            }

            // Foreground hide rules
            count = in.readShort();

            if (count > 0)
            {
                fgHideRules = new short[count][];

                for (int i = 0; i < count; i++)
                {
                    entryLength = in.readShort();

                    for (int j = 0; j < entryLength; j++)
                    {
                        fgHideRules[i] = ResourceUtil.appendShort(fgHideRules[i], in.readShort());
                    }
                }
            }

            // Every section has been read; any bytes after the last section are ignored.
            return true;
        }
        catch (Exception exception)
        {
            // Covers any read failure, including a truncated file; fields assigned before the
            // failure keep their partial contents.
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Checks if is placement visible.
     *
     * @param i the placement index
     * @return true, if is placement visible
     */
    private boolean isPlacementVisible(int i)
    {
        // Runs the one-time visibility setup, so the first call may build the flags for all three
        // layers.
        initVisibility();

    	// Only background flags are consulted; i must be a valid background placement index.
    	if(bgVisible != null)
    	{
    		return bgVisible[i];
    	}

        // With no background flags, which only happens when there are no background placements,
        // every index counts as visible.
        return true;
    }
    
    /**
     * Find the last sprite of kind 1 with the given id.
     *
     * @param i unused
     * @param id the id
     * @return the sprite
     */
    public final Sprite findSprite(int i, int id)
    {
        // The loop keeps going after a match, so the last match wins: kind-1 sprites with id 7 at
        // indices 2 and 5 return the one at index 5; no match returns null.
        Sprite sprite = null;

        for (int k = 0; sprites != null && k < sprites.length; k++)
        {
            if (sprites[k] == null || sprites[k].kind != 1 || sprites[k].id != id)
            {
                continue;
            }

            sprite = sprites[k];
        }

        return sprite;
    }
    
    /**
     * Adds the sprite.
     *
     * @param sprite the sprite
     */
    public final void addSprite(Sprite sprite)
    {
        // The array grows by exactly one entry per call and copies every existing entry, and null
        // holes left by removeSprite are never reused.
        if (sprites == null)
        {
            sprites = new Sprite[1];
        }
        else
        {
            Sprite[] larger = new Sprite[sprites.length + 1];
            System.arraycopy(sprites, 0, larger, 0, sprites.length);
            sprites = larger;
        }

        sprites[sprites.length - 1] = sprite;
    }
    
    /**
     * Removes the sprite.
     *
     * @param sprite the sprite
     */
    public final void removeSprite(final Sprite sprite)
    {
        // Compares by identity and stops at the first occurrence.
        int idx = -1;

        for (int i = 0; sprites != null && i < sprites.length; i++)
        {
            if (sprites[i] == sprite)
            {
                idx = i;
                break;
            }
        }

        if (idx >= 0)
        {
            // The array keeps its length with a null hole; sortByDepth moves holes to the end
            // before the paint loops, which stop at the first null.
            sprites[idx] = null;
        }
    }
    
    /**
     * Paint.
     *
     * @param g the g
     */
    public final void paint(final Graphics g)
    {
        // Unlike the other paint methods this one applies no translation, so coordinates reach the
        // Skin and sprite calls unchanged.
        for (int j = 0; bgPlacements != null && j < bgPlacements.length; j++)
        {
        	short[] bounds;
            // Bounds are read as x and y offsets from the placement origin followed by width and
            // height: a placement at (100, 40) with bounds {-8, -16, 16, 16} tests the rectangle
            // (92, 24, 16, 16) against the view.
            if (bgPlacements[j] != null && isPlacementVisible(j) && slots[bgPlacements[j][0]] != null && (bounds = slots[bgPlacements[j][0]].getBounds()) != null && ResourceUtil.intersects(viewX, viewY, viewWidth, viewHeight, bgPlacements[j][1] + bounds[0], bgPlacements[j][2] + bounds[1], bounds[2], bounds[3]))
            {
                slots[bgPlacements[j][0]].drawHitboxes(g, bgPlacements[j][1], bgPlacements[j][2]);
            }
        }

        // Sprites are drawn in their current array order, which is the y order left by the last
        // paintLayers call, if any.
        for (int l = 0; sprites != null && l < sprites.length; l++)
        {
            if (sprites[l] != null && sprites[l].visible)
            {
                sprites[l].paintBounds(g);
            }
        }

        // Overlays come last here, so their outlines are drawn over the sprites.
        for (int m = 0; overlays != null && m < overlays.length; m++)
        {
            if (overlays[m] != null && overlays[m].visible)
            {
                overlays[m].paintBounds(g);
            }
        }
    }
    
    /**
     * Paints the mid layer, then the bg layer with sprites interleaved by depth.
     *
     * @param g the g
     * @param offsetX unused
     * @param offsetY the vertical offset
     */
    public final void paintLayers(Graphics g, int offsetX, int offsetY)
    {
        int j = 0, k = 0;
        short limitY = 0;
        short[] bounds;
       
        // The mid and foreground flags are indexed directly below and in paintForeground, so they
        // must exist before any layer is drawn.
        initVisibility();
        // After sorting, sprites are ordered by ascending y with nulls at the end, which lets
        // every sprite loop below stop at the first null.
        sortByDepth(sprites);

        // Maps world coordinates to screen: with viewX 50, viewY 20 and offsetY 10, the world
        // point (60, 30) lands at (10, 20).
        g.translate(-viewX, -viewY + offsetY);

        // Draw mid layer placements
        for (k = 0; midPlacements != null && k < midPlacements.length; k++)
        {
            // The whole mid layer is drawn before any sprite, so it always sits behind them.
            if (midVisible[k] && slots[midPlacements[k][0]] != null && (bounds = slots[midPlacements[k][0]].getBounds()) != null && ResourceUtil.intersects(viewX, viewY, viewWidth, viewHeight, midPlacements[k][1] + bounds[0], midPlacements[k][2] + bounds[1], bounds[2], bounds[3]))
            {
                slots[midPlacements[k][0]].drawAt(g, midPlacements[k][1], midPlacements[k][2]);
            }
        }

        // Draw background layer and sprites interleaved
        j = 0;
        
        // Without background placements, every visible sprite that touches the view is drawn in y
        // order.
        if(bgPlacements == null)
        {
            for(k = 0; sprites != null && k < sprites.length && sprites[k] != null; k++)
            {
                if(sprites[k].visible && (bounds = sprites[k].getBounds()) != null)
                {
                    if(ResourceUtil.intersects(viewX, viewY, viewWidth, viewHeight, sprites[k].x + bounds[0], sprites[k].y + bounds[1], bounds[2], bounds[3]))
                    {
                        sprites[k].paint(g);
    
                        j = sprites.length;
                    }
                }
            }
        }
        else
        {
            // The first placement's y bounds the sprites drawn before any background piece, which
            // relies on placements being stored in ascending y.
            limitY = bgPlacements[0][2];
            
            for(k = 0; sprites != null && k < sprites.length && sprites[k] != null; k++)
            {
                if(sprites[k].visible)
                {
                	
                    if((bounds = sprites[k].getBounds()) != null)
                    {
                    	// Since sprites are sorted, the first one below the limit ends this pass.
                    	if(sprites[k].y > limitY)
                        {
                            break;
                        }
                        
                        
                        if(ResourceUtil.intersects(viewX, viewY, viewWidth, viewHeight, sprites[k].x + bounds[0], sprites[k].y + bounds[1], bounds[2], bounds[3]))
                        {
                            sprites[k].paint(g);
                        }
    
                        // j marks the first sprite not yet handled; invisible sprites are consumed
                        // as well so later passes skip them.
                        j = k + 1;
                    }
                }
                else
                {
                    j = k + 1;
                }
            }
        }
        
        // For placements at y 100 and 200, a sprite at y 50 is drawn before placement 0, one at y
        // 150 after placement 0 and before placement 1, and one at y 250 in the final pass, so
        // pieces lower on screen cover sprites above them.
        for(k = 0; bgPlacements != null && k < bgPlacements.length; k++)
        {
            // From the second placement on, sprites lying between the previous placement's y and
            // this one are drawn just before this placement.
            if(k > 0 && k < bgPlacements.length)
            {
                for(int m = j; sprites != null && m < sprites.length && sprites[m] != null; m++)
                {
                    if(sprites[m].visible)
                    {
                        // A sprite at or above the previous placement's y is skipped here without
                        // advancing j.
                        if((bounds = sprites[m].getBounds()) != null && sprites[m].y > bgPlacements[k - 1][2])
                        {
                            if(sprites[m].y > bgPlacements[k][2])
                            {
                                break;
                            }
                            
                            if(ResourceUtil.intersects(viewX, viewY, viewWidth, viewHeight, sprites[m].x + bounds[0], sprites[m].y + bounds[1], bounds[2], bounds[3]))
                            {
                                sprites[m].paint(g);
                            }
        
                            j = m + 1;
                        }
                    }
                    else
                    {
                        j = m + 1;
                    }
                }
            }

            // The placement is drawn after the sprites that precede it in y, so it covers them.
            if (isPlacementVisible(k) && slots[bgPlacements[k][0]] != null && (bounds = slots[bgPlacements[k][0]].getBounds()) != null && ResourceUtil.intersects(viewX, viewY, viewWidth, viewHeight, bgPlacements[k][1] + bounds[0], bgPlacements[k][2] + bounds[1], bounds[2], bounds[3]))
            {
                slots[bgPlacements[k][0]].drawAt(g, bgPlacements[k][1], bgPlacements[k][2]);
            }
        }

        // Draw any remaining sprites
        if(bgPlacements != null)
        {
            // Only sprites strictly below the last placement are drawn here; the branch without
            // background placements has already drawn everything.
            limitY = bgPlacements[bgPlacements.length - 1][2];
            
            for(k = j; sprites != null && k < sprites.length && sprites[k] != null; k++)
            {
                if(sprites[k].visible && (bounds = sprites[k].getBounds()) != null)
                {
                    if(sprites[k].y > limitY)
                    {
                        if(ResourceUtil.intersects(viewX, viewY, viewWidth, viewHeight, sprites[k].x + bounds[0], sprites[k].y + bounds[1], bounds[2], bounds[3]))
                        {
                            sprites[k].paint(g);
                        }
                    }
                }
            }
        }

        // Reverses the earlier translation exactly; Graphics translation accumulates, so both
        // calls must stay paired.
        g.translate(viewX, viewY - offsetY);
    }

    /**
     * Restore resources.
     */
    public final void restoreResources()
    {
        // mapPath stays null until the first readMapFile, so a map never loaded is not read here;
        // a reload rebuilds slots, placements and visibility.
        if(mapPath != null)
        {
            loadMap(mapPath, baseDir, assetDir);
        }

        for (int i = 0; sprites != null && i < sprites.length; i++)
        {
            // imageType 1 entries reload their animation data, while imageType 0 entries fetch
            // their single image again.
            if (sprites[i] != null && sprites[i].imageType == 1)
            {
                if (sprites[i].animation != null && sprites[i].animation.data != null)
                {
                    sprites[i].animation.data.reload();
                }
            }
            else if (sprites[i] != null && sprites[i].imageType == 0 && sprites[i].imagePath != null)
            {
                // Images come back from the cache by path; a sprite without a path keeps the null
                // image left by releaseResources.
                sprites[i].image = ResourceCache.getImage(sprites[i].imagePath);
            }
        }

        for (int j = 0; overlays != null && j < overlays.length; j++)
        {
            if (overlays[j] != null && overlays[j].imageType == 1)
            {
                if (overlays[j].animation != null && overlays[j].animation.data != null)
                {
                    overlays[j].animation.data.reload();
                }
            }
            else if (overlays[j] != null && overlays[j].imageType == 0)
            {
                // Overlays are rebuilt through createImage rather than the cache lookup used for
                // sprites.
                overlays[j].image = ResourceCache.createImage(overlays[j].imagePath);
            }
        }
    }
    
    /**
     * Paint foreground.
     *
     * @param g the g
     * @param offsetX unused
     * @param offsetY the vertical offset
     */
    public final void paintForeground(Graphics g, int offsetX, int offsetY)
    {
        short[] bounds;
        // Uses the same translation as paintLayers, so foreground pieces line up with the layers
        // beneath them.
        g.translate(-viewX, -viewY + offsetY);

        for (int j = 0; fgPlacements != null && j < fgPlacements.length; j++)
        {
            // fgVisible is created only by initVisibility, which paintLayers and
            // isPlacementVisible call, so this method has to run after one of them whenever
            // foreground placements exist.
            if (fgVisible[j] && slots[fgPlacements[j][0]] != null && (bounds = slots[fgPlacements[j][0]].getBounds()) != null && ResourceUtil.intersects(viewX, viewY, viewWidth, viewHeight, fgPlacements[j][1] + bounds[0], fgPlacements[j][2] + bounds[1], bounds[2], bounds[3]))
            {
                slots[fgPlacements[j][0]].drawAt(g, fgPlacements[j][1], fgPlacements[j][2]);
            }
        }

        g.translate(viewX, viewY - offsetY);
    }

    /**
     * Collides with.
     *
     * @param boxes the boxes to test, four values each
     * @param ignored the sprites to skip
     * @param boxType passed on to the hit box lookups
     * @return true, if successful
     */
    public final boolean collidesWith(final short[] boxes, final Sprite[] ignored, final int boxType)
    {
        // A null box list never collides, before any layer or sprite is examined.
        if (boxes == null)
        {
            return false;
        }

        short[] bounds = null;

        // Check map hit boxes first
        for (int j = 0; bgPlacements != null && j < bgPlacements.length; j++)
        {
            if (bgPlacements[j] != null && isPlacementVisible(j) && slots[bgPlacements[j][0]] != null)
            {
                // getBounds only gates the test; the boxes compared are the ones
                // getTransformedBounds returns for this placement's position and boxType.
                if ((bounds = slots[bgPlacements[j][0]].getBounds()) != null)
                {
                    if ((bounds = slots[bgPlacements[j][0]].getTransformedBounds(bgPlacements[j][1], bgPlacements[j][2], boxType)) != null)
                    {
                        // Boxes are packed as x, y, width and height, so the array length must be
                        // a multiple of four; each query box is tested against every placement
                        // box.
                        for (int k = 0; k < boxes.length; k += 4)
                        {
                            short ax = boxes[k];
                            short ay = boxes[k + 1];
                            short aw = boxes[k + 2];
                            short ah = boxes[k + 3];
                            for (int m = 0; m < bounds.length; m += 4)
                            {
                                short bx = bounds[m];
                                short by = bounds[m + 1];
                                short bw = bounds[m + 2];
                                short bh = bounds[m + 3];
                                if (ResourceUtil.intersects(ax, ay, aw, ah, bx, by, bw, bh))
                                {
                                    // Returns at the first overlap found; only the background
                                    // layer and sprites are tested, never the mid layer, the
                                    // foreground or overlays.
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        short[] spriteBounds = null;

        // Check sprite hit boxes
        for (int j = 0; sprites != null && j < sprites.length; j++)
        {
            // A sprite takes part only when it is visible and solid.
            if (sprites[j] != null && sprites[j].visible && sprites[j].solid)
            {
                boolean notIgnored = true;
                // The ignore list is compared by identity, so a sprite can be excluded from its
                // own collision test.
                for (int m = 0; ignored != null && m < ignored.length; m++)
                {
                    if (ignored[m] == sprites[j])
                    {
                        notIgnored = false;
                        break;
                    }
                }

                // As with placements, getBounds only gates the test and getRect supplies the
                // boxes, also in groups of four.
                if (notIgnored && (spriteBounds = sprites[j].getBounds()) != null && (spriteBounds = sprites[j].getRect(boxType)) != null)
                {
                    for (int k = 0; k < boxes.length; k += 4)
                    {
                        short ax = boxes[k];
                        short ay = boxes[k + 1];
                        short aw = boxes[k + 2];
                        short ah = boxes[k + 3];
                        for (int m = 0; m < spriteBounds.length; m += 4)
                        {
                            short bx = spriteBounds[m];
                            short by = spriteBounds[m + 1];
                            short bw = spriteBounds[m + 2];
                            short bh = spriteBounds[m + 3];
                            if (ResourceUtil.intersects(ax, ay, aw, ah, bx, by, bw, bh))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Also reached for an empty box list, since the inner loops then never run.
        return false;
    }
    
    /**
     * Sets the viewport.
     *
     * @param xOff the x
     * @param yOff the y
     * @param width the width
     * @param height the height
     */
    public final void setViewport(int xOff, int yOff, int width, int height)
    {
        // Each cast keeps the low 16 bits, so a value outside the short range wraps: 40000 becomes
        // -25536.
        viewX = (short) xOff;
        viewY = (short) yOff;
        viewWidth = (short) width;
        viewHeight = (short) height;
    }
    
    /**
     * Release resources.
     */
    public final void releaseResources()
    {
        // The map and asset paths are kept so restoreResources can load everything again;
        // readMapFile then clears the visibility flags kept here.
        bgPlacements = null;
        midPlacements = null;
        fgPlacements = null;
        slots = null;

        for (int i = 0; sprites != null && i < sprites.length; i++)
        {
            if (sprites[i] != null && sprites[i].imageType == 1)
            {
                if (sprites[i].animation != null && sprites[i].animation.data != null)
                {
                    sprites[i].animation.data.release();
                }
            }
            else if (sprites[i] != null && sprites[i].imageType == 0)
            {
                // Only the image reference is dropped; imagePath stays so restoreResources can
                // fetch it again.
                sprites[i].image = null;
            }
        }

        for (int j = 0; overlays != null && j < overlays.length; j++)
        {
            if (overlays[j] != null && overlays[j].imageType == 1)
            {
                if (overlays[j].animation != null && overlays[j].animation.data != null)
                {
                    overlays[j].animation.data.release();
                }
            }
            else if (overlays[j] != null && overlays[j].imageType == 0)
            {
                overlays[j].image = null;
            }
        }
    }
    
    /**
     * Paint overlays.
     *
     * @param g the g
     * @param offsetX unused
     * @param offsetY unused
     */
    public final void paintOverlays(final Graphics g, final int offsetX, final int offsetY)
    {
        // Sorts the shared overlay array in place, changing its order for every other user.
        sortByDepth(overlays);

        // Unlike paintLayers, offsetY is not applied, so overlays are not shifted vertically.
        g.translate(-viewX, -viewY);

        short[] bounds;
        // Stops at the first null, which the sort has moved behind every overlay.
        for (int k = 0; overlays != null && k < overlays.length && overlays[k] != null; k++)
        {
            if (overlays[k].visible && (bounds = overlays[k].getBounds()) != null && ResourceUtil.intersects(viewX, viewY, viewWidth, viewHeight, overlays[k].x + bounds[0], overlays[k].y + bounds[1], bounds[2], bounds[3]))
            {
                overlays[k].paint(g);
            }
        }

        g.translate(viewX, viewY);
    }

    /**
     * Sort by depth; null entries sort last.
     *
     * @param list the sprites
     */
    private void sortByDepth(Sprite[] list)
    {
        // Always true here, so only the first insertion loop below runs.
        boolean ascending = true;

        // Shell sort by y
        Sprite current = null;
        
        if (list != null)
        {        
            int k = list.length;
            // Gaps halve each round: a length of 5 gives gaps 2 and then 1, while a length of 0 or
            // 1 gives gap 0 and nothing is sorted.
            int j = k / 2;

            while (j != 0)
            {
                for (int i = j; i < k; i++)
                {
                    current = null;
                    int depth = 0, otherDepth = 0;
                                        
                    if(list[i] == null)
                    {
                        // A null entry sorts as y 32767, so it moves behind every sprite with a
                        // smaller y.
                        depth = (short) 32767;
                    }
                    else
                    {
                        current = list[i];
                        depth = list[i].y;
                    }
                    
                    int pos = i;

                    if(list[pos - j] == null)
                    {
                        otherDepth = (short) 32767;
                    }
                    else
                    {
                        otherDepth = list[pos - j].y;
                    }
                    
                    if (ascending)
                    {
                        // The comparison is strict, so an element never moves past a neighbour
                        // with equal y in a single comparison.
                        while (depth < otherDepth)
                        {
                            if (pos - j < 0 || pos - j >= list.length)
                            {
                                break;
                            }

                            // Shifts the larger element one gap later; the index expression is
                            // simply pos.
                            list[pos - j + j] = list[pos - j];
                            pos -= j;

                            if (pos - j < 0 || pos - j >= list.length)
                            {
                                break;
                            }

                            if (list[pos - j] == null)
                            {
                                otherDepth = (short) 32767;
                            }
                            else
                            {
                                otherDepth = list[pos - j].y;
                            }
                        }
                    }
                    else
                    {
                        while (depth > otherDepth)
                        {
                            if (pos - j < 0 || pos - j >= list.length)
                            {
                                break;
                            }

                            list[pos - j + j] = list[pos - j];
                            pos -= j;

                            if (pos - j < 0 || pos - j >= list.length)
                            {
                                break;
                            }

                            if (list[pos - j] == null)
                            {
                                otherDepth = (short) 32767;
                            }
                            else
                            {
                                otherDepth = list[pos - j].y;
                            }
                        }
                    }

                    // Drops the held element into the gap that is left, which is null when a null
                    // entry was being moved.
                    list[pos - j + j] = current;
                }

                j /= 2;
            }
        }       
    }

    /**
     * Inits the visibility.
     */
    private void initVisibility()
    {
        // Runs once per layer, until readMapFile clears the flags for a new map.
        if (bgVisible == null && bgPlacements != null)
        {
            bgVisible = new boolean[bgPlacements.length];

            // Placements start visible, and the rules below can only hide them.
            for (int i = 0; i < bgVisible.length; i++)
            {
                bgVisible[i] = true;
            }

            // In each condition entry, element 0 names a placement and later elements are tested;
            // the first value for which containsInt(null, value) is false hides that placement.
            for (int i = 0; bgConditions != null && i < bgConditions.length; i++)
            {
                for (int j = 1; j < bgConditions[i].length; j++)
                {
                    if (!ResourceUtil.containsInt(null, bgConditions[i][j]))
                    {
                        bgVisible[bgConditions[i][0]] = false;
                        break;
                    }
                }
            }

            // A background placement stays visible only if some element after the first equals 0:
            // {4, 3, 0} keeps placement 4 while {4, 3} hides it.
            for (int i = 0; bgHideRules != null && i < bgHideRules.length; i++)
            {
                boolean found = false;

                for (int j = 1; j < bgHideRules[i].length; j++)
                {
                    if (bgHideRules[i][j] == 0)
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    bgVisible[bgHideRules[i][0]] = false;
                }
            }

            // The rule tables are dropped once applied, so the flags can be computed again only
            // after the map file is read again.
            bgConditions = null;
            bgHideRules = null;
        }

        if (midVisible == null && midPlacements != null)
        {
            midVisible = new boolean[midPlacements.length];

            for (int i = 0; i < midVisible.length; i++)
            {
                midVisible[i] = true;
            }

            for (int i = 0; midConditions != null && i < midConditions.length; i++)
            {
                for (int j = 1; j < midConditions[i].length; j++)
                {
                    if (!ResourceUtil.containsInt(null, midConditions[i][j]))
                    {
                        midVisible[midConditions[i][0]] = false;
                        break;
                    }
                }
            }

            // Mid and foreground hide rules look only at element 1, so each entry needs at least
            // two elements: {2, 5} hides placement 2 while {2, 0} leaves it visible.
            for (int i = 0; midHideRules != null && i < midHideRules.length; i++)
            {
                if (midHideRules[i][1] != 0)
                {
                    midVisible[midHideRules[i][0]] = false;
                }
            }

            midConditions = null;
            midHideRules = null;
        }

        if (fgVisible == null && fgPlacements != null)
        {
            fgVisible = new boolean[fgPlacements.length];

            for (int i = 0; i < fgVisible.length; i++)
            {
                fgVisible[i] = true;
            }

            for (int i = 0; fgConditions != null && i < fgConditions.length; i++)
            {
                for (int j = 1; j < fgConditions[i].length; j++)
                {
                    if (!ResourceUtil.containsInt(null, fgConditions[i][j]))
                    {
                        fgVisible[fgConditions[i][0]] = false;
                        break;
                    }
                }
            }

            // Uses the same single-element test as the mid layer, unlike the background rule that
            // searches every element.
            for (int i = 0; fgHideRules != null && i < fgHideRules.length; i++)
            {
                if (fgHideRules[i][1] != 0)
                {
                    fgVisible[fgHideRules[i][0]] = false;
                }
            }

            fgConditions = null;
            fgHideRules = null;
        }
    }
}
