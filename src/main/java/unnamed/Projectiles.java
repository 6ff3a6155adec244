package unnamed;

import EvsaRen.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * The thrown objects in flight. Each one is a sprite layer of the manager it was launched into,
 * so the manager draws it; a throw cannot hit anything until it has flown its own width clear of
 * the thrower.
 */
public final class Projectiles
{
	/** Frame of the strip shown by the next throw */
	public int frameIndex = 0;
	/** Health that one hit takes off */
	public int damage = 10;
	private Image image;
	private int frames;
	private LayerManager layers;
	private Vector flying = new Vector();
	// One int[] { step, distance flown, steps left or 0 for no limit } per flying sprite
	private Vector motion = new Vector();
	// The frame of play the shots last moved in: the player and every creature call updateAndPaint
	private int movedInFrame = -1;

	public Projectiles(String texture, int frames)
	{
		this.image = ResourcePack.getImage(texture, JAmain.cacheit);
		this.frames = frames;
	}

	public boolean spawn(int x, int y, int direction, int duration, LayerManager layers)
	{
		if (image == null)
		{
			return false;
		}
		Sprite thrown = new Sprite(image, image.getWidth() / frames, image.getHeight());
		thrown.setFrame(frameIndex);
		thrown.setPosition(x, y);
		layers.insert(thrown, 0);
		this.layers = layers;
		flying.addElement(thrown);
		motion.addElement(new int[] { direction, 0, duration });
		return true;
	}

	public boolean checkHit(Sprite s)
	{
		for (int i = 0; i < flying.size(); i++)
		{
			Sprite thrown = (Sprite) flying.elementAt(i);
			int[] move = (int[]) motion.elementAt(i);
			if (move[1] >= thrown.getWidth() && thrown.collidesWith(s, false))
			{
				drop(i);
				return true;
			}
		}
		return false;
	}

	public void updateAndPaint(Graphics g)
	{
		if (movedInFrame == GameCanvas.playFrame)
		{
			return;
		}
		movedInFrame = GameCanvas.playFrame;
		int mapWidth = GameCanvas.mapCells.length * 35;
		for (int i = flying.size() - 1; i >= 0; i--)
		{
			Sprite thrown = (Sprite) flying.elementAt(i);
			int[] move = (int[]) motion.elementAt(i);
			thrown.move(move[0], 0);
			move[1] += Math.abs(move[0]);
			if (thrown.getX() + thrown.getWidth() < 0 || thrown.getX() > mapWidth || (move[2] > 0 && --move[2] == 0))
			{
				drop(i);
			}
		}
	}

	private void drop(int i)
	{
		layers.remove((Sprite) flying.elementAt(i));
		flying.removeElementAt(i);
		motion.removeElementAt(i);
	}
}
