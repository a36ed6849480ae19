/*
 * Renders a square preview bitmap of a collage layout: a gradient panel with a nine-patch drop
 * shadow, shaded strips along the top edge and beside every dividing line, and the lines and outer
 * frame stroked on top. The constructor loads the shadow drawable and builds the gradients once;
 * each drawBitmap call then reuses them, the paint and the gradientBounds Rect, resetting that
 * Rect before each drawable. Line end points from DipticClassicLayout are fractions of the panel,
 * scaled by the panel's width and height.
 */
package com.zentenia.views.collage;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;

import com.smsbackupandroid.lib.R;

import java.util.ArrayList;

public class ClassicLayoutIcon {
	private Paint paint = new Paint();
	private Context context;
	private GradientDrawable backgroundGradient;
	private GradientDrawable shadowGradientH;
	private GradientDrawable shadowGradientVL;
	private GradientDrawable shadowGradientVR;
	private DipticClassicLayout dipticLayout = null;
	private Rect gradientBounds = new Rect();
	private Rect npdBounds = new Rect();
	private NinePatchDrawable npd = null;

	public ClassicLayoutIcon(Context context, DipticClassicLayout dipticLayout){
		this.context = context;
		this.dipticLayout = dipticLayout;

		npd = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.collage_shadow);

		initGraphics();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public Bitmap drawBitmap(int width, int height) {
		float gap;
		float lX, tY, w, h;
		// The output is square with side max(width, height), so the panel is centred along the
		// shorter side.
		final int size = Math.max(width, height);
		final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		bitmap.setHasAlpha(true);
		if (width < height) {
			// Example: width 80, height 160 gives size 160, lX = 20 + 40 = 60, tY 20, h 120 and w
			// 40, a panel centred with 60 px margins left and right.
			lX = size/8 + Math.abs((height-width)/2);
			tY = size/8;
			h = height - 2*tY;
			w = width - 2*tY;
		} else {
			lX = size/8;
			tY = size/8 + Math.abs((height-width)/2);
			h = height - 2*lX;
			w = width - 2*lX;
		}

		Canvas canvas = new Canvas(bitmap);

		// Integer division: size 160 gives gap 4, used as stroke width and, doubled, as shadow
		// strip thickness.
		gap = size/40;

		// The background starts one pixel inside the left and top of the panel.
		gradientBounds.left = (int)lX+1; gradientBounds.top = (int)tY+1; gradientBounds.right = (int)(lX+w); gradientBounds.bottom = (int)(tY+h);
		// getPadding fills npdBounds with the nine-patch padding; widening the panel by it places
		// the nine-patch content over the panel and its shadow outside it.
		npd.getPadding(npdBounds);
		npdBounds.left = gradientBounds.left - npdBounds.left; npdBounds.top = gradientBounds.top - npdBounds.top; npdBounds.right = gradientBounds.right + npdBounds.right; npdBounds.bottom = gradientBounds.bottom + npdBounds.bottom;
		
		npd.setBounds(npdBounds);
		npd.draw(canvas);

		backgroundGradient.setBounds(gradientBounds);
		backgroundGradient.draw(canvas);
		// Reuses gradientBounds for a 2*gap shadow strip along the panel's top edge.
		gradientBounds.left = (int)lX; gradientBounds.top = (int)tY; gradientBounds.right = (int)(lX+w); gradientBounds.bottom = (int)(tY+2*gap);
		shadowGradientH.setBounds(gradientBounds);
		shadowGradientH.draw(canvas);

		paint.setStyle(Paint.Style.STROKE);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(gap);

		if (dipticLayout != null) {
			ArrayList<ClassicLayoutLine> lines = dipticLayout.getLines();
			int linesSize = lines.size();

			for(int i=0; i<linesSize; i++) {
				ClassicLayoutLine line = lines.get(i);
				
				// Horizontal lines get one strip of height 2*gap below them; vertical lines get a
				// strip fading leftward from 2*gap left of the line to gap right of it, plus one
				// fading rightward from the line to 2*gap right.
				if (ClassicLayoutLine.DIRC_HORIZONTAL == line.getRule()) {
					gradientBounds.left = (int)(lX+line.getFirstPoint().x*w); 
					gradientBounds.top = (int)(tY+line.getFirstPoint().y*h) ; 
					gradientBounds.right = (int)(lX+line.getLastPoint().x*w) ; 
					gradientBounds.bottom = (int)(tY+line.getLastPoint().y*h+2*gap);
					shadowGradientH.setBounds(gradientBounds);
					shadowGradientH.draw(canvas);
				} else {
					gradientBounds.left = (int)(lX+line.getFirstPoint().x*w-2*gap); 
					gradientBounds.top = (int)(tY+line.getFirstPoint().y*h); 
					gradientBounds.right = (int)(lX+line.getLastPoint().x*w+gap); 
					gradientBounds.bottom = (int)(tY+line.getLastPoint().y*h);
					shadowGradientVL.setBounds(gradientBounds);
					shadowGradientVL.draw(canvas);
					gradientBounds.left = (int)(lX+line.getFirstPoint().x*w); 
					gradientBounds.top = (int)(tY+line.getFirstPoint().y*h); 
					gradientBounds.right = (int)(lX+line.getLastPoint().x*w+2*gap); 
					gradientBounds.bottom = (int)(tY+line.getLastPoint().y*h);
					shadowGradientVR.setBounds(gradientBounds);
					shadowGradientVR.draw(canvas);
				}
			}
			
			// Lines are stroked in a second pass so they lie over every shadow strip.
			for(int i=0; i<linesSize; i++) {
				ClassicLayoutLine line = lines.get(i);
				paint.setColor(context.getResources().getColor(R.color.diptic_frame));
				canvas.drawLine(lX+line.getFirstPoint().x*w, tY+line.getFirstPoint().y*h, lX+line.getLastPoint().x*w, tY+line.getLastPoint().y*h, paint);
			}
		}
		
		paint.setColor(context.getResources().getColor(R.color.diptic_frame));
		// The frame uses the same stroke paint and colour as the dividing lines.
		canvas.drawRect(lX, tY, lX+w, tY+h, paint);

		return bitmap;
	}

	/**
	 * All colours come from resources, so the icon follows the app's colour definitions.
	 */
	private void initGraphics() {
		// init background gradient
		backgroundGradient = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, new int[] {context.getResources().getColor(R.color.layout_icon_top), context.getResources().getColor(R.color.layout_icon_bottom)});
		backgroundGradient.setShape(GradientDrawable.RECTANGLE);

		// init shadow gradients
		shadowGradientH = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, new int[] {context.getResources().getColor(R.color.layout_icon_gs), context.getResources().getColor(R.color.layout_icon_ge)});
		shadowGradientH.setShape(GradientDrawable.RECTANGLE);
		shadowGradientVR = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT, new int[] {context.getResources().getColor(R.color.layout_icon_gs), context.getResources().getColor(R.color.layout_icon_ge)});
		shadowGradientVR.setShape(GradientDrawable.RECTANGLE);
		shadowGradientVL = new GradientDrawable( GradientDrawable.Orientation.RIGHT_LEFT, new int[] {context.getResources().getColor(R.color.layout_icon_gs), context.getResources().getColor(R.color.layout_icon_ge)});
		shadowGradientVL.setShape(GradientDrawable.RECTANGLE);
	}
}
