package unnamed;

/**
 * The four weapons' levels, attack and exp (Game.bag). The current weapon is Game.currentWeapon; a
 * weapon levels up when its exp reaches the cost table's entry for its level.
 */
public final class DialogBox {
    public byte[] levels = new byte[4];
    public int[] attacks = new int[4];
    public int[] exps = new int[4];

    public DialogBox() {
        for (int i = 0; i < levels.length; i++) {
            attacks[i] = attackAt(levels[i]);
        }
    }

    private static int attackAt(int level) {
        return 5 + level * 5;
    }

    public final void refresh() {
        int[] costs = Game.getInstance().weaponLevelExp;
        for (int i = 0; i < levels.length; i++) {
            while (levels[i] < costs.length - 1 && exps[i] >= costs[levels[i]]) {
                exps[i] -= costs[levels[i]];
                levels[i]++;
            }
            attacks[i] = attackAt(levels[i]);
        }
    }

    // The current weapon's attack, added to the hero's damage.
    public final int attack() {
        return attacks[Game.currentWeapon];
    }

    // Absorbed orbs add exp to the current weapon.
    public final void addExp(int exp) {
        exps[Game.currentWeapon] += exp;
        refresh();
    }
}
