/*
 * Reads a list of link URLs from an app setting and turns them into menu panels. loadLinks splits
 * the setting on the "!.!" separator, adds any missing query parameters to each URL and lets a
 * property for each index replace that entry; a null entry hides the link. buildMenu takes such an
 * array, keeps only its non-null links in urls and builds one ItemList panel for each, in the same
 * order, plus two single-line message panels. run opens pendingUrl through GameMidlet and sets
 * state to -1 when that fails.
 */
import javax.microedition.lcdui.Image;

public final class AdLinks implements Runnable
{
    static int state;
    /**
     * URL that run passes to GameMidlet.openLink; it must be set before run starts.
     */
    static String pendingUrl;
    public static int focusIndex;
    static int linkIndex;
    static ItemList panel;
    static ItemList[] panels;
    /**
     * After buildMenu this holds only the non-null links, so urls[k] belongs to panels[k].
     */
    static String[] urls;
    /**
     * Count of non-null links given to buildMenu, and so the length of both panels and urls.
     */
    static int visibleCount;
    /**
     * Arrow images, loaded by buildMenu only when more than one link is visible.
     */
    static Image leftIcon;
    static Image rightIcon;
    /**
     * Set to 34 by buildMenu, the same value as the first cell size of each link panel.
     */
    static int itemHeight;
    static int selected;
    static ItemList backPanel;
    static ItemList optionsPanel;
    static int[][] imageIds;

    public final void run()
    {
        // Only a failed open changes state; a successful one leaves it as it was.
        if (!GameMidlet.openLink(pendingUrl))
            state = -1;
    }

    // Returns the link URLs read from the configuration
    public static String[] loadLinks()
    {
        String raw = Platform.getAppSetting(5);

        // With no setting the result is a single "none" entry, while an empty setting gives an
        // empty array because the counting loop never runs.
        if (raw == null)
            return new String[]{"none"};

        // Count link segments separated by "!.!"
        int count = 0;
        // Counts segments, not separators: "a!.!b" gives 2, and a trailing separator adds none, so
        // "a!.!" gives 1.
        for (int pos = 0; pos < raw.length(); )
        {
            count++;
            int next = raw.indexOf("!.!", pos);
            if (next == -1)
                break;
            pos = next + "!.!".length();
        }

        String[] result = new String[count];
        int start = 0;
        String lang = Platform.getString(227);

        for (int i = 0; i < count; i++)
        {
            int end = raw.indexOf("!.!", start);
            if (end == -1)
                end = raw.length();

            // An empty segment, such as one between two adjacent separators, becomes "nolink"
            // rather than null, so it stays visible.
            if (start < end)
            {
                String link = raw.substring(start, end);

                if ("none".equals(link))
                    result[i] = null;
                else if ("nolink".equals(link))
                    result[i] = "nolink";
                else
                {
                    // Only parameters not already present are appended, each after "&"; lng is
                    // tested without "=", so any occurrence of those letters counts.
                    if (link.indexOf("aid=") == -1)
                        link = link + "&aid=APP_ID";
                    if (link.indexOf("clk=") == -1)
                        link = link + "&clk=0";
                    if (link.indexOf("car=") == -1)
                        link = link + "&car=" + Platform.getAppSetting(2);
                    if (link.indexOf("lng") == -1)
                        link = link + "&lng=" + lang;
                    result[i] = link;
                }
            }
            else
            {
                result[i] = "nolink";
            }

            // A property set for this link replaces it
            String override = Platform.getProperty("DCHOC-GMG-" + i);
            // The property wins even over a "none" segment; a value of "none" or one equal to app
            // setting 25 hides the link instead.
            if (override != null && !override.equals(""))
            {
                String trimmed = override.trim();
                if (trimmed.equals("none") || trimmed.equals(Platform.getAppSetting(25)))
                    trimmed = null;
                result[i] = trimmed;
            }

            start = end + "!.!".length();
        }

        return result;
    }

