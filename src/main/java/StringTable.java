/*
 * Runs one game session screen and its heads-up display. onState(0) creates a GameEvents session,
 * loads the HUD sprites and calls restartLevel. tick consumes the key bits gathered by onKey and
 * advances the session. When the session ends, tick reports it to an EventSink and moves to mode
 * 1, where a countdown opens a results BuildingPanel whose chosen items come back as commands that
 * tick turns into return codes. paint draws the session, then the HUD and any dialog. The static
 * game mode, challenge selection, fonts and labels are shared by all instances and must be set
 * before restartLevel and the results.
 */
import javax.microedition.lcdui.Graphics;

public final class StringTable {
    /**
     * Bit masks built by onKey: 1, 2, 4 and 8 are direction bits and 16 is fire. heldKeys is
     * cleared on release; pressedKeys stays set until tick consumes it.
     */
    private int heldKeys;
    private int pressedKeys;
    /**
     * Command code waiting for tick to dispatch; -1 means none.
     */
    private int pendingCommand = -1;
    /**
     * Mode 0 shows the in-game commands; mode 1 runs the end-of-session countdown and the results
     * dialog.
     */
    private int mode;
    /**
     * Mode switch that tick applies on its next pass. It starts at 0, so the first tick applies
     * mode 0 and returns early.
     */
    private int nextMode;
    /**
     * Milliseconds gathered since the dialog last updated; tick waits until at least 16 have built
     * up.
     */
    private int frameTicks;
    private boolean dirty;
    private GameEvents player;
    private BuildingPanel dialog;
    private boolean hasPrompt;
    /**
     * Delay in milliseconds between entering mode 1 and opening the results dialog; restartLevel
     * sets it to 1500.
     */
    private int timeLeft;
    public static Listener greyFont;
    public static Listener textFont;
    public static Listener highlightFont;
    public static Listener headerFont;
    private Resources banner;
    private Resources coinIcon;
    private Resources barEnd;
    private Resources barMid;
    private Resources barStart;
    private Resources lockIcon;
    private Resources[] stars;
    private Resources timerFrame;
    private Resources counterBox;
    private Resources scoreBox;
    private Resources timerBox;
    private int timeStampWidth;
    private int hudLimitX;
    /**
     * Profile setting keys used by unlockAchievement, indexed 0 to 3.
     */
    private static int[] achievementIds = new int[]{7, 5, 8, 6};
    private static int gameMode;
    private static int challengeTarget;
    private static int challengeIndex;
    public static String floorsLabel;
    public static String blocksLabel;
    public static String winLabel;
    public static String loseLabel;
    private static String resultsTitle;
    public static String buildBonusLabel;
    public static String perfectBonusLabel;
    public static String recordLabel;
    private int frameCount;

    public StringTable(Listener greyFont, Listener textFont, Listener highlightFont, Listener headerFont) {
        StringTable.greyFont = greyFont;
        StringTable.textFont = textFont;
        StringTable.highlightFont = highlightFont;
        StringTable.headerFont = headerFont;
    }

    public final void onState(int state) {
        if (state == 0) {
            this.player = new GameEvents();

            this.banner = Sprites.load(196650);
            this.coinIcon = Sprites.load(262278);
            this.barEnd = Sprites.load(262147);
            this.barMid = Sprites.load(262148);
            this.barStart = Sprites.load(262153);
            this.lockIcon = Sprites.load(262279);
            this.stars = new Resources[4];
            this.stars[0] = Sprites.load(262152);
            this.stars[1] = Sprites.load(262151);
            this.stars[3] = Sprites.load(262149);
            this.stars[2] = Sprites.load(262150);
            this.timerFrame = Sprites.load(262144);
            this.counterBox = Sprites.load(262146);
            this.scoreBox = Sprites.load(262160);
            this.timerBox = Sprites.load(262277);
            // restartLevel reads counterBox and starts the session, so it must run after the
            // session object is created and the sprites are loaded.
            this.restartLevel();
            if (this.dialog != null) {
                this.dialog.resetProgress();
            }
        } else {
            if (state == 1) {
                Sprites.load(-1);
                return;
            }

            // Below, gameMode 1 stops early when profile setting 1 is 0. Challenge mode takes
            // column 3 of the current challenge row when it is nonzero, else column 2.
            if (gameMode == 1) {
                if (Profile.get().getSetting(1) == 0) {
                    return;
                }
            } else if (gameMode == 5) {
                String[] labels = new String[]{"", "" + Config.challenges[challengeIndex][1]};
                if (Config.challenges[challengeIndex][3] == 0) {
                    labels[0] = "" + Config.challenges[challengeIndex][2];
                    return;
                }

                labels[0] = "" + Config.challenges[challengeIndex][3];
            }

        }
    }

