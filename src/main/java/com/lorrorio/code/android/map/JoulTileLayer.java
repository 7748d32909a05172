/*
 * Supplies map tiles by URL and manages this layer's single TileOverlay on the activity's
 * GoogleMap. The constructor stores the options and tries to add the overlay; update merges new
 * options, clears the tile cache or removes the overlay, and adds it again when the options are
 * ready and no overlay exists.
 */
package com.lorrorio.code.android.map;

import com.lorrorio.code.android.map.bridge.TileLayerOpts;
import com.lorrorio.code.lib.base.NullException;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

public class JoulTileLayer extends UrlTileProvider {


	private static final Logger log = Logger.getLogger(JoulTileLayer.class.getName());

	
	protected JoulMapActivity ui;
	protected TileLayerOpts opts;
	protected TileOverlayOptions mOpts;
	protected TileOverlay added;
	
	public JoulTileLayer(TileLayerOpts opts, JoulMapActivity ui) {
		super(opts.getWidth(), opts.getHeight());
		this.ui = ui;
		this.update(opts);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.google.android.gms.maps.model.UrlTileProvider#getTileUrl(int, int, int)
	 */
	@Override
	public URL getTileUrl(int x, int y, int z) {
		// Returns null, meaning no tile, outside the zoom range or for a malformed URL. For x=3,
		// y=5, z=4 the URL is opts.url followed by "x=3&y=5&z=4".
		if (!opts.validZoom(z)) {
			return null;
		}
		
		try {
			log.fine("TILE "+opts.url+"x="+x+"&y="+y+"&z="+z);
			return new URL(opts.url + "x="+x+"&y="+y+"&z="+z);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	protected void remove(){
		if(added != null){
			added.remove();
			added = null;
		}
	}

	public void update(TileLayerOpts newOpts){
		// First call only stores the options; later calls merge them, and a reported change clears
		// the cached tiles, or removes the overlay when the options are no longer ready.
		if(opts == null){
			opts = newOpts;
		}else{
			if (opts.update(newOpts)){
				if (added != null) {
					if (opts.ready()){
						added.clearTileCache();
					}else{
						remove();
					}
					opts.clear = false;
				}
			}	
		}
		if(opts.ready() && added == null){
			try {
				if (mOpts == null) {
					mOpts = new TileOverlayOptions().tileProvider(this);
				}
				log.fine("TILE LAYER ADD "+opts.id);
				added = ui.map().addTileOverlay(mOpts);
			} catch (NullException e) {
				log.severe("[MAP] Cannot add tile layer "+opts.id);
			}
		}
	}
}
