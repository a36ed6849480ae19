package com.zentenia.views.collage;

import android.content.res.AssetManager;
import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Class DipticClassicLayout represents Diptic layout.

    This is specialized class that allows to reconstruct different Diptic layouts with just
    one json file-defined layout. Layout consists of lines and tiles.
    
    To see description of lines format please refer to JSON description of ClassicLayoutLine, 
    tiles are simply rectangle shaped regions that link to their surrounding lines
    on bottom and top or left and right. They represent parts tiles of a collage.
    In order to get actual pictures displayed, tiles have to define screen properties,
    converting their abstract parameters to real screen pixels.
 */
public class DipticClassicLayout {
	/** Inaccuracy value, used to define if a point is considered to lie on a segment,
	    or a line is considered to cross a tile. */
	public final static float inacc = 0.001f;

	/** Array of layout filenames */
	public final static String[] layouts = new String[] { "classic01.json", "classic02.json", "classic03.json",
		"classic04.json", "classic05.json", "classic06.json", "classic07.json", "classic08.json", "classic09.json",
		"classic10.json", "classic11.json", "classic12.json", "classic13.json", "classic14.json", "classic15.json",
    "classic16.json", "classic17.json", "classic18.json", "classic19.json", "classic20.json", 
		"classic21.json", "classic22.json", "classic23.json",  "classic24.json", "classic25.json", "classic26.json",
		"jumbo01.json", "jumbo02.json", "jumbo03.json", "jumbo04.json", "jumbo05.json", "jumbo06.json", "jumbo07.json", "jumbo08.json",
		"jumbo09.json", "jumbo10.json","jumbo11.json","jumbo12.json", "jumbo13.json", "jumbo14.json", "jumbo15.json",
		"jumbo16.json", "jumbo17.json", "jumbo18.json","jumbo19.json", "jumbo20.json", "jumbo21.json",
		"jumbo22.json", "jumbo23.json", "jumbo24.json","jumbo25.json", "jumbo26.json", "jumbo27.json",
		"jumbo28.json", "jumbo29.json", "jumbo30.json", "jumbo31.json", "jumbo32.json", "jumbo33.json",
		"jumbo34.json", "jumbo35.json"
	};
	
	/** Array of lines */
	ArrayList<ClassicLayoutLine> layoutLines;
	/** Array of tiles */
	ArrayList<ClassicLayoutTile> layoutTiles;
	
	/**
	 * Index into layouts. It stays 0 when the filename constructor is called directly.
	 */
	int layoutId;
	/** Left and top padding of the layout on screen, in pixels */
	float hPadding, vPadding;

	/** Constructor, loads layout with specified index from the assets provider
      @param layoutId Index of the layout in the layouts array
      @param assetManager Application-level AssetManager object, required for file system access
      @throws IOException
      @throws JSONException */
	public DipticClassicLayout(int layoutId, AssetManager assetManager) throws IOException, JSONException {
		// layoutId must be a valid index into layouts, or the array access throws before any file
		// is opened.
		this("layouts/" + layouts[layoutId], assetManager);
		this.layoutId = layoutId;
	}
	