    public final boolean hasNoDialog() {
        return this.dialog == null;
    }

    /**
     * Begins a fresh session with the static gameMode, challengeTarget and challengeIndex, and
     * resets the countdown and the HUD widths.
     */
    public final void restartLevel() {
        this.dirty = true;
        this.hasPrompt = false;
        this.player.start(gameMode, challengeTarget, challengeIndex);
        this.timeLeft = 1500;
        this.timeStampWidth = GameCanvas.font.stringWidth("00:00");
        // hudLimitX is the width of "0000", plus "/0000" when the session has a positive limit 3.
        // It is then capped at the counter box width and reduced by 10. For example, a box 50 wide
        // and a text 60 wide give 40.
        int extra = this.player.getLimit(3);
        this.hudLimitX = GameCanvas.font.stringWidth("0000");
        if (extra > 0) {
            this.hudLimitX += GameCanvas.font.stringWidth("/0000");
        }

        this.hudLimitX = Math.min(this.counterBox.getRight() - this.counterBox.getLeft(),
                this.hudLimitX);
        this.hudLimitX -= 10;
        this.timerBox.play(0, -1, true);
    }

    /**
     * Clears profile setting 1 and asks the canvas to save before starting over.
     */
    public final void retry() {
        Profile.get().setSetting(1, 0);
        GameCanvas.saveRequested = true;
        this.restartLevel();
    }

    /**
     * Defers the mode change to the next tick and forces a full repaint.
     */
    private void setNextMode(int nextMode) {
        this.nextMode = nextMode;
        GameCanvas.fullRepaint = true;
    }

