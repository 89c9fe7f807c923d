/*
 * Tracks three equipment slots and an energy pool whose cap comes from the equipPower of the
 * generals in those slots. updateMax recomputes bonus and maxEnergy from the slots and pulls
 * energy down to the new cap, so addEnergy and getDeficit only use a current cap after it has run.
 */
package unnamed;

public final class EquipStats {
	

	public byte[] equipIds = { -1, -1, -1};
	public int maxEnergy;
	public int energy;
	public int bonus;

	public final void updateMax() {
		Player weapon = Game.getGeneral(this.equipIds[0]);
		Player energy = Game.getGeneral(this.equipIds[1]);
		Player defense = Game.getGeneral(this.equipIds[2]);
		// the first slot counts fully, the other two a quarter each
		this.bonus = (weapon == null ? 0 : weapon.equipPower) + (energy == null ? 0 : energy.equipPower / 4) + (defense == null ? 0 : defense.equipPower / 4);
		// For example, equipPower 8, 6 and 6 in the three slots give bonus 8 + 1 + 1 = 10, because
		// integer division drops the remainders, and so a cap of 1200 + 600 = 1800.
		this.maxEnergy = 1200 + this.bonus * 60;
		if (this.energy > this.maxEnergy) {
			this.energy = this.maxEnergy;
		}
	}

	public final void addEnergy(int amount) {
		this.energy += amount;
		if (this.energy > this.maxEnergy) {
			this.energy = this.maxEnergy;
		}
		// A negative amount larger than energy stops at 0.
		if (this.energy < 0) {
			this.energy = 0;
		}
	}

	public final int getDeficit() {
		return this.maxEnergy - this.energy;
	}
}
