/*
 * Holds one animation frame's collision data: ordered lists of hit boxes and hurt boxes, an
 * origin, a duration, a label and an index into a shared TileLayout array. Boxes are appended and
 * read back by index. equals and sameLayout compare boxes position by position, so the same boxes
 * in another order are unequal. copy duplicates each box while sharing the zones array and the
 * label.
 */
package unnamed;

import java.util.Vector;

public final class CollisionFrame 
{
	public final int zoneIndex;
	public final int originX, originY;
	public long duration;
	public String label;
	
	private Vector hitBoxes;
	private Vector hurtBoxes;
	private TileLayout [] zones;
	
	public CollisionFrame(int zoneIndex, int originX, int originY, long duration, String label, TileLayout [] zones)
	{
		this.zoneIndex = zoneIndex;
		this.originX = originX;
		this.originY = originY;
		this.duration = duration;
		this.label = label;
		this.zones = zones;
		hitBoxes = new Vector();
		hurtBoxes = new Vector();
	}
	public final TileLayout getZone()
	{
		// Throws ArrayIndexOutOfBoundsException when zoneIndex falls outside the shared array.
		return zones[zoneIndex];
	}
	
	public final void addHitBox(HitBox box)
	{
		hitBoxes.addElement(box);
	}
	public final HitBox getHitBox(int index)
	{
		// The index must be below getHitBoxCount, or Vector throws.
		return (HitBox)hitBoxes.elementAt(index);
	}
	public final int getHitBoxCount()
	{
		return hitBoxes.size();
	}
	public final void addHurtBox(HitBox box)
	{
		hurtBoxes.addElement(box);
	}
	public final HitBox getHurtBox(int index)
	{
		return (HitBox)hurtBoxes.elementAt(index);
	}
	public final int getHurtBoxCount()
	{
		return hurtBoxes.size();
	}
	
	public final boolean equals(Object obj)
	{
		if (obj instanceof CollisionFrame)
		{
			CollisionFrame other = (CollisionFrame)obj;
			// label is not compared, and the zones are compared element by element.
			if (this.zoneIndex == other.zoneIndex && 
				this.originX == other.originX &&
				this.originY == other.originY &&
				this.duration == other.duration &&
				this.hitBoxes.size() == other.hitBoxes.size() &&
				this.hurtBoxes.size() == other.hurtBoxes.size() &&
				this.zones.length == other.zones.length)
			{
				int tot = this.hitBoxes.size();
				for (int i=0; i < tot; i++)
					if (!this.hitBoxes.elementAt(i).equals(other.hitBoxes.elementAt(i)))
						return false;
				
				tot = this.hurtBoxes.size();
				for (int i=0; i < tot; i++)
					if (!this.hurtBoxes.elementAt(i).equals(other.hurtBoxes.elementAt(i)))
						return false;
				
				for (int i=0; i < this.zones.length; i++)
					if (!this.zones[i].equals(other.zones[i]))
						return false;
				
				return true;
			}
			else return false;		
		}
		else
		{
			return false;
		}		
	}
	/**
	 * Like equals, but it skips the zones entirely, so frames over different zone sets with the
	 * same boxes match.
	 */
	public final boolean sameLayout(CollisionFrame other)
	{
		if (this.zoneIndex == other.zoneIndex && 
				this.originX == other.originX &&
				this.originY == other.originY &&
				this.duration == other.duration &&
				this.hitBoxes.size() == other.hitBoxes.size() &&
				this.hurtBoxes.size() == other.hurtBoxes.size())
		{
			int tot = this.hitBoxes.size();
			for (int i=0; i < tot; i++)
			{
				if (!this.hitBoxes.elementAt(i).equals(other.hitBoxes.elementAt(i)))
					return false;
			}
			tot = this.hurtBoxes.size();
			for (int i=0; i < tot; i++)
				if (!this.hurtBoxes.elementAt(i).equals(other.hurtBoxes.elementAt(i)))
					return false;
			
			return true;
		}
		else return false;
	}
	public final CollisionFrame copy()
	{
		// Boxes go through HitBox.copy, but the zones array passed on is the same object.
		CollisionFrame frame = new CollisionFrame(this.zoneIndex, this.originX, this.originY, this.duration, this.label, this.zones);

		int tot = this.hitBoxes.size();
		HitBox current;
		for (int i=0; i < tot; i++)
		{
			current = (HitBox)this.hitBoxes.elementAt(i);
			frame.addHitBox(current.copy());
		}

		tot = this.hurtBoxes.size();
		for (int i=0; i <  tot; i++)
		{
			current = (HitBox)this.hurtBoxes.elementAt(i);
			frame.addHurtBox(current.copy());
		}
		return frame;
	}
}