    /**
     * Returns -1 when nothing happened. It returns 1 after command 9 unpauses the session, 7 for
     * command 13, and 6 or 7 for command 14 or 1 in the results phase, as traced below.
     */
    public final int tick(int dt, EventSink sink) {
        int out = -1;

        int ret;
        this.dirty = true;
        // fire key seen: drop the key state and pass it on to the game
        if ((this.heldKeys & 16) != 0 || (this.pressedKeys & 16) != 0) {
            this.pressedKeys = 0;
            this.heldKeys = 0;
            this.pressedKeys &= ~16;
            this.player.onFire();
        }

        // A status of 0 ends the session. Because the mode only changes at the nextMode step
        // below, the results countdown begins on the following tick.
        int status = this.player.update(dt);
        if (status == 0) {
            this.setNextMode(1);
            // Session mode 1 reports event 0 with the score and event 1 with the count; session
            // mode 2 reports only event 2 with the score.
            if (this.player.getMode() == 1) {
                sink.report(0, new int[]{this.player.getScore()}, null);
                sink.report(1, new int[]{this.player.getCount()}, null);
            } else if (this.player.getMode() == 2) {
                sink.report(2, new int[]{this.player.getScore()}, null);
            }

            this.player.setPaused(true);
        }

        if (this.mode == 1) {
            if (this.timeLeft <= 0) {
                // For challenges, a pending profile setting 0 with a non-negative result opens a
                // special panel instead of the results. Otherwise a non-negative result on the
                // highest unlocked challenge unlocks the next one. For example, index 2 with
                // setting 35 at 3 stores 4, unless index 2 is the last row.
                if (this.dialog == null && gameMode == 5) {
                    if (Profile.get().getSetting(0) == 1) {
                        if (this.player.getResult() >= 0) {
                            Profile.get().setSetting(0, 0);
                            this.dialog = new BuildingPanel(140, -1, 1, -1, Platform.getString(134), Platform.getString(135), -1);
                            this.dialog.setItemValue(1, 0);
                        }
                    } else if (GameCanvas.challengeActive && this.player.getResult() >= 0 && challengeIndex + 1 == Profile.get().getSetting(35) &&
                            challengeIndex < Config.challenges.length - 1) {
                        Profile.get().setSetting(35, challengeIndex + 2);
                        GameCanvas.saveRequested = true;
                    }
                }

                // Runs only if no panel was opened just above. The item ids given to the dialog
                // match the command codes that tick dispatches below.
                if (this.dialog == null) {
                    this.hasPrompt = true;
                    if (this.player.getMode() == 0) {
                        // The stored total is result plus bonus, with the bonus counted only when
                        // positive. Item 14 is offered unless the level earned nothing: a result
                        // of 0, or for level type 2 both result and bonus of 0, which falls back
                        // to item 1. Level type 2 also hides the target by passing -1.
                        int amount = this.player.getResult();
                        if (this.player.getBonus() > 0) {
                            amount += this.player.getBonus();
                        }

                        Profile.get().setSetting(3, amount);
                        int target = this.player.getCount();
                        int showHint = 1;
                        if (this.player.getLevelType() == 2) {
                            target = -1;
                            if (this.player.getResult() == 0 && this.player.getBonus() == 0) {
                                showHint = 0;
                            }
                        } else if (this.player.getResult() == 0) {
                            showHint = 0;
                        }

                        this.dialog = new BuildingPanel(140, -1, 1);
                        this.dialog.showTimedPanel(GameCanvas.font, resultsTitle, this.player.getScore(), target, this.player.getResult(), this.player.getBonus());
                        if (showHint != 0) {
                            this.dialog.setItemValue(14, 0);
                        } else {
                            this.dialog.setItemValue(1, 0);
                        }
                    } else if (this.player.getMode() == 5) {
                        Profile.get().setSetting(3, this.player.getResult());
                        this.dialog = new BuildingPanel(140, -1, 1);
                        this.dialog.showResult(GameCanvas.font, resultsTitle,
                                this.player.getResult(), !GameCanvas.challengeActive);
                        // A negative challenge result offers item 23 and then 13 (or 14 outside an
                        // active challenge). A non-negative result offers a single item: 13 in a
                        // challenge, 1 otherwise.
                        if (GameCanvas.challengeActive) {
                            if (this.player.getResult() < 0) {
                                this.dialog.setItemValue(23, 0);
                                this.dialog.setItemValue(13, 1);
                            } else {
                                this.dialog.setItemValue(13, 0);
                            }
                        } else if (this.player.getResult() < 0) {
                            this.dialog.setItemValue(23, 0);
                            this.dialog.setItemValue(14, 1);
                        } else {
                            this.dialog.setItemValue(1, 0);
                        }
                    } else if (this.player.getMode() == 2) {
                        this.dialog = new BuildingPanel(GameCanvas.font, 140, resultsTitle, this.player.getScore(), -1, -1, this.player.getRecord());
                        this.dialog.setItemValue(23, 0);
                        this.dialog.setItemValue(13, 1);
                    } else {
                        this.dialog = new BuildingPanel(GameCanvas.font, 140, resultsTitle, this.player.getScore(), this.player.getCount(), this.player.getResult(), this.player.getRecord());
                        this.dialog.setItemValue(23, 0);
                        this.dialog.setItemValue(13, 1);
                    }
                }
            } else {
                this.timeLeft -= dt;
            }
        }

        if (this.mode != 1) {
            // Outside the results phase the banner animates. The timer box animates only in the
            // last 5000 ms and otherwise stays on frame 0.
            this.banner.update(dt);
            if (this.player.getTimeLeft() < 5000) {
                this.timerBox.update(dt);
            } else {
                this.timerBox.setFrame(0);
            }
        }

        // A pending mode switch takes the whole tick and clears input, so any command queued
        // before it is dropped.
        if (this.nextMode != -1) {
            this.mode = this.nextMode;
            this.nextMode = -1;
            this.clearInput();
            this.dirty = true;
            return -1;
        }

        if (this.dirty) {
            // Case 0 falls through into default on purpose, so dirty is cleared in every mode
            // after mode 0 rebuilds its soft commands. Command 38 is left out for session mode 2.
            switch (this.mode) {
                case 0:
                    Platform.clearCommands();
                    if (this.player.getMode() != 2) {
                        Platform.addCommand(38, 0);
                    }

                    Platform.addCommand(9, 0);
                default:
                    this.dirty = false;
            }
        }

        if (this.pendingCommand != -1) {
            int command = this.pendingCommand;
            // Clears input before dispatching, so a command runs at most once.
            this.clearInput();
            if (command == 9) {
                this.player.setPaused(false);
                ret = 1;
            } else if (command == 38) {
                this.player.restart();
                ret = -1;
            } else if (command == 13) {
                ret = 7;
            } else if (command == 23) {
                // Command 23 returns to mode 0 and restarts the session with the same static
                // settings.
                this.setNextMode(0);
                this.restartLevel();
                ret = -1;
            } else if (command == 14) {
                GameCanvas.fullRepaint = true;
                // In the results phase, command 14 returns 6 for challenges. For other modes it
                // clears the prompt flag, except in gameMode 0, where the flag stays set and the
                // dialog is expired.
                if (this.mode == 1) {
                    if (gameMode == 5) {
                        ret = 6;
                    } else {
                        if (this.hasPrompt) {
                            this.hasPrompt = false;
                            if (gameMode == 0) {
                                this.hasPrompt = true;
                                this.dialog.expire();
                            }
                        }

                        ret = -1;
                    }
                } else {
                    ret = -1;
                }
            } else if (command == 1) {
                GameCanvas.fullRepaint = true;
                // Command 1 acts only while the results prompt is up. It returns 6 in gameMode 0,
                // and in gameMode 5 it returns 7 during an active challenge and 6 otherwise.
                if (this.mode == 1) {
                    if (this.hasPrompt) {
                        this.hasPrompt = false;
                        if (gameMode == 0) {
                            ret = 6;
                        } else if (gameMode == 5) {
                            ret = GameCanvas.challengeActive ? 7 : 6;
                        } else {
                            ret = -1;
                        }
                    } else {
                        ret = -1;
                    }
                } else {
                    ret = -1;
                }
            } else {
                ret = -1;
            }

            out = ret;
            if (ret != -1) {
                return out;
            }
        }

        // The dialog advances in steps of at least 16 ms. A step is capped at 333 ms, so a tick
        // with dt 500 updates it by 333. A true result from update closes it.
        this.frameTicks += dt;
        if (this.frameTicks < 16) {
            return -1;
        }

        int ms;
        if ((ms = this.frameTicks) > 333) {
            ms = 333;
        }

        this.frameTicks = 0;
        if (this.dialog != null &&
                this.dialog.update(ms)) {
            this.dialog = null;
        }

        return -1;
    }