	/** Constructor, loads specified layout from the assets provider
      @param layoutFilename Path to layout source file, relative to application assets (/assets)
      @param assetManager Application-level AssetManager object, required for file system access
      @throws IOException
      @throws JSONException */
	public DipticClassicLayout(String layoutFilename, AssetManager assetManager) throws IOException, JSONException {
		InputStream jsonStream = assetManager.open(layoutFilename); 
		String line;
		StringBuilder sb;
		JSONArray jsonLines;
		
		layoutLines = new ArrayList<ClassicLayoutLine>();
		layoutTiles = new ArrayList<ClassicLayoutTile>();
		
		BufferedReader br = new BufferedReader(new InputStreamReader(jsonStream));
		sb = new StringBuilder();
		
		while ((line = br.readLine()) != null)
			sb.append(line + '\n');
		br.close();

		
		// Layout starts as one tile covering the unit square, with id 0. Each line then splits the
		// tiles it crosses, so every tile id equals its index in layoutTiles at creation.
		ClassicLayoutTile ltile = new ClassicLayoutTile(layoutTiles.size());
		ltile.setBounds(0, 0, 1, 1);
		layoutTiles.add(ltile);
		
		jsonLines = new JSONArray(sb.toString());
		for (int i = 0; i < jsonLines.length(); i++) {
			ClassicLayoutLine layoutLine;
			
			layoutLine = new ClassicLayoutLine(jsonLines.getJSONObject(i));
			// Lines are looked up only among those already added, so a parent line must appear
			// earlier in the file than any line bound to it.
			if (findLineById(layoutLine.getId()) != null) {
				throw new JSONException("Diptic layout error: duplicate line identifier: " + layoutLine.getId());
			}

			/* Build logical connection between new line and existing (parent) line */
			if (layoutLine.getConn1() >= 0) {
				ClassicLayoutLine parentLayoutLine = findLineById(layoutLine.getConn1());
				
				if (parentLayoutLine == null) {
					throw new JSONException("Diptic layout error: line" + layoutLine.getId() + " bound to nonexistent line " + layoutLine.getConn1());
				} else if (parentLayoutLine.getRule() == layoutLine.getRule()) {
					throw new JSONException("Diptic layout error: non-orthogonal binding of line" + layoutLine.getId() + " to line " + layoutLine.getConn1());
				} else {
					// The parent records every line bound to it, both through conn1 and through
					// conn2.
					parentLayoutLine.addBoundLine(layoutLine);
					float coord;

					if (layoutLine.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL) {
						coord = parentLayoutLine.getFirstPoint().y + (parentLayoutLine.getLastPoint().y - parentLayoutLine.getFirstPoint().y) * layoutLine.getOffset();
						layoutLine.setFirstPos(parentLayoutLine.getFirstPoint().x, coord);
					} else {
						coord = parentLayoutLine.getFirstPoint().x + (parentLayoutLine.getLastPoint().x - parentLayoutLine.getFirstPoint().x) * layoutLine.getOffset(); 
						layoutLine.setFirstPos(coord, parentLayoutLine.getFirstPoint().y);
					}
				}
			} else {
				/* If there is no parent, offset value is taken as starting coordinate */
				if (layoutLine.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL) {
					layoutLine.setFirstPos(0, layoutLine.getOffset());
				} else {
					layoutLine.setFirstPos(layoutLine.getOffset(), 0);
				}
			}
			
			// conn2 sets the end point: the line stops where it meets the second parent. That
			// parent must span the line's coordinate, within inacc, or the file is rejected.
			if (layoutLine.getConn2() >= 0) {
				ClassicLayoutLine parentLayoutLine = findLineById(layoutLine.getConn2());
				
				if (parentLayoutLine == null) {
					throw new JSONException("Diptic layout error: line" + layoutLine.getId() + " bound to nonexistent line " + layoutLine.getConn2());
				} else if (parentLayoutLine.getRule() == layoutLine.getRule()) {
					throw new JSONException("Diptic layout error: non-orthogonal binding of line" + layoutLine.getId() + " to line " + layoutLine.getConn2());
				} else {
					parentLayoutLine.addBoundLine(layoutLine);
					if (layoutLine.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL) {
						if ((layoutLine.getFirstPoint().y - parentLayoutLine.getFirstPoint().y < -inacc) || (layoutLine.getFirstPoint().y - parentLayoutLine.getLastPoint().y > +inacc)) {
							throw new JSONException("Diptic layout error: " + " line" + layoutLine.getId() + " cannot be connected to line " + layoutLine.getConn2() + ": no intersection point found");
						} else {
							layoutLine.setLastPos(parentLayoutLine.getFirstPoint().x, layoutLine.getFirstPoint().y);
						}
					} else {
						if ((layoutLine.getFirstPoint().x - parentLayoutLine.getFirstPoint().x < -inacc) || (layoutLine.getFirstPoint().x - parentLayoutLine.getLastPoint().x > +inacc)) {
							throw new JSONException("Diptic layout error:  line" + layoutLine.getId() + " cannot be connected to line " + layoutLine.getConn2() + ": no intersection point found");
						} else {
							layoutLine.setLastPos(layoutLine.getFirstPoint().x, parentLayoutLine.getFirstPoint().y);
						}
					}
				}
			} else {
				// Without conn2 the line runs to the far edge of the unit square, coordinate 1.
				if (layoutLine.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL) {
					layoutLine.setLastPos(1, layoutLine.getFirstPoint().y);
				} else {
					layoutLine.setLastPos(layoutLine.getFirstPoint().x, 1);
				}
			}
			/* Add the line into line array */
			layoutLines.add(layoutLine);
			
			/* Now, it's time to split existing tiles. We simply check all tiles, and split the ones that is affected with adding new line. */
			int totalTiles = layoutTiles.size();
			for  (int t = 0; t < totalTiles; t++) {
				ClassicLayoutTile checkLayoutTile = layoutTiles.get(t);
				/* Check if tile is split with new line */
				if (((layoutLine.getFirstPoint().x - checkLayoutTile.getBounds().right >= -inacc) || 
			        (layoutLine.getLastPoint().x - checkLayoutTile.getBounds().left <= +inacc) ||
			        (layoutLine.getFirstPoint().y - checkLayoutTile.getBounds().bottom >= -inacc)) ||
			        (layoutLine.getLastPoint().y - checkLayoutTile.getBounds().top <= +inacc)) {
			            continue;
			    }
				ClassicLayoutTile newLayoutTile = new ClassicLayoutTile(layoutTiles.size()); 
				
				// The existing tile keeps the top or left part and its id. The new tile takes the
				// bottom or right part and inherits the other three border lines.
				if (layoutLine.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL) {
					/* Split top/bottom */
					newLayoutTile.setTopLine(layoutLine.getId());
					newLayoutTile.setBottomLine(checkLayoutTile.getBottomLine());
					newLayoutTile.setLeftLine(checkLayoutTile.getLeftLine());
					newLayoutTile.setRightLine(checkLayoutTile.getRightLine());
					newLayoutTile.setBounds(checkLayoutTile.getBounds().left, layoutLine.getFirstPoint().y, 
					    	                checkLayoutTile.getBounds().right,  checkLayoutTile.getBounds().bottom);
					checkLayoutTile.setBottomLine(layoutLine.getId());
					checkLayoutTile.setBounds(checkLayoutTile.getBounds().left, checkLayoutTile.getBounds().top, 
	                                          checkLayoutTile.getBounds().right, layoutLine.getFirstPoint().y);
				} else {
					/* Split left/right */
					newLayoutTile.setTopLine(checkLayoutTile.getTopLine());
					newLayoutTile.setBottomLine(checkLayoutTile.getBottomLine());
					newLayoutTile.setLeftLine(layoutLine.getId());
					newLayoutTile.setRightLine(checkLayoutTile.getRightLine());
					newLayoutTile.setBounds(layoutLine.getFirstPoint().x, checkLayoutTile.getBounds().top, 
	    	                                checkLayoutTile.getBounds().right,  checkLayoutTile.getBounds().bottom);
					checkLayoutTile.setRightLine(layoutLine.getId());
					checkLayoutTile.setBounds(checkLayoutTile.getBounds().left, checkLayoutTile.getBounds().top, 
							                  layoutLine.getFirstPoint().x, checkLayoutTile.getBounds().bottom);
				}
				layoutTiles.add(newLayoutTile);
			}
		}
	}
	
