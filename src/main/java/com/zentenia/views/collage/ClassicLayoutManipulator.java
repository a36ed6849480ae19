/*
 * Lets the user drag the divider lines of a collage layout, with one or more fingers, and resizes
 * the tiles beside each line as it moves. On a down event the touch is hit-tested against every
 * line in screen pixels, and the first line within reach gets a tracker keyed by pointer id. The
 * tiles bordering that line also get their bounds, zoom and offsets backed up under a reference
 * count. Each move turns the finger's travel since the down event into a new fractional line
 * position, then clamps it to the canvas edges and to nearby parallel lines. The move then drags
 * connected line ends along, resizes the tiles, recomputes their pictures from the backup and
 * redraws. Up or cancel drops the tracker and releases the backup.
 */
package com.zentenia.views.collage;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;

public class ClassicLayoutManipulator implements CollageView.TouchEventHandler
{
	/**
	 * Shared layout whose lines and tiles are changed in place during a drag.
	 */
	private DipticClassicLayout layout;

	/**
	 * Scratch points overwritten by every hit test, so their values only mean something within one
	 * pass of the search loop.
	 */
	private PointF p1 = new PointF();
	private PointF p2 = new PointF();
	private PointF pc = new PointF();

	/**
	 * Sets the pick threshold used by pointBelongsToLine, which is 3.5 times this width.
	 */
	private float frameWidthPx;

	private static final float LINES_MIN_DISTANCE = 0.1f; // in fractions of the corresponding view (0 .. 1)

	/**
	 * One entry per pointer that grabbed a line, so several fingers can each drag a line at the
	 * same time. Pointers that touched away from every line never get an entry, and their later
	 * events are ignored.
	 */
	LinkedHashMap<Integer, MotionEventTracker> trackers = new LinkedHashMap<Integer, MotionEventTracker>();
	private View view;

	public ClassicLayoutManipulator(DipticClassicLayout layout, float frameWidthPx, View view)
	{
		this.layout = layout;
		this.view = view;
		this.frameWidthPx = frameWidthPx;
	}

	@Override
	public void onTouchEvent(MotionEvent event, int index, float hPadding, float vPadding,
			float viewWidth, float viewHeight) 
	{
		ClassicLayoutLine motionLine = null;
		switch (event.getActionMasked()) 
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			//-----------------------------------------------------------------------------------------
			// find closest line
			//-----------------------------------------------------------------------------------------
			int linesNo = layout.getLines().size();
			// Line ends are fractions from 0 to 1, mapped to pixels by scaling and adding padding.
			// For example, x 0.5 in an 800 px wide view with 20 px padding gives 420. The first
			// line that matches wins, so the order of getLines() settles overlaps.
			for (int i = 0; i < linesNo; i++)
			{
				ClassicLayoutLine chkLine = layout.getLines().get(i);
				p1.set(chkLine.getFirstPoint().x * viewWidth + hPadding, chkLine.getFirstPoint().y * viewHeight + vPadding);
				p2.set(chkLine.getLastPoint().x * viewWidth + hPadding, chkLine.getLastPoint().y * viewHeight + vPadding);
				pc.set(event.getX(index), event.getY(index));

				if (pointBelongsToLine(p1, p2, pc))
				{
					motionLine = chkLine;
					break;
				}
			}
			//-----------------------------------------------------------------------------------------

			if (motionLine != null)
			{
				// The tracker keeps the touch point as the fixed reference and records where the
				// line was when the drag began.
				trackers.put(event.getPointerId(index), new MotionEventTracker(event.getX(index), event.getY(index), motionLine));
				// The backup is taken on every grab, even when another finger already backed up
				// the same tiles, because releases must pair with these increments.
				backupTilesTransformations(motionLine);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			MotionEventTracker motionTracker = trackers.get(event.getPointerId(index));
			if (motionTracker != null)
			{
				motionLine = motionTracker.line;
				// The backup is released before the tracker is removed, because the release needs
				// the tracker's line.
				releaseTilesTransformationsBackups(motionLine);
				trackers.remove(event.getPointerId(index));
			}

			break;
		case MotionEvent.ACTION_MOVE:
			motionTracker = trackers.get(event.getPointerId(index));
			if (motionTracker != null)
			{
				motionLine = motionTracker.line;
				if (motionLine.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL)
				{
					// The displacement is measured from the initial touch and added to the line's
					// starting position, so small errors do not build up over many moves. For
					// example, a start of 0.5 and a drag of 80 px down in a 400 px tall view gives
					// 0.5 + 0.2 = 0.7.
					float deltaY = event.getY(index) - motionTracker.hotY;
					float newLineY = motionTracker.origLinePos + deltaY / viewHeight;
					moveLineTo(motionLine, newLineY, motionTracker, hPadding, vPadding, viewWidth, viewHeight);
				}
				else
				{
					float deltaX = event.getX(index) - motionTracker.hotX;
					float newLineX = motionTracker.origLinePos + deltaX / viewWidth;
					moveLineTo(motionLine, newLineX, motionTracker, hPadding, vPadding, viewWidth, viewHeight);
				}

				// A redraw is requested even when the clamped position did not change.
				view.invalidate();
			}
			break;
		}
	}