    /**
     * Draws the session first, so the HUD and then the dialog are drawn over it.
     */
    public final void paint(Graphics graphics) {
        this.player.paint(graphics);
        int kind = this.player.getLevelType();
        int score = this.player.getScore();
        int showPoints = 1;
        int showCounter = this.player.getLevelType() != 2 ? 1 : 0;
        int showBar = 1;
        int extra;
        // Session mode 0 draws a bar indexed by level type, and mode 1 draws only the lock icon.
        // Modes 2 and 5 show a timer in place of the points box. Mode 5 hides the bar when limit 2
        // is not positive and hides the counter when limit 3 is not positive; mode 2 never shows
        // the counter.
        if (this.player.getMode() == 0) {
            this.drawBar(graphics, kind, score, 0);
        } else if (this.player.getMode() == 1) {
            this.drawBar(graphics, -1, score, 0);
        } else if (this.player.getMode() == 2 || this.player.getMode() == 5) {
            extra = this.player.getLimit(2);
            if (this.player.getMode() == 5) {
                if (extra <= 0) {
                    showBar = 0;
                }

                if (this.player.getLimit(3) <= 0) {
                    showCounter = 0;
                }
            } else {
                showCounter = 0;
            }

            showPoints = 0;
            int pad = 0;
            int time = this.player.getTimeLeft();
            this.timerBox.draw(graphics, 176 - this.timeStampWidth - 10 - 4, 0);
            // Formats the time left as minutes:seconds and zero-pads seconds under 10, so 65000 ms
            // shows "1:05".
            if (time / 1000 % 60 < 10) {
                GameCanvas.font.drawString(graphics, "" + time / 1000 / 60 + ":0" + time / 1000 % 60,
                        166,
                        -this.timerFrame.getTop() + (this.timerFrame.getHeight() +
                                this.timerFrame.getTop() - GameCanvas.font.getHeight() >> 1), 24);
            } else {
                GameCanvas.font.drawString(graphics, "" + time / 1000 / 60 + ":" + time / 1000 % 60,
                        166,
                        -this.timerFrame.getTop() + (this.timerFrame.getHeight() +
                                this.timerFrame.getTop() - GameCanvas.font.getHeight() >> 1), 24);
            }

            if (showBar != 0) {
                this.drawBar(graphics, -1, score, extra);
            }
        }

        int width;
        if (showPoints != 0) {
            width = GameCanvas.font.stringWidth("" + this.player.getPoints());
            // The points are drawn on the timerFrame sprite, or in a plain outlined box half again
            // as wide as the text when the sprite is null.
            if (this.timerFrame != null) {
                this.timerFrame.draw(graphics, 176 - width - 10, 0);
                GameCanvas.font.drawString(graphics, "" + this.player.getPoints(), 168,
                        -this.timerFrame.getTop() + (this.timerFrame.getHeight() +
                                this.timerFrame.getTop() - GameCanvas.font.getHeight() >> 1) + 2, 24);
            } else {
                graphics.setColor(1138336);
                graphics.drawRect(176 - width * 3 / 2, 0, width * 3 / 2,
                        GameCanvas.font.getHeight() * 3 / 2);
                graphics.setColor(16777215);
                graphics.fillRect(176 - width * 3 / 2 + 1, 1, width * 3 / 2,
                        GameCanvas.font.getHeight() * 3 / 2 - 1);
                GameCanvas.font.drawString(graphics, "" + this.player.getPoints(), 176 - width / 4,
                        GameCanvas.font.getHeight() / 4, 24);
            }
        }

        if (showCounter != 0) {
            // The counter shows "count/limit" when limit 3 is positive and the bare count
            // otherwise. The box is widened to fit that text.
            if ((extra = this.player.getLimit(3)) > 0) {
                width = GameCanvas.font.stringWidth(this.player.getCount() + "/" + extra);
            } else {
                width = GameCanvas.font.stringWidth("" + this.player.getCount());
            }

            this.counterBox.draw(graphics, 176 - width - 10, 194);
            if (extra > 0) {
                GameCanvas.font.drawString(graphics, this.player.getCount() + "/" + extra, 171,
                        204 - this.counterBox.getTop() - 10 + this.counterBox.getHeight() / 2
                                - GameCanvas.font.getHeight() / 2 - 2 + 2, 24);
            } else {
                GameCanvas.font.drawString(graphics, "" + this.player.getCount(), 171,
                        204 - this.counterBox.getTop() - 10 + this.counterBox.getHeight() / 2
                                - GameCanvas.font.getHeight() / 2 - 2 + 2, 24);
            }
        }

        // With items held, the banner is drawn and the item count is placed relative to frame 0 of
        // the coin icon, centred on its y. Otherwise the coin icon alone is drawn.
        if (this.player.hasItems()) {
            this.banner.draw(graphics, 0, 204);
            FrameRect pos = this.coinIcon.getRect(0);
            GameCanvas.font.drawString(graphics, "x" + this.player.getItemCount(), pos.x,
                    204 + pos.y - (GameCanvas.font.getHeight() >> 1), 17);
        } else {
            this.coinIcon.draw(graphics, 0, 204);
        }

        this.player.paintOverlay(graphics);
        if (this.dialog != null) {
            this.dialog.paint(graphics);
        }

        ++this.frameCount;
    }

