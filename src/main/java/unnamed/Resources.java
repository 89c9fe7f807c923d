/*
 * Holds static lookup tables of resource names and per-row numbers, read by index. imageNames
 * lists 31 file names, uiImagePaths 58 resource paths for ids 0 to 57, and effectImageNames four
 * names. frameTable holds 33 rows of three ints. None of the arrays is final in its contents, so a
 * write to an element would change it for every reader.
 */
package unnamed;

public final class Resources
{

    /**
     * An entry's position in this array is its index, so inserting or reordering names shifts
     * every later index. Most entries are PNG, and one is a GIF.
     */
    public static final String[] imageNames =
    {
        "NPC2.png", "NPC_effect.png", "Enemy_effect2.png", "NPC4.png",
        "hero_effect.png", "baby2.png", "store.png", "BOSS_NB.png",
        "WP_thorn.png", "WP_torch.png", "sin.png", "jiguan.png",
        "boss3.png", "tanhao.png", "jiantou.png", "waker.gif",
        "hero1.png", "weapen1.png", "wupin.png", "save.png",
        "box.png", "jiejie.png", "door3.png", "dici.png",
        "NPC3.png", "NPC1.png", "black_hole.png", "door.png",
        "boss1.png", "baby.png", "enemy_3.png"
    };

    /**
     * UI images by id, as Game.getImage loads them; an id whose file is missing loads nothing.
     */
    public static final String[] uiImagePaths =
    {
        "/ui0.png", "/ui1.png", "/ui2.png", "/ui3.png", "/ui4.png", "/ui5.png",
        "/ui6.png", "/ui7.png", "/ui8.png", "/ui9.png", "/ui10.png", "/ui11.png",
        "/ui12.png", "/ui13.png", "/ui14.png", "/ui15.png", "/ui16.png", "/ui17.png",
        "/ui18.png", "/ui19.png", "/ui20.png", "/ui21.png", "/ui22.png", "/ui23.png",
        "/ui24.png", "/ui25.png", "/ui26.png", "/ui27.png", "/ui28.png", "/ui29.png",
        "/ui30.png", "/ui31.png", "/ui32.png", "/ui33.png", "/ui34.png", "/ui35.png",
        "/ui36.png", "/ui37.png", "/ui38.png", "/ui39.png", "/ui40.png", "/ui41.png",
        "/ui42.png", "/ui43.png", "/ui44.png", "/ui45.png", "/ui46.png", "/ui47.png",
        "/ui48.png", "/ui49.png", "/ui50.png", "/ui51.png", "/ui52.png", "/ui53.png",
        "/ui54.png", "/ui55.png", "/ui56.png", "/ui57.png",
    };

    /**
     * Four entries, indexed 0 to 3 by position.
     */
    public static final String[] effectImageNames =
    {
        "A01.png", "A04.png", "A03.png", "A04B.png"
    };

    /**
     * Rows 0 to 15 and 31 to 32 come from new int[3] and are all zeros. Rows 16 to 30 are set
     * explicitly, mostly {1, 1, 1}. Row 19 is {1, 3, 3}, row 25 is {1, 1, 0} and row 29 is {2, 2,
     * 2}, so count rows carefully when you edit one.
     */
    public static final int[][] frameTable =
    {
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[3],
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 3, 3
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 1, 0
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            1, 1, 1
        },
        new int[]
        {
            2, 2, 2
        },
        new int[]
        {
            1, 1, 1
        },
        new int[3],
        new int[3],};
}
