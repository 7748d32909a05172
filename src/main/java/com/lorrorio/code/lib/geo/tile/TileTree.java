package com.lorrorio.code.lib.geo.tile;

import com.lorrorio.code.lib.geo.hash.BoundingBox;

import java.util.HashSet;

import net.gartevan.lib.geo.tile.Tile;

/**
 * Quadtree de tiles: une feuille est découpée en quatre quand son poids dépasse tileWeight, jusqu'à maxZoom.
 */
public class TileTree<T extends TileItem> extends Tile
{
	protected HashSet<T> items;
	protected TileTree<T> nw,ne,sw,se;
	public int weight=0;

	public TileTree(int x, int y, byte zoom)
	{
		super(x, y, zoom);
	}
	
	protected boolean needSplitLeaf(int tileWeight)
	{
		// A tileWeight of zero or less disables splitting.
		return tileWeight > 0 && weight>tileWeight;
	}
	
	protected void makeChildLeaf()
	{
		// The four children sit at zoom+1, starting at (2x, 2y), and together cover this tile.
		nw = new TileTree<T>(x << 1,y << 1,(byte)(zoom+1));
		ne = nw.move(1, 0);
		se = nw.move(1, 1);
		sw = nw.move(0, 1);
	}
	
	protected void splitLeaf(int tileWeight,byte maxZoom)
	{
		makeChildLeaf();

		// An item crossing child borders is stored in every child it touches. A child may split
		// again at once if the items crowd into it, down to maxZoom.
		for (T item : items)
		{
			nw.add(item, tileWeight, maxZoom);			
			ne.add(item, tileWeight, maxZoom);
			se.add(item, tileWeight, maxZoom);
			sw.add(item, tileWeight, maxZoom);			
		}
		
		// From here on, items live only in the children.
		items = null;
	}
	
	/**
	 * la tile devrait assez grande pour la zone à couvrir
	 * maxZoom = zoom max de toutes les tiles du tree
	 * 
	 * NB: peut être appelé sur une tile à zoom arbitraire sans crainte car il se limitera au maxZoom à cet instant
	 * 
	 * @param addItem
	 * @param tileWeight
	 * @param maxZoom
	 */
	public boolean add(T addItem,int tileWeight,byte maxZoom)
	{
		if (addItem==null)
			return false;
			
		if (!addItem.intersects(this))
		{
			return false;
		}
		
		//si on est plus trop gros, on ne va pas plus loin
		if (zoom>=maxZoom)
		{
			// Stored without splitting, so depth never passes maxZoom, and such a leaf may hold
			// any weight.
			return add(addItem);
		}
		
		if (this.isLeaf())
		{
			if (add(addItem))
			{
				if (needSplitLeaf(tileWeight))
					splitLeaf(tileWeight,maxZoom);
				return true;
			}
			else return false;
		}
		else
		{
			boolean added=false;
			
			// All four children are tried because an item can span several of them.
			added |= nw.add(addItem,tileWeight,maxZoom);
			added |= ne.add(addItem,tileWeight,maxZoom);
			added |= sw.add(addItem,tileWeight,maxZoom);
			added |= se.add(addItem,tileWeight,maxZoom);
			
			return added;
		}
	}
	
	public boolean remove(T removeItem)
	{
		// An item must intersect the same tiles as when it was added. Changing its bounds while it
		// is in the tree leaves copies that remove cannot reach.
		if (!removeItem.intersects(this))
		{
			return false;
		}
		
		if (this.isLeaf())
		{
			if (items != null && items.remove(removeItem))
			{
				weight-=removeItem.getWeight();
				return true;
			}
			else
				return false;
		}
		else
		{
			boolean removed = false;
			
			// Removing never merges children back, even when a subtree empties.
			removed |= nw.remove(removeItem);
			removed |= ne.remove(removeItem);
			removed |= sw.remove(removeItem);
			removed |= se.remove(removeItem);
			
			return removed;
		}
	}
	
	@Override
	public TileTree<T> move(int dx,int dy)
	{
		int max = 1 << zoom;
		return new TileTree<T>(safeX(x+dx,max), safeY(y+dy,max), zoom);
	}

	public boolean isLeaf()
	{
		return nw==null;
	}	
	
	protected boolean add(T addItem)
	{
		if (items==null)
			items = new HashSet<T>();
		
		if (items.add(addItem))
		{
			weight+=addItem.getWeight();
			return true;
		}
		
		return false;
	}
	

	/**
	 * Fonction très rapide avec Impl29
	 * 
	 * @param searchTile
	 * @param found
	 */
	public void get(TileItem.Impl29 searchTile, HashSet<T> found)
	{
		if (!searchTile.intersects(this))
		{
			return;
		}
		
		// Every item under a tile lying inside the search area intersects that area, so the
		// subtree is taken without per-item tests.
		if (searchTile.contains(this))
		{			
			getAll(found);
			return;
		}
		
		if (!isLeaf())
		{
			this.nw.get(searchTile, found);
			this.ne.get(searchTile, found);		
			this.se.get(searchTile, found);
			this.sw.get(searchTile, found);
		}
		else
		{
			if (items != null)
			{
		    	// A leaf may reach outside the search area, so each item is tested. Because found
		    	// is a set, items held in several leaves appear once.
		    	for (T item : items)
				{
					if (item.intersects(searchTile))
						found.add(item);
				}			
			}
		}
	}

	public void getAll(HashSet<T> found)
	{
		if (!isLeaf())
		{
			nw.getAll(found);
			ne.getAll(found);
			se.getAll(found);
			sw.getAll(found);
		}
		else
		{
			if (items != null)
				found.addAll(items);
		}		
	}

	public HashSet<T> getItems()
	{
		return items;
	}

	public TileTree<T> getNorthEast()
	{
		return ne;
	}
	public TileTree<T> getNorthWest()
	{
		return nw;
	}
	public TileTree<T> getSouthEast()
	{
		return se;
	}
	public TileTree<T> getSouthWest()
	{
		return sw;
	}

	@Override
	public String toString()
	{
		return "["+super.toString()+" leaf="+this.isLeaf()+" nItems="+(items==null?0:items.size())+"]";
	}
	
	/**
	 * Retourne une tile qui contient à coup sûr le bounding box passé en paramètre:
	 * on remonte de zoom tant que les bords du bounding box tombent dans des tiles différentes
	 * 
	 * @param bounds
	 * @param zoom
	 * @param itemClass
	 * @return
	 */
	public static <V extends TileItem> TileTree<V> includingBounds(BoundingBox bounds,byte zoom,Class<V> itemClass)
	{
		int xmin = lonToTile(bounds.getMinLon(), zoom);
		int xmax = lonToTile(bounds.getMaxLon(), zoom);
		int ymax = latToTile(bounds.getMaxLat(), zoom);
		int ymin = latToTile(bounds.getMinLat(), zoom);
		
		byte downZoom=0;
		// Each shift moves both corners up one zoom level until they share a tile. At zoom 10,
		// xmin = 511 and xmax = 512 meet only at zoom 0, the whole world.
		while (xmin!=xmax || ymax!=ymin)
		{
			downZoom++;
			xmin>>>=1;
			xmax>>>=1;
			ymax>>>=1;
			ymin>>>=1;
		}
		
		return new TileTree<V>(xmin, ymax, (byte) (zoom-downZoom));
	}
}
