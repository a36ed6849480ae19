package com.zentenia.views.collage;

import android.graphics.PointF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for describing 2D line layout
 */
public class ClassicLayoutLine {
	// JSON descriptor tags
	/**
	 * Line identifier JSON tag. This ID is referenced in 
	 * other ClassicLayoutLine descriptors as TAG_CONN1 and TAG_CONN2.
	 */
	private static final String TAG_ID = "id";
	/**
	 * Line direction JSON tag. 
	 */
	private static final String TAG_RULE = "rule";
	/**
	 * Identifier of previous line connected with this one. -1 - if there 
	 * is no connection to previous line.
	 */
	private static final String TAG_CONN1 = "conn1";
	/**
	 * Identifier of next line connected with this one. -1 - if there 
	 * is no connection to next line.
	 */
	private static final String TAG_CONN2 = "conn2";
	/**
	 * JSON tag for storing line offset.  
	 */
	private static final String TAG_OFFSET = "offset";
	/**
	 * JSON tag meaning horizontal line direction
	 */
	public static final char DIRC_HORIZONTAL = 'h';
	/**
	 * JSON tag meaning vertical line direction
	 */
	public static final char DIRC_VERTICAL = 'v';
	/**
	 * Line identifier
	 */
	private int id;
	/**
	 * Line direction
	 */
	private char rule;
	/**
	 * Identifier of previous line connected with this one. -1 - if there 
	 * is no connection to previous line.
	 */
	private int conn1;
	/**
	 * Identifier of next line connected with this one. -1 - if there 
	 * is no connection to next line.
	 */
	private int conn2;
	/**
	 * Info about line offset in block.
	 */
	private float offset;
	/**
	 * First line point in normalized view coordinates.
	 */
	private PointF p1 = new PointF(-1, -1);
	/**
	 * Second line point in normalized view coordinates.
	 */
	private PointF p2 = new PointF(-1, -1);
	/**
	 * First line point in normalized view coordinates that has beed saved by outside methods
	 * with savePosition() method.
	 * @see savePosition()
	 */
	private PointF saveP1 = new PointF(-1, -1);
	/**
	 * Second line point in normalized view coordinates that has beed saved by outside methods
	 * with savePosition() method.
	 * @see savePosition()
	 */
	private PointF saveP2 = new PointF(-1, -1);
	/**
	 * Info about line offset in block that has beed saved by outside methods
	 * with savePosition() method.
	 * @see savePosition()
	 */
	private float saveOffset;
	/**
	 * Lines that are using this one during their movability calculations.
	 */
	private ArrayList<ClassicLayoutLine> boundLines = new ArrayList<ClassicLayoutLine>();
	/**
	 * Public constructor for parsing JSON object to create instance
	 * of ClassicLayoutLine class.
	 * @param jsonLine JSON object to be parsed.
	 * @throws JSONException 
	 */
	public ClassicLayoutLine(JSONObject jsonLine) throws JSONException {
		// A missing id, rule or offset makes the getters throw JSONException. Id 0 is accepted and
		// negatives are not. The constructor leaves both points at (-1, -1) until setFirstPos and
		// setLastPos are called.
		id = jsonLine.getInt(TAG_ID);
		if (id < 0) 
			throw new JSONException("Diptic layout error: bad line identifier value"+id);
		final String ruleNode = jsonLine.getString(TAG_RULE);
		// Only the first character counts, so "Horizontal" and " v" both pass. A blank rule makes
		// charAt throw StringIndexOutOfBoundsException rather than JSONException.
		rule = ruleNode.trim().toLowerCase().charAt(0);
		if (DIRC_HORIZONTAL != rule && DIRC_VERTICAL != rule) {
			throw new JSONException("Diptic layout error: bad line "+id+" direction");
		}
		// Absent conn tags become -1, the value that means no connection.
		if (jsonLine.has(TAG_CONN1))
			conn1 = jsonLine.getInt(TAG_CONN1);
		else 
			conn1 = -1;
		if (jsonLine.has(TAG_CONN2))
			conn2 = jsonLine.getInt(TAG_CONN2);
		else
			conn2 = -1;
		offset = (float) jsonLine.getDouble(TAG_OFFSET);
	}
	/**
	 * Adds bound line
	 * @param line ClassicLayoutLine object to be added to boundLines collection.
	 */
	public void addBoundLine(ClassicLayoutLine line) {
		// There is no duplicate check, so adding the same line twice lists it twice.
		boundLines.add(line);
	}
	/**
	 * Returns line identifier
	 * @return unique line identifier
	 */
	public int getId() {
		return id;
	}
	/**
	 * Returns line direction
	 * @return char at lower case meaning horizontal or vertical directions of line
	 * @see DIRC_HORIZONTAL
	 * @see DIRC_VERTICAL
	 */
	public char getRule() {
		return rule;
	}
	/**
	 * Returns identifier of previous connected line
	 * @return identifier of previous connected line, if there is no connection, -1 will be returned
	 */
	public int getConn1() {
		return conn1;
	}
	/**
	 * Returns identifier of next connected line
	 * @return identifier of next connected line, if there is no connection, -1 will be returned
	 */
	public int getConn2() {
		return conn2;
	}
	/**
	 * Returns line offset value from current frame size
	 * @return line offset from zero (top or left) of the view
	 */
	public float getOffset() {
		return offset;
	}
	/**
	 * Returns first line point in normalized coordinates
	 * @return PointF object that specifies start point of line
	 */
	public PointF getFirstPoint() {
		// Returns the live point, not a copy. setFirstPos and restorePosition change it in place,
		// so a held reference follows the line.
		return p1;
	}
	/**
	 * Returns last line point in normalized coordinates
	 * @return PointF object that specifies end point of line
	 */
	public PointF getLastPoint() {
		// This is the live point, as with getFirstPoint.
		return p2;
	}
	/**
	 * Returns first saved line point in normalized coordinates.
	 * @return PointF object that specifis start saved point of line
	 * @see savePosition()
	 */
	public PointF getFirstPointSave() {
		return saveP1;
	}
	/**
	 * Returns last saved line point in normalized coordinates.
	 * @return PointF object that specifis end saved point of line
	 * @see savePosition()
	 */
	public PointF getLastPointSave() {
		return saveP2;
	}
	/**
	 * Returns array of bound lines
	 * @return ArrayList of ClassicLayoutLine objects bound to the current line
	 */
	public ArrayList<ClassicLayoutLine> getBoundLines() {
		// Returns the live list, so a caller's changes alter this line's bound lines.
		return boundLines;
	}
	/**
	 * Sets new position for first line point (saved point will not be changed)
	 * @param x new x-position
	 * @param y new y-position
	 * @see savePosition()
	 */
	public void setFirstPos(float x, float y) {
		p1.x = x;
		p1.y = y;
	}
	/**
	 * Sets new position for last line point (saved point will not be changed)
	 * @param x new x-position
	 * @param y new y-position
	 * @see savePosition()
	 */
	public void setLastPos(float x, float y) {
		p2.x = x;
		p2.y = y;
	}
	/**
	 * Save current line point positions near them.
	 */
	public void savePosition() {
		// Values are copied, so later setFirstPos or setLastPos calls leave the saved points
		// unchanged.
		saveOffset = offset;
		saveP1.set(p1);
		saveP2.set(p2);
	}
	/**
	 * Restore line point positions to previously saved values
	 */
	public void restorePosition() {
		// Called before any savePosition, this sets both points to (-1, -1) and offset to 0.
		// Values are copied into the existing PointF objects.
		offset = saveOffset;
		p1.set(saveP1);
		p2.set(saveP2);
	}
}
