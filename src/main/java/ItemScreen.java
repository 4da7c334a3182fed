/*
 * Runs a four-piece selection screen whose commands and actions depend on the mode given to open,
 * with modes 8, 9, 15 and 22 handled separately. In phase 0 a cursor moves across four pieces and
 * their status is shown; choosing an owned piece in mode 9 or 15 slides into phase 1, where one of
 * three upgrade slots is picked and written to Data.itemFlags and the Profile. onKey only records
 * key bits and command ids, and update consumes them once per frame, drives timed phase changes
 * through subPhase and remainingTime, and returns -1 to keep running or 2 or 3 when the screen
 * closes. paint draws from the same state, and open must run first because it creates both forms.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemScreen
{
    private Game host;
    /**
     * Screen id from open; compared against 8, 9, 15 and 22.
     */
    private byte mode;
    /**
     * phase is the phase on screen and subPhase the one being moved to; while they differ, update
     * counts remainingTime down and then switches.
     */
    private byte phase;
    private byte subPhase;
    /**
     * Length of the current phase animation and the time left in it, in the units of update's
     * deltaTime.
     */
    private int totalTime;
    private int remainingTime;
    /**
     * Flag bit for each of the three upgrade slots in a piece's Data.itemFlags byte.
     */
    private static final byte[] bitMasks = { 2, 4, 8 };
    /**
     * Upgrade id per cursor and slot, read at slot + cursor * 3: cursor 1 with slot 2 reads entry
     * 5, which is 11.
     */
    private static final int[] slotIndexes = { 2, 3, 5, 8, 9, 11, 20, 21, 23, 14, 15, 17 };
    /**
     * String ids read at fixed positions: titles at 0 to 3, info texts at 4 to 8, menu text at 9
     * plus cursor, slot labels from 13 and 16, slot descriptions from 19 and 22.
     */
    private static final int[] textIds = { 163, 164, 165, 166, 167, 169, 170, 171, 172, -2, -2, -2, -2, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 168, -2 };
    private String title;
    /**
     * Selected piece, 0 to 3; slot below is the selected upgrade slot, 0 to 2. Both wrap around
     * when moved.
     */
    private int cursor;
    private int slot;
    /**
     * Values last written into the forms; -1 makes update rewrite the texts on its next pass.
     */
    private int lastSlot;
    private int lastCursor;
    private ItemList infoForm;
    private String infoTitle;
    private String infoText;
    private ItemList menuForm;
    /**
     * Direction and fire bits 1, 2, 4, 8 and 16 from onKey. A release clears the bit from
     * pressedKeys but not from heldKeys, so a tap that ends between two frames is still seen by
     * update.
     */
    private int pressedKeys;
    private int heldKeys;
    private int releasedKeys;
    /**
     * One bit per digit key currently down, bit n for key code 48 plus n.
     */
    private int digitMask;
    /**
     * Command id from onKey action 3, or -1 when none is waiting.
     */
    private int pendingKey = -1;
    private static final int TITLE_ROW = 3;
    /**
     * X of the first piece's centre when scrollOffset is 0.
     */
    private int listLeft;
    private static final int LIST_Y = 71;
    private static final int MARGIN = 2;
    /**
     * Horizontal scroll in 1/128 pixel steps, kept at or below 0 and shifted right by 7 before
     * use.
     */
    private int scrollOffset;
    private static final int FOOTER_Y = 142;
    private Resources checkmark;
    private static final int SLOT_Y = 36;
    private static final int FOOTER2_Y = 102;
    private static final int HINT_Y = 88;
    /**
     * While false, paint draws nothing.
     */
    private static boolean active = true;
    public static boolean exitRequested;

    public ItemScreen(Game host)
    {
        this.host = host;
    }

    public final void open(int screenId)
    {
        active = true;
        // phase and subPhase both start at 0, so no transition is pending.
        mode = (byte)screenId;
        this.phase = 0;
        this.subPhase = this.phase;
        this.slot = 0;
        // -1 for both last values makes the first update fill the forms.
        this.lastCursor = -1;
        this.lastSlot = -1;
        this.scrollOffset = 0;
        int titleId = 0;
        this.cursor = 0;

        // Only these four modes choose their own title, and any other mode uses index 0; mode 8
        // also starts the cursor at Game.currentSlot.
        if (this.mode == 9)
            titleId = 1;
        else if (this.mode == 8)
        {
            titleId = 0;
            this.cursor = Game.currentSlot;
        }
        else if (this.mode == 15)
            titleId = 2;
        else if (this.mode == 22)
            titleId = 3;

        this.title = Platform.getString(textIds[titleId]);
        // Centres four pieces across the 176-pixel width, then moves to the first piece's centre:
        // an itemWidth of 40 gives (176 - 160) / 2 + 20 = 28.
        this.listLeft = (176 - 4 * this.host.itemWidth >> 1) + (this.host.itemWidth >> 1);

        this.menuForm = new ItemList();
        this.menuForm.init(1, 1, 1);
        this.menuForm.setFonts(Data.boldFont, StringTable.textFont, StringTable.textFont);
        this.menuForm.setItem(0, 1, Platform.getString(textIds[9 + this.cursor]), (Image[])null, -1);
        this.menuForm.setMode(2);

        // The menu form spans from FOOTER_Y to the bottom edge at 204, which is 62 pixels, inset
        // by MARGIN on both sides.
        int formH = 204 - FOOTER_Y;
        this.menuForm.setBounds(MARGIN, FOOTER_Y, 176 - (MARGIN << 1), formH);

        this.infoForm = new ItemList();
        this.infoForm.init(1, 2, 1);
        this.infoForm.setFonts(Data.smallFont, Data.smallFont, Data.smallFont);
        this.infoForm.setItem(0, 1, "", (Image[])null, -1);
        this.infoForm.setItem(1, 1, "", (Image[])null, -1);
        this.infoForm.setMode(2);

        int infoW = 176 - (MARGIN << 1);
        this.infoForm.layout(infoW, 70, false);

        this.checkmark = Sprites.load(262271);
        // Commands depend on mode, phase and cursor, so they are set only after the cursor is
        // known.
        this.refreshCommands();
    }

    public final void onKey(int keyCode, int action)
    {
        // Actions 0 and 1 are a key press and release; action 3 delivers a command id.
        if (action == 0 || action == 1)
        {
            int btnBit = 0;
            // Mapped codes 52, 54, 50 and 56 give bits 1, 2, 4 and 8, and 53 gives fire bit 16;
            // any other key gives 0 and changes no bits.
            switch (Platform.mapKey(keyCode))
            {
                case 52: btnBit = 1; break;
                case 50: btnBit = 4; break;
                case 54: btnBit = 2; break;
                case 56: btnBit = 8; break;
                case 53: btnBit = 16; break;
            }

            if (action == 0)
            {
                this.pressedKeys |= btnBit;
                this.heldKeys |= btnBit;

                if (keyCode >= 48 && keyCode <= 57)
                    this.digitMask |= 1 << keyCode - 48;
            }
            else
            {
                // heldKeys keeps the bit after release until clearInput runs.
                this.pressedKeys &= ~btnBit;
                this.releasedKeys |= btnBit;

                if (keyCode >= 48 && keyCode <= 57)
                    this.digitMask &= ~(1 << keyCode - 48);
            }
        }
        else if (action == 3)
        {
            this.pendingKey = keyCode;
        }
    }

    public final int update(int deltaTime)
    {
        // During a pending change, time runs down, and only at 0 does phase take the new value and
        // the menu form move to that phase's position.
        if (this.subPhase != this.phase)
        {
            if (this.remainingTime > 0)
                this.remainingTime -= deltaTime;

            if (this.remainingTime <= 0)
            {
                GameCanvas.fullRepaint = true;
                this.phase = this.subPhase;
                if (this.phase == 0)
                {
                    this.menuForm.setBounds(MARGIN, FOOTER_Y, 176 - (MARGIN << 1), 204 - FOOTER_Y);
                    // Reset so the case blocks below rewrite the texts for the new phase.
                    this.lastCursor = -1;
                }
                else if (this.phase == 1)
                {
                    this.menuForm.setBounds(MARGIN, FOOTER2_Y, 176 - (MARGIN << 1), 204 - FOOTER2_Y);
                    this.lastSlot = -1;
                }
                this.refreshCommands();
            }
        }

        boolean doAction = false;

        // Input is ignored while an animation runs, and at most one input is handled per frame
        // because each branch clears the rest.
        if (this.remainingTime <= 0)
        {
            // A waiting command takes priority; otherwise the key bits are checked in the order
            // 16, 4, 8, 2, 1, and the first one set wins.
            if (this.pendingKey != -1)
            {
                // Command 5 in phase 1 starts the slide back to phase 0 and keeps the screen open;
                // in any other phase it drops both forms and closes with 3.
                if (this.pendingKey == 5)
                {
                    int result = 0;
                    if (exitRequested)
                        exitRequested = false;
                    if (!exitRequested && this.phase == 1)
                    {
                        active = false;
                        this.clearInput();
                        this.remainingTime = this.totalTime;
                        this.subPhase = 0;
                        active = true;
                        result = -1;
                    }
                    else
                    {
                        active = false;
                        this.clearInput();
                        Platform.clearCommands();
                        this.menuForm = null;
                        this.infoForm = null;
                        result = 3;
                    }
                    if (result != -1)
                        return 3;
                }
                else if (this.pendingKey == 10)
                {
                    this.clearInput();
                    // Command 10 closes only in mode 15, after zeroing this section's action
                    // charges, which sit at twice the section index.
                    if (this.mode == 15)
                    {
                        Data.actionCharges[Session.section << 1] = 0;
                        Platform.clearCommands();
                        this.menuForm = null;
                        this.infoForm = null;
                        return 2;
                    }
                }
                else if (this.pendingKey == 27)
                {
                    this.clearInput();
                }
                else if (this.pendingKey == 0 || this.pendingKey == 40 || this.pendingKey == 1)
                {
                    this.clearInput();
                    doAction = true;
                }
            }
            else if ((this.pressedKeys & 16) != 0 || (this.heldKeys & 16) != 0)
            {
                doAction = true;
                this.clearInput();
                this.heldKeys &= ~16;
            }
            else if ((this.pressedKeys & 4) != 0 || (this.heldKeys & 4) != 0)
            {
                if (this.phase == 1)
                {
                    // Bits 4 and 8 move the slot only in phase 1 and wrap within 0 to 2; bits 2
                    // and 1 below move the cursor only in phase 0 and wrap within 0 to 3.
                    int newSlot = this.slot - 1;
                    if (newSlot < 0)
                        newSlot = 2;
                    this.slot = newSlot;
                    this.refreshCommands();
                }
                this.clearInput();
            }
            else if ((this.pressedKeys & 8) != 0 || (this.heldKeys & 8) != 0)
            {
                if (this.phase == 1)
                {
                    int newSlot = this.slot + 1;
                    if (newSlot >= 3)
                        newSlot = 0;
                    this.slot = newSlot;
                    this.refreshCommands();
                }
                this.clearInput();
            }
            else if ((this.pressedKeys & 2) != 0 || (this.heldKeys & 2) != 0)
            {
                if (this.phase == 0)
                {
                    int newCursor = this.cursor + 1;
                    if (newCursor >= 4)
                        newCursor = 0;
                    this.cursor = newCursor;
                    Game.rightBlink = 300;
                }
                this.clearInput();
            }
            else if ((this.pressedKeys & 1) != 0 || (this.heldKeys & 1) != 0)
            {
                if (this.phase == 0)
                {
                    int newCursor = this.cursor - 1;
                    if (newCursor < 0)
                        newCursor = 3;
                    this.cursor = newCursor;
                    Game.leftBlink = 300;
                }
                this.clearInput();
            }
        }

        if (doAction)
        {
            if (this.phase == 0)
            {
                if (this.mode == 22)
                {
                    // Nothing to select in this mode
                }
                else if (this.mode == 9 || this.mode == 15)
                {
                    if (Profile.get().isOwned(Session.section, this.cursor))
                    {
                        // Owned pieces slide into phase 1 over 250 time units per cursor position
                        // plus one: cursor 2 gives 750.
                        this.totalTime = 250 * (this.cursor + 1);
                        this.remainingTime = this.totalTime;
                        this.subPhase = 1;
                    }
                }
                else if (this.mode == 8)
                {
                    // Buying needs a piece that is available but not yet ready; with the forms
                    // dropped, subPhase 3 and no time left make the next update close the screen.
                    if (!Profile.get().isReady(Session.section, this.cursor) && Profile.isAvailable(Session.section, this.cursor))
                    {
                        Profile.get().buy(this.cursor);
                        this.infoForm = null;
                        this.remainingTime = 0;
                        this.menuForm = null;
                        this.subPhase = 3;
                    }
                }
            }
            else if (this.phase == 1)
            {
                // A slot that is already set is ignored, so each upgrade is applied once and uses
                // one charge.
                if ((Data.itemFlags[Session.section][this.cursor] & bitMasks[this.slot]) == 0)
                {
                    Data.itemFlags[Session.section][this.cursor] |= bitMasks[this.slot];
                    Profile.get().addUpgrade(Session.section, slotIndexes[this.slot + this.cursor * bitMasks.length]);
                    Data.actionCharges[Session.section << 1]--;

                    // When charges run out or action 14 is no longer allowed, the screen goes
                    // straight to phase 3 and closes on the next update.
                    if (Data.actionCharges[Session.section << 1] <= 0 || !Game.canDoAction((byte)14))
                    {
                        this.remainingTime = 0;
                        this.subPhase = 3;
                    }
                    this.refreshCommands();
                }
            }
        }

        switch (this.phase)
        {
            case 0:
                // Texts are rebuilt only when the cursor has changed since the last pass.
                if (this.lastCursor != this.cursor)
                {
                    this.menuForm.setText(0, "");
                    if (!Profile.isAvailable(Session.section, this.cursor))
                    {
                        this.infoForm.setText(0, Platform.getString(textIds[8]));
                        this.infoForm.setText(1, "");
                        this.infoTitle = Platform.getString(textIds[8]);
                        this.infoText = "";
                    }
                    else if (!Profile.get().isReady(Session.section, this.cursor))
                    {
                        this.infoForm.setText(0, Platform.getString(textIds[6]));
                        this.infoForm.setText(1, Platform.getString(textIds[7]));
                        this.infoTitle = Platform.getString(textIds[6]);
                        this.infoText = Platform.getString(textIds[7]);
                    }
                    else
                    {
                        this.menuForm.setText(0, Platform.getString(textIds[9 + this.cursor]));
                        String infoText = Platform.format(Platform.getString(textIds[4]), new String[] { "" + Config.slotValues[this.cursor] });
                        int starCount = 0;
                        this.infoForm.setText(0, infoText);
                        this.infoTitle = infoText;

                        // Counts the three slot bits that are set, a value from 0 to 3 that is
                        // shown together with the fixed 3.
                        if ((Data.itemFlags[Session.section][this.cursor] & 8) != 0)
                            starCount++;
                        if ((Data.itemFlags[Session.section][this.cursor] & 4) != 0)
                            starCount++;
                        if ((Data.itemFlags[Session.section][this.cursor] & 2) != 0)
                            starCount++;

                        String positionText = Platform.format(Platform.getString(textIds[5]), new String[] { "" + starCount, "3" });
                        this.infoForm.setText(1, positionText);
                        this.infoText = positionText;
                    }
                    this.lastCursor = this.cursor;
                    this.refreshCommands();
                }
                if (this.infoForm != null)
                    this.infoForm.update(deltaTime);
                break;

            case 1:
                if (this.lastSlot != this.slot)
                {
                    this.lastSlot = this.slot;
                    // Cursor 2 has its own slot descriptions; the other cursors share one set.
                    if (this.cursor == 2)
                    {
                        this.menuForm.setText(0, Platform.getString(textIds[22 + this.slot]));
                    }
                    else
                    {
                        this.menuForm.setText(0, Platform.getString(textIds[19 + this.slot]));
                    }
                }
                break;

            // Phase 2 is reached only through setSubPhase and moves straight on to 3.
            case 2:
                this.subPhase = 3;
                break;

            case 3:
                this.menuForm = null;
                this.infoForm = null;
                // Leaving mode 15 discards any charges still left for this section.
                if (this.mode == 15 && Data.actionCharges[Session.section << 1] > 0)
                    Data.actionCharges[Session.section << 1] = 0;
                return 2;
        }

        if (this.menuForm != null)
        {
            this.menuForm.forceUpdate = true;
            this.menuForm.update(deltaTime);
        }

        // Screen X of the selected piece; scrollOffset is shifted right by 7 to get pixels.
        int cursorPixelPos = this.cursor * this.host.itemWidth + (this.scrollOffset >> 7) + this.listLeft;
        // Past 176 - listLeft the list scrolls left by 50 steps per time unit, and it stops where
        // the cursor sits exactly at 176 - listLeft. The whole difference is shifted into 1/128
        // steps, so a deltaTime of 16 moves 800 steps, or 6.25 pixels.
        if (cursorPixelPos > 176 - this.listLeft)
        {
            this.scrollOffset -= deltaTime * 50;
            int minScroll = 176 - (this.listLeft << 1) - this.host.itemWidth * this.cursor << 7;
            if (this.scrollOffset < minScroll)
                this.scrollOffset = minScroll;
        }
        else if (cursorPixelPos < this.listLeft)
        {
            // Scrolling right stops at 0, the unscrolled position.
            this.scrollOffset += deltaTime * 50;
            if (this.scrollOffset > 0)
                this.scrollOffset = 0;
        }
        return -1;
    }

    /**
     * Counts the owned pieces of the four in the current section, giving 0 to 4.
     */
    public static int countOwnedSlots()
    {
        byte count = 0;
        for (byte i = 0; i < 4; i++)
        {
            if (Profile.get().isOwned(Session.section, i))
                count++;
        }
        return count;
    }

    private void refreshCommands()
    {
        // Commands are rebuilt from scratch, so each call reflects only the current mode, phase,
        // cursor and slot.
        Platform.clearCommands();

        // Mode 22 offers only command 5, and offers nothing in phase 2.
        if (this.mode == 22)
        {
            if (this.phase != 2)
                Platform.addCommand(5, 0);
            return;
        }

        if (this.phase == 0)
        {
            // Mode 15 always offers 10, and offers 0 only for an available, ready piece while
            // action 14 is allowed.
            if (this.mode == 15)
            {
                if (Game.canDoAction((byte)14))
                {
                    if (Profile.isAvailable(Session.section, this.cursor) && Profile.get().isReady(Session.section, this.cursor))
                        Platform.addCommand(0, 0);
                }
                Platform.addCommand(10, 0);
                return;
            }

            // An unavailable piece gets only 5 and a ready one gets 5 plus 0 in mode 9; a piece
            // that is not ready gets 40 and 5 in mode 8, or just 5 in mode 9.
            if (!Profile.isAvailable(Session.section, this.cursor))
            {
                Platform.addCommand(5, 0);
            }
            else if (Profile.get().isReady(Session.section, this.cursor))
            {
                if (this.mode == 9)
                    Platform.addCommand(0, 0);
                Platform.addCommand(5, 0);
            }
            else
            {
                if (this.mode == 8)
                {
                    Platform.addCommand(40, 0);
                    Platform.addCommand(5, 0);
                }
                else if (this.mode == 9 || this.mode == 15)
                {
                    Platform.addCommand(5, 0);
                }
            }
        }
        else if (this.phase == 1)
        {
            // In phase 1, 0 is offered only for an unset slot, and 5 only after the entry
            // animation has finished.
            if ((Data.itemFlags[Session.section][this.cursor] & bitMasks[this.slot]) == 0)
                Platform.addCommand(0, 0);
            if (this.remainingTime <= 0)
                Platform.addCommand(5, 0);
        }
    }

    private void clearInput()
    {
        this.pendingKey = -1;
        this.pressedKeys = 0;
        this.heldKeys = 0;
        this.releasedKeys = 0;
    }

    public final void paint(Graphics g)
    {
        if (!active)
            return;

        Game.clearScreen(g);
        Game.drawTitle(g, TITLE_ROW, this.title);

        if (this.phase == 0)
        {
            // While sliding into phase 1, only the chosen piece is drawn, moving from its list
            // place to listLeft: with cursor 2, itemWidth 40 and 375 of 750 left, the offset is
            // 40.
            if (this.remainingTime > 0 && this.subPhase == 1)
            {
                int cursorOffset = this.cursor * this.host.itemWidth * this.remainingTime / this.totalTime;
                this.host.drawPiece(this.cursor, Data.itemFlags[Session.section][this.cursor], cursorOffset + this.listLeft, LIST_Y, true, true);
                return;
            }

            // During a change toward phase 2, only the title is drawn.
            if (this.remainingTime > 0 && this.subPhase == 2)
                return;

            int piecePixelY = LIST_Y;
            int pieceSize = this.host.hudIcons[5].getHeight();
            // Each vertical step is seven eighths of the piece icon height.
            int infoSpacing = pieceSize - (pieceSize >> 3);
            int cursorPixelX = (this.scrollOffset >> 7) + this.listLeft;

            for (int i = 0; i < 4; i++)
            {
                this.host.drawPiece(i, Data.itemFlags[Session.section][i], i * this.host.itemWidth + cursorPixelX, piecePixelY - 6, true, i == this.cursor);
            }

            int labelY = piecePixelY + infoSpacing;
            Game.drawLabel(g, this.host.menuLabels[this.cursor], 88, labelY - 6, 0, true, true, false);
            int infoTitleY = labelY + (infoSpacing - (infoSpacing >> 2));
            Data.smallFont.drawString(g, this.infoTitle, 88, infoTitleY, 17);
            int infoTextY = infoTitleY + Data.smallFont.getHeight();
            Data.smallFont.drawWrapped(g, this.infoText, 88, infoTextY, 17, 170);
            int menuFormY = infoTextY + Data.smallFont.getHeight();

            // The menu form follows the text when the text ends above FOOTER_Y; otherwise it uses
            // its own bounds.
            if (this.menuForm != null)
            {
                if (menuFormY < FOOTER_Y)
                    this.menuForm.paint(g, MARGIN, menuFormY);
                else
                    this.menuForm.paint(g);
            }
        }
        else if (this.phase == 1)
        {
            // Rows are one and a half bold-font lines apart, so a 12-pixel font puts the three
            // rows at 36, 54 and 72.
            int slotYStep = Data.boldFont.getHeight() + (Data.boldFont.getHeight() >> 1);

            // Returning to phase 0 reverses the slide, from listLeft back to the cursor's list
            // place.
            if (this.remainingTime > 0 && this.subPhase == 0)
            {
                int bubbleOffset = this.cursor * this.host.itemWidth * (this.totalTime - this.remainingTime) / this.totalTime;
                this.host.drawPiece(this.cursor, Data.itemFlags[Session.section][this.cursor], bubbleOffset + this.listLeft, LIST_Y, true, true);
                return;
            }

            // The preview adds the selected slot's bit, so the piece is drawn as it would look
            // after the upgrade.
            byte pieceBits = Data.itemFlags[Session.section][this.cursor];
            if ((Data.itemFlags[Session.section][this.cursor] & bitMasks[this.slot]) == 0)
                pieceBits |= bitMasks[this.slot];

            this.host.drawPiece(this.cursor, pieceBits, this.listLeft, LIST_Y, true, true);
            int checkX = this.listLeft + this.host.hudIcons[5].getWidth();

            for (int i = 0; i < 3; i++)
            {
                int slotY = SLOT_Y + i * slotYStep;

                if (this.cursor == 2)
                    Game.drawLabel(g, Platform.getString(textIds[16 + i]), checkX, slotY, 88, false, false, i == this.slot);
                else
                    Game.drawLabel(g, Platform.getString(textIds[13 + i]), checkX, slotY, 88, false, false, i == this.slot);

                // Slots already applied get a checkmark beside their label.
                if ((Data.itemFlags[Session.section][this.cursor] & bitMasks[i]) != 0)
                    this.checkmark.draw(checkX, slotY);
            }

            if (this.menuForm != null)
                this.menuForm.paint(g);
        }
    }

    /**
     * Sets only the target phase; if no time is left, the next update switches to it at once.
     */
    public final void setSubPhase(byte phase)
    {
        this.subPhase = phase;
    }
}
