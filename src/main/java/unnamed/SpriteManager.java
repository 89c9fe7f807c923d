/*
 * Each frame, render walks the shared motions list and uses each index to pick a sprite. A live
 * sprite marks the first free visible actor it hits as targeted, moves by its Motion unless it is
 * in state 1, and is drawn and stepped. Once it lands on tile 2 or leaves the bounds, it plays
 * state 1 and is then removed. When finishedCount equals the list size, the list is cleared and
 * Game.fighting turns false.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager
{
	/**
	 * Slot i belongs to motions element i, and a slot is set to null once its sprite is retired.
	 */
	public Actor[] sprites = new Actor[25];
	
	public static Vector motions = new Vector();
	public static int frameCount;
	
	public static int finishedCount = 0;
    
    public final void render(Graphics g)
    {
		for (int i = 0; i < motions.size(); i++)
		{
			Motion motion = (Motion)motions.elementAt(i);
			
			if (sprites[i] == null) continue;
			
			// attach this sprite to the first free actor it touches
			for (int j = 0; j < Game.visibleCount; j++)
			{
				Actor actor;
				// Skips kind 17 and actors whose hasTarget is already set. Each box is mirrored by
				// its own owner's flag.
				if(((actor = Game.visibleSprites[j]).kind != 17) && sprites[i].overlaps(sprites[i].getAttackBox(sprites[i].hasFlag(Actor.FLAG_MIRROR)), actor.getBodyBox(actor.hasFlag(Actor.FLAG_MIRROR))) && !actor.hasTarget)
				{
					actor.hasTarget = true;
					actor.target = sprites[i];
					break;
				}
			}

			if(sprites[i].getState() != 1)
			{
				// A positive velX moves left, and a positive velY moves down.
				motion.posX -= motion.velX;
				motion.posY += motion.velY;
			}
			sprites[i].posX = motion.posX + Game.viewX;
			sprites[i].posY = motion.posY + Game.viewY;
			
			sprites[i].render(g);
            sprites[i].step();
			
			// The sprite is off the bounds when it is left of viewX - 50 or below viewY + 258.
			if (sprites[i].tileUnderFeet() == 2
					|| sprites[i].posX < (-50 + Game.viewX) || sprites[i].posY > (258 + Game.viewY))
			{
				// The first time this holds, the sprite switches to state 1 and stops moving. On
				// later frames it waits for animationDone before it is removed.
				if (sprites[i].getState() != 1)
				{
					sprites[i].setState(1, true);
				}
				else if (sprites[i].animationDone)
				{
					Game.startShake(3);
					sprites[i] = null;
					finishedCount++;
				}
			}
		}
		
		// With an empty list, 0 equals 0, so each call sets fighting to false.
		if (finishedCount == motions.size())
		{
			motions.removeAllElements();
			Game.fighting = false;
		}
        
        frameCount++;
    }
}
