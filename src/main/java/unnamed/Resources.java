package unnamed;

public final class Resources
{

    /**
     * Entries are used by position, so reordering them changes which file each index means.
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

    public static final String[] effectImageNames =
    {
        "A01.png", "A04.png", "A03.png", "A04B.png"
    };

    /**
     * Every row has three entries. Rows 0-15 and the last two are all zero, and the other rows are
     * mostly 1, 1, 1.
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
