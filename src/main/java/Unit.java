/*
 * Game-board objects whose behaviour depends on kind, since init, advance, draw and interact all
 * switch on it. Every unit shares one static GameBoard and maps its row-major cell to isometric
 * screen coordinates, x = col*15 - row*9 and y = col*5 + row*9. Units form chains through parent:
 * path pieces of kinds 2 and 3 compare their tick with the parent's to decide when to play, then
 * climb to the grandparent. init must run after level, cell and any needed parent are set. After
 * that, advance takes the elapsed amount and draw paints each frame, while interact applies input.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit
{
    /**
     * Board shared by every unit; init, advance, draw and interact all read it, so it must be set
     * first.
     */
    static GameBoard level;
    /**
     * Selects the branch taken in every switch in this class.
     */
    int kind;
    int row;
    /**
     * Compared with neighbouring tiles in init, and returned by interact for the kinds that do not
     * compute their own result.
     */
    byte blankTile;
    /**
     * Row-major board index: column is cell % level.columns and row is cell / level.columns. Kind
     * 1 sets it to -1 once its closing animation ends.
     */
    int cell;
    /**
     * Kinds 2, 3, 9 and 10 read or write this link, and path pieces move it up to the grandparent
     * as they advance.
     */
    Unit parent;
    boolean finished;
    /**
     * Filled by collectNeighbors with at most 10 entries and searched by findNextPath; a count of
     * 0 makes findNextPath return null.
     */
    private int neighborCount;
    private Unit[] neighbors;
    public boolean occupied;
    public int step;
    /**
     * Path pieces compare this with the parent's tick to decide whose turn it is to animate.
     */
    public int tick;
    private boolean linked;
    Sprite sprite;
    boolean waiting;
    /**
     * interact uses this as the index into level.solvedCells for kind 1; it is this unit's field,
     * not level.remaining.
     */
    int remaining;
    private boolean used;
    Sprite pathSprite;
    Sprite effectSprite;
    private boolean started;
    boolean turning;
    private boolean connected;
    boolean active;
    /**
     * Screen position used only by kind 4, which can move between cells.
     */
    int posX;
    int posY;
    /**
     * interact for kinds 4 and 5 sets this to the parent of the unit that accepts input.
     */
    static Unit pending;
    Sprite moveSprite;
    Sprite[] sprites;
    Sprite idleSprite;

    /**
     * Starts with four empty sprite slots, used only by kind 6, and with step and tick at zero.
     */
    public Unit(int i1)
    {
        kind = i1;
        sprites = new Sprite[4];
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i] = null;
        }
        step = 0;
        tick = 0;
    }

    /**
     * Builds the sprites for this kind. Kinds 3, 9 and 10 always dereference parent here, and kind
     * 2 does in the vertical cases.
     */
    public final void init()
    {
        switch (kind)
        {
            default:
                break;

            case 1: // '\001'
                sprite = new Sprite(ImageLoader.loadFrames(new int[] {
                            327775, 327776
                        }, true), true);
                sprite.setAnimation(0, -1, true);
                break;

            case 2: // '\002'
            case 3: // '\003'
                started = false;
                // Column and row of this piece, so the checks below look at the four adjacent
                // tiles.
                int i = cell % level.columns;
                int j = cell / level.columns;
                int clipId = 327784;
                // A side counts only when its tile differs from blankTile and the opposite tile
                // equals it. The order is left, right, up, down. A tile on both sides or on
                // neither keeps the default clip. A neighbour of tile type 10 keeps it too, leaving
                // linked false.
                if (level.tileAt(i - 1, j) != blankTile && level.tileAt(i + 1, j) == blankTile)
                {
                    if (GameBoard.tileType(level.tileAt(i - 1, j)) != 10)
                    {
                        clipId = 327780;
                        linked = true;
                    }
                }
                else if (level.tileAt(i + 1, j) != blankTile && level.tileAt(i - 1, j) == blankTile)
                {
                    int i1;
                    if ((i1 = GameBoard.tileType(level.tileAt(i + 1, j))) != 10)
                    {
                        // Only a right-hand neighbour of tile type 0 gets the same clip as a
                        // left-hand one; other types get a clip of their own.
                        if (i1 == 0)
                        {
                            clipId = 327780;
                        }
                        else
                        {
                            clipId = 327781;
                        }
                        linked = true;
                    }
                }
                else if (level.tileAt(i, j - 1) != blankTile && level.tileAt(i, j + 1) == blankTile)
                {
                    if (GameBoard.tileType(level.tileAt(i, j - 1)) != 10)
                    {
                        clipId = 327783;
                        linked = true;
                    }
                    // The parent is marked connected whenever a vertical side matches, even when
                    // the type-10 check leaves linked false.
                    parent.connected = true;
                }
                else if (level.tileAt(i, j + 1) != blankTile && level.tileAt(i, j - 1) == blankTile)
                {
                    if (GameBoard.tileType(level.tileAt(i, j + 1)) != 10)
                    {
                        clipId = 327782;
                        linked = true;
                    }
                    parent.connected = true;
                }
                // Only unlinked pieces with the default clip get a multi-frame clip: three frames
                // for kind 3, two for kind 2. Linked pieces get one frame, which sends them down
                // the tick-bumping path in advance.
                if (clipId == 327784)
                {
                    if (kind == 3)
                    {
                        pathSprite = new Sprite(ImageLoader.loadFrames(new int[] {
                                    clipId, 327902, 327901
                                }, true), true);
                    }
                    else
                    {
                        pathSprite = new Sprite(ImageLoader.loadFrames(new int[] {
                                    clipId, 327870
                                }, true), true);
                    }
                }
                else
                {
                    pathSprite = new Sprite(ImageLoader.loadFrames(new int[] {
                                clipId
                            }, true), true);
                }
                pathSprite.setAnimation(0, 0, false);
                // For kind 3 the connected flag passes one level further up, so a connected parent
                // needs a non-null grandparent.
                if (kind == 3 && parent.connected)
                {
                    parent.parent.connected = parent.connected;
                }
                break;

            case 4: // '\004'
                active = true;
                int i1 = cell % level.columns;
                int j1 = cell / level.columns;
                // Isometric projection of the cell, e.g. column 2, row 1 gives (21, 19); advance
                // then moves this position freely.
                posX = i1 * 15 + j1 * -9;
                posY = i1 * 5 + j1 * 9;
                moveSprite = new Sprite(ImageLoader.loadFrames(new int[] {
                            327778, 327779
                        }, true), true);
                moveSprite.setAnimation(0, -1, true);
                break;

            case 5: // '\005'
                // Kind 5 starts inactive, so interact returns 0 for it.
                active = false;
                break;

            case 6: // '\006'
                for (int l = 0; l < sprites.length; l++)
                {
                    // Reads this unit's four tiles from level.tiles at row * 4 + l. Each listed
                    // tile code gets a one-frame sprite, and any other code leaves the slot null,
                    // which advance and draw skip.
                    switch (level.tiles[row * 4 + l])
                    {
                        default:
                            break;

                        case 25: // '\031'
                            sprites[l] = new Sprite(ImageLoader.loadFrames(new int[] {
                                        327791
                                    }, true), true);
                            break;

                        case 26: // '\032'
                            sprites[l] = new Sprite(ImageLoader.loadFrames(new int[] {
                                        327792
                                    }, true), true);
                            break;

                        case 28: // '\034'
                            sprites[l] = new Sprite(ImageLoader.loadFrames(new int[] {
                                        327793
                                    }, true), true);
                            break;

                        case 30: // '\036'
                            sprites[l] = new Sprite(ImageLoader.loadFrames(new int[] {
                                        327794
                                    }, true), true);
                            break;

                        case 27: // '\033'
                        case 29: // '\035'
                        case 31: // '\037'
                        case 32: // ' '
                            sprites[l] = new Sprite(ImageLoader.loadFrames(new int[] {
                                        -1
                                    }, true), true);
                            break;

                        case 44: // ','
                            sprites[l] = new Sprite(ImageLoader.loadFrames(new int[] {
                                        393219
                                    }, true), true);
                            break;

                        case 37: // '%'
                            sprites[l] = new Sprite(ImageLoader.loadFrames(new int[] {
                                        327788
                                    }, true), true);
                            break;

                        case 38: // '&'
                            sprites[l] = new Sprite(ImageLoader.loadFrames(new int[] {
                                        327789
                                    }, true), true);
                            break;

                        case 39: // '\''
                            sprites[l] = new Sprite(ImageLoader.loadFrames(new int[] {
                                        327790
                                    }, true), true);
                            break;
                    }
                }

                for (int i2 = 0; i2 < sprites.length; i2++)
                {
                    if (sprites[i2] != null)
                    {
                        sprites[i2].setAnimation(0, -1, true);
                    }
                }

                break;

            case 7: // '\007'
                if (GameBoard.gameMode == 0)
                {
                    // Only game mode 0 gets this sprite; otherwise idleSprite stays null and
                    // advance and draw skip it.
                    idleSprite = new Sprite(ImageLoader.loadFrames(-1, true), true);
                    if (idleSprite != null)
                    {
                        idleSprite.setAnimation(0, -1, true);
                    }
                }
                break;

            case 8: // '\b'
            case 10: // '\n'
                effectSprite = new Sprite(ImageLoader.loadFrames(new int[] {
                            327787, 327871
                        }, true), true);
                // The sprite is set to animation 1 and advanced by 1000 at once instead of playing
                // from its start.
                effectSprite.setAnimation(1, 1, false);
                effectSprite.update(1000);
                if (kind == 10)
                {
                    // Kind 10 pushes its own step and row into the parent, while kind 9 below
                    // copies step the other way, from its parent.
                    parent.step = step;
                    parent.row = row;
                }
                break;

            case 9: // '\t'
                effectSprite = new Sprite(ImageLoader.loadFrames(new int[] {
                            327873, 327872
                        }, true), true);
                effectSprite.setAnimation(0, 1, false);
                effectSprite.update(1000);
                finished = false;
                step = parent.step;
                break;
        }
    }

    /**
     * Moves this unit on by i, the amount passed to sprite updates; path pieces also use each call
     * to pass turns along the parent chain.
     */
    public final void advance(int i)
    {
        switch (kind)
        {
            case 5: // '\005'
            default:
                break;

            case 1: // '\001'
                sprite.update(i);
                // After interact sets waiting and starts animation 1, the unit finishes when that
                // animation ends and leaves the board with cell -1, so draw skips it.
                if (waiting && sprite.isFinished())
                {
                    waiting = false;
                    finished = true;
                    cell = -1;
                }
                break;

            case 2: // '\002'
            case 3: // '\003'
                boolean flag;
                // The flag is true only for pieces with an animation clip, meaning unlinked pieces
                // with the default clip.
                if ((flag = pathSprite.getAnimationCount() > 1))
                {
                    // An animated piece starts only when its parent is finished, the board is
                    // ready and the parent's tick equals this piece's tick. Parents of kind 8 or
                    // 10 get animation 0 instead of 1.
                    if (!started && parent.finished && level.ready && parent.tick == tick)
                    {
                        started = true;
                        if (parent.kind != 8 && parent.kind != 10)
                        {
                            pathSprite.setAnimation(1, 1, true);
                        }
                        else
                        {
                            pathSprite.setAnimation(0, 1, true);
                        }
                    }
                }
                else
                {
                    // Single-frame pieces pass their turn along at once: the grandparent's tick,
                    // then the parent's, is bumped when it equals this tick, so both can move in
                    // one call.
                    if (parent.parent != null && parent.parent.tick == tick)
                    {
                        parent.parent.tick++;
                    }
                    if (parent.tick == tick)
                    {
                        parent.tick++;
                    }
                }
                if (parent.finished && started && level.ready)
                {
                    if (flag)
                    {
                        if (pathSprite.isFinished())
                        {
                            // When kind 3 ends animation 0, it switches to looping animation 2,
                            // starting at the frame given by the parent's tick.
                            if (kind == 3 && pathSprite.getAnimation() == 0)
                            {
                                pathSprite.setAnimation(2, -1, true);
                                pathSprite.setFrame(parent.tick);
                            }
                            int j;
                            // The turning tick is the parent's step minus 2, with 0 replaced by 1,
                            // e.g. step 2 gives 1 and step 5 gives 3.
                            if ((j = parent.step - 2) == 0)
                            {
                                j = 1;
                            }
                            // Climbs to the grandparent unless there is none or it is kind 10. If
                            // this tick equals the turning tick, the old parent is marked turning,
                            // and the new parent is reset to unfinished and not turning, with its
                            // effect animation 1 replayed.
                            if (parent.parent != null && parent.parent.kind != 10)
                            {
                                Unit oldParent = parent;
                                parent = parent.parent;
                                started = false;
                                if (tick == j)
                                {
                                    oldParent.turning = true;
                                    parent.finished = false;
                                    parent.turning = false;
                                    if (parent.effectSprite != null)
                                    {
                                        parent.effectSprite.setAnimation(1, 1, true);
                                    }
                                }
                            }
                            else
                            {
                                // At the top of the chain, a matching tick only marks the parent
                                // as turning; in both branches started is cleared, so the start
                                // test runs again.
                                if (tick == j)
                                {
                                    parent.turning = true;
                                }
                                started = false;
                            }
                        }
                        else
                        {
                            // Progress is read before and after the update, so the parent's tick
                            // is bumped once, on the call that first reaches progress 2.
                            int l = pathSprite.progress();
                            pathSprite.update(i);
                            if (l < 2 && pathSprite.progress() == 2)
                            {
                                parent.tick++;
                            }
                        }
                    }
                    else if (parent.parent != null)
                    {
                        parent = parent.parent;
                    }
                }
                if (kind == 3 && pathSprite.getAnimation() == 2)
                {
                    // Kind 3 in animation 2 is updated here by half the elapsed amount, e.g. i =
                    // 40 updates it by 20.
                    pathSprite.update(i / 2);
                }
                break;

            case 4: // '\004'
                if (level.gamePhase == 3 && level.selectedRow == row)
                {
                    // Only the unit on the selected row moves during game phase 3. Each call moves
                    // it by GameBoard.easeStep of the remaining distance to the target and copies
                    // its position to level.dragX and dragY.
                    posX += GameBoard.easeStep(level.dragTicks, 100, level.targetX - posX);
                    posY += GameBoard.easeStep(level.dragTicks, 100, level.targetY - posY);
                    level.dragX = posX;
                    level.dragY = posY;
                }
                moveSprite.update(i);
                break;

            case 6: // '\006'
                for (int i1 = 0; i1 < sprites.length; i1++)
                {
                    if (sprites[i1] != null)
                    {
                        sprites[i1].update(i);
                    }
                }

                break;

            case 7: // '\007'
                if (idleSprite != null)
                {
                    idleSprite.update(i);
                }
                break;

            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                effectSprite.update(i);
                break;
        }
    }

    public final void draw(Graphics g)
    {
        // Same projection as in init, minus the camera, e.g. 10 columns and cell 12 give column 2,
        // row 1 and screen (21, 19) before the camera offset.
        int i = cell % level.columns;
        int j = cell / level.columns;
        int k = i * 15 + j * -9;
        int l = i * 5 + j * 9;
        switch (kind)
        {
            case 5: // '\005'
            default:
                break;

            case 1: // '\001'
                if (!finished)
                {
                    sprite.paint(g, k - level.cameraX, l - level.cameraY);
                }
                break;

            case 2: // '\002'
            case 3: // '\003'
                pathSprite.paint(g, k - level.cameraX, l - level.cameraY);
                break;

            case 4: // '\004'
                // Kind 4 draws from posX and posY, not from its cell.
                moveSprite.paint(g, posX - level.cameraX, posY - level.cameraY);
                break;

            case 6: // '\006'
                for (int i1 = 0; i1 < sprites.length; i1++)
                {
                    if (sprites[i1] != null)
                    {
                        sprites[i1].paint(g, k - level.cameraX, l - level.cameraY);
                    }
                }

                break;

            case 7: // '\007'
                // Hidden once the player's row and column both equal the goal's.
                if ((level.playerRow != level.goalRow || level.playerCol != level.goalCol) && idleSprite != null)
                {
                    idleSprite.paint(g, k - level.cameraX, l - level.cameraY);
                }
                break;

            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                effectSprite.paint(g, k - level.cameraX, l - level.cameraY);
                break;
        }
    }

    /**
     * Applies input to this unit; most state changes need flag true. Kinds 2 to 5 return 3 or 0,
     * and the others return blankTile.
     */
    public final byte interact(int i, boolean flag)
    {
        switch (kind)
        {
            case 6: // '\006'
            case 7: // '\007'
            default:
                break;

            case 1: // '\001'
                // Counts only the first time; used blocks repeats.
                if (flag && !used)
                {
                    used = true;
                    level.remaining--;
                    if (GameBoard.gameMode == 1)
                    {
                        int j;
                        // The HUD count is padded to two characters before the suffix is appended,
                        // e.g. 7 collected gives a leading space then 7, while 12 stays 12.
                        if ((j = level.total - level.remaining) < 10)
                        {
                            level.hudText = (new StringBuffer()).append(" ").append(j).toString();
                        }
                        else
                        {
                            level.hudText = (new StringBuffer()).append("").append(j).toString();
                        }
                        level.hudText = (new StringBuffer()).append(level.hudText).append(level.hudSuffix).toString();
                        level.hudSprites[0].setAnimation(0, 1, true);
                        level.hudSprites[0].setFrame(2);
                    }
                    waiting = true;
                    sprite.setAnimation(1, 1, true);
                    // Records this cell for the board and flags the change.
                    level.solvedCells[remaining] = cell;
                    level.solvedChanged = true;
                    level.addScore(1);
                }
                break;

            case 2: // '\002'
            case 3: // '\003'
                if (flag && kind == 3)
                {
                    // Linked kind 3 pieces fill firstLinked, then secondLinked, which later clicks
                    // overwrite.
                    if (linked)
                    {
                        if (level.firstLinked == null)
                        {
                            level.firstLinked = this;
                        }
                        else
                        {
                            level.secondLinked = this;
                        }
                    }
                    level.lastClicked = this;
                }
                // moved is set even when flag is false.
                level.moved = true;
                return linkState();

            case 4: // '\004'
            case 5: // '\005'
                boolean flag1;
                // A unit accepts input only with i equal to 0 while active, and it is refused
                // while the board's active unit is occupied.
                if ((flag1 = i == 0 && active))
                {
                    if (level.activeUnit != null && level.activeUnit.occupied)
                    {
                        flag1 = false;
                    }
                    else
                    {
                        Unit path;
                        // With flag set, a ready neighbouring path piece redirects the selection
                        // to that piece's parent, which is marked occupied and takes the input
                        // instead.
                        if (flag && (path = findNextPath()) != null)
                        {
                            flag1 = false;
                            level.selectionChanged = true;
                            level.activeUnit = path.parent;
                            level.activeUnit.occupied = true;
                        }
                    }
                }
                if (flag1 && flag)
                {
                    // Accepting unlocks input and stores the parent in the static pending; kind 4
                    // also records a move encoded as levelId << 16 | cell, e.g. level 3, cell 12
                    // gives 196620.
                    GameBoard.inputLocked = false;
                    Unit.pending = parent;
                    if (kind == 4)
                    {
                        level.pushMove(level.levelId << 16 | cell);
                    }
                }
                return (byte)(active ? 3 : 0);

            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
                // Runs only while not finished: tick resets to 0 and input unlocks. Kinds 8 and 10
                // always finish, kinds 9 and 11 only when their parent is finished, and an
                // unfinished one locks input again.
                if (flag && !finished)
                {
                    GameBoard.inputLocked = false;
                    tick = 0;
                    if (kind == 8 || kind == 10)
                    {
                        level.linkPressed(level.levelId << 16 | cell);
                        finished = true;
                    }
                    else
                    {
                        level.moveNode(level.levelId << 16 | cell);
                        if (parent.finished)
                        {
                            finished = true;
                        }
                    }
                    // A finished unit becomes the board's active unit and plays effect animation
                    // 0.
                    if (finished)
                    {
                        level.activeUnit = this;
                        level.selectionChanged = true;
                        if (effectSprite != null)
                        {
                            effectSprite.setAnimation(0, 1, true);
                        }
                    }
                    else
                    {
                        GameBoard.inputLocked = true;
                    }
                }
                break;
        }
        return blankTile;
    }

    /**
     * Returns 3 when the parent lets this piece through, else 0. For kind 2 a finished parent
     * does, except a kind 9 parent, which must be unfinished. Every other kind, kind 3 included,
     * uses the same rule with kind 11.
     */
    private byte linkState()
    {
        if (kind == 2)
        {
            return (byte)(parent.kind != 9 && parent.finished || parent.kind == 9 && !parent.finished ? 3 : 0);
        }
        else
        {
            return (byte)(parent.kind != 11 && parent.finished || parent.kind == 11 && !parent.finished ? 3 : 0);
        }
    }

    /**
     * True for kinds 8 to 11, the group that interact handles last.
     */
    public final boolean isSpecial()
    {
        if (kind >= 8 && kind <= 11)
        {
            return true;
        }
        return false;
    }

    /**
     * Kinds 2 and 3 are the pieces that collectNeighbors keeps and findNextPath checks.
     */
    private boolean isPath()
    {
        if (kind == 2 || kind == 3)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the first collected neighbour, in walk order, that is a path piece with linkState 3,
     * or null. collectNeighbors must run first, or the count is 0 and the result is null.
     */
    public final Unit findNextPath()
    {
        int i = 0;
        do
        {
            if (i >= neighborCount)
            {
                break;
            }
            Unit neighbor;
            if ((neighbor = neighbors[i]).isPath() && neighbor.linkState() == 3)
            {
                break;
            }
            i++;
        }
        while (true);
        if (i == neighborCount)
        {
            return null;
        }
        else
        {
            return neighbors[i];
        }
    }

    /**
     * Walks in screen space from this unit toward its parent, eased by GameBoard.easeStep for up
     * to 100 steps. Each point is converted back to a cell, and each newly entered cell holding a
     * path piece is kept, up to 10, until the parent's cell is reached. parent must be non-null.
     */
    public final void collectNeighbors()
    {
        int fromCol = cell % level.columns;
        int fromRow = cell / level.columns;
        int x = fromCol * 15 + fromRow * -9;
        int y = fromCol * 5 + fromRow * 9;
        int toCol = parent.cell % level.columns;
        int toRow = parent.cell / level.columns;
        int toX = toCol * 15 + toRow * -9;
        int toY = toCol * 5 + toRow * 9;
        neighborCount = 0;
        neighbors = new Unit[10];
        int lastCol = x;
        int lastRow = y;
        int count = 0;

        for (boolean arrived = false;
                count < 100 && !arrived && neighborCount < 10;
                count++)
        {
            x += GameBoard.easeStep(count, 100, toX - x);
            y += GameBoard.easeStep(count, 100, toY - y);

            int cellY;
            int cellX;

            // Inverse projection: row = (15y - 5x) / 180 and column = (x + 9 row) / 15, e.g. (21,
            // 19) gives row 1, column 2. A shared row or column is kept exactly, so rounding
            // cannot stray off a straight line.
            cellY = (fromRow == toRow) ? fromRow : (y * 15 - x * 5) / 180;
            cellX = (fromCol == toCol) ? fromCol : (x - cellY * -9) / 15;

            // Only a change of cell counts, so the same cell is not added on consecutive steps.
            if (lastCol != cellX || lastRow != cellY)
            {
                Unit candidate;
                if ((candidate = level.unitAt(cellX, cellY)) != null && candidate.isPath())
                {
                    neighbors[neighborCount] = candidate;
                    neighborCount++;
                }

                lastCol = cellX;
                lastRow = cellY;
            }

            arrived = (cellX == toCol && cellY == toRow);
        }
    }
}
