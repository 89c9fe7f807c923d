package unnamed;

/**
 * One /Skill.bin record. The loader reads every field and keeps none of them.
 */
public final class Enemy {
}
