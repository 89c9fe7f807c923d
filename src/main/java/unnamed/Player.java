/*
 * Holds one character's identity, current and maximum hp and mp, experience and combat stats, each
 * stat paired with a formula string. changeHp and changeMp keep their value between 0 and the
 * maximum. addExp raises the level, which then calls Game.onLevelUp and refills hp and mp.
 * copyFrom copies the stat block from another record.
 */
package unnamed;

public final class Player
{

    public int id;
    public String name;
    public int maxHp;
    public int hp;
    public String maxHpFormula;
    public int maxMp;
    public int mp;
    public String maxMpFormula;
    public int expToNext;
    public int exp;
    public String expFormula;
    public int attack;
    public String powerFormula;
    public int defense;
    public String defenseFormula;
    public int speed;
    public String speedFormula;
    public int luck;
    public String luckFormula;
    public int critRate;
    public String critFormula;
    public int dodge;
    public String dodgeFormula;
    public int magic;
    public String magicFormula;
    public short animId;
    public byte element;
    public byte rank;
    public boolean dead;
    /**
     * Records start at level 1; level is a byte, so it wraps after 127.
     */
    public byte level = 1;
    public byte tier;
    public byte flags;
    public int equipPower;
    public byte stance;
    public byte[] buffs = new byte[2];
    public byte status;
    public byte mode;

    /**
     * Adds a signed delta and clamps the result to 0..maxHp, so hp 90 with maxHp 100 and +30 gives
     * 100.
     */
    public final void changeHp(int hp)
    {
        this.hp += hp;

        if (this.hp > maxHp)
            this.hp = maxHp;
        if (this.hp < 0)
            this.hp = 0;
    }

    public final void changeMp(int mp)
    {
        this.mp += mp;
        if (this.mp > maxMp)
            this.mp = maxMp;
        if (this.mp < 0)
            this.mp = 0;
    }

    /**
     * Only one level is gained per call, and any experience past expToNext is dropped: exp 95 with
     * expToNext 100 plus 20 gives exp 0 and one level, not 15 left over.
     */
    public final void addExp(int exp)
    {
        this.exp += exp;
        if (this.exp >= expToNext)
        {
            this.exp = 0;
            this.level++;
            // Exceptions from onLevelUp are swallowed, so the refill, the toast and the kind 30
            // actor change still happen if it fails.
            try
            {
                Game.onLevelUp(this);
            }
            catch (Exception ex)
            {
            }


            // Adding the full maximum fills the bar through the clamp, and it uses whatever maxHp
            // and maxMp onLevelUp left.
            changeHp(maxHp);
            changeMp(maxMp);
            Game.showToast("等级提升");

            // If an actor of kind 30 exists, flags 8 and 16 are cleared on it and its mode is set
            // to 3.
            Actor door = Game.findActorByKind(30);
            if (door != null)
            {
                door.setFlag(8, false);
                door.setFlag(16, false);
                door.mode = 3;
            }
        }
    }

    /**
     * Copies identity and base stats only. dead, flags, equipPower, stance, buffs, status and
     * mode keep their current values.
     */
    public final void copyFrom(Player src)
    {
        id = src.id;
        name = src.name;
        maxHp = src.maxHp;
        hp = src.hp;
        maxHpFormula = src.maxHpFormula;
        maxMp = src.maxMp;
        mp = src.mp;
        maxMpFormula = src.maxMpFormula;
        expToNext = src.expToNext;
        exp = src.exp;
        expFormula = src.expFormula;
        attack = src.attack;
        powerFormula = src.powerFormula;
        defense = src.defense;
        defenseFormula = src.defenseFormula;
        speed = src.speed;
        speedFormula = src.speedFormula;
        luck = src.luck;
        luckFormula = src.luckFormula;
        critRate = src.critRate;
        critFormula = src.critFormula;
        dodge = src.dodge;
        dodgeFormula = src.dodgeFormula;
        magic = src.magic;
        magicFormula = src.magicFormula;
        animId = src.animId;
        element = src.element;
        rank = src.rank;
        level = src.level;
        tier = src.tier;
    }
}