	/**
	 * @param line Line to move
	 * @param linePos selected position (fraction of the view)
	 * @param tracker Motion tracker correspondent to this drag
	 * @return True if action was taken
	 */
	private boolean moveLineTo(ClassicLayoutLine line, float linePos, MotionEventTracker tracker, 
			float hPadding, float vPadding, float viewWidth, float viewHeight) 
	{
		float allowedPos = linePos;

		// check if we hit borders
		allowedPos = checkLineMotion(line, allowedPos);

		boolean smthChanged = false;

		// do the move
		if (line.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL)
		{
			// Exact comparison: when clamping leaves the line where it is, bound lines and tiles
			// are not touched.
			if (line.getFirstPoint().y != allowedPos)
			{
				// Both ends get the same value, so the line stays axis-aligned.
				line.getFirstPoint().y = allowedPos;
				line.getLastPoint().y = allowedPos;
				smthChanged = true;
			}
		}
		else
		{
			if (line.getFirstPoint().x != allowedPos)
			{
				line.getFirstPoint().x = allowedPos;
				line.getLastPoint().x = allowedPos;
				smthChanged = true;
			}
		}

		if (smthChanged)
		{
			// move all bound lines
			moveBoundLines(line);
			// resize correspondent tiles
			resizeBoundTiles(line, tracker, hPadding, vPadding, viewWidth, viewHeight);
		}

		return smthChanged;
	}

	private void resizeBoundTiles(ClassicLayoutLine line, MotionEventTracker tracker, 
			float hPadding, float vPadding,
			float viewWidth, float viewHeight) 
	{
		// Only tiles whose matching edge is this line are resized. Because of the else-if, each
		// tile is resized on at most one side per call.
		for (ClassicLayoutTile tile : layout.getTiles())
		{
			if (ClassicLayoutLine.DIRC_HORIZONTAL == line.getRule())
			{
				if (tile.getTopLine() == line.getId())
				{
					// resize top
					resizeTileTop(tile, line, tracker, vPadding, viewWidth, viewHeight);
				}
				else if (tile.getBottomLine() == line.getId())
				{
					// resize bottom
					resizeTileBottom(tile, line, tracker, vPadding, viewWidth, viewHeight);
				}
			}
			else
			{
				if (tile.getLeftLine() == line.getId())
				{
					// resize left
					resizeTileLeft(tile, line, tracker, hPadding, viewWidth, viewHeight);
				}
				else if (tile.getRightLine() == line.getId())
				{
					// resize right
					resizeTileRight(tile, line, tracker, hPadding, viewWidth, viewHeight);
				}
			}
		}
	}

	private void resizeTileTop(ClassicLayoutTile tile, ClassicLayoutLine line, MotionEventTracker tracker, 
			float vPadding, float viewWidth, float viewHeight) 
	{
		// The fractional bound and the screen bound are kept in step: screen = padding + fraction
		// * size.
		tile.getBounds().top = line.getFirstPoint().y;
		float newScreenPos = vPadding + line.getFirstPoint().y * viewHeight;
		tile.getScreenBounds().top = newScreenPos;

		// Tiles without picture data only have their bounds updated.
		if (tile.getPicture().getData() != null)
			repositionPicture(tile, viewWidth, viewHeight);
	}

	private void resizeTileBottom(ClassicLayoutTile tile, ClassicLayoutLine line, MotionEventTracker tracker, 
			float vPadding, float viewWidth, float viewHeight) 
	{
		tile.getBounds().bottom = line.getFirstPoint().y;
		float newScreenPos = vPadding + line.getFirstPoint().y * viewHeight;
		tile.getScreenBounds().bottom = newScreenPos;

		if (tile.getPicture().getData() != null)
			repositionPicture(tile, viewWidth, viewHeight);
	}