    /**
     * Drops any input gathered before the pause, then notifies the midlet.
     */
    public final void suspend() {
        this.clearInput();
        this.dirty = true;
        GameMidlet.getInstance().onSuspend();
    }

    /**
     * Goes back to mode 0 on the next tick, which also leaves the results phase.
     */
    public final void resume() {
        this.dirty = true;
        this.setNextMode(0);
    }

    private void clearInput() {
        this.pendingCommand = -1;
        this.heldKeys = 0;
        this.pressedKeys = 0;
    }

    /**
     * Treats a press of the key mapped to 53 as fire. It queues soft command slot 1 when one
     * exists, and returns true either way so the key is swallowed.
     */
    private boolean consumeFireKey(int keyCode, int type) {
        if (type == 0 && Platform.mapKey(keyCode) == 53) {
            if (Platform.getCommand(1) != -1) {
                this.pendingCommand = Platform.getCommand(1);
            }

            return true;
        }

        return false;
    }

    /**
     * Type 3 delivers a command code directly as key.
     */
    public final void onKey(int key, int type) {
        if (type == 3) {
            this.pendingCommand = key;
        }

        if (this.dialog != null) {
            // While a gameMode 0 results dialog is still running, only fire is honoured and the
            // dialog sees no keys.
            if (this.mode == 1 && this.hasPrompt) {
                if (gameMode == 0 && !this.dialog.isDone()) {
                    this.consumeFireKey(key, type);
                    return;
                }
            }

            // Fire with a queued command dismisses the dialog; any other key goes to the dialog.
            if (this.consumeFireKey(key, type)) {
                if (this.pendingCommand != -1) {
                    this.dialog.dismiss();
                }

                return;
            }

            this.dialog.handleKey(key, type);
        } else {
            if (type == 0 || type == 1) {
                // keypad digits map to direction and fire bits
                int action = Platform.mapKey(key);
                int mask = 0;
                switch (action) {
                    case 50:
                        mask = 4;
                        break;
                    case 52:
                        mask = 1;
                        break;
                    case 53:
                        mask = 16;
                        break;
                    case 54:
                        mask = 2;
                        break;
                    case 56:
                        mask = 8;
                }


                if (type == 0) {
                    this.heldKeys |= mask;
                    this.pressedKeys |= mask;
                } else {
                    // Release clears only the held bit.
                    this.heldKeys &= ~mask;
                }

                // Cheat hooks use raw key codes and act only when Data.cheats is set. Code 55 acts
                // on press only, while 49 and 57 act on both press and release.
                switch (key) {
                    default:
                        break;
                    case 49:
                        if (Data.cheats) {
                            this.player.cheatStep(1);
                        }
                        break;
                    case 55:
                        if (Data.cheats && type == 0) {
                            this.player.cheatWin();
                        }
                        break;
                    case 57:
                        if (Data.cheats) {
                            this.player.cheatLose();
                        }
                }
            }

        }
    }