	public int getId() {
		return layoutId;
	}
	
	/** Sets layout size, pre-calculates on-screen tile bounds 
	 *  @param hp Horizontal padding, screen pixels
	 *  @param vp Vertical padding, screen pixels
	 *  @param viewWidth Screen width in pixels
	 *  @param viewHeight Screen height in pixels
	 *  */
	public void setSize(float hp, float vp, float viewWidth, float viewHeight) {
		hPadding = hp;
		vPadding = vp;
		// Tile bounds are in unit coordinates scaled to the view and shifted by padding. For
		// example, left 0.5, width 1000 and hp 20 give a screen left of 520.
		for (int i = 0; i < layoutTiles.size(); i++) {
			ClassicLayoutTile tile = layoutTiles.get(i);
			tile.setScreenBounds(tile.getBounds().left * viewWidth + hp, tile.getBounds().top * viewHeight + vp, 
					             tile.getBounds().right * viewWidth + hp,  tile.getBounds().bottom * viewHeight + vp);
		}
	}
	
	/** @return Returns list of lines */
	public ArrayList<ClassicLayoutLine> getLines() {
		return layoutLines;
	}
	
	/** @return Returns list of tiles */
	public ArrayList<ClassicLayoutTile> getTiles() {
		return layoutTiles;
	}
	
	/** @return Returns left padding, in pixels */
	public float getHPadding() {
		return hPadding;
	}
	
	/** @return Returns top padding, in pixels */
	public float getVPadding() {
		return vPadding;
	}
	
