/*
 * Keeps items in four lists indexed by item.category and merges items that share a name by adding
 * their levels. getCount and removeItem treat that level as the stack size. Items of category 1
 * are also filed in one of four slot lists chosen by item.slot: 1 weapons, 2 armors, 3 shoes, 4
 * helmets. addItem and removeItem update both views, while clear empties only the category lists.
 */
package unnamed;

import java.util.Vector;

public final class Inventory
{
    public final void addItem(Item item)
    {
        // item.category must be 0 to 3 to index itemsByType.
        Vector items = this.itemsByType[item.category];
        DebugLog.logTagged(75, new StringBuffer(" add(Item)  type=").append(item.category).append("  item.name=").append(item.name).append("    item=").append(item).toString());
        for(int i = 0; i < items.size(); i++)
        {
            Item itm = (Item)items.elementAt(i);
            // Names decide identity: adding an item of level 2 to a stored item of the same name
            // with level 3 leaves one entry with level 5. The incoming object, not the stored one,
            // is what addToCategory puts into a slot list.
            if(itm.name.equals(item.name))
            {
                itm.level += item.level;
                addToCategory(item, item.category);
                return;
            }
        }
        addToCategory(item, item.category);
        items.addElement(item);
    }
    private void addToCategory(Item item, int type)
    {
        // Only category 1 reaches the slot lists; other categories, and slots outside 1 to 4, are
        // added to no slot list.
        if(type == 1)
        {
            DebugLog.logTagged(23, new StringBuffer("add(Item item)").append(item.name).toString());
            switch(item.slot)
            {
            case 1 : // '\001'
                this.weapons.addElement(item);
                return;
            case 2 : // '\002'
                this.armors.addElement(item);
                return;
            case 3 : // '\003'
                this.shoes.addElement(item);
                return;
            case 4 : // '\004'
                this.helmets.addElement(item);
                return;
            }
        }
    }
    public final void addItems(Vector items)
    {
        int size = items.size();
        for(int i = 0; i < size; i++)
        {
            Item item = (Item)items.elementAt(i);
            // Each item goes through addItem, so duplicates within the vector merge the same way
            // as separate calls.
            DebugLog.logTagged(63, new StringBuffer("addItems--->>").append(item.name).append("  ").append(item.level).toString());
            addItem(item);
        }
        DebugLog.logTagged(63, "addItems--->>end");
    }

    public final void removeItem(Item item, int c)
    {
        Vector items = this.itemsByType[item.category];
        // The item is removed from its slot list through Vector.removeElement, which matches by
        // equals, whatever its category.
        switch(item.slot)
        {
        case 1 : // '\001'
            this.weapons.removeElement(item);
            break;
        case 2 : // '\002'
            this.armors.removeElement(item);
            break;
        case 3 : // '\003'
            this.shoes.removeElement(item);
            break;
        case 4 : // '\004'
            this.helmets.removeElement(item);
            break;
        }
        for(int i = 0; i < items.size(); i++)
        {
            Item it = (Item)items.elementAt(i);
            if(it.name.equals(item.name))
            {
                // c is the amount to take away: level 5 with c 2 leaves 3, while level 2 with c 2
                // or more removes the entry.
                if(it.level > c)
                {
                    it.level -= c;
                    return;
                }
                items.removeElementAt(i);
                return;
            }
        }
    }

    public final Item findItem(String name)
    {
        // Categories are scanned in index order and the first name match wins, so a name present
        // in two categories returns the item from the lower index.
        for(int i = 0; i < this.itemsByType.length; i++)
        {
            Vector v = this.itemsByType[i];
            for(int j = 0; j < v.size(); j++)
            {
                Item item = (Item)v.elementAt(j);
                if(item.name.equals(name))
                {
                    return item;
                }
            }
        }
        return null;
    }

    public final Vector getItems(int type)
    {
        // Returns the live list, so any change the caller makes alters the inventory.
        return this.itemsByType[type];
    }

    public final int getCount(Item item)
    {
        // Returns the stored level of the entry with the same name, not item.level; returns 0 when
        // nothing matches.
        Vector items = this.itemsByType[item.category];
        for(int i = 0; i < items.size(); i++)
        {
            Item itm = (Item)items.elementAt(i);
            if(itm.name.equals(item.name))
            {
                return itm.level;
            }
        }
        return 0;
    }

    /**
     * Picks uniformly among category 3 items whose effectType equals fx. It counts the matches
     * first, then returns the r-th. This assumes StringUtil.randomRange(1, n) yields a value in 1..n.
     */
    public final Item pickRandomItem(int fx)
    {
        Vector items = this.itemsByType[3];
        int n = 0;
        for(int i = 0; i < items.size(); i++)
        {
            Item item = (Item)items.elementAt(i);
            if(item.effectType == fx)
            {
                n++;
            }
        }
        if(n > 0)
        {
            int r = StringUtil.randomRange(1, n);
            int j = 0;
            for(int i = 0; i < items.size(); i++)
            {
                Item item = (Item)items.elementAt(i);
                if(item.effectType == fx)
                {
                    j++;
                    if(j == r)
                    {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public final void clear()
    {
        // The weapons, armors, shoes and helmets lists are not emptied here.
        for(int i = 0; i < this.itemsByType.length; i++)
        {
            this.itemsByType[i].removeAllElements();
        }
    }

    /**
     * There are four categories; the array length bounds the category values that addItem and the
     * lookups accept.
     */
    private Vector[] itemsByType = {new Vector(), new Vector(), new Vector(), new Vector()};
    public Vector weapons = new Vector();
    public Vector armors = new Vector();
    public Vector shoes = new Vector();
    public Vector helmets = new Vector();

}