	private void resizeTileLeft(ClassicLayoutTile tile, ClassicLayoutLine line, MotionEventTracker tracker, 
			float hPadding, float viewWidth, float viewHeight) 
	{
		tile.getBounds().left = line.getFirstPoint().x;
		float newScreenPos = hPadding + line.getFirstPoint().x * viewWidth;
		tile.getScreenBounds().left = newScreenPos;

		if (tile.getPicture().getData() != null)
			repositionPicture(tile, viewWidth, viewHeight);
	}

	private void resizeTileRight(ClassicLayoutTile tile, ClassicLayoutLine line, MotionEventTracker tracker, 
			float hPadding, float viewWidth, float viewHeight) 
	{
		tile.getBounds().right = line.getFirstPoint().x;
		float newScreenPos = hPadding + line.getFirstPoint().x * viewWidth;
		tile.getScreenBounds().right = newScreenPos;

		if (tile.getPicture().getData() != null)
			repositionPicture(tile, viewWidth, viewHeight);
	}

	/**
	 * Starts from the zoom and offsets backed up at the start of the drag, so the result depends
	 * only on the current bounds. Zoom only ever grows above the backed-up zoom, until the picture
	 * covers the tile. For example, a picture 800 units tall at zoom 0.5 is 400 px tall; if the
	 * tile becomes 500 px tall, zoom becomes 0.625. A picture 1000 units wide then grows by 125
	 * px, so the X offset shifts by -62.5 to stay centred.
	 */
	private void repositionPicture(ClassicLayoutTile tile, float viewWidth, float viewHeight) 
	{
		float newScreenWidth = (tile.getBounds().right - tile.getBounds().left) * viewWidth;
		float newScreenHeight = (tile.getBounds().bottom - tile.getBounds().top) * viewHeight;

		// just recalculate zoom
		float newZoom = tile.origZoom;
		float oldZoom = tile.origZoom;
		float newOffsetX = tile.origOffsetX;
		float newOffsetY = tile.origOffsetY;

		if (newScreenHeight > tile.getWorkPictureHeight() * newZoom)
		{
			// adjust zoom
			newZoom = newScreenHeight / (float)tile.getWorkPictureHeight();
			newOffsetY = 0.0f;
			
			// if width is uncovered, adjust X offset
			float deltaWidth = tile.getWorkPictureWidth() * newZoom - tile.getWorkPictureWidth() * oldZoom; // delta width between old & new size
			newOffsetX = newOffsetX - deltaWidth / 2.0f;
			
			oldZoom = newZoom;
		}

		// This uses the zoom from the height step. If the width is still not covered, zoom rises
		// again and Y is re-centred by the growth since that zoom.
		if (newScreenWidth > tile.getWorkPictureWidth() * newZoom)
		{
			// adjust zoom
			newZoom = newScreenWidth / (float)tile.getWorkPictureWidth();
			newOffsetX = 0.0f;

			// if height is uncovered, adjust Y offset
			float deltaHeight = tile.getWorkPictureHeight() * newZoom - tile.getWorkPictureHeight() * oldZoom;
			newOffsetY = tile.origOffsetY - deltaHeight / 2.0f;
		}

		// now we have to adjust non-centered axis
		// first we should check the move
		float linePosDelta = (tile.getBounds().top - tile.origBounds.top) * viewHeight;
		newOffsetY -= linePosDelta;
		if (newOffsetY > 0.0f) newOffsetY = 0.0f;
		if (newScreenHeight - newOffsetY > tile.getWorkPictureHeight() * newZoom)
		{
			newOffsetY = newScreenHeight - tile.getWorkPictureHeight() * newZoom;
		}
		// The same shift and clamp, applied along X using the left edge.
		linePosDelta = (tile.getBounds().left - tile.origBounds.left) * viewWidth;
		newOffsetX -= linePosDelta;
		if (newOffsetX > 0.0f) newOffsetX = 0.0f;
		if (newScreenWidth - newOffsetX > tile.getWorkPictureWidth() * newZoom)
		{
			newOffsetX = newScreenWidth - tile.getWorkPictureWidth() * newZoom;
		}


		tile.setZoom(newZoom);
		tile.setOffsets(newOffsetX, newOffsetY);
	}

