/*
 * Moves an actor one step north, south, west or east, stopping it against the world's hit boxes
 * and other actors' hit boxes, and runs scripts for what it touches. moveWithCollision passes
 * straight to resolveMove. resolveMove sweeps each of the frame's hit boxes from the start to the
 * target and pulls the target back to one pixel short of the nearest obstacle. When the mover
 * cannot move at all, it may slide sideways using probeFreeDistance, and then it runs scripts
 * through the mover's listener and moves. The hitList and blockList arrays are scratch buffers
 * shared by both methods during one move, and their entries are set to null before resolveMove
 * returns on the collision path.
 */
package unnamed;

public class CollidingMover extends Actor
{
	/**
	 * Scratch list of boxes hit during one move. It grows by 50 slots when full, and only its
	 * first index entries are current.
	 */
	private HitBox [] hitList = new HitBox [20];
	/**
	 * Scratch list of obstacles gathered by probeFreeDistance. It grows by 30 slots when full.
	 */
	private HitBox [] blockList = new HitBox [20];
	
	public CollidingMover(Animation shape, int xSpawn, int ySpawn)
	{
		super(shape, xSpawn, ySpawn);
	}

	/**
	 * Returns true when the mover ends up somewhere else. On the no-collision path it returns true
	 * for any valid direction, even at speed 0. proximity limits how far a sideways slide may
	 * search, and adjustSpeed caps how far one slide goes.
	 */
	public boolean moveWithCollision(HitWorld hw, int direction, int speed, int proximity, int adjustSpeed, boolean ignoreWorlds, boolean ignoreActors, boolean noEvent) {
		return resolveMove(this, hw, direction, speed, proximity, adjustSpeed, ignoreWorlds, ignoreActors, noEvent);
	}
	