    /**
     * Draws a bar index and then the score box. Index -1 draws just the lock icon, with no bar or
     * stars.
     */
    private void drawBar(Graphics graphics, int bar, int count, int target) {
        if (bar == -1) {
            this.lockIcon.draw(graphics, 0, 204);
        } else {
            this.barStart.draw(graphics, 0, 204);
            int y = 204 - this.barStart.getTop();

            // The bar has barSizes[bar]/5 segments stacked upward: a start, the middle pieces and
            // an end. A size of 15 gives 2 middle pieces.
            for(int rows = Config.barSizes[bar] / 5 - 1; rows > 0; --rows) {
                this.barMid.draw(graphics, 0, y);
                y -= this.barMid.getHeight();
            }

            this.barEnd.draw(graphics, 0, y);
            int rowY = 204 + this.barStart.getRect(0).y;
            int rowH = this.stars[bar].getRect(0).height;

            int row;
            // Draws one star per counted item going upward. It uses frame 0 for the first, frame 2
            // for the one at barSizes[bar]-1, and frame 1 for the rest.
            for(row = 0; row < count; ++row) {
                if (row == 0) {
                    this.stars[bar].setFrame(0);
                } else if (row == Config.barSizes[bar] - 1) {
                    this.stars[bar].setFrame(2);
                } else {
                    this.stars[bar].setFrame(1);
                }

                this.stars[bar].draw(graphics, 0, rowY);
                rowY -= rowH;
            }
        }

        int pad = 0;
        int width;
        if (target > 0) {
            // With a target, the width is measured on target/target, so the box does not resize as
            // the count grows.
            width = GameCanvas.font.stringWidth(" " + target + "/" + target);
        } else {
            width = GameCanvas.font.stringWidth("" + count);
        }

        // slack is how far the text overflows the box width, never below 0. In the text x, + binds
        // before >>, so slack 0 and a box 40 wide give x 20.
        int slack = Math.max(0, width - (this.scoreBox.getRight() -
                this.scoreBox.getLeft()));
        this.scoreBox.draw(graphics, slack << 1, 204);
        if (target > 0) {
            GameCanvas.font.drawString(graphics, " " + count + "/" + target, slack +
                    (this.scoreBox.getRight() - this.scoreBox.getLeft()) >> 1, 204 -
                    this.scoreBox.getTop() + this.scoreBox.getHeight() / 2 - GameCanvas.font.getHeight() / 2, 17);
        } else {
            GameCanvas.font.drawString(graphics, "" + count, slack + (this.scoreBox.getRight() -
                    this.scoreBox.getLeft()) >> 1, 204 - this.scoreBox.getTop() + this.scoreBox.getHeight() /
                    2 - GameCanvas.font.getHeight() / 2, 17);
        }

    }

