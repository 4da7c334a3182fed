/**
 * The game's fixed tables.
 */
public final class Config
{
	/**
	 * The board module of each section. Resource /1441792 + s is a header: three ints (skipped), a
	 * count byte, then per entry an int start and a type byte. Each start points into the records
	 * of /1441798: type 0 (TextSection) a byte cols, a byte rows and cols * rows cells; type 1
	 * (ImageSection) an int sprite id; type 2 (ListSection) a short count and that many cells;
	 * type 3 (GaugeSection) an int value. A cell is an int tile code (-1 for none) and a byte type.
	 * Every section has a type-0 background of tiles 196656 to 196658, a type-1 image, a type-2
	 * board and a type-3 gauge. The boards are 5 x 5, 6 x 5, 6 x 6, 7 x 6 and 7 x 7 cells, their
	 * corners off the board (tile -1), and use the six fixed tile codes of their cell types, with
	 * cells of type 0 and of each type 2 to 5 among the plain type-1 cells.
	 */
	public static final int[] sectionModules = { 1441792, 1441793, 1441794, 1441795, 1441796 };
	/** The action codes of each level; section s owns levels 6s to 6s + 5. */
	public static final byte[][] levelActions = {
			{ 0, 3, 5 }, { 0, 4, 6 }, { 0, 1, 2 }, { 0, 7, 8 }, { 9, 10, 11 }, { 0, 12, 13 },
			{ 0, 14, 15 }, { 0, 16, 17 }, { 18, 19, 0 }, { 0, 20, 21 }, { 0, 6, 4 }, { 10, 3, 5 },
			{ 0, 5, 6 }, { 0, 13, 7 }, { 10, 2, 18 }, { 0, 11, 4 }, { 0, 16, 19 }, { 8, 12, 20 },
			{ 0, 3, 6 }, { 0, 14, 15 }, { 10, 17, 5 }, { 0, 4, 1 }, { 0, 18, 21 }, { 8, 7, 9 },
			{ 0, 12, 5 }, { 10, 6, 16 }, { 0, 13, 11 }, { 0, 2, 19 }, { 8, 15, 20 }, { 0, 7, 3 } };
	/** The scores of grades 1, 2 and 3 in each section. */
	public static final int[][] thresholds = { { 200, 400, 600 }, { 250, 500, 750 }, { 300, 600, 900 }, { 350, 700, 1050 },
			{ 400, 800, 1200 } };
	/** The highlight of an unlocked action, by the level's category. */
	public static final int[] actionColors = { 0x9FE07A, 0x7AC8E0, 0xE0B27A };
	/** How many last levels of a section warn while the score is below grade 1. */
	public static final int[] warningLevels = { 2, 2, 2, 2, 2 };
	/** Challenges: level type, time limit in s, drop limit, score limit, two unused, floors to build. */
	public static final int[][] challenges = { { 0, 60, 0, 6, 0, 0, 6 }, { 1, 50, 12, 8, 0, 0, 8 }, { 3, 45, 10, 0, 0, 0, 8 },
			{ 2, 40, 0, 10, 0, 0, 10 } };
	/** Floors to build a piece of each slot in the minigame. */
	public static final int[] barSizes = { 5, 10, 5, 10 };
	/**
	 * One entry per slot, indexed like barSizes: slot 3 builds 10 floors and reads 40.
	 */
	public static final int[] slotValues = { 20, 30, 10, 40 };
	/** Slots each section offers, and of those the slots unlocked for use. */
	public static final int[] itemCounts = { 3, 4, 4, 4, 4 };
	/**
	 * ownedCounts[s] never exceeds itemCounts[s]: section 1 offers four slots and unlocks three of
	 * them.
	 */
	public static final int[] ownedCounts = { 3, 3, 4, 4, 4 };
	/** The label text of each command id. */
	public static final int[] commandTextIds = { 250, 251, -1, -1, -1, 255, 256, -1, -1, 259, 260, 261, -1, 263, 264, 265,
			-1, -1, -1, -1, -1, -1, -1, 273, 233, 275, -1, 277, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 288, 289, 290 };
	/** The more-games panels: left label and icon, right label and icon. */
	public static final int[] linkLabelIds = { 291, 292, 293 };
	/**
	 * These four tables run in parallel with linkLabelIds, index for index; all three panels share
	 * icon 131076 on the left and 131077 on the right.
	 */
	public static final int[] linkIconIds = { 131076, 131076, 131076 };
	public static final int[] linkRightLabelIds = { 294, 294, 294 };
	public static final int[] linkRightIconIds = { 131077, 131077, 131077 };

	private Config()
	{
	}
}
