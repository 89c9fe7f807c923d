/*
 * Position and per-frame velocity that SpriteManager.render applies.
 */
package unnamed;

public final class Motion
{
    public int posX;
    public int posY;
    public int velX;
    public int velY;
}