	/**
	 * Check the precise location at which we should stop this motion
	 * @param line line that should move
	 * @param targetPos target location
	 * @return allowed location
	 */
	private float checkLineMotion(ClassicLayoutLine line, float targetPos) 
	{
		// First clamps the target to the range 0.1 to 0.9 of the view. Limits from adjacent lines
		// are applied after this clamp and are not clamped to the borders again.
		float workTargetPos = targetPos;

		// check canvas borders
		if (workTargetPos < LINES_MIN_DISTANCE)
			workTargetPos = LINES_MIN_DISTANCE;
		if (workTargetPos > 1.0f - LINES_MIN_DISTANCE)
			workTargetPos = 1.0f - LINES_MIN_DISTANCE;

		// check adjacent lines
		for (ClassicLayoutLine chkLine : layout.getLines())
		{
			// Lines are matched by id, so the moving line never limits itself.
			if (line.getId() == chkLine.getId())
				continue;

			// adjacent to selected?
			if (line.getRule() == chkLine.getRule() &&
					(line.getConn1() == chkLine.getConn1() || line.getConn2() == chkLine.getConn2())
					)
			{
				// limit motion in range
				if (ClassicLayoutLine.DIRC_HORIZONTAL == line.getRule())
				{
					// The side is chosen from the line's current position, not the target, so a
					// line cannot jump across a neighbour. For example, a line at 0.3 with a
					// neighbour at 0.5 and a target of 0.45 stops at 0.4.
					if (line.getFirstPoint().y < chkLine.getFirstPoint().y) // target should remain above this line at least by min allowed distance
					{
						if  (workTargetPos < chkLine.getFirstPoint().y - LINES_MIN_DISTANCE)
							continue;
						workTargetPos = chkLine.getFirstPoint().y - LINES_MIN_DISTANCE;
					}
					else // target should remain below this line at least by min allowed distance
					{
						if  (workTargetPos > chkLine.getFirstPoint().y + LINES_MIN_DISTANCE)
							continue;
						workTargetPos = chkLine.getFirstPoint().y + LINES_MIN_DISTANCE;
					}
				}
				else // vertical rule
				{
					if (line.getFirstPoint().x < chkLine.getFirstPoint().x) // target should remain left of this line at least by min allowed distance
					{
						if  (workTargetPos < chkLine.getFirstPoint().x - LINES_MIN_DISTANCE)
							continue;
						workTargetPos = chkLine.getFirstPoint().x - LINES_MIN_DISTANCE;
					}
					else // target should remain right of this line at least by min allowed distance
					{
						if  (workTargetPos > chkLine.getFirstPoint().x + LINES_MIN_DISTANCE)
							continue;
						workTargetPos = chkLine.getFirstPoint().x + LINES_MIN_DISTANCE;
					}
				}
			}
		}

		return workTargetPos;
	}

	/**
	 * Per-pointer drag state. The hot point stays at the initial touch, and origLinePos is the
	 * line's position on the axis it moves along, captured once when the tracker is created.
	 */
	private class MotionEventTracker
	{
		public MotionEventTracker(float x, float y, ClassicLayoutLine line) 
		{
			this.x = x;
			this.y = y;
			this.line = line;
			if (ClassicLayoutLine.DIRC_HORIZONTAL == line.getRule())
				origLinePos = line.getFirstPoint().y;
			else
				origLinePos = line.getFirstPoint().x;

			this.hotX = x;
			this.hotY = y;
		}
		float x;
		float y;
		float hotX;
		float hotY;
		float origLinePos;
		ClassicLayoutLine line;

