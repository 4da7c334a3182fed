/*
 * Gates a trial build using app settings 10 to 12: a link, a reminder interval in seconds, and a
 * launch limit. The launch count is kept in the one-byte "pc" record. state selects one of three
 * ItemList screens, built lazily by buildMenus. update drives the current screen and returns 4 to
 * continue, or opens the link or quits the application.
 */
import javax.microedition.lcdui.Image;

public final class TrialScreen implements Runnable {
    ItemList currentMenu;
    private ItemList[] menus;
    private String link;
    int state = 0;
    int count;
    int intervalMs;
    boolean advance;
    private int attempts;
    private int maxAttempts;
    private boolean linkEnabled;
    boolean active;
    boolean finished;

    /**
     * A missing setting 10 leaves the screen inactive. The value "nolink" keeps it active but
     * hides the link. A limit of 0 disables launch counting, and each launch past the limit starts
     * on state 1.
     */
    public TrialScreen() {
        this.link = Platform.getAppSetting(10);
        this.active = this.link != null;
        this.linkEnabled = !"nolink".equals(this.link);
        String intervalText;
        if ((intervalText = Platform.getAppSetting(11)) != null) {
            this.intervalMs = Integer.parseInt(intervalText) * 1000;
        }

        String maxText;
        if ((maxText = Platform.getAppSetting(12)) != null) {
            this.maxAttempts = Integer.parseInt(maxText);
            if (this.maxAttempts != 0) {
                // launch counter kept in the "pc" record
                byte[] counter;
                if ((counter = Platform.loadRecord("pc")) != null) {
                    this.attempts = counter[0];
                } else {
                    counter = new byte[1];
                }

                ++this.attempts;
                counter[0] = (byte) this.attempts;
                Platform.saveRecord("pc", counter, 1);
                if (this.attempts > this.maxAttempts) {
                    this.state = 1;
                }
            }

        }
    }

    /**
     * Key 2 returns to state 0, or to state 1 when launches are exhausted. Key 4 selects state 2.
     * Both return true to mark the key as consumed.
     */
    public final boolean handleKey(int key) {
        if (!this.active) {
            return false;
        } else if (key == 2) {
            Platform.clearCommands();
            if (this.attempts > this.maxAttempts) {
                this.state = 1;
            } else {
                this.state = 0;
            }

            return true;
        } else if (key == 4) {
            this.advance = false;
            this.state = 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 2 when inactive and 0 when finished or still waiting. A state change takes effect on
     * the next call, which switches and shows that state's list.
     */
    public final int update(int dt) {
        if (!this.active) {
            return 2;
        }

        if (this.finished) {
            return 0;
        }

        int result = 0;

        if (this.menus == null) {
            this.buildMenus();
        }

        if ((this.currentMenu != null) && (this.currentMenu == this.menus[this.state])) {
            int[] info;

            if ((info = this.currentMenu.update(dt)) != null) {
                // Codes 1 and 5 continue with result 4. Code 24 opens the link and finishes; code
                // 6 finishes.
                if (info[1] == 1) {
                    this.advance = true;
                    result = 4;
                } else if (info[1] == 24) {
                    GameMidlet.openLink(this.link);
                    this.finished = true;
                } else if (info[1] == 5) {
                    this.advance = true;
                    result = 4;
                } else if (info[1] == 6) {
                    this.finished = true;
                }
            }
        } else {
            this.currentMenu = this.menus[this.state];
            this.currentMenu.show();
        }

        // After continuing, the lists are dropped so the next call rebuilds them from state 0.
        if (result != 0) {
            this.state = 0;
            Platform.clearCommands();
            this.currentMenu = null;
            this.menus = null;
        }

        if (this.finished) {
            // Failures while closing the application are ignored.
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception ex) {

            }
        }

        return result;
    }

    public final void run() {
    }

    public final void buildMenus() {
        String body = Platform.getString(230);
        String status;
        // The remaining count includes the current launch, so a limit of 5 after 3 launches shows
        // 3.
        if (this.maxAttempts > 0) {
            body += "\\n" +
                    Platform.format(Platform.getString(231),
                            new String[]{(this.maxAttempts - this.attempts + 1) + ""});
            if (this.attempts > this.maxAttempts) {
                status = Platform.getString(232);
            } else {
                status = Platform.getString(57);
            }
        } else {
            status = Platform.getString(57);
        }

        String message;
        String lastText;
        if (this.linkEnabled) {
            Platform.addCommandWithText(24, 233, null, 0);
            message = status + "\\n" + Platform.getString(234);
            lastText = Platform.getString(235);
        } else {
            lastText = Platform.getString(236);
            message = status + "\\n" + lastText;
        }

        // Each list stores the codes that update acts on in its values slots. The last screen ends
        // with code 6 when launches are exhausted and code 5 otherwise.
        this.menus = new ItemList[3];
        String title = Platform.getString(237);
        this.menus[0] = GameMidlet.createList();
        this.menus[0].init(1, 2, 0);
        this.menus[0].setHeader(title, (Image) null, 1);
        this.menus[0].setItem(1, 1, body, (Image[]) null, 0);
        this.menus[0].values[0] = 1;
        this.menus[0].layout(176, 204, false);
        this.menus[1] = GameMidlet.createList();
        this.menus[1].init(1, 2, 0);
        this.menus[1].setHeader(title, (Image) null, 1);
        this.menus[1].setItem(1, 1, message, (Image[]) null, 0);
        if (this.linkEnabled) {
            this.menus[1].values[0] = 24;
        }

        this.menus[1].values[1] = 6;
        this.menus[1].layout(176, 204, false);
        this.menus[2] = GameMidlet.createList();
        this.menus[2].init(1, 2, 0);
        this.menus[2].setHeader(title, (Image) null, 1);
        this.menus[2].setItem(1, 1, lastText, (Image[]) null, 0);
        if (this.linkEnabled) {
            this.menus[2].values[0] = 24;
        }

        if (this.attempts > this.maxAttempts) {
            this.menus[2].values[1] = 6;
        } else {
            this.menus[2].values[1] = 5;
        }

        this.menus[2].layout(176, 204, false);
    }

    public final String getTitle() {
        if (!this.active) {
            return null;
        }
        return Platform.getString(49);
    }

    /**
     * Mirrors update: 4 while active, 2 when inactive.
     */
    public final int getStatus() {
        if (this.active) {
            return 4;
        }
        return 2;
    }
}
