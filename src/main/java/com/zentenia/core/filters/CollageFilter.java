/*
 * Holds the settings of a collage and writes them out as JSON. The settings are a ratio and a
 * layout id, the export size, border, background and rounding options, and an ordered list of
 * tiles. Each tile has a rectangle, an image transform, tone adjustments and a picture path.
 * Callers build the tile list with addTile and reset it with clearTiles, while onSetParams copies
 * only ratio and layoutId from the inherited params map. convertToJSON then flattens everything
 * into one object holding a type and a params array of name/value pairs.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class CollageFilter extends Filter {    
	private static final long serialVersionUID = 1L;

	
	
	
	/**
	 * ratio and layoutId are the only fields that onSetParams reads from params; the other
	 * settings change only through direct assignment to these public fields.
	 */
	public int	ratio=1;
	public int	layoutId=1;
	public int	exportWidth=800;
	public int	exportHeight=800;
	
	
	public boolean	backgroundTransparency=false;
	public boolean	roundedOutside=false;
	public boolean	roundedInside=false;
	public int		rounding=5;

	public int		borderWidth=17;
	public int		borderColorR=0;
	public int		borderColorG=255;
	public int		borderColorB=0;

	public int		backgroundColorR=255;
	public int		backgroundColorG=0;
	public int		backgroundColorB=0;
	
	
	
	/**
	 * List order matters: a tile's position becomes its index suffix in convertToJSON, so the
	 * third tile added is written as tileLeft2, tileTop2 and so on.
	 */
	public List<TileInfo> tiles=new ArrayList<CollageFilter.TileInfo>();
	
	/**
	 * An inner, non-static class, so each instance belongs to an enclosing CollageFilter; addTile
	 * is the place in this class that creates them.
	 */
	public class TileInfo {
		public float	left;
		public float	top;
		public float	right;
		public float	bottom;
		
		public float	zoom;
		public float	offsetX;
		public float	offsetY;
		public int		angle;
		public boolean	mirrorH;
		public boolean	mirrorV;
		
		public int		contrast;
		public int		lightness;
		public int		saturation;
		
		
		
		public String picturePath;
	}
	
	
	
	
	

	
	
	
	public CollageFilter() {
		super();
		
		// This name becomes the "type" value written by convertToJSON.
		filterName = "collage";
	}



	@Override
	protected void onSetParams() {
		// Keys other than ratio and layoutId are ignored. Integer.parseInt throws
		// NumberFormatException on a non-integer value, and any key handled earlier in the
		// iteration stays applied.
		Iterator<Entry<String, String>> i = params.entrySet().iterator();
		
		Entry<String, String> setting;
		String settingName;
		String settingValue;
		
		while(i.hasNext()) {
			setting = i.next();
			
			settingName = setting.getKey();
			settingValue = setting.getValue();
			
			if (settingName.equals("ratio")) {
				ratio = Integer.parseInt(settingValue);
			}
			else
				if (settingName.equals("layoutId")) {
					layoutId = Integer.parseInt(settingValue);
				}
		}
	}
	

	/**
	 * Always appends a new tile and never replaces one, so adding the same values twice yields two
	 * tiles. No value is checked, and picturePath is stored as given.
	 */
	public void addTile(
							float left,
							float top,
							float right,
							float bottom,
							
							float zoom,
							float offsetX,
							float offsetY,
							int angle,
							boolean mirrorH,
							boolean mirrorV,
							int contrast, 
							int lightness,
							int saturation,

							String picturePath
							) {
	    TileInfo tile = new TileInfo();
	    
	    tile.left = left;
	    tile.top = top;
	    tile.right = right;
	    tile.bottom = bottom;
	    tile.zoom = zoom;
	    tile.offsetX = offsetX;
	    tile.offsetY = offsetY;
	    tile.angle = angle;
	    tile.mirrorH = mirrorH;
	    tile.mirrorV = mirrorV;
	    tile.contrast = contrast;
	    tile.lightness = lightness;
	    tile.saturation = saturation;
	    
	    tile.picturePath = picturePath;
	    
		tiles.add(tile);
	}

	/**
	 * Call this before rebuilding a layout, or the new tiles are added after the old ones.
	 */
	public void clearTiles() {
		tiles.clear();
	}

	
	public void setRatio(int ratio_) {
		ratio = ratio_;
	}

	public void setLayoutId(int layoutId_) {
		layoutId = layoutId_;
	}
	
	
	public int getRatio() {
		return ratio;
	}
	
	public int getLayoutId() {
		return layoutId;
	}

	/**
	 * Returns false whatever the settings are.
	 */
	@Override
	public boolean hasNativeProcessing() {
		return false;
	}
	

	@Override
	public String convertToJSON() {
		// Every value is written as a quoted string, including numbers and booleans, so a ratio of
		// 1 gives {"name":"ratio","value":"1"}.
		String result = "{";

		result += "\"type\":\"" + filterName + "\",";
		result += "\"params\":[";

		result += "{";
		result += "\"name\":\"ratio\",";
		result += "\"value\":\"" + ratio + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"exportWidth\",";
		result += "\"value\":\"" + exportWidth + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"exportHeight\",";
		result += "\"value\":\"" + exportHeight + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"layoutId\",";
		result += "\"value\":\"" + layoutId + "\"";
		result += "},";

		// tilesCount comes before the indexed tile entries. With no tiles it is "0" and the loop
		// below adds nothing.
		result += "{";
		result += "\"name\":\"tilesCount\",";
		result += "\"value\":\"" + tiles.size() + "\"";
		result += "},";

		
		// Each tile adds 13 entries, and each one ends with a comma because the background
		// settings always follow. Float fields use Java's float-to-string form, so 0.5f is written
		// as "0.5".
		for (int index=0; index<tiles.size(); index++) {
			result += "{";
			result += "\"name\":\"tileLeft" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).left + "\"";
			result += "},";

			result += "{";
			result += "\"name\":\"tileTop" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).top + "\"";
			result += "},";

			result += "{";
			result += "\"name\":\"tileRight" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).right + "\"";
			result += "},";

			result += "{";
			result += "\"name\":\"tileBottom" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).bottom + "\"";
			result += "},";
			
			result += "{";
			result += "\"name\":\"tileZoom" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).zoom + "\"";
			result += "},";
			
			result += "{";
			result += "\"name\":\"tileOffsetX" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).offsetX + "\"";
			result += "},";
			
			result += "{";
			result += "\"name\":\"tileOffsetY" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).offsetY + "\"";
			result += "},";
			
			result += "{";
			result += "\"name\":\"tileAngle" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).angle + "\"";
			result += "},";
			
			result += "{";
			result += "\"name\":\"tileMirrorH" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).mirrorH + "\"";
			result += "},";
			
			result += "{";
			result += "\"name\":\"tileMirrorV" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).mirrorV + "\"";
			result += "},";
			
			result += "{";
			result += "\"name\":\"tileContrast" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).contrast + "\"";
			result += "},";
			
			result += "{";
			result += "\"name\":\"tileLightness" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).lightness + "\"";
			result += "},";
			
			result += "{";
			result += "\"name\":\"tileSaturation" + index + "\",";
			result += "\"value\":\"" + tiles.get(index).saturation + "\"";
			result += "},";

			
			result += "{";
			result += "\"name\":\"tilePicturePath" + index + "\",";
			// A null picturePath is written as the text null inside quotes, because string
			// concatenation turns null into "null".
			result += "\"value\":\"" + tiles.get(index).picturePath + "\"";
			result += "},";
		}

		
		
		
		result += "{";
		result += "\"name\":\"backgroundTransparency\",";
		result += "\"value\":\"" + backgroundTransparency + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"roundedOutside\",";
		result += "\"value\":\"" + roundedOutside + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"roundedInside\",";
		result += "\"value\":\"" + roundedInside + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"rounding\",";
		result += "\"value\":\"" + rounding + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"borderWidth\",";
		result += "\"value\":\"" + borderWidth + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"borderColorR\",";
		result += "\"value\":\"" + borderColorR + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"borderColorG\",";
		result += "\"value\":\"" + borderColorG + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"borderColorB\",";
		result += "\"value\":\"" + borderColorB + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"backgroundColorR\",";
		result += "\"value\":\"" + backgroundColorR + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"backgroundColorG\",";
		result += "\"value\":\"" + backgroundColorG + "\"";
		result += "},";

		result += "{";
		result += "\"name\":\"backgroundColorB\",";
		result += "\"value\":\"" + backgroundColorB + "\"";
		// This is the only entry with no trailing comma, since it closes the array; a setting
		// added after it must also move the comma.
		result += "}";
		
		
		
		

		
		result += "]";
		result += "}";

		return result;
	}

	@Deprecated
	private static native void nativeProcessing(Bitmap bitmap, int value1, int value2, int value3);
	
}
