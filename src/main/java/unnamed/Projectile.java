package unnamed;

import javax.microedition.lcdui.Image;

public final class Projectile extends Actor
{
	private ElementFilter stage;
	private int laneOffset;
	private int frameCount;
	private boolean facingRight;	
	
	public Projectile(Animation shape, Image [] images, ElementFilter stage, int xSpawn, int ySpawn, int laneOffset)
	{
		super(shape, xSpawn, ySpawn);
		this.stage = stage;
		this.laneOffset = laneOffset;
		// The facing comes from the animation name.
		facingRight = shape.name.endsWith("right");
		setImages(images);	
		
		Animation anim = this.shape;
		// Starts on a random frame, index 0 to length - 1.
		if (anim.frames.length > 0)
			anim.setFrame(StringUtil.randomRange(1, anim.frames.length) - 1);
	}
	/**
	 * Returns false once off the stage so the owner can drop it; otherwise defers to Actor.
	 */
	public final boolean destroy()	
	{
		// Move horizontally in the facing direction and vertically by the lane offset.
		moveHorizontal(x + (facingRight ? GameConfig.birdFlySpeed : -GameConfig.birdFlySpeed));
		// Lane offsets of 0 or 1 add a drop that grows by 1 every 4 frames, capped at half of
		// birdFlySpeed.
		moveVertical(y + laneOffset - (laneOffset > 1 ? 0 : Math.min((frameCount++ >> 2), (GameConfig.birdFlySpeed >> 1))));
						
		
		// Once past the stage edge, it is removed.
		if (facingRight) {
			if (x > stage.map.width + 30) return false;
		} else {
			if (x < -30) return false;
		}
		
		return super.destroy();
	}
}