	/** Finds and returns line with specified identifier
	 * @param id Line identifier
	 * @return Line object, or null if not found
	 */
	public ClassicLayoutLine findLineById(int id) {
		int linesTotal = layoutLines.size();
		for (int i = 0; i < linesTotal; i++) {
			if (layoutLines.get(i).getId() == id)
				return layoutLines.get(i);
		}
		return null;
	}
	
	/** Finds tile by it's id
	 * @param id Tile identifier
	 * @return tile object, if found, otherwise null
	 */
	public ClassicLayoutTile findTileById(int id) {
		int tilesTotal = layoutTiles.size();
		for (int i = 0; i < tilesTotal; i++) {
			if (layoutTiles.get(i).getId() == id)
				return layoutTiles.get(i);
		}
		return null;
	}
	
	/** Produces and returns current layout state in JSON */
	public String dumpLayoutState() throws JSONException {
		JSONObject layoutDump = new JSONObject();
		JSONArray layoutTilesDump, layoutLinesDump;
		
		layoutDump.put("id", layoutId);
		layoutTilesDump = new JSONArray();
		for (ClassicLayoutTile tile : layoutTiles) {
			JSONObject jsonTile = new JSONObject();
			
			jsonTile.put("id", tile.getId());
			jsonTile.put("left", tile.getBounds().left);
			jsonTile.put("top", tile.getBounds().top);
			jsonTile.put("right", tile.getBounds().right);
			jsonTile.put("bottom", tile.getBounds().bottom);
			jsonTile.put("saveLeft", tile.getSaveBounds().left);
			jsonTile.put("saveTop", tile.getSaveBounds().top);
			jsonTile.put("saveRight", tile.getSaveBounds().right);
			jsonTile.put("saveBottom", tile.getSaveBounds().bottom);

			// Tiles without a picture store only their bounds; restoreFromDump uses the presence
			// of "file" to tell the two cases apart.
			if (tile.getPicture().picturePath == null) {
				layoutTilesDump.put(jsonTile);
				continue;
			}
			
			jsonTile.put("file", tile.getPicture().picturePath);
			PointF tileCenter = new PointF(tile.getScreenWidth() / 2.0f, tile.getScreenHeight() / 2.0f);
			// centerX and centerY below are read from tileCenter after this call, which converts
			// the tile centre into raw picture coordinates.
			tile.getRawPictureCoordinates(tileCenter, tile.getXOffset(), tile.getYOffset(), tile.getZoom());
			
			jsonTile.put("centerX", tileCenter.x);
			jsonTile.put("centerY", tileCenter.y);
			jsonTile.put("saveZoom", tile.getSaveZoom());
			// Multiplying by preZoom expresses zoom relative to the raw picture, not the
			// downsampled bitmap. For example, zoom 2 on a bitmap at preZoom 0.5 is stored as 1.
			jsonTile.put("lastZoom", tile.getZoom() * tile.getPicture().preZoom);
			jsonTile.put("saveLargestSide", tile.getSaveLargestSide());
			jsonTile.put("mirrorH", tile.mirroredHorizontally());
			jsonTile.put("mirrorV", tile.mirroredVertically());
			jsonTile.put("angle", tile.getAngle());
			jsonTile.put("contrast", tile.getPhotoEffects().getContrast());
			jsonTile.put("saturation", tile.getPhotoEffects().getSaturation());
			jsonTile.put("lightness", tile.getPhotoEffects().getLightness());
			layoutTilesDump.put(jsonTile);
		}
		layoutDump.put("tiles", layoutTilesDump);
		layoutLinesDump = new JSONArray();
		for (ClassicLayoutLine line : layoutLines) {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("id", line.getId());
			jsonObject.put("p1x", line.getFirstPoint().x);
			jsonObject.put("p1y", line.getFirstPoint().y);
			jsonObject.put("p2x", line.getLastPoint().x);
			jsonObject.put("p2y", line.getLastPoint().y);
			jsonObject.put("savep1x", line.getFirstPointSave().x);
			jsonObject.put("savep1y", line.getFirstPointSave().y);
			jsonObject.put("savep2x", line.getLastPointSave().x);
			jsonObject.put("savep2y", line.getLastPointSave().y);

			layoutLinesDump.put(jsonObject);
		}
		layoutDump.put("lines", layoutLinesDump);

		return layoutDump.toString();
	}