    // Builds one panel per link and the two message panels
    public static void buildMenu(int[] labelIds, int[] leftIconIds, int[] rightLabelIds, int[] rightIconIds, String[] links, int offsetX, int offsetY)
    {
        // The label and icon arrays are read at each position of links below, so each must be at
        // least as long as links.
        int n = labelIds.length;
        String[] labels = new String[n];
        Image[] leftIcons = new Image[n];
        String[] rightLabels = new String[n];
        Image[] rightIcons = new Image[n];

        for (int i = 0; i < n; i++)
        {
            labels[i] = Platform.getString(labelIds[i]);
            leftIcons[i] = Platform.loadImage(leftIconIds[i]);
            rightLabels[i] = Platform.getString(rightLabelIds[i]);
            rightIcons[i] = Platform.loadImage(rightIconIds[i]);
        }

        AdLinks.urls = links;
        visibleCount = 0;
        for (int i = 0; i < links.length; i++)
            if (links[i] != null)
                visibleCount++;

        itemHeight = 34;
        int totalIconWidth = 0;
        // Arrow space is reserved only when there are several links: both arrow widths plus 10
        // pixels come off each panel's 176-pixel width.
        if (visibleCount > 1)
        {
            leftIcon = Platform.loadImage(131074);
            rightIcon = Platform.loadImage(131075);
            totalIconWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        String[] visibleLinks = new String[visibleCount];
        // urls ends up holding only the non-null links, in the same order as panels.
        AdLinks.urls = visibleLinks;
        panels = new ItemList[visibleCount];

        for (int src = 0, dst = 0; src < links.length; src++)
        {
            if (links[src] != null)
            {
                visibleLinks[dst] = links[src];
                int rightIndex = 0;
                Image leftIco = null;
                if (leftIcons[src] != null)
                    leftIco = leftIcons[src];

                String leftLbl = null;
                if (labels[src] != null)
                    leftLbl = labels[src];

                Image rightIco = null;
                if (rightIcons[src] != null)
                {
                    rightIco = rightIcons[src];
                    // rightIndex goes to init and is 1 only when the panel has a right image,
                    // matching the two-item layout set below.
                    rightIndex = 1;
                }

                String rightLbl = null;
                if (rightLabels[src] != null)
                {
                    rightLbl = rightLabels[src] + Platform.getSuffix(2);
                }

                ItemList panel = GameMidlet.createList();
                panel.init(1, 2, rightIndex);
                panel.setHeader(leftLbl, leftIco, 1);

                // With a right image, item 0 holds the image and item 1 the label; without one,
                // the label takes item 0.
                if (rightIco != null)
                {
                    panel.setItem(0, 1, (String)null, new Image[] { rightIco }, 0);
                    panel.setItem(1, 1, rightLbl, (Image[])null, 0);
                }
                else
                {
                    panel.setItem(0, 1, rightLbl, (Image[])null, 0);
                }

                panel.cellSizes[0] = 34;
                panel.cellSizes[1] = 5;
                panel.layout(176 - totalIconWidth, 204, false);
                panels[dst] = panel;
                // dst advances only for kept links, which keeps panels and urls aligned.
                dst++;
            }
        }

        String menuTitle = Platform.getString(50);

        // Both message panels share the title string and differ only in their one line of text.
        optionsPanel = GameMidlet.createList();
        optionsPanel.init(1, 1, 0);
        optionsPanel.setHeader(menuTitle, (Image)null, 1);
        optionsPanel.setItem(0, 1, Platform.getString(228), (Image[])null, 0);
        optionsPanel.cellSizes[0] = 1;
        optionsPanel.layout(176, 204, false);

        backPanel = GameMidlet.createList();
        backPanel.init(1, 1, 0);
        backPanel.setHeader(menuTitle, (Image)null, 1);
        backPanel.setItem(0, 1, Platform.getString(229), (Image[])null, 0);
        backPanel.cellSizes[0] = 1;
        backPanel.layout(176, 204, false);
    }
}