		public void setPosition(float x, float y)
		{
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Bound lines end on this line. conn1 matching means the first point sits on it, and conn2
	 * matching means the last point does, so that end follows the line's new coordinate.
	 */
	private void moveBoundLines(ClassicLayoutLine line) 
	{
		for (ClassicLayoutLine boundLine : line.getBoundLines())
		{
			// find out which point of the bound line we should adjust
			PointF uPoint;
			if (boundLine.getConn1() == line.getId())
			{
				uPoint = boundLine.getFirstPoint();
			}
			else if (boundLine.getConn2() == line.getId())
			{
				uPoint = boundLine.getLastPoint();
			}
			else
			{
				// On a bound line with no matching connection, the method logs and returns, so the
				// bound lines after it are left unmoved.
				Log.e("LAYOUT", "Internal error: Bound line does not have proper connection");
				return;
			}

			if (ClassicLayoutLine.DIRC_HORIZONTAL == line.getRule())
			{
				uPoint.y = line.getFirstPoint().y;
			} 
			else
			{
				uPoint.x = line.getFirstPoint().x;
			}
		}
	}

	/**
	 * The tiles bordering the grabbed line are found the same way as in resizeBoundTiles.
	 */
	private void backupTilesTransformations(ClassicLayoutLine motionLine) 
	{
		for (ClassicLayoutTile tile : layout.getTiles())
		{
			boolean requiresBackup = false;
			if (ClassicLayoutLine.DIRC_HORIZONTAL == motionLine.getRule())
			{
				if (tile.getTopLine() == motionLine.getId() || tile.getBottomLine() == motionLine.getId())
					requiresBackup = true;
			}
			else
			{
				if (tile.getLeftLine() == motionLine.getId() || tile.getRightLine() == motionLine.getId())
					requiresBackup = true;
			}

			if (requiresBackup == true)
			{
				// Only the first reference copies the current state. Later grabs that touch the
				// same tile keep the earlier backup, which repositionPicture reads.
				if (tile.origDataUsage == 0) // first reference - backup
				{
					tile.origBounds.set(tile.getBounds());
					tile.origOffsetX = tile.getXOffset();
					tile.origOffsetY = tile.getYOffset();
					tile.origZoom = tile.getZoom();
				}
				tile.origDataUsage++;
			}
		}
	}

	/**
	 * Matches backupTilesTransformations tile for tile. The backed-up values are not cleared; the
	 * next backup taken at a count of zero overwrites them.
	 */
	private void releaseTilesTransformationsBackups(ClassicLayoutLine motionLine) 
	{
		for (ClassicLayoutTile tile : layout.getTiles())
		{
			boolean requiresRelease = false;
			if (ClassicLayoutLine.DIRC_HORIZONTAL == motionLine.getRule())
			{
				if (tile.getTopLine() == motionLine.getId() || tile.getBottomLine() == motionLine.getId())
					requiresRelease = true;
			}
			else
			{
				if (tile.getLeftLine() == motionLine.getId() || tile.getRightLine() == motionLine.getId())
					requiresRelease = true;
			}

			if (requiresRelease)
			{
				tile.origDataUsage--;
				if (tile.origDataUsage < 0)
				{
					Log.e("FATAL", "Negative tile transformation backup reference count");
				}
			}
		}
	}

	/**
	 * Checks whether this point belongs to this line within given distance
	 * @param lp1 endpoint 1 of the line
	 * @param lp2 endpoint 2 of the line
	 * @param lpc check point
	 * @return true if belongs to line, false otherwise
	 */
	private boolean pointBelongsToLine(PointF lp1, PointF lp2, PointF lpc)
	{
		boolean yes = false;

		// picking threshold derived from the frame width
		final float th = frameWidthPx * 3.5f;

		// Quick rejection: the point is dropped if it lies more than th outside both endpoints
		// along either axis. This limits picks to a box around the segment, enlarged by th.
		if ( ! ( (lpc.x < lp1.x - th && lpc.x < lp2.x - th) ||
				(lpc.x > lp1.x + th && lpc.x > lp2.x + th) ||
				(lpc.y < lp1.y - th && lpc.y < lp2.y - th) ||
				(lpc.y > lp1.y + th && lpc.y > lp2.y + th)
				) 
				)
		{

			// distance from the point to the line Ax + By + C = 0
			float A = lp1.y - lp2.y;
			float B = lp2.x - lp1.x;
			float C = lp1.x * lp2.y - lp2.x * lp1.y;

			// A, B and C describe the infinite line through both endpoints. Dividing |Ax + By + C|
			// by the segment length gives the perpendicular distance in pixels. For example,
			// frameWidthPx 4 gives th 14, so a point must be within 28 px of the line.
			float len = (float)Math.sqrt((lp2.x - lp1.x)*(lp2.x - lp1.x) + (lp2.y - lp1.y)*(lp2.y - lp1.y));
			if (Math.abs((A * lpc.x + B * lpc.y + C) / len ) < th * 2.0f)
			{
				yes = true;
			}
		}

		return yes;
	}

}