	/** Restores object state from a json string, previously saved with dumpLayoutState() 
	 @param inJsonString Incoming json string
	 @throws JSONException */
	public void restoreFromDump(String inJsonString) throws JSONException {
		// Entries are matched by id, so the dump must come from a layout built from the same file.
		// Lines and tiles absent from the dump are left unchanged. Entries processed before an
		// unknown id stay updated when the exception is thrown.
		JSONObject jsonLayout = new JSONObject(inJsonString);
		
		/* Iterate through line list, find and update them */
		JSONArray jsonLines = jsonLayout.getJSONArray("lines");
		JSONArray jsonTiles = jsonLayout.getJSONArray("tiles");
		for (int i = 0; i < jsonLines.length(); i++) {
			JSONObject jsonLine = jsonLines.getJSONObject(i);
			int lineId = jsonLine.getInt("id");
			ClassicLayoutLine activeLine = findLineById(lineId);
			if (activeLine == null) {
				throw new JSONException("No line found for id = " + lineId);
			}
			activeLine.getFirstPoint().set((float)jsonLine.getDouble("p1x"), (float)jsonLine.getDouble("p1y"));
			activeLine.getLastPoint().set((float)jsonLine.getDouble("p2x"), (float)jsonLine.getDouble("p2y"));
			activeLine.getFirstPointSave().set((float)jsonLine.getDouble("savep1x"), (float)jsonLine.getDouble("savep1y"));
			activeLine.getLastPointSave().set((float)jsonLine.getDouble("savep2x"), (float)jsonLine.getDouble("savep2y"));
		}
		
		/* And the same for tiles */
		for (int i = 0; i < jsonTiles.length(); i++) {
			JSONObject jsonTile = jsonTiles.getJSONObject(i);
			int tileId = jsonTile.getInt("id");
			ClassicLayoutTile activeTile = findTileById(tileId);
			if (activeTile == null) {
				throw new JSONException("No tile found for id = " + tileId);
			}
			activeTile.getBounds().set((float)jsonTile.getDouble("left"), (float)jsonTile.getDouble("top"), (float)jsonTile.getDouble("right"), (float)jsonTile.getDouble("bottom"));
			activeTile.getSaveBounds().set((float)jsonTile.getDouble("saveLeft"), (float)jsonTile.getDouble("saveTop"), (float)jsonTile.getDouble("saveRight"), (float)jsonTile.getDouble("saveBottom"));
			if (jsonTile.has("file")) {
				activeTile.setPictureFile(jsonTile.getString("file"), false);
				activeTile.setLastCenter((float)jsonTile.getDouble("centerX"), (float)jsonTile.getDouble("centerY"));				
				activeTile.setSaveZoom((float)jsonTile.getDouble("saveZoom"));
				activeTile.setLastZoom((float)jsonTile.getDouble("lastZoom"));
				activeTile.setSaveLargestSide((float)jsonTile.getDouble("saveLargestSide"));
				activeTile.setHMirror(jsonTile.getBoolean("mirrorH"));
				activeTile.setVMirror(jsonTile.getBoolean("mirrorV"));
				activeTile.setAngle(jsonTile.getInt("angle"));
				activeTile.getPhotoEffects().setContrast(jsonTile.getInt("contrast"));
				activeTile.getPhotoEffects().setSaturation(jsonTile.getInt("saturation"));
				activeTile.getPhotoEffects().setLightness(jsonTile.getInt("lightness"));
			}
		}
	}
	
	/** Saves current state in tiles and lines */
	public void backupState() {
		for (int i = 0; i < layoutTiles.size(); i++) {
			ClassicLayoutTile tile = layoutTiles.get(i);
			tile.saveTransformation();
		}
		for (int i = 0; i < layoutLines.size(); i++) {
			ClassicLayoutLine line = layoutLines.get(i);
			line.savePosition();
		}
	}
	
	/** Restores state from backup */
	public void restoreState(float layoutWidth, float layoutHeight) {
		// hPadding and vPadding are the values from the last setSize call.
		for (int i = 0; i < layoutTiles.size(); i++) {
			ClassicLayoutTile tile = layoutTiles.get(i);
			tile.restoreTransformation(layoutWidth, layoutHeight, hPadding, vPadding);
		}
		for (int i = 0; i < layoutLines.size(); i++) {
			ClassicLayoutLine line = layoutLines.get(i);
			line.restorePosition();
		}
	}
}
