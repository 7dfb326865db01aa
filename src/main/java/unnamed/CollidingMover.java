package unnamed;

public class CollidingMover extends Actor
{
	/**
	 * Grows by 50 slots whenever an append fills the last slot, so a write never lands past the
	 * end.
	 */
	private HitBox [] hitList = new HitBox [20];
	/**
	 * Scratch list for probeFreeDistance; grows by 30 slots when full and is cleared after each
	 * move.
	 */
	private HitBox [] blockList = new HitBox [20];
	
	public CollidingMover(Animation shape, int xSpawn, int ySpawn)
	{
		super(shape, xSpawn, ySpawn);
	}

	/**
	 * Returns true only if the mover ended at a different position than it started.
	 */
	public boolean moveWithCollision(HitWorld hw, int direction, int speed, int proximity, int adjustSpeed, boolean ignoreWorlds, boolean ignoreActors, boolean noEvent) {
		return resolveMove(this, hw, direction, speed, proximity, adjustSpeed, ignoreWorlds, ignoreActors, noEvent);
	}
	
	// Directions: 1 = north, 2 = south, 4 = west, 8 = east.
	private static boolean resolveMove(CollidingMover mover, HitWorld hw, int direction, int speed, int proximity, int adjustSpeed, boolean ignoreWorlds, boolean ignoreActors, boolean noEvent)
	{
		Animation anim = mover.shape;
		if (anim == null)
			return false;
		
		CollisionFrame cframe = anim.getFrame();
		
		// Setup the movement.
		int xFrom = mover.x;
		int yFrom = mover.y;
		int xTarget = xFrom;
		int yTarget = yFrom;
		
		// Only one axis changes per call; any other direction value leaves the mover in place and
		// returns false.
		switch (direction)
		{
		case 4: // west
			xTarget -= speed;
			break;
		case 8: // east
			xTarget += speed;
			break;
		case 2: // south
			yTarget += speed; 
			break;
		case 1: // north
			yTarget -= speed;
			break;
		default:
			return false;
		}

		// Perform the movement check.
		if (hw == null || cframe == null || cframe.getHitBoxCount() == 0 || (ignoreWorlds && ignoreActors && noEvent))
		{
			mover.moveHorizontal(xTarget);
			mover.moveVertical(yTarget);
			return true;
		}
		else
		{
			// Collision is required.
			Listener2 listener = mover.listener;
			int index = 0;
			
			// Setup the generosity shape.
			int xCurFrom = Math.min(xTarget, xFrom);
			int yCurFrom = Math.min(yTarget, yFrom);
			
			int generosityWidth = Math.abs(xTarget - xFrom);
			int generosityHeight = Math.abs(yTarget - yFrom);
			
			int count = cframe.getHitBoxCount();					
			for (int boxIndex = 0; boxIndex < count; boxIndex++)
			{
				Element elem;
				
				HitBox current = cframe.getHitBox(boxIndex);
				
				int xBox = xCurFrom + current.x;
				int yBox = yCurFrom + current.y;
				int cwidth = current.width + generosityWidth;
				int cheight = current.height + generosityHeight;
				
				if (!ignoreWorlds)
				{				
					int width = hw.getHitBoxCount();
					int height = 1;
					
					for (int index2 = 0; index2 < width; index2 += height)
					{
						HitBox swap = hw.getHitBox(index2);
						// Non-overlapping world boxes are skipped before any clamp or hit record.
						if (!StringUtil.rangesOverlap(xBox, cwidth, swap.x, swap.width) ||
							!StringUtil.rangesOverlap(yBox, cheight, swap.y, swap.height))
							continue;
						
						// Records the world as owner so the listener receives it with the box
						// data.
						swap.owner = hw;
						switch (direction)	
						{
						case 4: // west
						{
							// Clamps the target so the mover's box ends one pixel past the
							// obstacle's right edge. Example: obstacle x 20, width 8, box offset 2
							// gives newX 27.
							int newX = (swap.x + swap.width + 1) - current.x;
							if (newX > xTarget) {
								xTarget = newX;
								// A closer obstacle restarts the hit list, so events go only to
								// boxes at the nearest stop.
								index = 0;								
							}							
							break;
						}
						case 8: // east
						{
							// Clamps so the mover's right edge stops one pixel short of the
							// obstacle's left edge.
							int newX = (swap.x - 1 - current.width) - current.x;
							if (newX < xTarget) {
								xTarget = newX;
								index = 0;								
							}							
							break;
						}
						case 2: // south
						{
							int newY = (swap.y - 1 - current.height) - current.y;
							if (newY < yTarget) {
								yTarget = newY;
								index = 0;								
							}				
							break;
						}
						case 1: // north
						{
							int newY = (swap.y + swap.height + 1) - current.y;
							if (newY > yTarget) {
								yTarget = newY;
								index = 0;								
							}							
							break;
						}
						}					
					
						
						mover.hitList[index++] = swap;
						if (index == mover.hitList.length)
						{
							HitBox [] hitList2 = new HitBox[mover.hitList.length + 50];
							for (int i=0; i < mover.hitList.length; i++) {
								hitList2[i] = mover.hitList[i];
							}
							mover.hitList = hitList2;
						}
					}
				}
				if (!ignoreActors)
				{					
					int width = hw.getElementCount();
					int height = 1;
					
					for (int index2 = 0; index2 < width; index2 += height)
					{
						if ((elem = hw.getElement(index2)) == mover) continue;
						if (!(elem instanceof Actor)) continue;
						Actor swap = (Actor)elem;

						Animation anim2 = swap.shape;
						if (anim2 == null) continue;

						CollisionFrame cframe2 = anim2.getFrame();
						if (cframe2 == null) continue;
						// Actors that report canCollideWith for the mover are passed through, not
						// blocked.
						if (swap.canCollideWith(mover)) continue;
						
						int count2 = cframe2.getHitBoxCount();
						int newX = xTarget;
						int newY = yTarget;
						for (int index3 = 0; index3 < count2; index3++)
						{
							HitBox swapbox = cframe2.getHitBox(index3);
							if (!StringUtil.rangesOverlap(xBox, cwidth, elem.x + swapbox.x, swapbox.width) ||
								!StringUtil.rangesOverlap(yBox, cheight, elem.y + swapbox.y, swapbox.height))
								continue;

							
							// Sets the shared frame box's owner to this element for the listener
							// call below.
							swapbox.owner = elem;
							switch (direction)
							{
							case 4: // west
							{
								newX = (elem.x + swapbox.x + swapbox.width + 1) - current.x;	
								if (newX > xTarget) {
									xTarget = newX;
									index = 0;							
								}
								
								break;
							}
							case 8: // east
							{
								newX = (elem.x + swapbox.x - 1 - current.width) - current.x;
								if (newX < xTarget) {
									xTarget = newX;
									index = 0;							
								}
								
								break;
							}
							case 2: // south
							{
								newY = (elem.y + swapbox.y - 1 - current.height) - current.y;
								if (newY < yTarget) {
									yTarget = newY;
									index = 0;							
								}
								
								break;
							}
							case 1: // north
							{
	
								newY = (elem.y + swapbox.y + swapbox.height + 1) - current.y;
								if (newY > yTarget) {
									yTarget = newY;
									index = 0;							
								}
								
								break;
							}
							}									
						
							// Only boxes of actors that are not hit by the mover get an event.
							if (swap.isHitBy(mover))
								continue;
							// Boxes recorded after the last clamp may lie farther than the final
							// stop; only a closer clamp resets the list.
							mover.hitList[index++] = swapbox;
							if (index == mover.hitList.length)
							{
								HitBox [] hitList2 = new HitBox[mover.hitList.length + 50];
								for (int i=0; i < mover.hitList.length; i++)
									hitList2[i] = mover.hitList[i];
								mover.hitList = hitList2;
							}						
						}
					}
				}
				
				// Only when fully blocked and proximity is positive does the mover try to slide
				// sideways around the edge.
				if ((xFrom == xTarget && yFrom == yTarget) && proximity > 0 && (!ignoreWorlds || !ignoreActors))
				{
					// Blocked in place: try sliding along the other axis to get around the obstacle.
					switch (direction)
					{
					case 1: // north
					case 2: // south
						{
							// Perform a West/East search.
							int adjDistLeft = probeFreeDistance(mover, hw, cframe, direction, 4, proximity, ignoreWorlds, ignoreActors, xFrom, yFrom);
							int adjDistRight = probeFreeDistance(mover, hw, cframe, direction, 8, proximity, ignoreWorlds, ignoreActors, xFrom, yFrom);
							
							// -1 means no free offset within proximity on that side.
							if (adjDistLeft != -1)
							{
								if (adjDistRight != -1)
								{
									// A left/right exists so choose the smaller one.
									if (adjDistLeft < adjDistRight)
										xTarget -= Math.min(adjustSpeed, adjDistLeft);
									else
										xTarget += Math.min(adjustSpeed, adjDistRight);
								}
								else
								{
									// Must be left.
									xTarget -= Math.min(adjustSpeed, adjDistLeft);
								}
							}
							else if (adjDistRight != -1)
							{
								// Must be right.
								xTarget += Math.min(adjustSpeed, adjDistRight);
							}
							
							break;							
						}
					case 4: // west
					case 8: // east
						{
							// Perform a North/South search.
							int adjDistTop = probeFreeDistance(mover, hw, cframe, direction, 1, proximity, ignoreWorlds, ignoreActors, xFrom, yFrom);
							int adjDistBottom = probeFreeDistance(mover, hw, cframe, direction, 2, proximity, ignoreWorlds, ignoreActors, xFrom, yFrom);
							
							if (adjDistTop != -1)
							{
								if (adjDistBottom != -1)
								{
									// Both choose the smaller one.
									if (adjDistTop < adjDistBottom)
										yTarget -= Math.min(adjustSpeed, adjDistTop);
									else
										yTarget += Math.min(adjustSpeed, adjDistBottom);
								}
								else
								{
									// Must be top.
									yTarget -= Math.min(adjustSpeed, adjDistTop);
								}								
							}
							else if (adjDistBottom != -1)
							{
								// Must be bottom.
								yTarget += Math.min(adjustSpeed, adjDistBottom);
							}
							
							
							break;							
						}
						
					}					
				}	
				
				
				// Recalculate if X or Y changed.
				xCurFrom = Math.min(xTarget, xFrom);
				yCurFrom = Math.min(yTarget, yFrom);
				generosityWidth = Math.abs(xTarget - xFrom);
				generosityHeight = Math.abs(yTarget - yFrom);
				
				
				if (!noEvent)
				{
					// Notify the actors.
					xBox = xCurFrom + current.x;
					yBox = yCurFrom + current.y;				
					cwidth = current.width + generosityWidth;
					cheight = current.height + generosityHeight;
					
					// Listener calls follow hit-list order and skip boxes with no data.
					for (int rs=0; rs < index; rs++)
					{
						if (listener != null && mover.hitList[rs].data != null) {
							listener.runScript(mover.hitList[rs].data, mover.hitList[rs].owner);
						}
					}
					
					// Notify the blocks.
					int width = hw.getHurtBoxCount();
					int height = 1;
					
					// Blocks trigger events on overlap only and never change the target.
					for (int index2 = 0; index2 < width; index2 += height)
					{
						HitBox swap = hw.getHurtBox(index2);
						if (!StringUtil.rangesOverlap(xBox, cwidth, swap.x, swap.width) ||
							!StringUtil.rangesOverlap(yBox, cheight, swap.y, swap.height))
							continue;
						
						if (listener != null && swap.data != null) {
							listener.runScript(swap.data, hw);
						}
						
					}				
				}
				
				if (!noEvent)
				{					
					int width = hw.getElementCount();
					int height = 1;
					
					for (int index2 = 0; index2 < width; index2 += height)
					{
						if ((elem = hw.getElement(index2)) == mover) continue;

						if (!(elem instanceof Actor)) continue;
						
						Actor swap = (Actor)elem;
						Animation anim2 = swap.shape;
						
						if (anim2 == null) continue;

						CollisionFrame cframe2 = anim2.getFrame();
						if (cframe2 == null) continue;
						
						// Actors whose isBlockedBy returns true for the mover get no hurt-box
						// event.
						if (swap.isBlockedBy(mover)) continue;

						int count2 = cframe2.getHurtBoxCount();
						for (int index3 = 0; index3 < count2; index3++)
						{
							HitBox swapbox = cframe2.getHurtBox(index3);
							if (!StringUtil.rangesOverlap(xBox, cwidth, elem.x + swapbox.x, swapbox.width) ||
								!StringUtil.rangesOverlap(yBox, cheight, elem.y + swapbox.y, swapbox.height))
								continue;
							
							if (listener != null && swapbox.data != null) {
								listener.runScript(swapbox.data, elem);
							}
						}
					}				
				}		
				
				// Finish setting up the movement.
				mover.moveHorizontal(xTarget);
				mover.moveVertical(yTarget);
			}
			

			// Clears both lists in full so no stale references carry into the next move.
			for (int i=0; i < mover.hitList.length; i++) {
				mover.hitList[i] = null;
			}
			for (int i=0; i < mover.blockList.length; i++) {
				mover.blockList[i] = null;
			}
			
			return (!(xFrom == mover.x && yFrom == mover.y));
		}
	}

	
	// Returns the first offset along the axis at which a hit box of the mover is clear, or -1.
	private static int probeFreeDistance(CollidingMover mover, HitWorld hw, CollisionFrame baseFrame, int direction, int axis, int range, boolean ignoreWorlds, boolean ignoreActors, int xOrigin, int yOrigin)
	{
		int xTarget = 0;
		int yTarget = 0;
		
		int xCurFrom = 0;
		int yCurFrom = 0;
		int generosityWidth = 0;
		int generosityHeight = 0;		
		int index = 0;
		
		switch (direction)
		{
		case 4: // west
			xTarget = xOrigin - 1;
			xCurFrom = Math.min(xTarget, xOrigin);
			generosityWidth = Math.abs(xTarget - xOrigin);
			break;
		case 8: // east
			xTarget = xOrigin + 1;
			xCurFrom = Math.min(xTarget, xOrigin);
			generosityWidth = Math.abs(xTarget - xOrigin);
			break;
		case 2: // south
			yTarget = yOrigin + 1;
			yCurFrom = Math.min(yTarget, yOrigin);
			generosityHeight = Math.abs(yTarget - yOrigin);
			break;
		case 1: // north
			yTarget = yOrigin - 1;
			yCurFrom = Math.min(yTarget, yOrigin);
			generosityHeight = Math.abs(yTarget - yOrigin);
			break;
		default:
			return -1;
		}
	
		// The axis switch overwrites the direction setup when both use the same axis.
		switch (axis)
		{
			case 4: // west
				xTarget = xOrigin - range;
				xCurFrom = Math.min(xTarget, xOrigin);
				generosityWidth = Math.abs(xTarget - xOrigin);
				break;
			case 8: // east
				xTarget = xOrigin + range;
				xCurFrom = Math.min(xTarget, xOrigin);
				generosityWidth = Math.abs(xTarget - xOrigin);
				break;
			case 2: // south
				yTarget = yOrigin + range;
				yCurFrom = Math.min(yTarget, yOrigin);
				generosityHeight = Math.abs(yTarget - yOrigin);
				break;
			case 1: // north
				yTarget = yOrigin - range;
				yCurFrom = Math.min(yTarget, yOrigin);
				generosityHeight = Math.abs(yTarget - yOrigin);
				break;
			default:
				return -1;
		}		
		
		// Setup the block list.
		Element elem = null;
		int blockElementCount = 0;
		
		int count = baseFrame.getHitBoxCount();					
		for (int boxIndex = 0; boxIndex < count; boxIndex++)
		{
			HitBox current = baseFrame.getHitBox(boxIndex);
			
			int xBox = xCurFrom + current.x;
			int yBox = yCurFrom + current.y;
			int cwidth = current.width + generosityWidth;
			int cheight = current.height + generosityHeight;
			
			if (!ignoreWorlds)
			{				
				int width = hw.getHitBoxCount();
				int height = 1;
				
				for (int index2 = 0; index2 < width; index2 += height)
				{
					HitBox swap = hw.getHitBox(index2);
					if (!StringUtil.rangesOverlap(xBox, cwidth, swap.x, swap.width) ||
						!StringUtil.rangesOverlap(yBox, cheight, swap.y, swap.height))
						continue;
					
					mover.blockList[blockElementCount++] = swap;
					if (blockElementCount == mover.blockList.length)
					{
						HitBox [] blockList2 = new HitBox[mover.blockList.length + 30];
						for (int i=0; i < mover.blockList.length; i++)
							blockList2[i] = mover.blockList[i];
						mover.blockList = blockList2;
					}
				}
			}
			if (!ignoreActors)
			{					
				int width = hw.getElementCount();
				int height = 1;
				
				for (int index2 = 0; index2 < width; index2 += height)
				{
					if ((elem = hw.getElement(index2)) == mover) continue;
					if (!(elem instanceof Actor)) continue;
					Actor swap = (Actor)elem;
	
					Animation anim2 = swap.shape;
					if (anim2 == null) continue;
	
					CollisionFrame cframe2 = anim2.getFrame();
					if (cframe2 == null) continue;
					if (swap.canCollideWith(mover)) continue;
					
					int count2 = cframe2.getHitBoxCount();
					for (int index3 = 0; index3 < count2; index3++)
					{
						HitBox swapbox = cframe2.getHitBox(index3);
						if (!StringUtil.rangesOverlap(xBox, cwidth, elem.x + swapbox.x, swapbox.width) ||
							!StringUtil.rangesOverlap(yBox, cheight, elem.y + swapbox.y, swapbox.height))
							continue;

					
						// Actor boxes are copied into world coordinates, as the probe compares
						// them directly with positions.
						mover.blockList[blockElementCount++] = new HitBox(elem.x + swapbox.x, elem.y + swapbox.y, swapbox.width, swapbox.height, null);
						if (blockElementCount == mover.blockList.length)
						{
							HitBox [] blockList2 = new HitBox[mover.blockList.length + 30];
							for (int i=0; i < mover.blockList.length; i++)
								blockList2[i] = mover.blockList[i];
							mover.blockList = blockList2;
						}						
					}
				}
			}
		}
		
		// Probe the individual blocks using the target direction.
		switch (direction)
		{
		case 1: // north
		case 2: // south
			yCurFrom = yOrigin;
			generosityHeight = 0;
			break;
		case 4: // west
		case 8: // east
			xCurFrom = xOrigin;
			generosityWidth = 0;
			break;
		default:
			break;			
		}
		
		// Perform a range probe using the movement axis:
		count = baseFrame.getHitBoxCount();					
		for (int boxIndex = 0; boxIndex < count; boxIndex++)
		{
			HitBox box = baseFrame.getHitBox(boxIndex);

			// Probe the range.
			for (int curRange = 1; curRange <= range; curRange++)
			{
				// Calculate the new probe point.
				switch (axis)
				{
				case 4: // west
					xTarget = xOrigin - curRange;
					xCurFrom = Math.min(xTarget, xOrigin);
					generosityWidth = Math.abs(xTarget - xOrigin);
					break;
				case 8: // east
					xTarget = xOrigin + curRange;
					xCurFrom = Math.min(xTarget, xOrigin);
					generosityWidth = Math.abs(xTarget - xOrigin);
					break;
				case 2: // south
					yTarget = yOrigin + curRange;
					yCurFrom = Math.min(yTarget, yOrigin);
					generosityHeight = Math.abs(yTarget - yOrigin);
					break;
				case 1: // north
					yTarget = yOrigin - curRange;
					yCurFrom = Math.min(yTarget, yOrigin);
					generosityHeight = Math.abs(yTarget - yOrigin);
					break;
				}		
				
				// Check the new probe point.
				boolean inHit = false;
				
				int xCurTarget = xCurFrom + box.x;
				int yCurTarget = yCurFrom + box.y;
				int cwidth = box.width + generosityWidth;
				int cheight = box.height + generosityHeight;
				
				for (int i=0; i < blockElementCount; i++)
				{
					HitBox swap = mover.blockList[i];
					// A probe counts as blocked if the box at the offset or the swept span from
					// the origin touches any collected block.
					if ((StringUtil.rangesOverlap(xTarget + box.x, box.width, swap.x, swap.width) &&
							StringUtil.rangesOverlap(yTarget + box.y, box.height, swap.y, swap.height)) ||
						(StringUtil.rangesOverlap(xCurTarget, cwidth, swap.x, swap.width) &&
							StringUtil.rangesOverlap(yCurTarget, cheight, swap.y, swap.height)))
					{
						inHit = true;
						break;
					}
				}
				if (inHit == false)
				{
					// Found a free space.
					return curRange;
				}				
			}			
		}		
		
		return -1;
	}
}