	// Directions: 1 = north, 2 = south, 4 = west, 8 = east.
	private static boolean resolveMove(CollidingMover mover, HitWorld hw, int direction, int speed, int proximity, int adjustSpeed, boolean ignoreWorlds, boolean ignoreActors, boolean noEvent)
	{
		// A mover with no animation never moves and reports false.
		Animation anim = mover.shape;
		if (anim == null)
			return false;
		
		CollisionFrame frame = anim.getFrame();
		
		// Setup the movement.
		int xFrom = mover.x;
		int yFrom = mover.y;
		int xTarget = xFrom;
		int yTarget = yFrom;
		
		// Only one axis changes, and any other direction code aborts without moving.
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
		if (hw == null || frame == null || frame.getHitBoxCount() == 0 || (ignoreWorlds && ignoreActors && noEvent))
		{
			// With no world, no hit boxes, or nothing to block or notify, the mover jumps straight
			// to the target.
			mover.moveHorizontal(xTarget);
			mover.moveVertical(yTarget);
			return true;
		}
		else
		{
			// Collision is required.
			ScriptHandler listener = mover.listener;
			// index counts the current entries in hitList. It spans all of the mover's hit boxes
			// and is reset to 0 only when a nearer obstacle clamps the target.
			int index = 0;
			
			// Setup the generosity shape.
			int xCurFrom = Math.min(xTarget, xFrom);
			int yCurFrom = Math.min(yTarget, yFrom);
			
			// The generosity shape stretches each hit box over the whole path. It starts at the
			// smaller of start and target and widens by the distance moved, so moving 5 west from
			// x=100 starts at 95 with 5 extra width.
			int generosityWidth = Math.abs(xTarget - xFrom);
			int generosityHeight = Math.abs(yTarget - yFrom);
			
			int count = frame.getHitBoxCount();					
			for (int boxIndex = 0; boxIndex < count; boxIndex++)
			{
				Element elem;
				
				HitBox current = frame.getHitBox(boxIndex);
				
				// This swept box is not rebuilt while obstacles below shrink the target, so every
				// obstacle on the original path is tested.
				int xBox = xCurFrom + current.x;
				int yBox = yCurFrom + current.y;
				int cwidth = current.width + generosityWidth;
				int cheight = current.height + generosityHeight;
				
				if (!ignoreWorlds)
				{				
					int worldBoxCount = hw.getHitBoxCount();
					
					for (int worldBoxIndex = 0; worldBoxIndex < worldBoxCount; worldBoxIndex++)
					{
						HitBox worldBox = hw.getHitBox(worldBoxIndex);
						if (!StringUtil.rangesOverlap(xBox, cwidth, worldBox.x, worldBox.width) ||
							!StringUtil.rangesOverlap(yBox, cheight, worldBox.y, worldBox.height))
							continue;
						
						// The owner is later passed to the hit script as its context.
						worldBox.owner = hw;
						switch (direction)	
						{
						case 4: // west
						{
							// Puts the mover's box one pixel right of the obstacle: for an
							// obstacle at x=85 with width 12 and a box offset of 2, newX =
							// 85+12+1-2 = 96. It is kept only if it lies further right than the
							// current target, so the nearest obstacle wins.
							int newX = (worldBox.x + worldBox.width + 1) - current.x;
							if (newX > xTarget) {
								xTarget = newX;
								// A nearer obstacle restarts the list, dropping entries recorded
								// before it. Obstacles found later are still appended even if they
								// clamp less.
								index = 0;								
							}							
							break;
						}
						case 8: // east
						{
							// Mirror of west: one pixel left of the obstacle's left edge, kept
							// only if smaller than the current target.
							int newX = (worldBox.x - 1 - current.width) - current.x;
							if (newX < xTarget) {
								xTarget = newX;
								index = 0;								
							}							
							break;
						}
						case 2: // south
						{
							int newY = (worldBox.y - 1 - current.height) - current.y;
							if (newY < yTarget) {
								yTarget = newY;
								index = 0;								
							}				
							break;
						}
						case 1: // north
						{
							int newY = (worldBox.y + worldBox.height + 1) - current.y;
							if (newY > yTarget) {
								yTarget = newY;
								index = 0;								
							}							
							break;
						}
						}					
					
						
						// When the array fills, it is copied into one 50 slots larger, so index
						// never runs past the end.
						mover.hitList[index++] = worldBox;
						if (index == mover.hitList.length)
						{
							HitBox [] grownList = new HitBox[mover.hitList.length + 50];
							for (int i=0; i < mover.hitList.length; i++) {
								grownList[i] = mover.hitList[i];
							}
							mover.hitList = grownList;
						}
					}
				}
				if (!ignoreActors)
				{					
					int elementCount = hw.getElementCount();
					
					for (int elementIndex = 0; elementIndex < elementCount; elementIndex++)
					{
						if ((elem = hw.getElement(elementIndex)) == mover) continue;
						if (!(elem instanceof Actor)) continue;
						Actor other = (Actor)elem;

						Animation otherShape = other.shape;
						if (otherShape == null) continue;

						CollisionFrame otherFrame = otherShape.getFrame();
						if (otherFrame == null) continue;
						// An actor whose canCollideWith returns true for this mover is passed
						// through and does not block.
						if (other.canCollideWith(mover)) continue;
						
						int otherBoxCount = otherFrame.getHitBoxCount();
						int newX = xTarget;
						int newY = yTarget;
						for (int otherBoxIndex = 0; otherBoxIndex < otherBoxCount; otherBoxIndex++)
						{
							HitBox otherBox = otherFrame.getHitBox(otherBoxIndex);
							if (!StringUtil.rangesOverlap(xBox, cwidth, elem.x + otherBox.x, otherBox.width) ||
								!StringUtil.rangesOverlap(yBox, cheight, elem.y + otherBox.y, otherBox.height))
								continue;

							
							// The owner is the actor, so its hit script runs with that actor as
							// context.
							otherBox.owner = elem;
							switch (direction)
							{
							case 4: // west
							{
								// Same clamps as for world boxes, after moving the actor's box
								// into world coordinates by adding the actor's position.
								newX = (elem.x + otherBox.x + otherBox.width + 1) - current.x;	
								if (newX > xTarget) {
									xTarget = newX;
									index = 0;							
								}
								
								break;
							}
							case 8: // east
							{
								newX = (elem.x + otherBox.x - 1 - current.width) - current.x;
								if (newX < xTarget) {
									xTarget = newX;
									index = 0;							
								}
								
								break;
							}
							case 2: // south
							{
								newY = (elem.y + otherBox.y - 1 - current.height) - current.y;
								if (newY < yTarget) {
									yTarget = newY;
									index = 0;							
								}
								
								break;
							}
							case 1: // north
							{
	
								newY = (elem.y + otherBox.y + otherBox.height + 1) - current.y;
								if (newY > yTarget) {
									yTarget = newY;
									index = 0;							
								}
								
								break;
							}
							}									
						
							// Only boxes of actors that are not hit by the mover get an event.
							if (other.isHitBy(mover))
								continue;
							mover.hitList[index++] = otherBox;
							if (index == mover.hitList.length)
							{
								HitBox [] grownList = new HitBox[mover.hitList.length + 50];
								for (int i=0; i < mover.hitList.length; i++)
									grownList[i] = mover.hitList[i];
								mover.hitList = grownList;
							}						
						}
					}
				}
				
				// This runs inside the per-box loop, so it is checked after each of the mover's
				// hit boxes. A proximity of 0 disables sliding.
				if ((xFrom == xTarget && yFrom == yTarget) && proximity > 0 && (!ignoreWorlds || !ignoreActors))
				{
					// Blocked in place: try sliding along the other axis to get around the obstacle.
					switch (direction)
					{
					case 1: // north
					case 2: // south
						{
							// Perform a West/East search.
							int adjDistLeft = probeFreeDistance(mover, hw, frame, direction, 4, proximity, ignoreWorlds, ignoreActors, xFrom, yFrom);
							int adjDistRight = probeFreeDistance(mover, hw, frame, direction, 8, proximity, ignoreWorlds, ignoreActors, xFrom, yFrom);
							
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
							int adjDistTop = probeFreeDistance(mover, hw, frame, direction, 1, proximity, ignoreWorlds, ignoreActors, xFrom, yFrom);
							int adjDistBottom = probeFreeDistance(mover, hw, frame, direction, 2, proximity, ignoreWorlds, ignoreActors, xFrom, yFrom);
							
							// Ties go south, because north needs a strictly smaller distance. For
							// example, top 3 and bottom 3 with adjustSpeed 2 move yTarget by +2,
							// so a long slide takes several calls.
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
				
				
				// Events use the swept box for the final target, so hurt boxes are tested against
				// the path actually taken.
				if (!noEvent)
				{
					// Notify the actors.
					xBox = xCurFrom + current.x;
					yBox = yCurFrom + current.y;				
					cwidth = current.width + generosityWidth;
					cheight = current.height + generosityHeight;
					
					// A hit script runs only when there is a listener and the box has non-null
					// data.
					for (int i=0; i < index; i++)
					{
						if (listener != null && mover.hitList[i].data != null) {
							listener.runScript(mover.hitList[i].data, mover.hitList[i].owner);
						}
					}
					
					// Notify the blocks.
					int worldBoxCount = hw.getHurtBoxCount();
					
					for (int worldBoxIndex = 0; worldBoxIndex < worldBoxCount; worldBoxIndex++)
					{
						// World hurt boxes are checked even when ignoreWorlds is set, because the
						// ignore flags only affect blocking.
						HitBox worldBox = hw.getHurtBox(worldBoxIndex);
						if (!StringUtil.rangesOverlap(xBox, cwidth, worldBox.x, worldBox.width) ||
							!StringUtil.rangesOverlap(yBox, cheight, worldBox.y, worldBox.height))
							continue;
						
						if (listener != null && worldBox.data != null) {
							listener.runScript(worldBox.data, hw);
						}
						
					}				
				}
				
				if (!noEvent)
				{					
					int elementCount = hw.getElementCount();
					
					for (int elementIndex = 0; elementIndex < elementCount; elementIndex++)
					{
						if ((elem = hw.getElement(elementIndex)) == mover) continue;

						if (!(elem instanceof Actor)) continue;
						
						Actor other = (Actor)elem;
						Animation otherShape = other.shape;
						
						if (otherShape == null) continue;

						CollisionFrame otherFrame = otherShape.getFrame();
						if (otherFrame == null) continue;
						
						// Actors whose isBlockedBy returns true for this mover get no hurt-box
						// script.
						if (other.isBlockedBy(mover)) continue;

						int otherBoxCount = otherFrame.getHurtBoxCount();
						for (int otherBoxIndex = 0; otherBoxIndex < otherBoxCount; otherBoxIndex++)
						{
							HitBox otherBox = otherFrame.getHurtBox(otherBoxIndex);
							if (!StringUtil.rangesOverlap(xBox, cwidth, elem.x + otherBox.x, otherBox.width) ||
								!StringUtil.rangesOverlap(yBox, cheight, elem.y + otherBox.y, otherBox.height))
								continue;
							
							if (listener != null && otherBox.data != null) {
								listener.runScript(otherBox.data, elem);
							}
						}
					}				
				}		
				
				// Finish setting up the movement.
				mover.moveHorizontal(xTarget);
				mover.moveVertical(yTarget);
			}
			

			// Clearing drops the references held by both scratch lists, while their grown lengths
			// are kept for later calls.
			for (int i=0; i < mover.hitList.length; i++) {
				mover.hitList[i] = null;
			}
			for (int i=0; i < mover.blockList.length; i++) {
				mover.blockList[i] = null;
			}
			
			// A move clamped back to the start with no slide returns false.
			return (!(xFrom == mover.x && yFrom == mover.y));
		}
	}

	
	// Returns the first offset along the axis at which a hit box of the mover is clear, or -1.
	private static int probeFreeDistance(CollidingMover mover, HitWorld hw, CollisionFrame baseFrame, int direction, int axis, int range, boolean ignoreWorlds, boolean ignoreActors, int xOrigin, int yOrigin)
	{
		// Each target stays 0 unless direction or axis sets it, so direction and axis must lie on
		// different axes.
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
	
		// Together with the step above, this gives an area one pixel into the blocked direction
		// and range pixels sideways. For example, blocked north at (50,40) with axis east and
		// range 8 starts at x=50 with 8 extra width and at y=39 with 1 extra height.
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
		
		// Every obstacle in that area is gathered once, so each probe step below scans only
		// blockList.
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
				int worldBoxCount = hw.getHitBoxCount();
				
				for (int worldBoxIndex = 0; worldBoxIndex < worldBoxCount; worldBoxIndex++)
				{
					HitBox worldBox = hw.getHitBox(worldBoxIndex);
					if (!StringUtil.rangesOverlap(xBox, cwidth, worldBox.x, worldBox.width) ||
						!StringUtil.rangesOverlap(yBox, cheight, worldBox.y, worldBox.height))
						continue;
					
					// World boxes are stored as they are, since their coordinates are already
					// absolute.
					mover.blockList[blockElementCount++] = worldBox;
					if (blockElementCount == mover.blockList.length)
					{
						HitBox [] grownList = new HitBox[mover.blockList.length + 30];
						for (int i=0; i < mover.blockList.length; i++)
							grownList[i] = mover.blockList[i];
						mover.blockList = grownList;
					}
				}
			}
			if (!ignoreActors)
			{					
				int elementCount = hw.getElementCount();
				
				for (int elementIndex = 0; elementIndex < elementCount; elementIndex++)
				{
					if ((elem = hw.getElement(elementIndex)) == mover) continue;
					if (!(elem instanceof Actor)) continue;
					Actor other = (Actor)elem;
	
					Animation otherShape = other.shape;
					if (otherShape == null) continue;
	
					CollisionFrame otherFrame = otherShape.getFrame();
					if (otherFrame == null) continue;
					if (other.canCollideWith(mover)) continue;
					
					int otherBoxCount = otherFrame.getHitBoxCount();
					for (int otherBoxIndex = 0; otherBoxIndex < otherBoxCount; otherBoxIndex++)
					{
						HitBox otherBox = otherFrame.getHitBox(otherBoxIndex);
						if (!StringUtil.rangesOverlap(xBox, cwidth, elem.x + otherBox.x, otherBox.width) ||
							!StringUtil.rangesOverlap(yBox, cheight, elem.y + otherBox.y, otherBox.height))
							continue;

					
						// Actor boxes are stored as new boxes with the actor's position added and
						// no data, matching the absolute world boxes.
						mover.blockList[blockElementCount++] = new HitBox(elem.x + otherBox.x, elem.y + otherBox.y, otherBox.width, otherBox.height, null);
						if (blockElementCount == mover.blockList.length)
						{
							HitBox [] grownList = new HitBox[mover.blockList.length + 30];
							for (int i=0; i < mover.blockList.length; i++)
								grownList[i] = mover.blockList[i];
							mover.blockList = grownList;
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
			// The one-pixel step is removed from the swept strip, so the strip covers only the
			// sideways slide at the starting row or column.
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
		// Hit boxes are probed in order, and the first one that finds room decides the result.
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
				
				// A step is clear only if two tests pass: the box at the probe offset plus the
				// one-pixel step, and the strip swept from the origin to that offset.
				int xCurTarget = xCurFrom + box.x;
				int yCurTarget = yCurFrom + box.y;
				int cwidth = box.width + generosityWidth;
				int cheight = box.height + generosityHeight;
				
				for (int i=0; i < blockElementCount; i++)
				{
					HitBox block = mover.blockList[i];
					if ((StringUtil.rangesOverlap(xTarget + box.x, box.width, block.x, block.width) &&
							StringUtil.rangesOverlap(yTarget + box.y, box.height, block.y, block.height)) ||
						(StringUtil.rangesOverlap(xCurTarget, cwidth, block.x, block.width) &&
							StringUtil.rangesOverlap(yCurTarget, cheight, block.y, block.height)))
					{
						inHit = true;
						break;
					}
				}
				// For example, range 8 with blocks only at offsets 1 and 2 returns 3.
				if (inHit == false)
				{
					// Found a free space.
					return curRange;
				}				
			}			
		}		
		
		// No offset within range was clear for any hit box.
		return -1;
	}
}
