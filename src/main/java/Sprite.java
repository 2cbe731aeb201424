/*
 * Holds an image frame array plus position, offset, inset, bounds and delay counters for one
 * animated figure. draw does nothing at this level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public Image[] frames;
	public int startFrame;
	public int delay;
	public int delayLeft;
	public int figureAnimationId;
	public int offsetX;
	public int offsetY;
	public int minX;
	// Index into frames of the frame drawn now.
	public int frameIndex;
	public int minY;
	public int x;
	public int y;
	public int width;
	public int height;
	public int insetX;
	public int insetY;
	public boolean stopped = false;

	public Sprite()
	{
	}

	/**
	 * Width and height come from frames[0], so images needs at least one entry. frameIndex stays
	 * 0, and delayLeft starts at delay, so the count begins full.
	 */
	public Sprite(Image[] images, int startFrame, int endFrame, int delay, int figureId, int animInterval, int x, int y, int offsetX, int offsetY, int perturbation, int screenWidth, int screenHeight, int animSpeed, int insetX, int insetY)
	{
		figureAnimationId = figureId;
		frames = images;
		setPosition(x, y);
		this.width = frames[0].getWidth();
		this.height = frames[0].getHeight();
		setOffset(offsetX, offsetY);
		this.startFrame = startFrame;

		this.delay = delay;
		delayLeft = delay;
		minY = 0;
		minX = 0;
		this.insetX = insetX;
		this.insetY = insetY;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void setOffset(int offsetX, int offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/**
	 * Only sets the flag; nothing here clears it.
	 */
	public final void stop()
	{
		stopped = true;
	}

	public void draw(Graphics g)
	{
	}
}
