/*
 * Keeps 22 effect slots, each with a world position and a per-update step held in parallel arrays
 * indexed by slot, and one shared image per slot. loadImages must run before draw, because draw
 * reads the static effectImages array that loadImages fills. update moves only slots with a
 * nonzero step, and only in game state 91. draw places each visible slot relative to the hero's
 * map position.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectLayer
{
	public int offsetX;
	public int offsetY;
	public int[] xs;
	public int[] ys;
	public int[] dxs;
	public int[] dys;
	public static Image[] effectImages;

	/**
	 * Every slot starts hidden at -100, the value draw skips, and with a zero step.
	 */
	public EffectLayer()
	{
		xs = new int[22];
		ys = new int[22];
		dxs = new int[22];
		dys = new int[22];
		for (int i = 0; i < 22; i++)
		{
			ys[i] = (xs[i] = -100);
			dxs[i] = (dys[i] = 0);
		}
		offsetX = (this.offsetY = 30);
	}

	public static void loadImages() throws IOException
	{
		byte[] palette = PngEncoder.readResource("/Effects.p");
		byte[] data = PngEncoder.readResource("/Effects.d");
		effectImages = new Image[22];
		// Slots 0 to 15 take cells 0 to 15 of the sheet unturned. Slots 16 to 21 repeat cells 6,
		// 7, 14, 15, 10 and 11, and the last two are built with orientation 2, which reverses
		// their pixel order. Palette index 0 is transparent in every slot.
		for (int i = 0; i < 16; i++)
		{
			effectImages[i] = PngEncoder.buildImage(30, 30, 59, data, palette, 0, 0, i, 0);
		}
		effectImages[16] = PngEncoder.buildImage(30, 30, 59, data, palette, 0, 0, 6, 0);
		effectImages[17] = PngEncoder.buildImage(30, 30, 59, data, palette, 0, 0, 7, 0);
		effectImages[18] = PngEncoder.buildImage(30, 30, 59, data, palette, 0, 0, 14, 0);
		effectImages[19] = PngEncoder.buildImage(30, 30, 59, data, palette, 0, 0, 15, 0);
		effectImages[20] = PngEncoder.buildImage(30, 30, 59, data, palette, 0, 2, 10, 0);
		effectImages[21] = PngEncoder.buildImage(30, 30, 59, data, palette, 0, 2, 11, 0);
	}

	public final int update()
	{
		if (GameScreen.gameState == 91)
		{
			for (int i = 0; i < 22; i++)
			{
				if ((dxs[i] != 0) || (dys[i] != 0))
					setPosition(xs[i] + dxs[i], ys[i] + dys[i], i);
			}
		}
		return 0;
	}

	public final void draw(Graphics g)
	{
		for (int i = 0; i < 22; i++)
		{
			if (xs[i] != -100)
			{
				int drawX = GameScreen.mapRenderer.spriteScreenX(GameScreen.hero.x, xs[i], offsetX);
				int drawY = GameScreen.mapRenderer.spriteScreenY(GameScreen.hero.y, ys[i], offsetY) - 2;
				g.drawImage(effectImages[i], drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void setPosition(int x, int y, int effect)
	{
		xs[effect] = x;
		ys[effect] = y;
	}

	public final void setOffset(int directionX, int directionY, int effect)
	{
		dxs[effect] = directionX;
		dys[effect] = directionY;
	}
}
