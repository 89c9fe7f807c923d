package unnamed;

/**
 * One /NpcSkill.bin record; the length of values sets how many bytes each record holds.
 */
public final class NpcSkill {
    public byte[] values = new byte[4];
}