    /**
     * Index must be 0 to 3. It changes the mapped setting only when that setting is 1, setting it
     * to 0.
     */
    public static void unlockAchievement(int index) {
        if (Profile.get().getSetting(achievementIds[index]) == 1) {
            Profile.get().setSetting(achievementIds[index], 0);
        }

    }

    /**
     * Any mode other than 0 resets challengeTarget. So setChallengeIndex must be called after
     * this, or the target it loads is lost.
     */
    public static void setGameMode(int gameMode) {
        GameCanvas.challengeActive = false;
        StringTable.gameMode = gameMode;
        if (gameMode != 0) {
            challengeTarget = 0;
        }

    }

    public static int getGameMode() {
        return gameMode;
    }

    public static void setChallengeTarget(int target) {
        challengeTarget = target;
    }

    public static int getChallengeTarget() {
        return challengeTarget;
    }

    /**
     * Also loads the target from column 6 of the chosen challenge row.
     */
    public static void setChallengeIndex(int index) {
        challengeIndex = index;
        challengeTarget = Config.challenges[index][6];
    }

    /**
     * Must run before a results dialog opens, since the dialogs use resultsTitle.
     */
    public static void loadStrings() {
        floorsLabel = Platform.getString(151);
        blocksLabel = Platform.getString(152);
        winLabel = Platform.getString(153);
        loseLabel = Platform.getString(148);
        resultsTitle = Platform.getString(150);
        buildBonusLabel = Platform.getString(136);
        perfectBonusLabel = Platform.getString(137);
        recordLabel = Platform.getString(154);
        Platform.getString(8);
    }

    /**
     * After this, tick, paint and restartLevel need onState(0) to build a new session first.
     */
    public final void release() {
        this.player.dispose();
        this.dialog = null;
        this.player = null;
    }

    public final boolean hasDialog() {
        return this.dialog != null;
    }
}
