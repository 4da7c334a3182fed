/*
 * Runs the board screen of a tile-and-piece puzzle for the current Session.section. enterState is
 * called with stages 0 to 7 in order to load the section; after that, update runs once per frame,
 * onKey feeds it key bitmasks and queued soft-key commands, and paint draws the result. Everything
 * hangs on a state machine: handlers write nextState, and update applies it on a later frame once
 * the item selector's slide timers allow, runs the entry work for the new state and rebuilds the
 * soft keys through refreshMenu. Board and progress data live in the static arrays of Data indexed
 * by section, so they persist across screens. Cursor-based helpers preview a score change into
 * pendingDelta, cellMarks and cellWarnings before the action key applies it through addScore, and
 * update returns -1 to stay or a code for the caller to switch screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    /**
     * Bitmask of the navigation keys currently held down.
     */
    private int keysDown;
    /**
     * Bitmask of the navigation keys pressed since the last poll.
     */
    private int keysTapped;
    /**
     * Bitmask of the navigation keys released since the last poll.
     */
    private int keysReleased;
    /**
     * Bitmask of digit keys 0–9 currently held down (bit N = digit N).
     */
    private int digitKeys;
    /**
     * Soft-key command queued by the key handler, -1 when none.
     */
    private int pendingKey = -1;
    /**
     * Soft keys need to be rebuilt on the next update.
     */
    private boolean needsRefresh;
    /**
     * Cell the cursor slides away from.
     */
    private int prevCell;
    /**
     * Board scroll position (x).
     */
    private int drawX;
    /**
     * Board scroll position (y).
     */
    private int drawY;
    /**
     * Time spent on the current cursor slide.
     */
    private int moveElapsed;
    /**
     * Key-repeat delay after a cursor step.
     */
    private int cooldown;
    /**
     * Length of the current cursor slide, 0 when idle.
     */
    private int moveDuration;
    /**
     * Current screen state; update, paint and refreshMenu all branch on it. Handlers never write
     * it directly: they set nextState, and update copies that here once the transition may
     * proceed, keeping the old value in prevState.
     */
    private int state;
    /**
     * Target state. Writing it is how every handler asks for a change, and update compares it with
     * state each frame. enterState(0) sets it from requestedState when a request is pending, so a
     * requestPlay made before loading lands straight in state 3.
     */
    private int nextState;
    /**
     * State left by the last transition, -1 after enterState(0). Leaving state 4 uses it to clear
     * that state's score preview.
     */
    private int prevState;
    /**
     * Set to 3 by requestPlay and consumed by enterState(0), which then also puts the cursor on
     * the first cell whose type is above zero; -1 means no request.
     */
    private int requestedState;
    /**
     * Cell picked as the source of a move, -1 when none.
     */
    private int moveSource;
    /**
     * Slide-in clock of the item selector. It is 0 when idle and becomes 1000 ms when update heads
     * for state 2, 7, 11 or 14, then counts down to -1 rather than 0, so the transition code does
     * not start it again while the selector stays open. Selector actions wait for it to be at most
     * 0, and its sign picks the slide direction of slideOffset.
     */
    private int fadeTimer;
    /**
     * Delay before a transition may finish. Leaving a selector state sets it to 1000 ms so the
     * selector can slide out; while it is above zero, update does not copy nextState into state
     * and direction input only resets the arrow frames.
     */
    private int waitTimer;
    /**
     * Highlighted main-menu entry, 0 to 2, starting at 1. Entry 0 can be reached only when
     * Data.features[18] is set and entry 2 only when Data.features[10] is set; choosing entry 0, 1
     * or 2 leads to state 4, 1 or 22.
     */
    private int menuIndex;
    /**
     * Set by the action key in state 0; the end of update turns it into the nextState for
     * menuIndex and clears it.
     */
    private boolean menuRequested;
    /**
     * Slot names indexed by item slot 0 to 3, shown in the selector and inserted into the cooldown
     * and favour messages.
     */
    public String[] menuLabels;
    /**
     * Message or upgrade panel. While it is set, onKey sends keys only to it and update returns
     * right after stepping it, so the board does not advance.
     */
    private BuildingPanel popup;
    private String title;
    private ItemList infoPanel;
    /**
     * The top grade was reached for the first time this session.
     */
    private boolean hasTier3;
    /**
     * The middle grade was reached for the first time this session.
     */
    private boolean hasTier2;
    /**
     * Bounds of the action-list panel drawn in state 1.
     */
    private static int panelX = 22;
    private static int panelY = 9;
    private static int panelW = 132;
    private static int panelH = 153;
    /**
     * With the panel values above, dialogTop is 9 + 51 - 4 = 56, dialogOffset is 153 * 50 / 100 =
     * 76 and textBaseY is 132, the line where the action description is drawn.
     */
    private static final int dialogTop = panelY + panelH / 3 - 4;
    private static final int dialogOffset = panelH * 50 / 100;
    private static final int textBaseY = dialogTop + dialogOffset;
    /**
     * Top of the item selector when fully shown.
     */
    private static final int baseY = 142;
    /**
     * Shift binds more loosely than minus, so this is (204 - 142) << 1 = 124; adding it to baseY
     * puts the selector top at 266, below the 204-pixel screen.
     */
    private static final int slideRange = 204 - baseY << 1;
    private static final int textX = 11;
    private static final int titleRow = 1;
    /**
     * barY is the y of the bottom menu icons; buttonY is the top of the result panel, which
     * reaches down to the bottom of the screen.
     */
    private static final int barY = 192;
    private static final int buttonY = 63;
    private ItemList listPanel;
    private String label;
    /**
     * The description is wider than the panel and scrolls.
     */
    private boolean labelWide;
    /**
     * Time spent in state 1, capped at 300 ms and reset to 0 when an action runs.
     */
    private int pressTimer;
    private String subtitle;
    /**
     * No cell of type 5 is left on the board.
     */
    private boolean noSpecial;
    /**
     * Shared clock. State 20 starts it at 1 so the upgrade offer waits one frame after the score
     * count; states 16 and 17 count it up towards 2200 ms; states 24 and 25 count it down between
     * steps; drawNumber uses it to lift negative numbers in state 17.
     */
    private int timer;
    /**
     * Remaining steps of the level shuffle in state 24 and of the discard in state 25, both set by
     * runAction.
     */
    private int shuffleLeft;
    private int discardLeft;
    /**
     * Sub-clock of state 16: 300 ms between cursor jumps, then 1100 ms before the cell flip.
     */
    private int idleTimer;
    /**
     * pulsePhase loops from 0 to 1000 ms and drives bounceY, the vertical offset of the piece
     * carried under the cursor in states 3 and 10.
     */
    private int pulsePhase;
    private int bounceY;
    /**
     * When set from outside, the next update adds profile setting 3 as score, holds the count for
     * 750 ms and returns 2.
     */
    public boolean pendingBonus;
    /**
     * Selected item slot, 0 to 3, shared by all instances. enterState(0) resets it to 0 when the
     * slot is not available in the section.
     */
    public static int currentSlot;
    /**
     * Flags of the piece about to be placed in state 3, built on entering that state: setting 9 of
     * the profile gives bit 1 (value 1) or bits 1 and 2 (value 2), and bits 4 and 8 are copied
     * from the slot's item flags. drawPiece turns them into overlays.
     */
    private byte cellFlags;
    /**
     * Loaded layout of the section. Its entries are scanned for a type-0 section, which gives the
     * board size and base tiles, and for type-2 sections, which give the playable cells.
     */
    private static ModuleLoader board;
    private int boardCols;
    private int boardRows;
    /**
     * Cells of the type-2 layout with the lowest and the highest column, tracked while loading.
     */
    private int topCell;
    private int bottomCell;
    private Observer boardData;
    private Callback resourceCache;
    /**
     * Index of the highlighted cell, row * boardCols + col.
     */
    private int cursor;
    /**
     * Index into decorations for each cell, -1 for no tile; code that changes a cell's type also
     * swaps its entry here.
     */
    private int[] cellTiles;
    /**
     * Screen position of every cell, packed as (x << 10) + y.
     */
    private int[] cellPositions;
    private Resources[] decorations;
    /**
     * Sprite codes of every tile in use. The first six are the tiles for cell types 1, 0, 2, 3, 4
     * and 5, in that order, and findTileCode matches them when a cell's type changes;
     * findTileIndex appends further codes, and -1 ends the used part.
     */
    private int[] tileCodes;
    /**
     * Piece sprites in six slots per item; drawPiece reads index item * 6 up to item * 6 + 4 for
     * items 0 to 3.
     */
    private static Resources[] pieceSprites;
    /**
     * HUD sprites by fixed index: 0 to 2 are the main-menu entries, 5 the selector frame, 6 the
     * not-ready overlay, 7 and 8 the pictures of unowned items 2 and 3, 9 to 12 the slot icons, 41
     * the cooldown overlay and 42 the menu highlight.
     */
    public Resources[] hudIcons;
    /**
     * Cursor and arrow sprites. Sprite 0 is drawn over a cell the current action can use and 2
     * over one it cannot, 1 marks gaining cells, and 3 to 6 are the down, left, right and up
     * arrows, whose frame 1 shows a pressed direction.
     */
    private Resources[] toolSprites;
    /**
     * Preview marks per cell, read by drawMarks and paint: 1 is a neighbour that scores again, 2 a
     * neighbour whose value is lost, 3 a 20-point penalty, and 4 or more a bonus of mark - 4, such
     * as 29 for a 25-point region bonus or 14 for the 10-point favour bonus.
     */
    private byte[] cellMarks;
    /**
     * Cells that take the 10-point penalty in the preview; drawMarks shows -10 under them.
     */
    public boolean[] cellWarnings;
    /**
     * Only slot 0 is loaded: a digit sheet whose frames 0 to 9 are digits, 13 and 14 the plus and
     * minus signs, and other frames the symbol drawn after the sign.
     */
    private Resources[] digitSprites;
    private ItemScreen itemScreen;
    /**
     * Header font height, which sets the vertical position of the score bar below the title.
     */
    private int lineHeight;
    private int barWidth;
    private int barHeight;
    private int barX;
    /**
     * Size of each threshold marker on the score bar, in pixels.
     */
    private int iconSize;
    /**
     * Shape of a threshold marker: six values per triangle, read as three (x, y) points relative
     * to the marker's top-left corner.
     */
    private int[] triangleOffsets;
    private String goalText;
    /**
     * Score change shown under the bar. It holds either the preview for the cursor cell in states
     * 3, 4 and 10 or the running total of an animated addScore, and its sign selects the gain or
     * loss band in drawStatusBar.
     */
    private int pendingDelta;
    private String deltaText;
    /**
     * Level counter as index + 1 over the level count; levelIndex 2 out of 10 levels reads "3/10".
     */
    private String levelText;
    /**
     * Level number the level text was last built for.
     */
    private int lastLevel;
    /**
     * slideTimer counts from 2000 ms down to 0 while the item selector slides; slideOffset is how
     * far below baseY the selector top currently sits.
     */
    private int slideTimer;
    private int slideOffset;
    /**
     * Width of the selector frame icon, used as the spacing between slot icons.
     */
    public int itemWidth;
    /**
     * Number of level advances state 23 still has to make before returning to the menu; runAction
     * op 17 sets it to 2, and state 23 puts it back to 1 once it runs out.
     */
    private int delayTimer;
    /**
     * Time the left and right selector arrows stay highlighted.
     */
    public static int leftBlink;
    public static int rightBlink;
    /**
     * Score count animation. scoreDelta sums the amounts of the animated addScore calls, scoreFill
     * sums their durations up to 1500 ms, and scoreAnimTimer counts that time down so that the
     * shown score approaches the stored one.
     */
    private int scoreDelta;
    private int scoreFill;
    private int scoreAnimTimer;
    /**
     * Hold before the count starts, taken from addScore's third argument.
     */
    private int bonusTimer;
    /**
     * Filled share of the score bar, score * 100 / threshold3, capped at 100 each frame.
     */
    private int levelPercent;
    private Resources[] timerSprites;
    /**
     * Blink clock of the first threshold marker in state 0: set to 3000 ms when the section is
     * within its warning levels of the end and still below threshold1, then left at -1 so the
     * blink runs once until enterState(0) clears it.
     */
    private int flashTimer;
    /**
     * Forces the board to be drawn on the frame after a transition, even in states that normally
     * hide it.
     */
    private boolean needsRedraw;
    /**
     * Set by command 25 in state 3 and cleared on entering state 3; while it is set, the action
     * key in state 3 places nothing.
     */
    private boolean hasRevived;
    /**
     * False until enterState(7) and after release; onKey, update and paint do nothing meanwhile.
     */
    private boolean ready = false;
    /**
     * Tells the load stages the cursor is already placed, so stage 5 keeps the cell picked in
     * stage 0; stage 7 clears it.
     */
    private boolean cursorSet;
    /**
     * Scratch state for the flood fill of the region score.
     */
    private boolean[] visited;
    /**
     * Number of cells marked by the last flood fill; the start cell is not included unless the
     * fill reaches it again.
     */
    private int visitedCount;
    /**
     * Section reset in progress, one step per update.
     */
    public boolean fadingOut;
    public byte fadeStep;
    /**
     * Frames of the section reset: steps 0 to 4 clear data, 5 to 12 replay enterState(0) to
     * enterState(7), and 13 only ends the run.
     */
    public static final int fadeSteps = 14;
    /**
     * Set by digit key 0 when Data.cheats is on; the next update clears it and returns 2.
     */
    private boolean skipRequested;
    /**
     * The second upgrade offer follows when the current popup closes.
     */
    private boolean upgradeChoice;
    /**
     * Which entries of the action list can be used.
     */
    private boolean[] unlocked;
    /**
     * When not -1, copied into nextState at the end of update and then reset.
     */
    private int deferredState = -1;
    /**
     * Extra code passed to itemScreen.open after the state code when an item-screen state is
     * entered; -1 when none.
     */
    private byte queuedOp;

    /**
     * Loads the section in eight stages that must run in order: 0 resets the screen state, 1 loads
     * shared sprites, 2 creates the item screen, 3 loads the layout, 4 sizes the board and
     * allocates the persistent cell arrays, 5 assigns tiles, 6 loads tile sprites and 7 arms
     * input. Later stages read what earlier ones built, such as resourceCache and boardCols, and
     * the section reset replays the same stages one per frame.
     */
    public final void enterState(int entry) {
        switch (entry) {
            case 0:
                Session.sectionTitle = Platform.getString(Session.sectionTitleIds[Session.section]);
                queuedOp = -1;
                rightBlink = 0;
                leftBlink = 0;
                needsRefresh = true;
                prevCell = 0;
                pressTimer = 0;
                cellFlags = 0;
                resourceCache = new Callback();
                state = 0;
                // A pending requestPlay becomes the first target state; otherwise nextState equals
                // state and nothing changes until input arrives.
                if (requestedState != -1) {
                    nextState = requestedState;
                    // Place cursor on the first active cell.
                    if (requestedState == 3 && Data.cellTypes[Session.section] != null) {
                        for (int i = 0; i < Data.cellTypes[Session.section].length; i++) {
                            if (Data.cellTypes[Session.section][i] > 0) {
                                cursor = i;
                                cursorSet = true;
                                break;
                            }
                        }
                    }
                } else {
                    nextState = state;
                }
                prevState = -1;
                requestedState = -1;
                moveSource = -1;
                // Starts on the middle menu entry, the only one that needs no feature flag.
                menuIndex = 1;
                menuRequested = false;
                noSpecial = false;
                lastLevel = -1;
                // Labels are stored by slot index, so the order of the assignments does not
                // matter.
                menuLabels = new String[4];
                menuLabels[0] = Platform.getString(159);
                menuLabels[1] = Platform.getString(160);
                menuLabels[3] = Platform.getString(162);
                menuLabels[2] = Platform.getString(161);
                // Falls back to slot 0 when the saved slot is not available in this section, so
                // the selector does not open on a locked item.
                if (!Profile.get().isAvailable(Session.section, currentSlot)) {
                    currentSlot = 0;
                }
                flashTimer = 0;
                if (popup != null) {
                    popup.dismiss();
                }
                // The grade-reached flags only serve the next result screen and the upgrade offers
                // that follow it.
                hasTier3 = false;
                hasTier2 = false;
                break;
            case 1:
                try {
                    boardData = new Observer(1441798, resourceCache);
                } catch (Exception e) {
                }
                // Each item uses six consecutive slots in the order base, flag-4 overlay, flag-8
                // overlay, level-1 overlay and level-2 overlay, as drawPiece reads them.
                pieceSprites = new Resources[25];
                pieceSprites[0] = Sprites.load(262162);
                pieceSprites[1] = Sprites.load(262159);
                pieceSprites[2] = Sprites.load(262158);
                pieceSprites[3] = Sprites.load(262161);
                pieceSprites[4] = Sprites.load(262163);
                pieceSprites[6] = Sprites.load(262155);
                pieceSprites[7] = Sprites.load(262156);
                pieceSprites[8] = Sprites.load(262164);
                pieceSprites[9] = Sprites.load(262154);
                pieceSprites[10] = Sprites.load(262157);
                pieceSprites[12] = Sprites.load(262245);
                pieceSprites[13] = Sprites.load(262240);
                pieceSprites[14] = Sprites.load(262237);
                pieceSprites[15] = Sprites.load(262236);
                pieceSprites[16] = Sprites.load(262234);
                pieceSprites[18] = Sprites.load(262233);
                pieceSprites[19] = Sprites.load(262241);
                pieceSprites[20] = Sprites.load(262235);
                pieceSprites[21] = Sprites.load(262231);
                pieceSprites[22] = Sprites.load(262230);
                hudIcons = new Resources[45];
                hudIcons[0] = Sprites.load(262165);
                hudIcons[1] = Sprites.load(262166);
                hudIcons[42] = Sprites.load(262285);
                hudIcons[2] = Sprites.load(262167);
                hudIcons[5] = Sprites.load(262255);
                hudIcons[6] = Sprites.load(262254);
                hudIcons[7] = Sprites.load(262256);
                hudIcons[8] = Sprites.load(262253);
                hudIcons[9] = Sprites.load(262190);
                hudIcons[10] = Sprites.load(262192);
                hudIcons[11] = Sprites.load(262251);
                hudIcons[12] = Sprites.load(262252);
                hudIcons[41] = Sprites.load(262284);
                toolSprites = new Resources[7];
                toolSprites[0] = Sprites.load(262205);
                toolSprites[2] = Sprites.load(262272);
                toolSprites[1] = Sprites.load(262273);
                toolSprites[3] = Sprites.load(262209);
                toolSprites[4] = Sprites.load(262208);
                toolSprites[5] = Sprites.load(262211);
                toolSprites[6] = Sprites.load(262210);
                digitSprites = new Resources[5];
                digitSprites[0] = Sprites.load(262280);
                timerSprites = new Resources[1];
                timerSprites[0] = Sprites.load(262283);
                // Slot icons in the selector are spaced by the width of the frame sprite.
                itemWidth = hudIcons[5].getWidth();
                // Bar geometry: centring 140 pixels on the 176-pixel screen gives barX 18, then
                // trimming 21 pixels and moving right by 7 leaves a bar 119 pixels wide starting
                // at x 25.
                barWidth = 140;
                barX = 176 - barWidth >> 1;
                barWidth -= 21;
                barX += 7;
                barHeight = 7;
                // With iconSize 17, iconSize / 8 is 2, so the offsets below are 0, 6, 17, 6, 8, 12
                // for the first triangle, 8, 0, 12, 10, 2, 18 for the second and 8, 0, 4, 10, 14,
                // 18 for the third.
                iconSize = 17;
                // Three triangles forming the threshold marker.
                triangleOffsets = new int[]{0, iconSize / 8 * 3, iconSize, iconSize / 8 * 3, iconSize / 2,
                        iconSize / 2 + (iconSize / 8 << 1), iconSize / 2, 0,
                        iconSize / 2 + (iconSize / 8 << 1), iconSize / 8 * 5, iconSize / 2 - iconSize / 8 * 3,
                        iconSize / 2 + iconSize / 8 * 5, iconSize / 2, 0,
                        iconSize / 2 - (iconSize / 8 << 1), iconSize / 8 * 5, iconSize / 2 + iconSize / 8 * 3,
                        iconSize / 2 + iconSize / 8 * 5};
                break;
            case 2:
                itemScreen = new ItemScreen(this);
                infoPanel = null;
                break;
            case 3:
                try {
                    // The loader needs the resourceCache from stage 0 and the boardData from stage
                    // 1; an exception here is caught and loading continues.
                    board = new ModuleLoader(Config.sectionModules[Session.section], resourceCache, boardData);
                } catch (Exception e) {
                }
                StringTable.headerFont.stringWidth(Session.sectionTitle);
                lineHeight = StringTable.headerFont.getHeight();
                // Amount and count of zero rebuild the goal text for the loaded score and clear
                // any running count.
                addScore(0, 0, 0);
                // A score of 150 against a threshold3 of 600 gives 25; threshold3 is a divisor
                // here and in several other places, so a section needs a non-zero third threshold.
                levelPercent = Data.scores[Session.section] * 100 / threshold3();
                break;
            case 4: {
                // The board size comes from the last type-0 entry of the layout.
                Section[] sections = board.entries;
                boardCols = 0;
                boardRows = 0;
                for (int i = 0; i < sections.length; i++) {
                    if (sections[i].type == 0) {
                        boardCols = ((TextSection) sections[i].data).cols;
                        boardRows = ((TextSection) sections[i].data).rows;
                    }
                }
                // Stored as a column and row pair per section, starting at index section * 2.
                Data.boardSizes[Session.section << 1] = (short) boardCols;
                Data.boardSizes[(Session.section << 1) + 1] = (short) boardRows;
                // The level order is created only once per section and kept until the section
                // reset clears it.
                if (Data.levelOrder[Session.section] == null) {
                    Data.levelOrder[Session.section] = Actions.createOrder(Session.section);
                }
                cellTiles = new int[boardCols * boardRows];
                cellPositions = new int[boardCols * boardRows];
                // Persistent cell arrays are only created when missing, so a saved board survives
                // a reload. A new board starts with every cell at type -1, meaning not on the
                // board, and every item slot's flags reset to just bit 1.
                if (Data.cellTypes[Session.section] == null) {
                    Data.cellTypes[Session.section] = new byte[boardCols * boardRows];
                    for (int i = 0; i < Data.cellTypes[Session.section].length; i++) {
                        Data.cellTypes[Session.section][i] = -1;
                    }
                    for (int i = 0; i < Data.itemFlags[Session.section].length; i++) {
                        Data.itemFlags[Session.section][i] = 0;
                        Data.itemFlags[Session.section][i] |= 1;
                    }
                }
                // Item -1 marks an empty cell.
                if (Data.cellItems[Session.section] == null) {
                    Data.cellItems[Session.section] = new byte[boardCols * boardRows];
                    for (int i = 0; i < Data.cellItems[Session.section].length; i++) {
                        Data.cellItems[Session.section][i] = -1;
                    }
                }
                if (Data.cellValues[Session.section] == null) {
                    Data.cellValues[Session.section] = new short[boardCols * boardRows];
                }
                if (Data.cellItemFlags[Session.section] == null) {
                    Data.cellItemFlags[Session.section] = new byte[boardCols * boardRows];
                }
                // Each cell's screen position is packed as (x << 10) + y, with x = col * 18 - row
                // * 8 and y = row * 16 + col * 4. Col 2, row 1 gives x 28 and y 24, stored as
                // 28696. Readers recover x with >> 10 and y by subtracting x << 10, which works
                // for negative x as long as y stays in 0 to 1023.
                int cellIndex = 0;
                for (int row = 0; row < boardRows; row++) {
                    for (int col = 0; col < boardCols; col++, cellIndex++) {
                        cellPositions[cellIndex] = (-(row << 3) + col * 18 << 10) + ((row << 4) + (col << 2));
                    }
                }
                break;
            }
            case 5: {
                // Room for 76 tile codes; the six fixed codes come first so that findTileCode can
                // look them up by cell type.
                tileCodes = new int[76];
                tileCodes[0] = 196654;
                tileCodes[1] = 196660;
                tileCodes[2] = 196653;
                tileCodes[3] = 196652;
                tileCodes[4] = 196659;
                tileCodes[5] = 196655;
                for (int i = 6; i < tileCodes.length; i++) {
                    tileCodes[i] = -1;
                }
                Section[] sections = board.entries;
                int index = 0;
                // Only the first type-0 entry supplies base tiles; the loop leaves after filling
                // them.
                while (index < sections.length) {
                    if (sections[index].type != 0) {
                        index++;
                        continue;
                    }
                    CellSpec[] cells = ((TextSection) sections[index].data).cells;
                    for (int i = 0; i < cells.length; i++) {
                        cellTiles[i] = findTileIndex(cells[i]);
                    }
                    break;
                }
                // Type-2 entries mark the playable cells; every other entry type is ignored here.
                for (int i = 0; i < sections.length; i++) {
                    switch (sections[i].type) {
                        case 2: {
                            CellSpec[] cells = ((ListSection) sections[i].data).cells;
                            topCell = boardCols * boardRows - 1;
                            bottomCell = 0;
                            for (int j = 0; j < cells.length; j++) {
                                int tile;
                                if ((tile = findTileIndex(cells[j])) != -1) {
                                    // topCell ends on the last tiled cell with the smallest column
                                    // and bottomCell on the first with the largest column.
                                    if (topCell % boardCols >= j % boardCols) {
                                        topCell = j;
                                    }
                                    if (bottomCell % boardCols < j % boardCols) {
                                        bottomCell = j;
                                    }
                                    // A cell still at -1 takes its type and tile from the layout;
                                    // a saved type picks the matching fixed tile instead, so type
                                    // changes made in play survive a reload.
                                    if (Data.cellTypes[Session.section][j] == -1) {
                                        cellTiles[j] = tile;
                                        Data.cellTypes[Session.section][j] = (byte) cells[j].type;
                                    } else if (Data.cellTypes[Session.section][j] == 0) {
                                        cellTiles[j] = findTileCode(196660);
                                    } else if (Data.cellTypes[Session.section][j] == 1) {
                                        cellTiles[j] = findTileCode(196654);
                                    } else if (Data.cellTypes[Session.section][j] == 2) {
                                        cellTiles[j] = findTileCode(196653);
                                    } else if (Data.cellTypes[Session.section][j] == 3) {
                                        cellTiles[j] = findTileCode(196652);
                                    } else if (Data.cellTypes[Session.section][j] == 4) {
                                        cellTiles[j] = findTileCode(196659);
                                    } else if (Data.cellTypes[Session.section][j] == 5) {
                                        cellTiles[j] = findTileCode(196655);
                                    }
                                    // Place cursor on the first board cell.
                                    if (!cursorSet) {
                                        cursor = j;
                                        cursorSet = true;
                                    }
                                } else {
                                    // Layout cells without a tile are off the board.
                                    Data.cellTypes[Session.section][j] = -1;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 6: {
                int found = 0;
                // Counts the filled prefix of tileCodes, which ends at the first -1, so
                // decorations has one sprite per distinct tile.
                for (int i = 0; i < tileCodes.length && tileCodes[i] != -1; i++) {
                    found++;
                }
                decorations = new Resources[found];
                for (int i = 0; i < decorations.length; i++) {
                    decorations[i] = Sprites.load(tileCodes[i]);
                }
                // A section whose levels are all played opens straight on the result screen.
                if (Data.levelIndex[Session.section] >= Data.levelOrder[Session.section].length) {
                    nextState = 20;
                }
                break;
            }
            case 7:
                pendingDelta = 0;
                cellMarks = new byte[boardCols * boardRows];
                cellWarnings = new boolean[boardCols * boardRows];
                // actionCharges holds, per section, the remaining charges at index section * 2 and
                // the op code of the charged action at section * 2 + 1. When charges remain and no
                // transition is pending, the stored op is started again, so a reload resumes that
                // action.
                if (state == nextState && Data.actionCharges[Session.section << 1] > 0) {
                    runAction(Data.actionCharges[(Session.section << 1) + 1]);
                }
                // Cleared so the next load can place the cursor again; ready lets input and
                // updates through from now on.
                cursorSet = false;
                ready = true;
                break;
            default:
                break;
        }
    }

    public final void requestPlay() {
        // Takes effect on the next enterState(0).
        requestedState = 3;
    }

    public final void requestNextLevel() {
        // The next update enters state 23, which advances levelIndex.
        nextState = 23;
    }

    /**
     * Adds amount to the section score, clamped at zero, and recomputes the rank stored at
     * scores[section + 5] as 0 to 3 from the three thresholds. A positive count animates the
     * change over count ms, added to any running count and capped at 1500, after holding for
     * bonusTime; a count of zero or less ends the animation and rebuilds goalText, the delta and
     * the preview arrays.
     */
    public final void addScore(int amount, int count, int bonusTime) {
        Data.scores[Session.section] += amount;
        if (Data.scores[Session.section] < 0)
            Data.scores[Session.section] = 0;
        Data.scores[Session.section + 5] = 0;
        // With thresholds 200, 400 and 600, a score of 450 gives rank 2 and 650 gives rank 3.
        if (Data.scores[Session.section] >= threshold3())
            Data.scores[Session.section + 5] = 3;
        else if (Data.scores[Session.section] >= threshold2())
            Data.scores[Session.section + 5] = 2;
        else if (Data.scores[Session.section] >= threshold1())
            Data.scores[Session.section + 5] = 1;
        // Two calls adding 50 with a count of 500 each leave scoreDelta at 100, scoreFill at 1000
        // and scoreAnimTimer 1000 higher than before, so update counts the 100 points over one
        // second.
        if (count > 0) {
            scoreDelta += amount;
            pendingDelta = scoreDelta;
            if (scoreFill < 0)
                scoreFill = 0;
            scoreFill += count;
            if (scoreFill > 1500)
                scoreFill = 1500;
            scoreAnimTimer += count;
            if (scoreAnimTimer > 1500)
                scoreAnimTimer = 1500;
            bonusTimer = bonusTime;
            if (scoreDelta >= 0)
                deltaText = new StringBuffer().append(" +").append(scoreDelta).toString();
            else
                deltaText = new StringBuffer().append(" -").append(Math.abs(scoreDelta)).toString();
        } else {
            // Reads "450 / 600" below the top threshold and just "650" once above it.
            goalText = new StringBuffer().append(Data.scores[Session.section]).append(" / ").append(threshold3()).toString();
            if (Data.scores[Session.section] > threshold3()) {
                goalText = new StringBuffer().append("").append(Data.scores[Session.section]).toString();
            }
            deltaText = "";
            pendingDelta = 0;
            scoreDelta = 0;
            scoreFill = 0;
            // Fresh arrays also drop any preview marks and warnings.
            cellMarks = new byte[boardCols * boardRows];
            cellWarnings = new boolean[boardCols * boardRows];
        }
    }

    /**
     * Recomputes the score preview for the cell under the cursor.
     */
    private void updateHint() {
        // Every preview starts from clean marks, so moving the cursor never leaves old marks
        // behind.
        cellMarks = new byte[boardCols * boardRows];
        cellWarnings = new boolean[boardCols * boardRows];

        // The piece being judged is the selected slot in state 3, the piece under the cursor in
        // state 4, and in state 10 the piece under the cursor until a source is picked, then the
        // source's piece.
        int itemType = currentSlot;
        if (state == 4) {
            itemType = Data.cellItems[Session.section][cursor];
        } else if (state == 10) {
            if (moveSource == -1)
                itemType = Data.cellItems[Session.section][cursor];
            else
                itemType = Data.cellItems[Session.section][moveSource];
        }
        // The base value is the stored value of the judged piece in states 4 and 10, and profile
        // setting 3, the value of a new piece, otherwise.
        if (state == 4)
            pendingDelta = Data.cellValues[Session.section][cursor];
        else if (state == 10) {
            if (moveSource == -1)
                pendingDelta = Data.cellValues[Session.section][cursor];
            else
                pendingDelta = Data.cellValues[Session.section][moveSource];
        } else {
            pendingDelta = Profile.get().getSetting(3);
        }

        // Only board cells with a type above zero score. Each item has one favoured cell type that
        // adds a bonus, type 1 is neutral, and any other type costs 10 and sets a warning: item 0
        // favours type 2 (+100), item 1 type 3 (+100), item 2 type 4 (+5) and item 3 type 5
        // (+100).
        if (Data.cellTypes[Session.section][cursor] > 0) {
            if (itemType == 0) {
                if (Data.cellTypes[Session.section][cursor] != 1) {
                    if (Data.cellTypes[Session.section][cursor] == 2)
                        pendingDelta += 100;
                    else {
                        pendingDelta -= 10;
                        cellWarnings[cursor] = true;
                    }
                }
                // An item-0 piece next to an item-3 piece loses its value: the delta drops to 0,
                // or to -10 on a cell that is neither type 1 nor type 2.
                if (neighborDirection(cursor, 3, -1) != -1) {
                    cellMarks[cursor] = 2;
                    pendingDelta = 0;
                    if (Data.cellTypes[Session.section][cursor] != 1 && Data.cellTypes[Session.section][cursor] != 2) {
                        pendingDelta -= 10;
                        cellWarnings[cursor] = true;
                    }
                } else {
                    byte dir;
                    // Otherwise an item-1 piece beside it doubles the total: a value of 20 on a
                    // type-2 cell gives 120, doubled to 240, and the first item-1 neighbour found
                    // (up, down, left, then right) is marked.
                    if ((dir = neighborDirection(cursor, 1, -1)) != -1) {
                        if (dir == 0) cellMarks[cursor - boardCols] = 1;
                        if (dir == 1) cellMarks[cursor + 1] = 1;
                        if (dir == 2) cellMarks[cursor + boardCols] = 1;
                        if (dir == 3) cellMarks[cursor - 1] = 1;
                        pendingDelta <<= 1;
                    }
                }
            } else if (itemType == 1) {
                if (Data.cellTypes[Session.section][cursor] != 1) {
                    if (Data.cellTypes[Session.section][cursor] == 3)
                        pendingDelta += 100;
                    else {
                        pendingDelta -= 10;
                        cellWarnings[cursor] = true;
                    }
                }
                // An item-1 piece also scores the unlinked item-0 pieces around it.
                pendingDelta += adjacentScore(cursor, true);
            } else if (itemType == 2) {
                if (Data.cellTypes[Session.section][cursor] != 1) {
                    if (Data.cellTypes[Session.section][cursor] == 4)
                        pendingDelta += 5;
                    else {
                        pendingDelta -= 10;
                        cellWarnings[cursor] = true;
                    }
                }
            } else if (itemType == 3) {
                // An item-3 piece only counts on a type-5 cell, where it adds 100 plus the score
                // of its region; on any other cell the preview is 0.
                if (Data.cellTypes[Session.section][cursor] == 5) {
                    pendingDelta += 100;
                    pendingDelta += regionScore(cursor, true);
                } else
                    pendingDelta = 0;
            }
        } else {
            pendingDelta = 0;
        }

        // State 4 and an unpicked state 10 show the bare value with no sign.
        if (state == 4)
            deltaText = new StringBuffer().append("").append(pendingDelta).toString();
        else if (state == 10) {
            if (moveSource == -1)
                deltaText = new StringBuffer().append("").append(pendingDelta).toString();
            else {
                // Once a source is picked, the preview is replaced by the difference the swap
                // would make.
                pendingDelta = swapGain(moveSource, cursor);
                if (pendingDelta >= 0)
                    deltaText = new StringBuffer().append(" +").append(pendingDelta).toString();
                else if (pendingDelta < 0)
                    deltaText = new StringBuffer().append(" -").append(Math.abs(pendingDelta)).toString();
            }
        } else {
            // In state 3 the change from removing the piece already on the cell is added; an empty
            // cell adds nothing.
            pendingDelta += cellValue(cursor, currentSlot);
            if (pendingDelta >= 0)
                deltaText = new StringBuffer().append(" +").append(pendingDelta).toString();
            else if (pendingDelta < 0)
                deltaText = new StringBuffer().append(" -").append(Math.abs(pendingDelta)).toString();
        }
    }

    /**
     * Score change caused by placing an item of the given slot over the piece already on the cell.
     */
    private int cellValue(int cell, int itemType) {
        // Returns the change in score from taking away the piece already on cell when an item of
        // itemType replaces it. Each branch first reverses the value and cell bonus the old piece
        // scored, then undoes the effect it had on its item-0 neighbours. A cell with a negative
        // stored value returns 0, as does an item-3 placement on a cell that is not type 5.
        int val = 0;
        if (Data.cellValues[Session.section][cell] < 0)
            return 0;
        if (itemType == 3 && Data.cellTypes[Session.section][cell] != 5)
            return 0;

        // An old item-0 piece gives back its value and cell bonus only if no item-3 neighbour had
        // already cancelled it, and gives back its value twice when an item-1 neighbour was
        // doubling it.
        if (Data.cellItems[Session.section][cell] == 0) {
            if (neighborDirection(cell, 3, -1) == -1) {
                val = 0 - Data.cellValues[Session.section][cell];
                if (Data.cellTypes[Session.section][cell] != 1) {
                    if (Data.cellTypes[Session.section][cell] == 2)
                        val -= 100;
                    else
                        val += 10;
                }
                if (neighborDirection(cell, 1, -1) != -1)
                    val -= Data.cellValues[Session.section][cell];
            }
        } else if (Data.cellItems[Session.section][cell] == 1) {
            val = 0 - Data.cellValues[Session.section][cell];
            if (Data.cellTypes[Session.section][cell] != 1) {
                if (Data.cellTypes[Session.section][cell] == 3)
                    val -= 100;
                else
                    val += 10;
            }
            // Removing an item-1 piece ends the doubling of each item-0 neighbour that has no
            // other item-1 neighbour and no item-3 neighbour, costing that neighbour's value and
            // 100 more on a type-2 cell; a new item-1 or item-3 piece keeps the neighbour covered,
            // so this is skipped.
            if (itemType != 1 && itemType != 3) {
                for (byte m = 0; m < 4; m++) {
                    if (neighborDirection(cell, 0, m) != -1) {
                        int nb;
                        int dir;
                        if (m == 0) {
                            nb = cell - boardCols;
                            dir = 2;
                        } else if (m == 2) {
                            nb = cell + boardCols;
                            dir = 0;
                        } else if (m == 1) {
                            nb = cell + 1;
                            dir = 3;
                        } else {
                            nb = cell - 1;
                            dir = 1;
                        }
                        // The neighbour's own checks skip the side facing back towards cell, so
                        // only links other than the one being removed count.
                        if (freeNeighborDirection(nb, 1, dir) == -1 && freeNeighborDirection(nb, 3, dir) == -1) {
                            val -= Data.cellValues[Session.section][nb];
                            if (Data.cellTypes[Session.section][nb] == 2)
                                val -= 100;
                        }
                    }
                }
            }
        } else if (Data.cellItems[Session.section][cell] == 2) {
            val = 0 - Data.cellValues[Session.section][cell];
            if (Data.cellTypes[Session.section][cell] != 1) {
                if (Data.cellTypes[Session.section][cell] == 4)
                    val -= 5;
                else
                    val += 10;
            }
        } else if (Data.cellItems[Session.section][cell] == 3) {
            val = 0 - Data.cellValues[Session.section][cell];
            // Removing an item-3 piece restores each item-0 neighbour it was cancelling, unless
            // another item-3 piece still touches that neighbour. The neighbour gets back its value
            // and cell bonus, and the value again when another item-1 piece links it or when the
            // new item is item 1.
            if (itemType != 3) {
                for (byte m = 0; m < 4; m++) {
                    if (neighborDirection(cell, 0, m) == m) {
                        int nb;
                        int dir;
                        if (m == 0) {
                            nb = cell - boardCols;
                            dir = 2;
                        } else if (m == 2) {
                            nb = cell + boardCols;
                            dir = 0;
                        } else if (m == 1) {
                            nb = cell + 1;
                            dir = 3;
                        } else {
                            nb = cell - 1;
                            dir = 1;
                        }
                        if (freeNeighborDirection(nb, 3, dir) == -1) {
                            val += Data.cellValues[Session.section][nb];
                            if (Data.cellTypes[Session.section][nb] != 1) {
                                if (Data.cellTypes[Session.section][nb] == 2)
                                    val += 100;
                                else
                                    val -= 10;
                            }
                            if (neighborDirection(nb, 1, -1) != -1) {
                                val += Data.cellValues[Session.section][nb];
                                if (Data.cellTypes[Session.section][nb] != 1 && Data.cellTypes[Session.section][nb] != 2)
                                    val -= 10;
                            } else if (itemType == 1) {
                                val += Data.cellValues[Session.section][nb];
                                if (Data.cellTypes[Session.section][nb] != 1 && Data.cellTypes[Session.section][nb] != 2)
                                    val -= 10;
                            }
                        }
                    }
                }
            }
        }
        // Matching cell bonus of the piece being replaced.
        if (Data.cellTypes[Session.section][cell] > 1 && Data.cellItems[Session.section][cell] == itemType) {
            if (itemType == 0) {
                if (Data.cellTypes[Session.section][cell] == 2)
                    val -= 100;
                else
                    val += 10;
            } else if (itemType == 1) {
                if (Data.cellTypes[Session.section][cell] == 3)
                    val -= 100;
                else
                    val += 10;
            } else if (itemType == 2) {
                if (Data.cellTypes[Session.section][cell] == 4)
                    val -= 5;
                else
                    val += 10;
            } else if (itemType == 3) {
                if (Data.cellTypes[Session.section][cell] == 5)
                    val -= 100;
                else
                    val += 10;
            }
        }
        return val;
    }

    /**
     * Value of the piece on a cell, evaluated with the cell itself temporarily emptied.
     */
    private int valueWithoutCell(int cell, int itemType, int val) {
        // Scores the piece of kind itemType on cell as if it were placed fresh there, starting
        // from val, which callers pass as the stored value. The cell's own item, flags and value
        // are cleared first so that neighbour checks cannot count the cell itself, for instance as
        // the item-1 link of its own item-0 neighbours. They are restored before returning, and a
        // cell off the board scores 0.
        if (Data.cellTypes[Session.section][cell] <= 0) {
            val = 0;
        } else {
            byte oldItem = Data.cellItems[Session.section][cell];
            byte oldFlags = Data.cellItemFlags[Session.section][cell];
            short oldValue = Data.cellValues[Session.section][cell];
            Data.cellItems[Session.section][cell] = -1;
            Data.cellItemFlags[Session.section][cell] = 0;
            Data.cellValues[Session.section][cell] = 0;
            if (itemType == 0) {
                if (Data.cellTypes[Session.section][cell] != 1) {
                    if (Data.cellTypes[Session.section][cell] == 2)
                        val += 100;
                    else
                        val -= 10;
                }
                // An item-3 neighbour cancels an item-0 piece here too; otherwise an item-1
                // neighbour doubles the total, and a cell that is neither type 1 nor type 2 then
                // costs another 10.
                if (neighborDirection(cell, 3, -1) != -1) {
                    val = 0;
                    if (Data.cellTypes[Session.section][cell] != 1 && Data.cellTypes[Session.section][cell] != 2)
                        val -= 10;
                } else if (neighborDirection(cell, 1, -1) != -1) {
                    val <<= 1;
                    if (Data.cellTypes[Session.section][cell] != 1 && Data.cellTypes[Session.section][cell] != 2)
                        val -= 10;
                }
            } else if (itemType == 1) {
                if (Data.cellTypes[Session.section][cell] != 1) {
                    if (Data.cellTypes[Session.section][cell] == 3)
                        val += 100;
                    else
                        val -= 10;
                }
                // Helpers get preview false, so adjacentScore sets no marks or warnings for this
                // evaluation.
                val += adjacentScore(cell, false);
            } else if (itemType == 2) {
                if (Data.cellTypes[Session.section][cell] != 1) {
                    if (Data.cellTypes[Session.section][cell] == 4)
                        val += 5;
                    else
                        val -= 10;
                }
            } else if (itemType == 3) {
                if (Data.cellTypes[Session.section][cell] != 1) {
                    if (Data.cellTypes[Session.section][cell] == 5)
                        val += 100;
                    else
                        val -= 10;
                }
                val += regionScore(cell, false);
            }
            Data.cellItems[Session.section][cell] = oldItem;
            Data.cellItemFlags[Session.section][cell] = oldFlags;
            Data.cellValues[Session.section][cell] = oldValue;
        }
        return val;
    }

    /**
     * Score difference of swapping the pieces of two cells.
     */
    private int swapGain(int a, int b) {
        // A swap only scores between two board cells, and moving an item-3 piece onto a cell that
        // is not type 5 scores 0.
        if (Data.cellTypes[Session.section][a] > 0 && Data.cellTypes[Session.section][b] > 0) {
            if (Data.cellItems[Session.section][a] == 3 && Data.cellTypes[Session.section][b] != 5)
                return 0;
            int cell = 0;
            int before = 0;
            // Before and after are sums of valueWithoutCell over both cells. If the two pieces
            // score 120 and 30 now and 40 and 200 once swapped, the result is 270 - 150 = 120.
            for (int i = 0; i < 2; i++) {
                if (i == 0) cell = a;
                if (i == 1) cell = b;
                before += valueWithoutCell(cell, Data.cellItems[Session.section][cell], Data.cellValues[Session.section][cell]);
            }
            // Evaluate the swapped board, then restore it.
            swapCells(a, b);
            int after = 0;
            for (int i = 0; i < 2; i++) {
                if (i == 0) cell = a;
                if (i == 1) cell = b;
                after += valueWithoutCell(cell, Data.cellItems[Session.section][cell], Data.cellValues[Session.section][cell]);
            }
            // Swapping a second time puts the board back exactly as it was.
            swapCells(a, b);
            return after - before;
        }
        return 0;
    }

    /**
     * Exchanges the item, flags and value of two cells; the cell types and tiles stay where they
     * are.
     */
    private static void swapCells(int a, int b) {
        byte oldItem = Data.cellItems[Session.section][a];
        Data.cellItems[Session.section][a] = Data.cellItems[Session.section][b];
        Data.cellItems[Session.section][b] = oldItem;
        byte oldFlags = Data.cellItemFlags[Session.section][a];
        Data.cellItemFlags[Session.section][a] = Data.cellItemFlags[Session.section][b];
        Data.cellItemFlags[Session.section][b] = oldFlags;
        short oldValue = Data.cellValues[Session.section][a];
        Data.cellValues[Session.section][a] = Data.cellValues[Session.section][b];
        Data.cellValues[Session.section][b] = oldValue;
    }

    /**
     * Direction (0 up, 1 right, 2 down, 3 left) of a neighbour holding the given item, -1 when none.
     * A direction of -1 checks all four.
     */
    private byte neighborDirection(int cell, int item, int dir) {
        int nb;
        // Checks run up, down, left, then right, and the first match wins. Each check guards its
        // index: up and down by the array bounds, left and right by staying in the same row. Left
        // also needs nb >= 0, since -1 / boardCols is 0 in Java and would pass the row test.
        if ((dir == 0 || dir == -1) && (nb = cell - boardCols) >= 0 && Data.cellItems[Session.section][nb] == item)
            return 0;
        if ((dir == 2 || dir == -1) && (nb = cell + boardCols) < boardCols * boardRows && Data.cellItems[Session.section][nb] == item)
            return 2;
        if ((dir == 3 || dir == -1) && (nb = cell - 1) >= 0 && nb / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == item)
            return 3;
        // For the last cell, cell + 1 equals the cell count, whose row differs, so the row test
        // stops before the array is read.
        if ((dir == 1 || dir == -1) && (nb = cell + 1) / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == item)
            return 1;
        return -1;
    }

    /**
     * Like {@link #neighborDirection}, but checks every direction except the excluded one.
     */
    private byte freeNeighborDirection(int cell, int item, int excluded) {
        // Used to ask whether a neighbour has another link besides the one pointing back through
        // excluded.
        for (byte dir = 0; dir < 4; dir++) {
            if (dir != excluded) {
                int nb;
                if (dir == 0) {
                    if ((nb = cell - boardCols) >= 0 && Data.cellItems[Session.section][nb] == item)
                        return 0;
                } else if (dir == 2) {
                    if ((nb = cell + boardCols) < boardCols * boardRows && Data.cellItems[Session.section][nb] == item)
                        return 2;
                } else if (dir == 3) {
                    if ((nb = cell - 1) >= 0 && nb / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == item)
                        return 3;
                } else if (dir == 1 && (nb = cell + 1) / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == item) {
                    return 1;
                }
            }
        }
        return -1;
    }

    /**
     * Value of the unlinked type-0 pieces next to a cell.
     */
    private int adjacentScore(int cell, boolean preview) {
        // For each unlinked item-0 neighbour, meaning one with no item-1 and no item-3 neighbour
        // of its own, adds its value and cell bonus again (+100 on type 2, -10 on types other than
        // 1 and 2). With preview set, the neighbour is marked 1 and the 10-point penalty sets the
        // warning on the cursor cell rather than on the neighbour.
        int total = 0;
        int nb;
        if ((nb = cell - boardCols) >= 0 && Data.cellItems[Session.section][nb] == 0 && neighborDirection(nb, 1, -1) == -1 && neighborDirection(nb, 3, -1) == -1) {
            int val = Data.cellValues[Session.section][nb];
            if (Data.cellTypes[Session.section][nb] != 1) {
                if (Data.cellTypes[Session.section][nb] == 2)
                    val += 100;
                else {
                    val -= 10;
                    if (preview)
                        cellWarnings[cursor] = true;
                }
            }
            total = val;
            if (preview)
                cellMarks[nb] = 1;
        }
        if ((nb = cell + boardCols) < boardCols * boardRows && Data.cellItems[Session.section][nb] == 0 && neighborDirection(nb, 1, -1) == -1 && neighborDirection(nb, 3, -1) == -1) {
            int val = Data.cellValues[Session.section][nb];
            if (Data.cellTypes[Session.section][nb] != 1) {
                if (Data.cellTypes[Session.section][nb] == 2)
                    val += 100;
                else {
                    val -= 10;
                    if (preview)
                        cellWarnings[cursor] = true;
                }
            }
            total += val;
            if (preview)
                cellMarks[nb] = 1;
        }
        if ((nb = cell - 1) >= 0 && nb / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == 0 && neighborDirection(nb, 1, -1) == -1 && neighborDirection(nb, 3, -1) == -1) {
            int val = Data.cellValues[Session.section][nb];
            if (Data.cellTypes[Session.section][nb] != 1) {
                if (Data.cellTypes[Session.section][nb] == 2)
                    val += 100;
                else {
                    val -= 10;
                    if (preview)
                        cellWarnings[cursor] = true;
                }
            }
            total += val;
            if (preview)
                cellMarks[nb] = 1;
        }
        if ((nb = cell + 1) / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == 0 && neighborDirection(nb, 1, -1) == -1 && neighborDirection(nb, 3, -1) == -1) {
            int val = Data.cellValues[Session.section][nb];
            if (Data.cellTypes[Session.section][nb] != 1) {
                if (Data.cellTypes[Session.section][nb] == 2)
                    val += 100;
                else {
                    val -= 10;
                    if (preview)
                        cellWarnings[cursor] = true;
                }
            }
            total += val;
            if (preview)
                cellMarks[nb] = 1;
        }
        return total;
    }

    /**
     * Marks in {@link #visited} every cell connected to the given one that holds the given item.
     * A direction of -1 starts a new fill; otherwise it is the side the fill came from.
     */
    private void floodFill(int cell, int fromDir, byte item) {
        // A fromDir of -1 allocates fresh visited state; any other value continues the current
        // fill. The start cell is not marked, only cells reached from it, and the recursion depth
        // grows with the size of the connected group.
        if (fromDir == -1) {
            visited = new boolean[boardCols * boardRows];
            visitedCount = 0;
        }
        int nb;
        if (fromDir != 0 && (nb = cell - boardCols) >= 0 && Data.cellItems[Session.section][nb] == item && !visited[nb]) {
            visited[nb] = true;
            visitedCount++;
            floodFill(nb, 2, item);
        }
        // The bounds check comes before visited[nb], so cell + 1 never reads past the array; the
        // row test then rejects wrapping to the next row.
        if (fromDir != 1 && (nb = cell + 1) < boardCols * boardRows && !visited[nb] && nb / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == item) {
            visited[nb] = true;
            visitedCount++;
            floodFill(nb, 3, item);
        }
        if (fromDir != 2 && (nb = cell + boardCols) < boardCols * boardRows && Data.cellItems[Session.section][nb] == item && !visited[nb]) {
            visited[nb] = true;
            visitedCount++;
            floodFill(nb, 0, item);
        }
        if (fromDir != 3 && (nb = cell - 1) >= 0 && !visited[nb] && nb / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == item) {
            visited[nb] = true;
            visitedCount++;
            floodFill(nb, 1, item);
        }
    }

    /**
     * Score of a type-3 piece: bonus for the connected type-3 group by distance, minus the type-0 neighbours it covers.
     */
    private int regionScore(int cell, boolean preview) {
        int total = 0;
        floodFill(cell, -1, (byte) 3);
        // Group cells score by their distance from cell, taken as the larger of the row and column
        // gaps: distances 1, 2 and 3 give 25, 15 and 5, while distance 4 gives -5 and is skipped
        // by the test below. With preview, the mark stores bonus + 4 so drawMarks can tell it
        // apart from marks 1 to 3.
        if (visitedCount > 0) {
            int cx = cell % boardCols;
            int cy = cell / boardCols;
            for (int i = 0; i < visited.length; i++) {
                if (visited[i]) {
                    int ydiff = Math.abs(cy - i / boardCols);
                    int xdiff = Math.abs(cx - i % boardCols);
                    byte bonus;
                    if (ydiff > xdiff)
                        bonus = (byte) (25 - (ydiff - 1) * 10);
                    else
                        bonus = (byte) (25 - (xdiff - 1) * 10);
                    if (bonus > 0) {
                        total += bonus;
                        if (preview)
                            cellMarks[i] = (byte) (bonus + 4);
                    }
                }
            }
        }
        int nb;
        // Item-0 neighbours not already cancelled by another item-3 piece lose their value, twice
        // when an item-1 piece links them, plus 100 per factor on a type-2 cell. They are marked 2
        // even when preview is false.
        if ((nb = cell - boardCols) >= 0 && Data.cellItems[Session.section][nb] == 0 && neighborDirection(nb, 3, -1) == -1) {
            int factor = 1;
            if (neighborDirection(nb, 1, -1) != -1)
                factor = 2;
            total -= Data.cellValues[Session.section][nb] * factor;
            if (Data.cellTypes[Session.section][nb] == 2)
                total -= factor * 100;
            cellMarks[nb] = 2;
        }
        if ((nb = cell + boardCols) < boardCols * boardRows && Data.cellItems[Session.section][nb] == 0 && neighborDirection(nb, 3, -1) == -1) {
            int factor = 1;
            if (neighborDirection(nb, 1, -1) != -1)
                factor = 2;
            total -= Data.cellValues[Session.section][nb] * factor;
            if (Data.cellTypes[Session.section][nb] == 2)
                total -= factor * 100;
            cellMarks[nb] = 2;
        }
        if ((nb = cell - 1) >= 0 && nb / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == 0 && neighborDirection(nb, 3, -1) == -1) {
            int factor = 1;
            if (neighborDirection(nb, 1, -1) != -1)
                factor = 2;
            total -= Data.cellValues[Session.section][nb] * factor;
            if (Data.cellTypes[Session.section][nb] == 2)
                total -= factor * 100;
            cellMarks[nb] = 2;
        }
        if ((nb = cell + 1) / boardCols == cell / boardCols && Data.cellItems[Session.section][nb] == 0 && neighborDirection(nb, 3, -1) == -1) {
            int factor = 1;
            if (neighborDirection(nb, 1, -1) != -1)
                factor = 2;
            total -= Data.cellValues[Session.section][nb] * factor;
            if (Data.cellTypes[Session.section][nb] == 2)
                total -= factor * 100;
            cellMarks[nb] = 2;
        }
        return total;
    }

    /**
     * Index of the cell's tile in {@link #tileCodes}, appending it when unseen.
     */
    private int findTileIndex(CellSpec spec) {
        // Returns -1 for a null spec, for a negative tile, or when all 76 entries are taken by
        // other codes.
        if (spec != null) {
            if (spec.tile < 0)
                return -1;
            for (int i = 0; i < tileCodes.length; i++) {
                if (spec.tile == tileCodes[i])
                    return i;
                if (tileCodes[i] == -1) {
                    tileCodes[i] = spec.tile;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Looks up a code in tileCodes without adding it; -1 when the code is absent.
     */
    private int findTileCode(int code) {
        for (int i = 0; i < tileCodes.length; i++) {
            if (code == tileCodes[i])
                return i;
        }
        return -1;
    }

    /**
     * Drops the objects of the current load so they can be collected, and clears ready so onKey,
     * update and paint return at once. The load stages must run again before the screen is used.
     */
    public final void release() {
        ready = false;
        if (listPanel != null) {
            listPanel.release();
            listPanel = null;
        }
        if (infoPanel != null) {
            infoPanel.release();
            infoPanel = null;
        }
        popup = null;
        menuLabels = null;
        title = null;
        label = null;
        subtitle = null;
        boardData = null;
        resourceCache = null;
        cellTiles = null;
        cellPositions = null;
        decorations = null;
        tileCodes = null;
        hudIcons = null;
        toolSprites = null;
        cellMarks = null;
        cellWarnings = null;
        digitSprites = null;
        itemScreen = null;
        triangleOffsets = null;
        goalText = null;
        deltaText = null;
        levelText = null;
        timerSprites = null;
        System.gc();
    }

    /**
     * Records input for update rather than acting on it, except for panels that take keys
     * directly. Event 3 queues keyCode as a soft-key command id; event 0 sets a navigation bit in
     * keysDown and keysTapped, and event 1 clears it from keysDown and sets it in keysReleased.
     */
    public final void onKey(int keyCode, int event) {
        if (!ready)
            return;
        if (fadingOut)
            return;
        if (event == 3) {
            // The command is queued before the popup check, so update still sees it while a popup
            // is open.
            pendingKey = keyCode;
        }
        if (popup != null) {
            popup.handleKey(keyCode, event);
            return;
        }
        // In state 1 the list moves first, then the description, highlight colour and soft keys
        // follow its new selection.
        if (state == 1) {
            listPanel.handleKey(keyCode, event);
            byte level = Data.levelOrder[Session.section][Data.levelIndex[Session.section]];
            if (unlocked[listPanel.selected])
                label = Actions.description(Config.levelActions[level][listPanel.selected]);
            else
                label = Actions.lockedDescription(Config.levelActions[level][listPanel.selected]);
            // A description wider than the panel is drawn clipped, and resetting Listener.scroll
            // restarts its scrolling from the start.
            if (StringTable.textFont.stringWidth(label) > panelW) {
                labelWide = true;
                Listener.scroll = 0;
            } else
                labelWide = false;
            if (unlocked[listPanel.selected]) {
                byte category = Actions.category(level);
                listPanel.highlightColor = Config.actionColors[category];
            } else
                listPanel.highlightColor = 10921638;
            refreshMenu();
        } else {
            // Item-screen states hand every key to itemScreen and skip the key bitmasks.
            if (state == 8 || state == 9 || state == 15 || state == 22) {
                itemScreen.onKey(keyCode, event);
                return;
            }
            if (state == 20 && infoPanel != null) {
                infoPanel.handleKey(keyCode, event);
            }
        }

        if (event == 0 || event == 1) {
            int action = Platform.mapKey(keyCode);
            int bit = 0;
            switch (action) {
                case 52:
                    bit = 1;
                    break; // LEFT
                case 54:
                    bit = 2;
                    break; // RIGHT
                case 56:
                    bit = 8;
                    break; // DOWN
                case 50:
                    bit = 4;
                    break; // UP
                case 53:
                    // Select on the result screen queues the same first command that refreshMenu
                    // offers there: 23 below the first threshold, 15 otherwise.
                    if (state == 20) {
                        if (Data.scores[Session.section] < threshold1())
                            pendingKey = 23;
                        else
                            pendingKey = 15;
                    }
                    bit = 16;
                    break; // SELECT
                default:
                    break;
            }
            if (event == 0) {
                keysDown |= bit;
                keysTapped |= bit;
                // Digit keys 0 to 9 set bit keyCode - 48, so digit 7 sets bit 7.
                if (keyCode >= 48 && keyCode <= 57)
                    digitKeys |= 1 << keyCode - 48;
                // Debug shortcuts.
                switch (keyCode) {
                    // Only active when Data.cheats is set, and only on press: digit 0 makes update
                    // return 2, 1 adds 100, 7 runs op 1, and 9 subtracts 200.
                    case 48:
                        if (Data.cheats) {
                            skipRequested = true;
                            return;
                        }
                        break;
                    case 49:
                        if (Data.cheats) {
                            addScore(100, 1500, 0);
                            return;
                        }
                        break;
                    case 55:
                        if (Data.cheats) {
                            runAction(1);
                            return;
                        }
                        break;
                    case 57:
                        if (Data.cheats) {
                            addScore(-200, 1500, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            keysDown &= ~bit;
            keysReleased |= bit;
            if (keyCode >= 48 && keyCode <= 57)
                digitKeys &= ~(1 << keyCode - 48);
            // A release clears the repeat delay, so the next press moves the cursor at once.
            cooldown = 0;
        }
    }

    /**
     * Per-frame update.
     *
     * @param elapsed ms elapsed since the previous frame.
     * @param sink    receives the level result.
     * @return -1 to stay on this screen, otherwise the code of the screen to switch to.
     */
    public final int update(int elapsed, EventSink sink) {
        // A negative frame time counts as zero, so no countdown runs backwards.
        if (elapsed < 0)
            elapsed = 0;
        if (!ready)
            return -1;
        // While fadingOut is set, the section reset runs instead of the normal frame, one step per
        // call, and paint draws nothing.
        if (fadingOut) {
            // Section reset, one step per frame.
            switch (fadeStep) {
                case 0:
                    if (popup != null)
                        popup = null;
                    refreshMenu();
                    break;
                case 1:
                    // Step 1 wipes the section's progress; step 3 wipes the board arrays, which
                    // stages 4 and 5 of enterState then rebuild from the layout.
                    Data.levelOrder[Session.section] = null;
                    Data.cellItems[Session.section] = null;
                    Data.levelIndex[Session.section] = 0;
                    Data.scores[Session.section] = 0;
                    Data.actionCharges[Session.section << 1] = 0;
                    for (byte i = 0; i < Data.itemCooldowns[Session.section].length; i++)
                        Data.itemCooldowns[Session.section][i] = 0;
                    levelText = "";
                    lastLevel = -1;
                    break;
                case 2:
                    addScore(0, 0, 0);
                    break;
                case 3:
                    Data.cellTypes[Session.section] = null;
                    Data.cellValues[Session.section] = null;
                    Data.cellItems[Session.section] = null;
                    Data.cellItemFlags[Session.section] = null;
                    Data.sectionCounters[Session.section] = 0;
                    break;
                case 4:
                    Profile.get().resetSection(Session.section);
                    break;
                default:
                    // Steps 5 to 12 reload the section through enterState(0) to enterState(7).
                    if (fadeStep >= 5) {
                        int entry = fadeStep - 5;
                        if (entry < 8)
                            enterState(entry);
                    }
                    break;
            }
            fadeStep++;
            // After 14 frames the reset ends, asks for a save and a full repaint, and rebuilds the
            // soft keys on the next frame.
            if (fadeStep >= fadeSteps) {
                fadingOut = false;
                fadeStep = 0;
                GameCanvas.saveRequested = true;
                GameCanvas.fullRepaint = true;
                needsRefresh = true;
            }
            return -1;
        }
        if (needsRefresh) {
            refreshMenu();
            needsRefresh = false;
        }
        Listener.advance(elapsed);
        if (leftBlink > 0)
            leftBlink = Math.max(leftBlink - elapsed, 0);
        if (rightBlink > 0)
            rightBlink = Math.max(rightBlink - elapsed, 0);
        // The debug skip leaves before any transition or input handling.
        if (skipRequested) {
            skipRequested = false;
            return 2;
        }
        // Entering a selector state starts the 1000 ms slide-in and proceeds at once. Leaving one,
        // with fadeTimer then at -1, instead starts a 1000 ms waitTimer and reverses the slide,
        // and the switch completes only when waitTimer runs out, which also resets fadeTimer to 0.
        if (nextState != state) {
            GameCanvas.fullRepaint = true;
            boolean proceed = true;
            if (fadeTimer == 0) {
                waitTimer = 0;
                if (nextState == 2 || nextState == 7 || nextState == 14 || nextState == 11) {
                    fadeTimer = 1000;
                }
            } else if (waitTimer == 0 && (state == 2 || state == 7 || state == 14 || state == 11)) {
                // Slide the item selector out before leaving.
                waitTimer = 1000;
                slideTimer = 2000;
                slideOffset = slideRange;
            }
            if (waitTimer > 0) {
                waitTimer -= elapsed;
                if (waitTimer > 0)
                    proceed = false;
                else
                    fadeTimer = 0;
            }

            if (proceed) {
                // Going from the menu to state 1 builds the action list of the current level: one
                // row per action, each row marked unlocked by canDoAction.
                if (state == 0 && nextState == 1) {
                    unlocked = new boolean[3];
                    if (Data.levelIndex[Session.section] < Data.levelOrder[Session.section].length) {
                        listPanel = new ItemList();
                        byte level = Data.levelOrder[Session.section][Data.levelIndex[Session.section]];
                        listPanel.init(0, Config.levelActions[level].length, 1);
                        listPanel.setFonts(Data.smallFont, StringTable.textFont, Data.smallFont);
                        for (byte i = 0; i < Config.levelActions[level].length; i++) {
                            listPanel.setItem(i, 0, Actions.name(Config.levelActions[level][i]), (Image[]) null, -1);
                            unlocked[i] = canDoAction(Config.levelActions[level][i]);
                        }
                        listPanel.cellSizes[0] = 0;
                        listPanel.cellSizes[1] = 5;
                        listPanel.setMode(2);
                        // The list sits two small-font lines above dialogTop, moved down 16, and
                        // is dialogOffset (76) pixels tall.
                        int listY = dialogTop - (Data.smallFont.getHeight() << 1);
                        listPanel.setBounds(panelX, listY + 16, panelW, dialogOffset);
                        byte category = Actions.category(level);
                        subtitle = Platform.getString(Actions.categoryNames[category]);
                        if (unlocked[0]) {
                            listPanel.highlightColor = Config.actionColors[category];
                        } else {
                            listPanel.highlightColor = 10921638;
                        }
                        if (unlocked[0])
                            label = Actions.description(Config.levelActions[level][0]);
                        else
                            label = Actions.lockedDescription(Config.levelActions[level][0]);
                        if (StringTable.textFont.stringWidth(label) > panelW) {
                            labelWide = true;
                        } else {
                            labelWide = false;
                        }
                    }
                }
                prevState = state;
                state = nextState;
                // Leaving state 4 drops its preview so it does not show in the next state.
                switch (prevState) {
                    case 4:
                        pendingDelta = 0;
                        cellMarks = new byte[boardCols * boardRows];
                        cellWarnings = new boolean[boardCols * boardRows];
                        break;
                    default:
                        break;
                }
                switch (state) {
                    case 2:
                    case 7:
                    case 11:
                    case 14:
                        slideTimer = 2000;
                        slideOffset = slideRange;
                        break;
                    // Entering state 3 re-arms placement and builds the flags of the new piece
                    // before the first preview.
                    case 3:
                        hasRevived = false;
                        cellFlags = 0;
                        if (Profile.get().getSetting(9) == 1)
                            cellFlags |= 1;
                        else if (Profile.get().getSetting(9) == 2) {
                            cellFlags |= 1;
                            cellFlags |= 2;
                        }
                        if ((Data.itemFlags[Session.section][currentSlot] & 8) != 0)
                            cellFlags |= 8;
                        if ((Data.itemFlags[Session.section][currentSlot] & 4) != 0)
                            cellFlags |= 4;
                        updateHint();
                        break;
                    case 4:
                        updateHint();
                        break;
                    case 8:
                    case 9:
                    case 15:
                    case 22:
                        // The state code opens the matching item screen; a queued op is opened
                        // next and then cleared.
                        itemScreen.open(nextState);
                        if (queuedOp != -1) {
                            itemScreen.open(queuedOp);
                            queuedOp = -1;
                        }
                        break;
                    case 10:
                        updateHint();
                        break;
                    case 20: {
                        // Level result window.
                        timer = 1;
                        title = Platform.getString(194);
                        infoPanel = new ItemList();
                        infoPanel.init(1, 1, 1);
                        infoPanel.setFonts(Data.smallFont, Data.smallFont, Data.smallFont);
                        String message;
                        // The result message depends on the best threshold reached, and each new
                        // best grade is stored in Data.grades. hasTier3 and hasTier2 record grades
                        // reached for the first time, and reaching 3 from below 2 sets both.
                        if (Data.scores[Session.section] < threshold1()) {
                            message = Platform.getString(195);
                        } else {
                            if (Data.scores[Session.section] >= threshold3()) {
                                message = Platform.format(Platform.getString(198),
                                        new String[]{new StringBuffer().append("").append(Data.scores[Session.section]).toString()});
                                if (Data.grades[Session.section] < 3) {
                                    hasTier3 = true;
                                    if (Data.grades[Session.section] < 2)
                                        hasTier2 = true;
                                    Data.grades[Session.section] = 3;
                                }
                            } else if (Data.scores[Session.section] >= threshold2()) {
                                message = Platform.format(Platform.getString(197),
                                        new String[]{new StringBuffer().append("").append(Data.scores[Session.section]).toString()});
                                if (Data.grades[Session.section] < 2) {
                                    Data.grades[Session.section] = 2;
                                    hasTier2 = true;
                                }
                            } else {
                                message = Platform.format(Platform.getString(196),
                                        new String[]{new StringBuffer().append("").append(Data.scores[Session.section]).toString()});
                                if (Data.grades[Session.section] < 1) {
                                    Data.grades[Session.section] = 1;
                                }
                            }
                            // For sections 0 to 3, a next section that still has levels left to
                            // play cancels the upgrade offers, and a next-section score of -1
                            // becomes 0.
                            if (Session.section + 1 < 5) {
                                // No upgrade offer while the next section is still in progress.
                                if (Data.levelOrder[Session.section + 1] != null
                                        && Data.levelIndex[Session.section + 1] < Data.levelOrder[Session.section + 1].length) {
                                    hasTier3 = false;
                                    hasTier2 = false;
                                }
                                if (Data.scores[Session.section + 1] == -1)
                                    Data.scores[Session.section + 1] = 0;
                            }
                        }
                        infoPanel.setItem(0, 1, message, (Image[]) null, -1);
                        infoPanel.setMode(2);
                        infoPanel.setBounds(0, buttonY, 176, 204 - buttonY);
                        refreshMenu();
                        // The sink receives code 3 + section and the final score.
                        sink.report(3 + Session.section, new int[]{Data.scores[Session.section]}, null);
                        // Bonus for every piece of a favoured item kind.
                        cellMarks = new byte[boardCols * boardRows];
                        // Each piece of a favoured item kind adds 10 points and 375 ms of count;
                        // three such pieces add 30 points over 1125 ms, and the upgrade offer
                        // waits for the count to end.
                        for (int i = 0; i < Data.favourItems[Session.section].length; i++) {
                            if (Data.favourItems[Session.section][i] != -1) {
                                for (int p = 0; p < Data.cellItems[Session.section].length; p++) {
                                    if (Data.cellItems[Session.section][p] == Data.favourItems[Session.section][i]) {
                                        addScore(10, 375, 0);
                                        cellMarks[p] = 14;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The soft keys are rebuilt for the new state, and the board is drawn once more
                // even when the new state hides it.
                refreshMenu();
                needsRedraw = true;
            }
        }
        // fadeTimer stops at -1, not 0, so the transition code does not read it as idle and
        // restart the slide-in.
        if (fadeTimer > 0) {
            fadeTimer -= elapsed;
            if (fadeTimer <= 0) {
                fadeTimer = -1;
            }
        }
        // levelText is rebuilt only when levelIndex changes.
        if (lastLevel != Data.levelIndex[Session.section]) {
            levelText = new StringBuffer().append(Data.levelIndex[Session.section] + 1).append("/").append(Data.levelOrder[Session.section].length).toString();
            lastLevel = Data.levelIndex[Session.section];
        }
        int dx = 0;
        int dy = 0;
        boolean actionKey = false;
        if (pendingKey != -1) {
            int key = pendingKey;
            // Commands are the ids given to Platform.addCommand in refreshMenu. clearKeys also drops any
            // direction input from the same frame.
            clearKeys();
            // Command 5 backs out: from the result screen and the menu it returns 25, from state 4
            // it returns to the menu at once, and from a board state it goes to the action list
            // when one was built or to the menu otherwise. In states 7 and 14 it only applies once
            // the slide-in is over, going back to the cell-picking states 5 and 13.
            if (key == 5) {
                if (state == 20) {
                    return 25;
                }
                if (state == 4) {
                    addScore(0, 0, 0);
                    nextState = 0;
                    return -1;
                }
                if (state == 0) {
                    Platform.clearCommands();
                    return 25;
                }
                if (state == 2 || state == 11) {
                    cellMarks = new byte[boardCols * boardRows];
                    cellWarnings = new boolean[boardCols * boardRows];
                    if (listPanel != null) {
                        nextState = 1;
                    } else {
                        nextState = 0;
                    }
                } else if (state == 1) {
                    nextState = 0;
                } else if (state == 6 || state == 5) {
                    if (listPanel != null) {
                        nextState = 1;
                    } else {
                        nextState = 0;
                    }
                } else if (state == 10) {
                    addScore(0, 0, 0);
                    moveSource = -1;
                    if (listPanel != null) {
                        nextState = 1;
                    } else {
                        nextState = 0;
                    }
                } else if (state == 7) {
                    if (fadeTimer <= 0)
                        nextState = 5;
                } else if (state == 14) {
                    if (fadeTimer <= 0)
                        nextState = 13;
                }
            } else if (key == 11) {
                if (state == 10)
                    nextState = 0;
            } else if (key == 0 || key == 39 || key == 40) {
                actionKey = true;
            } else if (key == 15) {
                if (state == 20)
                    return 25;
            } else if (key == 23) {
                // Command 23 on the result screen starts the section reset.
                if (state == 20) {
                    fadingOut = true;
                    GameCanvas.fullRepaint = true;
                    return -1;
                }
            } else if (key == 25) {
                if (state == 1) {
                    return 2;
                }
                // Command 25 in state 3 clears the preview, uses one charge and reopens the
                // selector at once; when no charge is left it returns 2 instead.
                if (state == 3) {
                    hasRevived = true;
                    addScore(0, 0, 0);
                    Data.actionCharges[Session.section << 1]--;
                    if (Data.actionCharges[Session.section << 1] <= 0)
                        return 2;
                    fadeTimer = 0;
                    waitTimer = 0;
                    nextState = 2;
                }
            } else if (key == 10) {
                if (state == 12 || state == 13 || state == 14) {
                    return 2;
                }
            }
        } else if ((keysDown & 16) == 0 && (keysTapped & 16) == 0) {
            // Directions are read only while select is neither held nor tapped, and just one per
            // frame, in the order up, down, right, left. The tapped bit is cleared so a short tap
            // moves once, while a held key keeps moving at the pace moveCursor allows.
            if ((keysDown & 4) != 0 || (keysTapped & 4) != 0) {
                dy = -1;
                keysTapped &= ~4;
            } else if ((keysDown & 8) != 0 || (keysTapped & 8) != 0) {
                dy = 1;
                keysTapped &= ~8;
            } else if ((keysDown & 2) != 0 || (keysTapped & 2) != 0) {
                dx = 1;
                keysTapped &= ~2;
            } else if ((keysDown & 1) != 0 || (keysTapped & 1) != 0) {
                dx = -1;
                keysTapped &= ~1;
            }
        } else {
            // With select held or tapped, it acts only when Platform.getCommand(1) reports a
            // command.
            if (Platform.getCommand(1) != -1)
                actionKey = true;
            keysTapped &= ~16;
        }
        // clearKeys runs first so the same press cannot act twice.
        if (actionKey) {
            clearKeys();
            switch (state) {
                case 0:
                    menuRequested = true;
                    break;
                case 1:
                    if (Data.levelIndex[Session.section] < Data.levelOrder[Session.section].length) {
                        if (unlocked[listPanel.selected]) {
                            byte level = Data.levelOrder[Session.section][Data.levelIndex[Session.section]];
                            int result = runAction(Config.levelActions[level][listPanel.selected]);
                            pressTimer = 0;
                            if (result != -1) {
                                return result;
                            }
                        }
                    }
                    break;
                case 2:
                    // The selected slot is used only after both slide timers are done, when it is
                    // off cooldown and, for slot 3, while a type-5 cell exists; state 26 then
                    // makes update return 0.
                    if (fadeTimer <= 0 && waitTimer <= 0 && Data.itemCooldowns[Session.section][currentSlot] <= 0
                            && (!noSpecial || currentSlot != 3))
                        nextState = 26;
                    break;
                case 3:
                    if (Data.cellTypes[Session.section][cursor] > 0) {
                        if (currentSlot == 3 && Data.cellTypes[Session.section][cursor] != 5) {
                            showMessage(Platform.getString(188));
                            break;
                        }
                        // Placement requires that no transition is pending and that hasRevived is
                        // clear. The count time is ten times the change, capped at 1500 ms: a
                        // change of 40 counts for 400 ms and one of 200 for 1500 ms.
                        if (!hasRevived && state == nextState) {
                            int time = Math.abs(pendingDelta * 10) < 1500 ? Math.abs(pendingDelta * 10) : 1500;
                            addScore(pendingDelta, time, 0);
                            Data.cellItems[Session.section][cursor] = (byte) currentSlot;
                            Data.cellItemFlags[Session.section][cursor] = cellFlags;
                            // The new piece stores profile setting 3 as its value and the flags
                            // built on entering state 3.
                            Data.cellValues[Session.section][cursor] = (short) Profile.get().getSetting(3);
                            Profile.get().record(36 + Session.section, GameEvents.itemPlaced);
                            fadeTimer = -1;
                            waitTimer = time;
                            // Each placement uses a charge; running out returns 2, otherwise the
                            // selector reopens with no wait.
                            if (Data.actionCharges[Session.section << 1] > 0) {
                                Data.actionCharges[Session.section << 1]--;
                            }
                            if (Data.actionCharges[Session.section << 1] <= 0) {
                                return 2;
                            }
                            GameCanvas.saveRequested = true;
                            fadeTimer = 0;
                            waitTimer = 0;
                            nextState = 2;
                        }
                        break;
                    }
                    showMessage(Platform.getString(185));
                    break;
                case 4:
                    nextState = 0;
                    return -1;
                case 5:
                case 13:
                    // States 5 and 13 pick an empty board cell, then move on to states 7 and 14 to
                    // choose the cell's new type.
                    if (Data.cellTypes[Session.section][cursor] > 0 && Data.cellItems[Session.section][cursor] == -1) {
                        if (state == 13)
                            nextState = 14;
                        else
                            nextState = 7;
                        break;
                    }
                    showMessage(Platform.getString(187));
                    break;
                case 6:
                case 12:
                    // States 6 and 12 turn an off-board or type-0 cell into a type-1 cell; state
                    // 12 keeps going while charges last and canDoAction(12) still finds a type-0
                    // cell.
                    if (Data.cellTypes[Session.section][cursor] <= 0) {
                        Data.cellTypes[Session.section][cursor] = 1;
                        cellTiles[cursor] = findTileCode(196654);
                        if (state == 12 && canDoAction((byte) 12)) {
                            Data.actionCharges[Session.section << 1]--;
                            if (Data.actionCharges[Session.section << 1] <= 0) {
                                return 2;
                            }
                            nextState = 12;
                            break;
                        }
                        return 2;
                    }
                    showMessage(Platform.getString(186));
                    break;
                case 7:
                case 14:
                    if (fadeTimer <= 0 && waitTimer <= 0) {
                        // The slot chooses the cell's new type: slot 0 gives type 2, slot 1 type
                        // 3, slot 2 type 4 and slot 3 type 5, the types each item scores a bonus
                        // on in updateHint.
                        if (currentSlot == 0) {
                            Data.cellTypes[Session.section][cursor] = 2;
                            cellTiles[cursor] = findTileCode(196653);
                        } else if (currentSlot == 1) {
                            Data.cellTypes[Session.section][cursor] = 3;
                            cellTiles[cursor] = findTileCode(196652);
                        } else if (currentSlot == 3) {
                            Data.cellTypes[Session.section][cursor] = 5;
                            cellTiles[cursor] = findTileCode(196655);
                        } else if (currentSlot == 2) {
                            Data.cellTypes[Session.section][cursor] = 4;
                            cellTiles[cursor] = findTileCode(196659);
                        }
                        if (state == 14) {
                            Data.actionCharges[Session.section << 1]--;
                            if (Data.actionCharges[Session.section << 1] <= 0) {
                                return 2;
                            }
                            nextState = 13;
                            break;
                        }
                        return 2;
                    }
                    break;
                case 10:
                    // The first press picks a cell holding a piece as the source; the second press
                    // moves the piece to the cursor cell.
                    if (moveSource == -1) {
                        if (Data.cellItems[Session.section][cursor] != -1) {
                            moveSource = cursor;
                            refreshMenu();
                            updateHint();
                        }
                        break;
                    }
                    if (Data.cellItems[Session.section][moveSource] == 3 && Data.cellTypes[Session.section][cursor] != 5) {
                        showMessage(Platform.getString(188));
                        break;
                    }
                    if (Data.cellTypes[Session.section][cursor] > 0) {
                        // An empty target receives the piece and the source is emptied; an
                        // occupied target swaps pieces. Either way, the previewed swapGain is
                        // applied.
                        if (Data.cellItems[Session.section][cursor] == -1) {
                            Data.cellItems[Session.section][cursor] = Data.cellItems[Session.section][moveSource];
                            Data.cellItemFlags[Session.section][cursor] = Data.cellItemFlags[Session.section][moveSource];
                            Data.cellValues[Session.section][cursor] = Data.cellValues[Session.section][moveSource];
                            Data.cellItems[Session.section][moveSource] = -1;
                            Data.cellItemFlags[Session.section][moveSource] = 0;
                            Data.cellValues[Session.section][moveSource] = 0;
                        } else {
                            swapCells(cursor, moveSource);
                        }
                        int time = Math.abs(pendingDelta * 10) < 1500 ? Math.abs(pendingDelta * 10) : 1500;
                        addScore(pendingDelta, time, 0);
                        waitTimer = time;
                        moveSource = -1;
                        return 2;
                    }
                    break;
                case 11:
                    // The slot goes into the first free favour entry; with every entry taken, the
                    // message still shows but nothing is stored.
                    for (int i = 0; i < Data.favourItems[Session.section].length; i++) {
                        if (Data.favourItems[Session.section][i] == -1) {
                            Data.favourItems[Session.section][i] = (byte) currentSlot;
                            break;
                        }
                    }
                    showMessage(Platform.format(Platform.getString(133), new String[]{menuLabels[currentSlot]}));
                    return 2;
                default:
                    break;
            }
        } else if (dx == 0 && dy == 0 || waitTimer > 0) {
            // Without a move, or while waitTimer runs, all four arrows show their idle frame.
            toolSprites[3].setFrame(0);
            toolSprites[4].setFrame(0);
            toolSprites[5].setFrame(0);
            toolSprites[6].setFrame(0);
        } else {
            if (state == 0) {
                clearKeys();
                if (!menuRequested) {
                    if (dx == 1) {
                        int idx;
                        // Right from entry 1 reaches 2 only when Data.features[10] is set, and
                        // otherwise stays on 1; left works the same towards 0 with
                        // Data.features[18].
                        if ((idx = menuIndex + 1) < 3) {
                            if (idx == 2 && !Data.features[10])
                                idx = 1;
                            menuIndex = idx;
                        }
                    } else {
                        int idx;
                        if (dx == -1 && (idx = menuIndex - 1) >= 0) {
                            if (idx == 0 && !Data.features[18])
                                idx = 1;
                            menuIndex = idx;
                        }
                    }
                }
            } else if (state == 2 || state == 7 || state == 14 || state == 11) {
                clearKeys();
                if (dx == 1) {
                    // Selector slots wrap around and skip unavailable ones: from slot 3, right
                    // tries 0, then 1, and so on.
                    currentSlot = currentSlot + 1 < 4 ? currentSlot + 1 : 0;
                    while (!Profile.get().isAvailable(Session.section, currentSlot)) {
                        currentSlot = currentSlot + 1 < 4 ? currentSlot + 1 : 0;
                    }
                    rightBlink = 100;
                } else if (dx == -1) {
                    currentSlot = currentSlot - 1 >= 0 ? currentSlot - 1 : 3;
                    while (!Profile.get().isAvailable(Session.section, currentSlot)) {
                        currentSlot = currentSlot - 1 >= 0 ? currentSlot - 1 : 3;
                    }
                    leftBlink = 100;
                }
                refreshMenu();
            } else if (state == 6 || state == 5 || state == 13 || state == 12) {
                moveCursor(dx, dy);
            } else if (state == 3 || state == 4) {
                moveCursor(dx, dy);
                updateHint();
                refreshMenu();
            } else if (state == 10) {
                moveCursor(dx, dy);
                updateHint();
                refreshMenu();
            }
            // The arrow for the direction moved shows frame 1 until the next idle frame.
            if (dx < 0)
                toolSprites[4].setFrame(1);
            if (dx > 0)
                toolSprites[5].setFrame(1);
            if (dy < 0)
                toolSprites[6].setFrame(1);
            if (dy > 0)
                toolSprites[3].setFrame(1);
        }

        // A popup finishing this frame is dropped, and upgradeChoice makes offerUpgrade show the
        // second offer.
        if (popup != null) {
            if (popup.update(elapsed)) {
                popup = null;
                refreshMenu();
                if (upgradeChoice)
                    offerUpgrade();
            }
            return -1;
        }

        // Slide the board view towards the cursor cell.
        if (prevCell != cursor) {
            // The first frame after a cursor move only sets the slide length, 60 ms per cell along
            // the longer axis (moving from col 1 to col 4 takes 180 ms), and a 200 ms key-repeat
            // delay.
            if (moveDuration == 0) {
                int dx2 = Math.abs(prevCell % boardCols - cursor % boardCols);
                int dy2 = Math.abs(prevCell / boardCols - cursor / boardCols);
                if (dx2 > dy2)
                    moveDuration = dx2 * 60;
                else
                    moveDuration = dy2 * 60;
                cooldown = 200;
            } else {
                // Positions are unpacked from the (x << 10) + y form of cellPositions.
                int toX = cellPositions[cursor] >> 10;
                int toY = cellPositions[cursor] - (toX << 10);
                int fromX = cellPositions[prevCell] >> 10;
                int fromY = cellPositions[prevCell] - (fromX << 10);
                moveElapsed += elapsed;
                // At the end of the slide, the view rests on the target cell and prevCell catches
                // up with the cursor.
                if (moveElapsed >= moveDuration) {
                    drawY = fromY - (fromY - toY);
                    drawX = fromX - (fromX - toX);
                    moveElapsed = 0;
                    moveDuration = 0;
                    prevCell = cursor;
                } else {
                    drawY = fromY - (fromY - toY) * moveElapsed / moveDuration;
                    drawX = fromX - (fromX - toX) * moveElapsed / moveDuration;
                }
            }
        }

        if (cooldown > 0)
            cooldown -= elapsed;
        // A bonus hold runs out before the count starts.
        if (bonusTimer > 0) {
            bonusTimer -= elapsed;
            if (bonusTimer <= 0) {
                bonusTimer = 0;
            }
        } else if (scoreFill > 0) {
            // Count the displayed score towards the real one.
            scoreAnimTimer -= elapsed;
            // The part not yet counted is scoreDelta * scoreAnimTimer / scoreFill: with 100 points
            // over 1000 ms and 500 ms left, 50 points are still to come, so the bar and goal text
            // show the stored score minus 50.
            int shown = scoreDelta * scoreAnimTimer / scoreFill;
            int score;
            // A shown score below zero ends the count at once with the stored score.
            if ((score = Data.scores[Session.section] - shown) < 0) {
                scoreAnimTimer = -1;
                score = Data.scores[Session.section];
            }
            levelPercent = score * 100 / threshold3();
            if (shown >= 0) {
                deltaText = new StringBuffer().append(" +").append(shown).toString();
            } else {
                deltaText = new StringBuffer().append(" -").append(Math.abs(shown)).toString();
            }
            goalText = new StringBuffer().append(score).append(" / ").append(threshold3()).toString();
            if (score > threshold3()) {
                goalText = new StringBuffer().append("").append(score).toString();
            }
            // When the count ends, addScore(0, 0, 0) resets the animation and the texts.
            if (scoreAnimTimer < 0)
                addScore(0, 0, 0);
        }
        if (levelPercent > 100)
            levelPercent = 100;

        // pendingBonus gives one bonus and leaves this screen with code 2.
        if (pendingBonus) {
            addScore(Profile.get().getSetting(3), 1500, 750);
            pendingBonus = false;
            return 2;
        }
        // The slide speeds up with the time left: at 2000 ms each frame takes six times elapsed,
        // falling to one times elapsed near the end.
        if (slideTimer > 0) {
            int step = elapsed + (slideTimer * 10 / 2000 >> 1) * elapsed;
            slideTimer -= step;
            if (slideTimer < 0)
                slideTimer = 0;
            // While fadeTimer is positive, the selector slides in from the full range to 0;
            // otherwise it slides out from 0 to the full range.
            if (fadeTimer > 0)
                slideOffset = slideRange * slideTimer / 2000;
            else
                slideOffset = slideRange * (2000 - slideTimer) / 2000;
        }

        states:
        switch (state) {
            case 0:
                // The warning blink starts once per visit to the menu, when the level index is
                // within Config.warningLevels of the end and the score is below the first
                // threshold.
                if (flashTimer == 0) {
                    if (Data.levelIndex[Session.section] >= Data.levelOrder[Session.section].length - Config.warningLevels[Session.section]
                            && Data.scores[Session.section] < threshold1()) {
                        flashTimer = 3000;
                    }
                    break;
                }
                flashTimer -= elapsed;
                if (flashTimer <= 0) {
                    flashTimer = -1;
                }
                break;
            case 1:
                // pressTimer stops at 300 ms.
                pressTimer += elapsed;
                if (pressTimer > 300) {
                    pressTimer = 300;
                }
                listPanel.update(elapsed);
                break;
            case 3:
            case 10:
                // During a count wait the carried piece stays level; otherwise it bobs with the
                // 1000 ms phase, which is mapped onto 0 to 256 for Rng.wave.
                toolSprites[1].update(elapsed);
                toolSprites[2].update(elapsed);
                toolSprites[0].update(elapsed);
                if (waitTimer > 0) {
                    bounceY = 0;
                    break;
                }
                pulsePhase += elapsed;
                if (pulsePhase > 1000) {
                    pulsePhase = 0;
                }
                bounceY = (Rng.wave(256 * pulsePhase / 1000) * 204 >> 16) - 4;
                break;
            case 4:
            case 5:
            case 6:
            case 12:
            case 13:
                toolSprites[2].update(elapsed);
                toolSprites[0].update(elapsed);
                break;
            case 7:
            case 14:
                // The current slot's icon shows frame 1 and the other available slots frame 0; the
                // loop runs only when the current icon is not already on frame 1.
                if (hudIcons[9 + currentSlot].getFrame() != 1) {
                    for (byte i = 0; i < 4; i++) {
                        if (Profile.get().isAvailable(Session.section, i)) {
                            if (i == currentSlot) {
                                hudIcons[9 + currentSlot].setFrame(1);
                            } else {
                                hudIcons[i + 9].setFrame(0);
                            }
                        }
                    }
                }
                break;
            case 8:
            case 9:
            case 15:
            case 22: {
                int result;
                // Item-screen result 2 is passed up; result 3 returns to the menu when the item
                // screen came from menu entry 2, to the action list when one exists, or to the
                // menu otherwise.
                if ((result = itemScreen.update(elapsed)) == 2)
                    return 2;
                if (result == 3) {
                    if (menuIndex == 2) {
                        nextState = 0;
                        break;
                    }
                    if (listPanel != null) {
                        nextState = 1;
                        break;
                    }
                    nextState = 0;
                }
                break;
            }
            case 16:
                // State 16 waits for the board view to stop sliding. Until the timer reaches 2200
                // ms, the cursor jumps to a random empty board cell every 300 ms; after that, it
                // holds for 1100 ms, flips the chosen cell and returns 2.
                timer += elapsed;
                if (moveDuration == 0) {
                    if (timer >= 2200) {
                        idleTimer += elapsed;
                        toolSprites[2].update(elapsed);
                        if (idleTimer > 1100) {
                            // Flip the chosen cell between its two states.
                            if (Data.cellTypes[Session.section][cursor] > 0) {
                                // Type 1 becomes type 0, and any other positive type becomes type
                                // 1, each with its fixed tile.
                                if (Data.cellTypes[Session.section][cursor] == 1) {
                                    Data.cellTypes[Session.section][cursor] = 0;
                                    cellTiles[cursor] = findTileCode(196660);
                                } else {
                                    Data.cellTypes[Session.section][cursor] = 1;
                                    cellTiles[cursor] = findTileCode(196654);
                                }
                            }
                            timer = 0;
                            idleTimer = 0;
                            return 2;
                        }
                        break;
                    }
                    idleTimer += elapsed;
                    if (idleTimer > 300) {
                        // Jump the cursor to a random empty board cell.
                        int cell = Rng.nextInt() % (boardCols * boardRows);
                        // Up to boardCols * boardRows random picks look for a board cell with no
                        // piece. A hit moves the cursor and leaves the switch through the label; a
                        // miss ends the state with 2.
                        int tries = 0;
                        do {
                            if (Data.cellItems[Session.section][cell] == -1 && Data.cellTypes[Session.section][cell] != -1) {
                                cursor = cell;
                                idleTimer = 0;
                                break states;
                            }
                            cell = Rng.nextInt() % (boardCols * boardRows);
                            tries++;
                        } while (tries < boardCols * boardRows);
                        timer = 0;
                        idleTimer = 0;
                        return 2;
                    }
                }
                break;
            case 17:
                // State 17 holds the penalty marks for 2200 ms, while drawNumber lifts them, then
                // returns 2.
                timer += elapsed;
                if (timer >= 2200) {
                    timer = 0;
                    return 2;
                }
                break;
            case 18:
                // The timer sprite is rewound once finished, so the next use starts from frame 0.
                timerSprites[0].update(elapsed);
                if (timerSprites[0].isFinished()) {
                    timerSprites[0].reset(0);
                    Profile.get().record(36 + Session.section);
                    return 2;
                }
                break;
            case 20:
                // The result screen waits for the score count, then for the one-frame timer, then
                // offers upgrades and adds its soft keys; after that only the info panel is
                // stepped.
                if (scoreAnimTimer <= 0) {
                    if (timer > 0) {
                        timer -= elapsed;
                        if (timer <= 0) {
                            timer = 0;
                            if (Data.scores[Session.section] >= threshold3()) {
                                offerUpgrade();
                            } else if (Data.scores[Session.section] >= threshold2()) {
                                offerUpgrade();
                            }
                            refreshMenu();
                        }
                        break;
                    }
                    infoPanel.update(elapsed);
                }
                break;
            case 23:
                // Each frame in state 23 saves, advances one level and decrements delayTimer. Once
                // every level is played, it waits for the count to end before showing the result;
                // otherwise it returns to the menu when delayTimer runs out and sets it back to 1.
                if (Data.levelIndex[Session.section] < Data.levelOrder[Session.section].length) {
                    GameCanvas.saveRequested = true;
                    delayTimer--;
                    Data.levelIndex[Session.section]++;
                    Session.onLevelAdvance(Data.scores[Session.section]);
                }
                if (Data.levelIndex[Session.section] >= Data.levelOrder[Session.section].length) {
                    if (scoreAnimTimer < 0) {
                        nextState = 20;
                    }
                    break;
                }
                if (delayTimer <= 0) {
                    nextState = 0;
                    delayTimer = 1;
                }
                break;
            case 24:
                // Each step overwrites the entry at the current index with a random earlier level,
                // then steps the index back one; it stops with 2 when no steps remain or the index
                // reaches 0.
                if (shuffleLeft > 0) {
                    timer -= elapsed;
                    if (timer < 0) {
                        byte count;
                        if ((count = Data.levelIndex[Session.section]) > 0) {
                            Data.levelOrder[Session.section][count] = Data.levelOrder[Session.section][Rng.nextInt() % count];
                            Data.levelIndex[Session.section]--;
                            levelText = new StringBuffer().append(Data.levelIndex[Session.section] + 1).append("/")
                                    .append(Data.levelOrder[Session.section].length).toString();
                            shuffleLeft--;
                            break;
                        }
                        timer = 0;
                        shuffleLeft = 0;
                        return 2;
                    }
                    break;
                }
                timer = 0;
                shuffleLeft = 0;
                return 2;
            case 25:
                if (discardLeft > 0) {
                    timer -= elapsed;
                    if (timer < 0) {
                        byte count;
                        if ((count = Data.levelIndex[Session.section]) > 0) {
                            Data.levelOrder[Session.section][count] = Data.levelOrder[Session.section][Rng.nextInt() % count];
                            Data.levelIndex[Session.section]--;
                            levelText = new StringBuffer().append(Data.levelIndex[Session.section] + 1).append("/")
                                    .append(Data.levelOrder[Session.section].length).toString();
                            discardLeft--;
                            break;
                        }
                        timer = 0;
                        discardLeft = 0;
                        return 2;
                    }
                    break;
                }
                timer = 0;
                discardLeft = 0;
                return 2;
            // State 26 hands control to the caller with code 0.
            case 26:
                return 0;
            default:
                break;
        }

        // Without a menu choice, the highlighted entry animates, entry 1 otherwise shows frame 2
        // and the rest frame 0. A choice sets the matching nextState and is consumed.
        if (!menuRequested) {
            hudIcons[menuIndex].update(elapsed);
            for (byte i = 0; i < 3; i++) {
                if (i == menuIndex) {
                    if (hudIcons[i].getFrame() != 1)
                        hudIcons[i].setFrame(1);
                } else if (i == 1) {
                    hudIcons[i].setFrame(2);
                } else if (hudIcons[i].getFrame() != 0) {
                    hudIcons[i].setFrame(0);
                }
            }
        } else {
            if (menuIndex == 1)
                nextState = 1;
            else if (menuIndex == 0)
                nextState = 4;
            else if (menuIndex == 2)
                nextState = 22;
            menuRequested = false;
        }
        // Board tile sprites animate every frame, whatever the state.
        for (int i = 0; i < decorations.length; i++) {
            if (decorations[i] != null)
                decorations[i].update(elapsed);
        }
        if (deferredState != -1) {
            nextState = deferredState;
            deferredState = -1;
        }
        return -1;
    }

    /**
     * Starts the level action with the given code.
     *
     * @return -1 to stay on the board, otherwise the code passed up from {@link #update}.
     */
    private int runAction(int op) {
        // Each op either sets nextState for the board to carry it out, or finishes at once and
        // returns 2. Ops 10, 12, 13 and 14 are charged: they store their code at
        // actionCharges[section * 2 + 1] and start with 3 charges when none are left, so
        // enterState(7) can resume them.
        switch (op) {
            case 0:
                // noSpecial records that no type-5 cell exists, which disables slot 3 in the
                // selector.
                noSpecial = true;
                for (short i = 0; i < Data.cellTypes[Session.section].length; i++) {
                    if (Data.cellTypes[Session.section][i] == 5) {
                        noSpecial = false;
                        break;
                    }
                }
                nextState = 2;
                break;
            case 1:
                nextState = 8;
                break;
            case 2:
                nextState = 9;
                break;
            case 3:
                // When the cursor is on a board cell, it moves to the first type-0 cell, the kind
                // state 6 can convert.
                if (Data.cellTypes[Session.section][cursor] > 0) {
                    for (int i = 0; i < Data.cellTypes[Session.section].length; i++) {
                        if (Data.cellTypes[Session.section][i] == 0) {
                            cursor = i;
                            break;
                        }
                    }
                }
                nextState = 6;
                break;
            case 4:
                // When the cursor is off the board, it moves to the first board cell.
                if (Data.cellTypes[Session.section][cursor] <= 0) {
                    for (int i = 0; i < Data.cellTypes[Session.section].length; i++) {
                        if (Data.cellTypes[Session.section][i] > 0) {
                            cursor = i;
                            break;
                        }
                    }
                }
                nextState = 5;
                break;
            case 5:
                addScore(300, 1500, 0);
                nextState = 0;
                return 2;
            case 6:
                // The cursor starts on the first cell holding a piece.
                for (int i = 0; i < Data.cellItems[Session.section].length; i++) {
                    if (Data.cellItems[Session.section][i] != -1) {
                        cursor = i;
                        break;
                    }
                }
                updateHint();
                nextState = 10;
                break;
            case 7:
                nextState = 11;
                break;
            case 8:
                return 1;
            case 9:
                nextState = 18;
                break;
            case 10:
                if (Data.actionCharges[Session.section << 1] == 0) {
                    Data.actionCharges[Session.section << 1] = 3;
                }
                Data.actionCharges[(Session.section << 1) + 1] = 10;
                noSpecial = true;
                for (short i = 0; i < Data.cellTypes[Session.section].length; i++) {
                    if (Data.cellTypes[Session.section][i] == 5) {
                        noSpecial = false;
                        break;
                    }
                }
                nextState = 2;
                break;
            case 11:
                // Shuffles min(levelIndex, 3) levels: index 2 gives 2 steps, and index 7 gives 3.
                shuffleLeft = Data.levelIndex[Session.section] - 3 < 0 ? Data.levelIndex[Session.section] : 3;
                nextState = 24;
                break;
            case 12:
                if (Data.cellTypes[Session.section][cursor] > 0) {
                    for (int i = 0; i < Data.cellTypes[Session.section].length; i++) {
                        if (Data.cellTypes[Session.section][i] == 0) {
                            cursor = i;
                            break;
                        }
                    }
                }
                nextState = 12;
                if (Data.actionCharges[Session.section << 1] == 0)
                    Data.actionCharges[Session.section << 1] = 3;
                Data.actionCharges[(Session.section << 1) + 1] = 12;
                break;
            case 13:
                if (Data.cellTypes[Session.section][cursor] <= 0) {
                    for (int i = 0; i < Data.cellTypes[Session.section].length; i++) {
                        if (Data.cellTypes[Session.section][i] > 0) {
                            cursor = i;
                            break;
                        }
                    }
                }
                nextState = 13;
                if (Data.actionCharges[Session.section << 1] == 0)
                    Data.actionCharges[Session.section << 1] = 3;
                Data.actionCharges[(Session.section << 1) + 1] = 13;
                break;
            case 14:
                nextState = 15;
                Data.actionCharges[(Session.section << 1) + 1] = 14;
                if (Data.actionCharges[Session.section << 1] == 0)
                    Data.actionCharges[Session.section << 1] = 3;
                break;
            case 15:
                nextState = 16;
                break;
            case 16: {
                // Put a random available item on cooldown.
                int roll = Rng.nextInt() % 4;
                while (!Profile.get().isAvailable(Session.section, roll)) {
                    if (++roll >= 4)
                        roll = 0;
                }
                Data.itemCooldowns[Session.section][roll] = 4;
                showMessage(Platform.format(Platform.getString(132), new String[]{menuLabels[roll], "3"}));
                return 2;
            }
            case 17:
                delayTimer = 2;
                nextState = 23;
                return 2;
            case 18: {
                int penalty = 0;
                // Every piece other than item 2 without flag 8 costs 20 and is marked 3; three
                // such pieces give -60. With none, only a message shows.
                for (int i = 0; i < Data.cellItems[Session.section].length; i++) {
                    if (Data.cellItems[Session.section][i] != -1 && Data.cellItems[Session.section][i] != 2
                            && (Data.cellItemFlags[Session.section][i] & 8) == 0) {
                        penalty += 20;
                        cellMarks[i] = 3;
                    }
                }
                if (penalty > 0) {
                    addScore(-penalty, 1500, 0);
                    nextState = 17;
                    break;
                }
                showMessage(Platform.getString(125));
                return 2;
            }
            case 19:
                // Discards one level when at least one has been played; ops 20 and 21 discard up
                // to 3 and 5 at a cost of 300 and 500 points.
                discardLeft = Data.levelIndex[Session.section] - 1 < 0 ? 0 : 1;
                nextState = 25;
                break;
            case 20:
                discardLeft = Data.levelIndex[Session.section] - 3 < 0 ? Data.levelIndex[Session.section] : 3;
                nextState = 25;
                addScore(-300, 1500, 0);
                break;
            case 21:
                discardLeft = Data.levelIndex[Session.section] - 5 < 0 ? Data.levelIndex[Session.section] : 5;
                nextState = 25;
                addScore(-500, 1500, 0);
                break;
            default:
                return 2;
        }
        return -1;
    }

    /**
     * The popup starts as a message panel and takes over input until its update reports that it
     * has finished.
     */
    private void showMessage(String text) {
        popup = new BuildingPanel(140, text);
        popup.setItemValue(1, 0);
    }

    /**
     * Offers the next section's upgrade after a good enough result; 127 marks the offer as made.
     */
    private void offerUpgrade() {
        // Runs only while levelIndex is not yet 127 and the score has reached the second
        // threshold. With both grades new, the first call shows the offer with false and sets
        // upgradeChoice, and the call after that popup closes shows the offer with true; a single
        // new grade shows one offer. The section after the last one is the last one itself.
        if (Data.levelIndex[Session.section] != 127 && Data.scores[Session.section] >= threshold2() && (hasTier3 || hasTier2)) {
            int next = Session.section == 4 ? 4 : Session.section + 1;
            popup = new BuildingPanel(140, -1, 1);
            if (upgradeChoice && hasTier3 || hasTier3 && !hasTier2) {
                upgradeChoice = false;
                popup.showStatus(next, true);
                Data.levelIndex[Session.section] = 127;
            } else if (hasTier2) {
                popup.showStatus(next, false);
                upgradeChoice = hasTier3;
                if (!upgradeChoice)
                    Data.levelIndex[Session.section] = 127;
            }
            popup.setItemValue(1, 0);
        }
    }

    /**
     * Whether the level action with the given code can be used in the current board state.
     */
    public static boolean canDoAction(byte op) {
        // Op 0 needs a slot that is owned, ready and off cooldown, and op 1 one that is owned but
        // not ready. Ops 2 and 14 need an available slot missing at least one of flags 8, 4 and 2;
        // ops 3 and 12 a type-0 cell; ops 4 and 13 an empty board cell; op 6 any piece; and ops 20
        // and 21 a score of 300 or 500. Every other op is allowed.
        switch (op) {
            case 0:
                for (byte slot = 0; slot < 4; slot++) {
                    if (Profile.get().isOwned(Session.section, slot) && Profile.get().isReady(Session.section, slot)
                            && Data.itemCooldowns[Session.section][slot] <= 0)
                        return true;
                }
                break;
            case 1:
                for (byte slot = 0; slot < 4; slot++) {
                    if (Profile.get().isOwned(Session.section, slot) && !Profile.get().isReady(Session.section, slot))
                        return true;
                }
                break;
            case 2:
            case 14:
                for (byte slot = 0; slot < 4; slot++) {
                    if (Profile.get().isAvailable(Session.section, slot)
                            && ((Data.itemFlags[Session.section][slot] & 8) == 0 || (Data.itemFlags[Session.section][slot] & 4) == 0
                            || (Data.itemFlags[Session.section][slot] & 2) == 0))
                        return true;
                }
                break;
            case 3:
            case 12:
                for (int i = 0; i < Data.cellTypes[Session.section].length; i++) {
                    if (Data.cellTypes[Session.section][i] == 0)
                        return true;
                }
                break;
            case 4:
            case 13:
                for (int i = 0; i < Data.cellTypes[Session.section].length; i++) {
                    if (Data.cellTypes[Session.section][i] > 0 && Data.cellItems[Session.section][i] == -1)
                        return true;
                }
                break;
            case 6:
                for (int i = 0; i < Data.cellItems[Session.section].length; i++) {
                    if (Data.cellItems[Session.section][i] != -1)
                        return true;
                }
                break;
            case 20:
                if (Data.scores[Session.section] >= 300)
                    return true;
                break;
            case 21:
                if (Data.scores[Session.section] >= 500)
                    return true;
                break;
            default:
                return true;
        }
        return false;
    }

    /**
     * Moves the cursor one cell, wrapping at the board edges and skipping cells that are not on the board.
     */
    private void moveCursor(int xDir, int yDir) {
        // Moves only when the view is not sliding and the repeat delay is over. On each axis, it
        // steps past cells of type -1 one at a time, wrapping to the far edge, and tries at most
        // one full row or column plus one. With five columns, moving right from col 4 wraps to col
        // 0; from col 1 with col 2 off the board, it lands on col 3.
        if (moveElapsed <= 0 && cooldown <= 0) {
            int col = cursor % boardCols;
            int row = cursor / boardCols;
            if (xDir != 0) {
                boolean found = false;
                int tries = 0;
                boolean forward = xDir > 0;
                do {
                    if (found)
                        break;
                    if (col + xDir >= boardCols || col + xDir < 0) {
                        if (forward)
                            xDir = -col;
                        else
                            xDir = boardCols - col - 1;
                    }
                    if (Data.cellTypes[Session.section][cursor + xDir] != -1) {
                        col += xDir;
                        found = true;
                    } else if (forward)
                        xDir++;
                    else
                        xDir--;
                    tries++;
                } while (tries <= boardCols);
            }
            if (yDir != 0) {
                boolean found = false;
                int tries = 0;
                boolean forward = yDir > 0;
                do {
                    if (found)
                        break;
                    if (row + yDir >= boardRows || row + yDir < 0) {
                        if (forward)
                            yDir = -row;
                        else
                            yDir = boardRows - row - 1;
                    }
                    if (Data.cellTypes[Session.section][cursor + yDir * boardCols] != -1) {
                        row += yDir;
                        found = true;
                    } else if (forward)
                        yDir++;
                    else
                        yDir--;
                    tries++;
                } while (tries <= boardRows);
            }
            cursor = row * boardCols + col;
        }
    }

    /**
     * Drops any pending control input.
     */
    private void clearKeys() {
        // Clears every pending input source, so neither a queued command nor a held direction acts
        // again this frame.
        pendingKey = -1;
        keysDown = 0;
        keysTapped = 0;
        keysReleased = 0;
    }

    /**
     * Rebuilds the soft keys for the current state.
     */
    private void refreshMenu() {
        // No soft keys are built while a popup is open, and none while the section reset runs.
        if (popup != null)
            return;
        if (fadingOut) {
            Platform.clearCommands();
            return;
        }
        Platform.clearCommands();

        // Ids added here are the commands update handles: 0, 39 and 40 act like select, and 5
        // backs out. The other ids have the meanings shown in update's command handling.
        if (state == 10) {
            if (Data.cellTypes[Session.section][cursor] > 0) {
                if (moveSource == -1) {
                    if (Data.cellItems[Session.section][cursor] != -1)
                        Platform.addCommand(0, 0);
                } else
                    Platform.addCommand(39, 0);
            }
            Platform.addCommand(5, 0);
        } else if (state == 3) {
            if (Data.cellTypes[Session.section][cursor] > 0) {
                Platform.addCommand(39, 0);
            }
            Platform.addCommand(25, 0);
        } else if (state == 6) {
            Platform.addCommand(40, 0);
            Platform.addCommand(5, 0);
        } else if (state == 12) {
            Platform.addCommand(40, 0);
            if (Data.actionCharges[Session.section << 1] > 0) {
                Platform.addCommand(10, 0);
            }
        } else if (state == 5 || state == 7 || state == 14) {
            Platform.addCommand(0, 0);
            Platform.addCommand(5, 0);
        } else if (state == 13) {
            Platform.addCommand(0, 0);
            if (Data.actionCharges[Session.section << 1] > 0) {
                Platform.addCommand(10, 0);
            }
        } else if (state == 4 || state == 22) {
            Platform.addCommand(5, 0);
        } else if (state == 2) {
            // Without a running charged action, the selector offers back; with one, the only way
            // on is to use the slot.
            if (Data.actionCharges[Session.section << 1] <= 0) {
                if ((currentSlot != 3 || !noSpecial) && Data.itemCooldowns[Session.section][currentSlot] <= 0) {
                    Platform.addCommand(0, 0);
                }
                Platform.addCommand(5, 0);
            } else if ((currentSlot != 3 || !noSpecial) && Data.itemCooldowns[Session.section][currentSlot] <= 0) {
                Platform.addCommand(0, 0);
            }
        } else if (state == 16 || state == 17 || state == 18 || state == 23 || state == 24 || state == 25 || state == 26) {
            // No soft keys while these run.
        } else if (state == 20) {
            // The result screen's commands appear after its one-frame timer: reset and back below
            // the first threshold, 15 and reset otherwise.
            if (timer <= 0) {
                if (Data.scores[Session.section] < threshold1()) {
                    Platform.addCommand(23, 0);
                    Platform.addCommand(5, 0);
                } else {
                    Platform.addCommand(15, 0);
                    Platform.addCommand(23, 0);
                }
            }
        } else {
            if (state == 1) {
                boolean anyUnlocked = false;
                for (int i = 0; i < listPanel.count; i++) {
                    if (unlocked[i]) {
                        anyUnlocked = true;
                        break;
                    }
                }
                // A list with nothing unlocked offers only command 25, which returns 2 from state
                // 1; a locked selection offers only back.
                if (!anyUnlocked) {
                    Platform.addCommand(25, 0);
                    return;
                }
                if (!unlocked[listPanel.selected]) {
                    Platform.addCommand(5, 0);
                    return;
                }
            }
            Platform.addCommand(0, 0);
            Platform.addCommand(5, 0);
        }
    }

    public final void paint(Graphics g) {
        if (fadingOut)
            return;
        if (!ready)
            return;
        // The view offsets put the scroll position at the screen centre, x 88 and y 102.
        int offsetX = -drawX + 88;
        int offsetY = -drawY + 102;
        int cursorX = cellPositions[cursor] >> 10;
        int cursorY = cellPositions[cursor] - (cursorX << 10);

        if (isBoardVisible()) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 204);

            // Only layer 1 draws tiles: layers 0 and 2 are skipped, and layer 3 never loads a
            // tile.
            for (int layer = 0; layer < 4; layer++) {
                if (layer == 2)
                    continue;
                if (layer != 0) {
                    for (int i = 0; i < cellPositions.length; i++) {
                        int tile = -1;
                        int x = cellPositions[i] >> 10;
                        int y = cellPositions[i] - (x << 10);
                        if (layer == 1 || layer == 2)
                            tile = cellTiles[i];
                        if (tile != -1)
                            decorations[tile].draw(g, offsetX + x, offsetY + y);
                    }
                }
            }

            // Cursor marker: green when the action is possible, red otherwise.
            if (state == 4) {
                toolSprites[0].draw(offsetX + cursorX, offsetY + cursorY);
                drawArrows(offsetX + cursorX, offsetY + cursorY, false);
            } else if (state == 5 || state == 13) {
                if (Data.cellTypes[Session.section][cursor] > 0 && Data.cellItems[Session.section][cursor] == -1)
                    toolSprites[0].draw(offsetX + cursorX, offsetY + cursorY);
                else
                    toolSprites[2].draw(offsetX + cursorX, offsetY + cursorY);
                drawArrows(offsetX + cursorX, offsetY + cursorY, false);
            } else if (state == 12 || state == 6) {
                if (Data.cellTypes[Session.section][cursor] <= 0)
                    toolSprites[0].draw(offsetX + cursorX, offsetY + cursorY);
                else
                    toolSprites[2].draw(offsetX + cursorX, offsetY + cursorY);
                drawArrows(offsetX + cursorX, offsetY + cursorY, false);
            } else if (state == 3) {
                if (Data.cellTypes[Session.section][cursor] > 0 && (currentSlot != 3 || Data.cellTypes[Session.section][cursor] == 5))
                    toolSprites[0].draw(offsetX + cursorX, offsetY + cursorY);
                else
                    toolSprites[2].draw(offsetX + cursorX, offsetY + cursorY);
                drawArrows(offsetX + cursorX, offsetY + cursorY, false);
            } else if (state == 10) {
                if (moveSource != -1) {
                    int sourceX = cellPositions[moveSource] >> 10;
                    int sourceY = cellPositions[moveSource] - (sourceX << 10);
                    toolSprites[0].draw(offsetX + sourceX, offsetY + sourceY);
                    if (Data.cellTypes[Session.section][cursor] <= 0)
                        toolSprites[2].draw(offsetX + cursorX, offsetY + cursorY);
                    else if (Data.cellItems[Session.section][moveSource] != 3 || Data.cellTypes[Session.section][cursor] == 5)
                        toolSprites[0].draw(offsetX + cursorX, offsetY + cursorY);
                    else
                        toolSprites[2].draw(offsetX + cursorX, offsetY + cursorY);
                } else if (Data.cellItems[Session.section][cursor] != -1)
                    toolSprites[0].draw(offsetX + cursorX, offsetY + cursorY);
                else
                    toolSprites[2].draw(offsetX + cursorX, offsetY + cursorY);
                drawArrows(offsetX + cursorX, offsetY + cursorY, false);
            } else if (state == 16) {
                toolSprites[2].draw(offsetX + cursorX, offsetY + cursorY);
            } else if (state == 7 || state == 14) {
                toolSprites[0].draw(offsetX + cursorX, offsetY + cursorY);
            }

            // Marks 1 and 4 or more draw the gain sprite, and marks 2 and 3 the loss sprite.
            if (state == 3 || state == 4 || state == 17) {
                for (int i = 0; i < cellMarks.length; i++) {
                    int x = cellPositions[i] >> 10;
                    if (cellMarks[i] != 1 && cellMarks[i] < 4) {
                        if (cellMarks[i] == 2 || cellMarks[i] == 3)
                            toolSprites[2].draw(offsetX + x, offsetY + cellPositions[i] - (x << 10));
                    } else {
                        toolSprites[1].draw(offsetX + x, offsetY + cellPositions[i] - (x << 10));
                    }
                }
            }

            for (int i = 0; i < Data.cellItems[Session.section].length; i++) {
                int x = cellPositions[i] >> 10;
                int y = cellPositions[i] - (x << 10);
                if (Data.cellItems[Session.section][i] != -1) {
                    // The piece being moved is drawn under the cursor instead.
                    boolean show = true;
                    // In state 10 the picked piece is drawn under the cursor by the switch below,
                    // not on its cell.
                    if (state == 10 && moveSource == i)
                        show = false;
                    if (show)
                        drawPiece(Data.cellItems[Session.section][i], Data.cellItemFlags[Session.section][i], offsetX + x, offsetY + y, false, false);
                }
                if (cursorX == x && cursorY == y && state != 3 && state == 4 && Data.cellItems[Session.section][cursor] != -1) {
                    drawPiece(Data.cellItems[Session.section][cursor], Data.cellItemFlags[Session.section][cursor],
                            offsetX + cursorX, offsetY + cursorY + bounceY, false, false);
                }
            }
            // In state 3 the status bar is drawn later, after the carried piece.
            if (state != 3) {
                drawStatusBar(g);
                needsRedraw = false;
            }
        }

        switch (state) {
            case 0:
                drawMainMenu(g);
                break;
            case 1:
                drawActionList(g);
                break;
            case 2:
            case 7:
            case 11:
            case 14: {
                // Item selector sliding up from the bottom.
                int ownedCount = ItemScreen.countOwnedSlots();
                // Slot icons are spaced itemWidth apart around x 88: three owned slots with a
                // width of 30 sit at 58, 88 and 118.
                int iconBaseX = 88 - (itemWidth >> 1) * (ownedCount - 1);
                int top = baseY + slideOffset;
                int height = 204 - top;
                fillBox(g, 0, top, 176, height);
                drawLabel(g, menuLabels[currentSlot], 88, top + height * 6 / 10, 0, true, ownedCount > 1, false);
                byte drawn = 0;
                byte slot = 0;
                while (drawn < ownedCount) {
                    if (Profile.get().isAvailable(Session.section, slot)) {
                        if (state != 2 && state != 11) {
                            // States 7 and 14 show the slot icons; states 2 and 11 show the pieces
                            // framed, with a cooldown overlay on slots that cannot be used.
                            hudIcons[slot + 9].draw(iconBaseX + drawn * itemWidth, top + (height >> 2));
                        } else {
                            drawPiece(slot, Data.itemFlags[Session.section][slot], iconBaseX + drawn * itemWidth, top + (height >> 2), true, slot == currentSlot);
                            if (Data.itemCooldowns[Session.section][slot] > 0 || noSpecial && slot == 3)
                                hudIcons[41].draw(iconBaseX + drawn * itemWidth, top + (height >> 2));
                        }
                        drawn++;
                    }
                    slot++;
                }
                break;
            }
            case 3:
                drawPiece(currentSlot, cellFlags, offsetX + cursorX, offsetY + cursorY + bounceY, false, false);
                break;
            case 10:
                if (moveSource != -1) {
                    drawPiece(Data.cellItems[Session.section][moveSource], Data.cellItemFlags[Session.section][moveSource],
                            offsetX + cursorX, offsetY + cursorY + bounceY, false, false);
                }
                break;
            case 16:
                if (timer >= 2200) {
                }
                break;
            case 18:
                timerSprites[0].draw(88, 102);
                break;
            case 20:
                // After the count, the result screen clears the board area and shows the title and
                // info panel; during the count it shows the favour marks over the board.
                if (scoreAnimTimer <= 0) {
                    if (infoPanel != null && timer == 0) {
                        fillBox(g, 0, 0, 176, 204);
                        if (popup != null && popup.getState() == 2) {
                            break;
                        }
                        drawTitle(g, titleRow, title);
                        infoPanel.paint(g);
                    }
                    break;
                }
                drawMarks(g, offsetX, offsetY);
                break;
            case 23:
            case 24:
            case 25:
                drawMainMenu(g);
                break;
            default:
                break;
        }
        // drawArrows with hidden set draws nothing; only the marks are drawn here.
        if (state == 10 || state == 5 || state == 6 || state == 13 || state == 12 || state == 3 || state == 4) {
            drawArrows(offsetX + cursorX, offsetY + cursorY, true);
            drawMarks(g, offsetX, offsetY);
        }
        if (isBoardVisible() && state == 3) {
            drawStatusBar(g);
            needsRedraw = false;
        }
        if (state == 8 || state == 9 || state == 15 || state == 22) {
            itemScreen.paint(g);
        }
        if (popup != null) {
            popup.paint(g);
        }
    }

    /**
     * The board is drawn for any state except the item screens and the result screen, and for
     * those too on the frame after a transition.
     */
    private boolean isBoardVisible() {
        if (needsRedraw) {
            return true;
        }
        if (state != 22 && state != 9 && state != 15 && state != 8) {
            if (state == 1) {
                return true;
            }
            if (state == 20) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Action list panel of the current level.
     */
    private void drawActionList(Graphics g) {
        // The panel is cleared, outlined one pixel outside, titled with the action category, and
        // the description is drawn under the list with a rule below it.
        fillBox(g, panelX, panelY, panelW, panelH);
        g.setColor(0xFFFFFF);
        g.fillRect(panelX, panelY, panelW, panelH);
        g.setColor(1138336);
        g.drawRect(panelX - 1, panelY - 1, panelW + 1, panelH + 1);
        if (subtitle != null) {
            Data.smallFont.drawString(g, subtitle, panelX + (panelW >> 1), panelY + Data.smallFont.getHeight(), 33);
        }
        listPanel.paint(g);
        if (labelWide) {
            StringTable.textFont.drawClipped(g, label, panelX, textBaseY + (StringTable.textFont.getHeight() >> 1) - 2, 20, panelW);
        } else {
            StringTable.textFont.drawString(g, label, panelX + (panelW >> 1), textBaseY + (StringTable.textFont.getHeight() >> 1) - 2, 17);
        }
        g.setClip(panelX, 0, panelW, 204);
        g.setColor(10741084);
        g.drawLine(panelX, textBaseY + 8, panelX + panelW, textBaseY + 8);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Does nothing on the result screen or when hidden is set.
     */
    private void drawArrows(int x, int y, boolean hidden) {
        if (state == 20) {
            return;
        }
        if (!hidden) {
            toolSprites[3].draw(x, y);
            toolSprites[4].draw(x, y);
            toolSprites[5].draw(x, y);
            toolSprites[6].draw(x, y);
        }
    }

    /**
     * Framed drawing first shows the selector frame, on frame 1 when selected. Unowned items 2 and
     * 3 show a fixed picture and nothing else.
     */
    public final void drawPiece(int item, byte flags, int x, int y, boolean framed, boolean selected) {
        if (framed) {
            if (selected) {
                hudIcons[5].setFrame(1);
            } else {
                hudIcons[5].setFrame(0);
            }
            hudIcons[5].draw(x, y);
        }
        if (!Profile.get().isOwned(Session.section, item)) {
            if (item == 2) {
                hudIcons[7].draw(x, y);
                return;
            }
            if (item == 3) {
                hudIcons[8].draw(x, y);
                return;
            }
        }
        // Six sprites per item: base, two upgrade overlays and two level overlays.
        int base = 0 + item * 6;
        int overlay4 = 1 + item * 6;
        int overlay8 = 2 + item * 6;
        int level1 = 3 + item * 6;
        int level2 = 4 + item * 6;
        pieceSprites[base].draw(x, y);
        // The flag-8 overlay goes down before the flag-4 overlay. Flag 1 adds a level overlay, and
        // flag 2 upgrades it to the second one.
        if ((flags & 8) != 0) {
            pieceSprites[overlay8].draw(x, y);
        }
        if ((flags & 4) != 0) {
            pieceSprites[overlay4].draw(x, y);
        }
        if ((flags & 1) != 0) {
            if ((flags & 2) != 0) {
                pieceSprites[level2].draw(x, y);
            } else {
                pieceSprites[level1].draw(x, y);
            }
        }
        // A piece whose item is not ready gets the not-ready overlay on top.
        if (!Profile.get().isReady(Session.section, item)) {
            hudIcons[6].draw(x, y);
        }
    }

    /**
     * Score marks floating over the cells.
     */
    private void drawMarks(Graphics g, int offsetX, int offsetY) {
        // Nothing is drawn before the first preview array exists.
        if (cellMarks == null) {
            return;
        }
        for (int i = 0; i < cellMarks.length; i++) {
            int x = cellPositions[i] >> 10;
            int y = cellPositions[i] - (x << 10);
            // Mark 1 reads +2 with symbol 11, mark 2 reads 0 with symbol 12, mark 3 reads -20, and
            // larger marks read mark - 4 with symbol 10; warnings draw -10 one row lower.
            if (cellMarks[i] == 1) {
                drawNumber(offsetX + x - 8, offsetY + y - 16, 2, (byte) 11);
            } else if (cellMarks[i] == 2) {
                drawNumber(offsetX + x - 8, offsetY + y - 16, 0, (byte) 12);
            } else if (cellMarks[i] == 3) {
                drawNumber(offsetX + x - 8, offsetY + y - 16, -20, (byte) 15);
            } else if (cellMarks[i] >= 4) {
                drawNumber(offsetX + x - 8, offsetY + y - 16, cellMarks[i] - 4, (byte) 10);
            }
            if (cellWarnings[i]) {
                drawNumber(offsetX + x - 8, offsetY + y, -10, (byte) 15);
            }
        }
    }

    /**
     * Draws a sign, a symbol and the digits of a value.
     */
    private void drawNumber(int x, int y, int value, byte symbol) {
        // Zero and negative values take the minus sign; in state 17 they rise towards y 0 as the
        // timer reaches 2200.
        if (value > 0) {
            digitSprites[0].setFrame(13);
        } else {
            digitSprites[0].setFrame(14);
            if (state == 17) {
                y -= y * timer / 2200;
            }
        }
        digitSprites[0].draw(x, y);
        FrameRect rect = digitSprites[0].getRect(0);
        int nextX = x + rect.width;
        digitSprites[0].setFrame(symbol);
        digitSprites[0].draw(nextX, y);
        FrameRect rect1 = digitSprites[0].getRect(0);
        nextX += rect1.width;
        // The divisor grows to the place of the highest digit, then the loop draws one digit per
        // place. For 345 the divisor becomes 100 and the digits are 3, 4 and 5; values below 10
        // use a divisor of 1.
        int divisor = 10;
        if (value < 0) {
            value = Math.abs(value);
        }
        if (value < 10) {
            divisor = 1;
        } else {
            for (; divisor < value / 10; divisor *= 10) {}
        }
        for (; divisor > 0; divisor /= 10) {
            int digit = value / divisor;
            digitSprites[0].setFrame(digit);
            digitSprites[0].draw(nextX, y);
            FrameRect rect2 = digitSprites[0].getRect(0);
            nextX += rect2.width;
            value -= divisor * digit;
        }
    }

    /**
     * Section title, score bar with the three threshold markers and score text.
     */
    private void drawStatusBar(Graphics g) {
        // The bar sits 8/4 = 2 header lines below the title; drawing is clipped to the bar's width
        // for the upper half of the screen.
        int top = titleRow;
        drawTitle(g, top, Session.sectionTitle);
        int barTop = top + (lineHeight << 3) / 4;
        g.setClip(barX, 0, barWidth, 102);
        g.setColor(1138336);
        g.fillRect(barX, barTop - (barHeight >> 1), barWidth, 10);
        g.setColor(0xFFFFFF);
        g.fillRect(barX + 1, barTop - (barHeight >> 1) + 1, barWidth - 2, 8);
        boolean showGain = false;
        // A gain preview in states 3 and 10 (and only after a source is picked in state 10) fills
        // a lighter band up to the previewed score before the real fill is drawn over it. The
        // previewed delta is added only while no count is running.
        if (pendingDelta > 0 && (state == 3 || state == 10)) {
            if (state == 10 && moveSource == -1) {
                showGain = false;
            } else {
                showGain = true;
            }
        }
        if (showGain) {
            int percent = 0;
            if (threshold3() > 0) {
                int score = Data.scores[Session.section];
                if (scoreFill == 0) {
                    score += pendingDelta;
                }
                percent = score * 100 / threshold3();
            }
            int width;
            if ((width = barWidth * percent / 100) > barWidth) {
                width = barWidth;
            }
            g.setColor(11974326);
            g.fillRect(barX + 1, barTop - (barHeight >> 1) + 1, width, 8);
        }
        int fill;
        if ((fill = barWidth * levelPercent / 100) > barWidth) {
            fill = barWidth;
        } else if (fill < 0) {
            fill = 0;
        }
        g.setColor(15989505);
        g.fillRect(barX + 1, barTop - (barHeight >> 1) + 1, fill, 8);
        boolean showLoss = false;
        // A loss preview draws a band ending at the current fill and reaching back by the lost
        // share of the bar.
        if (pendingDelta < 0 && (state == 3 || state == 10)) {
            if (state == 10 && moveSource == -1) {
                showLoss = false;
            } else {
                showLoss = true;
            }
        }
        if (showLoss) {
            int percent = 0;
            if (threshold3() > 0) {
                int score = Data.scores[Session.section];
                if (scoreFill == 0) {
                    score += pendingDelta;
                }
                percent = levelPercent - score * 100 / threshold3();
            }
            int width;
            if ((width = barWidth * percent / 100) > barWidth) {
                width = barWidth;
            } else if (width < 0) {
                width = 0;
            }
            int end = barWidth * levelPercent / 100;
            g.setColor(15927818);
            g.fillRect(barX + end - width + 1, barTop - (barHeight >> 1) + 1, width, 8);
        }
        g.setClip(0, 0, 176, 204);
        // Markers sit at each threshold's share of the bar: with thresholds 200 and 600 and a
        // 119-pixel bar, the first is at 33% of 119, which is 39 pixels in. The third always sits
        // at the bar's end, and a reached marker uses the highlight colour.
        int mark1 = barWidth * (threshold1() * 100 / threshold3()) / 100;
        if (Data.scores[Session.section] >= threshold1()) {
            g.setColor(16763909);
        } else if (flashTimer > 0) {
            // While the warning blink runs, the first marker alternates colour every 200 ms.
            if (flashTimer / 200 % 2 == 0) {
                g.setColor(16763909);
            } else {
                g.setColor(11310133);
            }
        } else {
            g.setColor(11310133);
        }
        int markY = barTop - (iconSize >> 1);
        int markX = barX + mark1 - (iconSize >> 1);
        for (byte i = 0; i < triangleOffsets.length; i += 6) {
            g.fillTriangle(markX + triangleOffsets[i], markY + triangleOffsets[i + 1], markX + triangleOffsets[i + 2],
                    markY + triangleOffsets[i + 3], markX + triangleOffsets[i + 4], markY + triangleOffsets[i + 5]);
        }
        int mark2 = barWidth * (threshold2() * 100 / threshold3()) / 100;
        if (Data.scores[Session.section] >= threshold2()) {
            g.setColor(16763909);
        } else {
            g.setColor(11310133);
        }
        int mark2Y = barTop - (iconSize >> 1);
        int mark2X = barX + mark2 - (iconSize >> 1);
        for (byte i = 0; i < triangleOffsets.length; i += 6) {
            g.fillTriangle(mark2X + triangleOffsets[i], mark2Y + triangleOffsets[i + 1], mark2X + triangleOffsets[i + 2],
                    mark2Y + triangleOffsets[i + 3], mark2X + triangleOffsets[i + 4], mark2Y + triangleOffsets[i + 5]);
        }
        if (Data.scores[Session.section] >= threshold3()) {
            g.setColor(16763909);
        } else {
            g.setColor(11310133);
        }
        int mark3Y = barTop - (iconSize >> 1);
        int mark3X = barX + barWidth - (iconSize >> 1);
        for (byte i = 0; i < triangleOffsets.length; i += 6) {
            g.fillTriangle(mark3X + triangleOffsets[i], mark3Y + triangleOffsets[i + 1], mark3X + triangleOffsets[i + 2],
                    mark3Y + triangleOffsets[i + 3], mark3X + triangleOffsets[i + 4], mark3Y + triangleOffsets[i + 5]);
        }
        Data.numberFont.drawString(g, goalText, textX, barTop + 20, 20);
        int deltaY = barTop + (Data.numberFont.getHeight() + 20);
        // The delta line is cleared and drawn only while a change is pending or previewed.
        if (pendingDelta != 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(textX, deltaY, 44, Data.smallFont.getHeight());
            Data.smallFont.drawString(g, deltaText, textX + 22, deltaY, 17);
        }
    }

    /**
     * Bottom menu bar with the level counter.
     */
    private void drawMainMenu(Graphics g) {
        // The middle highlight shows frame 1 when menu entry 1 is selected; the level counter is
        // drawn in the centre icon while levels remain.
        if (menuIndex == 1) {
            hudIcons[42].setFrame(1);
        } else {
            hudIcons[42].setFrame(0);
        }
        hudIcons[42].draw(88, barY);
        hudIcons[1].draw(88, barY);
        FrameRect rect = hudIcons[1].getRect(0);
        int labelX = 88 + rect.x + (hudIcons[1].getRect(0).width >> 1);
        int labelY = barY + hudIcons[1].getRect(0).y;
        if (Data.levelIndex[Session.section] < Data.levelOrder[Session.section].length && levelText != null) {
            Data.numberFont.drawString(g, levelText, labelX, labelY, 17);
        }
        if (Data.features[18]) {
            hudIcons[0].draw(44, barY);
        }
        if (Data.features[10]) {
            hudIcons[2].draw(132, barY);
        }
    }

    /**
     * Clips to the box while filling it white, then restores the full-screen clip.
     */
    private static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setClip(0, 0, 176, 204);
    }

    public static void clearScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 204);
    }

    /**
     * The title box is one and a half times the text width, centred on the screen: text 60 pixels
     * wide gets a 90-pixel box starting at x 43.
     */
    public static void drawTitle(Graphics g, int y, String text) {
        int textWidth = StringTable.headerFont.stringWidth(text);
        int boxWidth = textWidth + (textWidth >> 1);
        int height = StringTable.headerFont.getHeight();
        int x = 176 - boxWidth >> 1;
        g.setColor(53612);
        g.fillRect(x, y, boxWidth, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x - 1, y - 1, boxWidth + 1, height + 1);
        StringTable.headerFont.drawString(g, text, 88, y, 17);
    }

    /**
     * A non-positive w measures the text. The box is one small-font line tall, and the text is
     * clipped to w - 2; the selector arrows sit on both ends and light up while leftBlink or
     * rightBlink runs.
     */
    public static void drawLabel(Graphics g, String text, int x, int y, int w, boolean centered, boolean showArrows, boolean yellowBg) {
        int half = Data.smallFont.getHeight() >> 1;
        if (w <= 0) {
            w = Data.smallFont.stringWidth(text);
        }
        if (centered) {
            x -= w >> 1;
        }
        int boxHeight = half << 1;
        int boxY = y - (half >> 1);
        g.setColor(0xFFFFFF);
        g.fillRect(x - 1, boxY - 1, w + 2, boxHeight + 2);
        g.setColor(1138336);
        g.drawRect(x - 2, boxY - 2, w + 4, boxHeight + 4);
        if (yellowBg) {
            g.setColor(0xFFFF00);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(x - 1, y - 1, w + 2, half + 2);
        Data.smallFont.drawClipped(g, text, x + (w >> 1) - 1, y - (half >> 1) - 1, 17, w - 2);
        if (showArrows) {
            if (leftBlink > 0) {
                Session.arrowSprites[0].setFrame(1);
            } else {
                Session.arrowSprites[0].setFrame(0);
            }
            if (rightBlink > 0) {
                Session.arrowSprites[1].setFrame(1);
            } else {
                Session.arrowSprites[1].setFrame(0);
            }
            Session.arrowSprites[0].draw(x, y + (half >> 1));
            Session.arrowSprites[1].draw(x + w, y + (half >> 1));
        }
    }

    /**
     * The three score thresholds of the current section, lowest first.
     */
    private static int threshold1() {
        return Config.thresholds[Session.section][0];
    }

    private static int threshold2() {
        return Config.thresholds[Session.section][1];
    }

    private static int threshold3() {
        return Config.thresholds[Session.section][2];
    }
}
