/*
 * Renders an 800 by 400 ARGB bitmap of an analog meter face: a rounded background, one of five
 * tick-and-label scales with colored range bands, and two closing arcs. generateAnalogMeter dims
 * the colors and stores them, the text size, the start angle and the arc rectangles in static
 * fields. It then dispatches on the scale type to one draw helper, which reads those fields. Each
 * scale maps its values onto a 100-degree sweep from 220 to 320 degrees and places ticks and
 * labels on circles around (400, 560), a point below the bitmap.
 */
package ro.lanbelio.prxtx4lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import anywheresoftware.b4a.BA;

@BA.Author("Alex Sample")
@BA.ShortName("MeterScaleGenerator")
public class MeterScaleGenerator {
	
	/**
	 * The centre is 160 pixels below the bitmap's bottom edge, so only the top of each circle of
	 * radius 440 or more falls inside the image; at 270 degrees a tick base lands at y = 560 - 440
	 * = 120.
	 */
	private static final int SCALE_CENTER_X = 400;
	private static final int SCALE_CENTER_Y = 560;
	private static final int NEEDLE_CENTER_X = 400;
	private static final int NEEDLE_CENTER_Y = 560;
	
	private static final int IMAGE_WIDTH = 800;
	private static final int IMAGE_HEIGHT = 400;

	private static final int MAJOR_TICK_WIDTH = 6; 
	private static final int MINOR_TICK_WIDTH = 3;
	
	private static final int MIN_SCALE = 0;
	private static final int MAX_SCALE = 100;
	
	private static final int MINOR_STEP = 2;
	private static final int MAJOR_STEP = 10;

	private static final int TEXT_TICK = 2; //Stroke width used when drawing the labels
	private static final int MAJOR_TICK_LENGTH = 20;
	private static final int MINOR_TICK_LENGTH = 10;
	/**
	 * Labels are centred at radius 440 + 20 + 20 = 480, which leaves a gap past the outer end of a
	 * major tick.
	 */
	private static final int LABEL_DISTANCE = MAJOR_TICK_LENGTH;
	private static final int COLOR_ARC_WIDTH = 20;
	private static final int WHITE_ARC_WIDTH = 5;
	/**
	 * Tick bases lie on this radius. It equals the half-width of arcBounds, so the foreground arc
	 * runs along the tick bases.
	 */
	private static final int SCALE_RADIUS = 440;

	/**
	 * Every helper maps its full range onto this many degrees, starting at startAngle.
	 */
	private static final int SCALE_ANGLE = 100;


	private static final int S_SCALE = 1;
	private static final int SWR_SCALE= 2;
	private static final int PWR_SCALE = 3;
	private static final int VOLT_SCALE = 4;
	private static final int ALC_SCALE = 5;
	
	/**
	 * These are rebuilt on every call and each is centred on (400, 560): arcBounds has radius 440,
	 * arcBoundsCol radius 430 and arcBoundsSmall radius 328.
	 */
	private static RectF arcBounds;
	private static RectF arcBoundsSmall;
	private static RectF arcBoundsCol;
	
	/**
	 * This drawing state is set by generateAnalogMeter and read by the draw helpers. Each call
	 * overwrites all of it before any helper runs, so a helper must not be called on its own
	 * first.
	 */
	private static float textSize;
	private static int green;
	private static int lightgreen;
	private static int red;
	private static int yellow;
	private static int fgcol;
	private static int bgcol;
	
	/**
	 * Degrees run clockwise from the positive x axis, as Canvas.drawArc and the cos/sin placement
	 * both use. The sweep 220 to 320 is symmetric about 270, which points straight up.
	 */
	private static int startAngle;
	
	/**
     * Generate the Bitmap used for Analog Meter Display.
     * @param ba The BA object - typically you can use "ba" variable in B4A app
     * @param scaleType The scale type. More info below...
     * @param powerScale The full-scale value of the power scale
     * @param bgColor The color for meter background
     * @param fgColor The color for meter - the text and markers
     * @param nightMode When true the colors are kept at full brightness, otherwise they are dimmed to 20%
     * @return A Bitmap with the analog meter scale
     * 
     *          Scale type is one of:
     *          
     *          1 (S_SCALE)
     *          2 (SWR_SCALE)
     *          3 (PWR_SCALE)
     *          4 (VOLT_SCALE)
     *          5 (ALC_SCALE)
     *          
     */
	
    public static Bitmap generateAnalogMeter(BA ba, int scaleType, int powerScale, int bgColor, int fgColor, Boolean nightMode) {
    	
    	// Percentage handed to adjustBrightness for every color below.
    	int dBrightValue;
    	
    	// nightMode is a Boolean that is unboxed here, so a null value throws NullPointerException
    	// before anything is drawn.
    	if (nightMode) {
        	    dBrightValue = 100;
        	} else {
        	    dBrightValue = 20;
        	}

        // 880 by 880 pixels gives a circle of radius 440 about (400, 560), matching SCALE_RADIUS.
        arcBounds = new RectF(-40.f, 120.f, IMAGE_WIDTH + 40.f, 1000.f);
        // Radius 430; with a 20-pixel stroke the colored band covers radii 420 to 440, just inside
        // the tick bases.
        arcBoundsCol = new RectF(-30, 130, IMAGE_WIDTH + 30, 130 + 860);
        // Radius 328; the light-green stroke drawn on it spans radii 318 to 338, well inside the
        // ticks.
        arcBoundsSmall = new RectF(72, 232, IMAGE_WIDTH - 72, 888);
        
        // The fixed red, yellow and greens pass through the same factor so the whole face dims
        // evenly; at 20 the green 0xFF009000 becomes 0xFF001C00 (144 × 0.2 = 28.8, truncated to
        // 28).
        fgcol = adjustBrightness(fgColor, dBrightValue);
        bgcol = adjustBrightness(bgColor, dBrightValue);
        red = adjustBrightness(0xFFFF0000, dBrightValue);
        yellow = adjustBrightness(0xFFFFFF00, dBrightValue);
        green = adjustBrightness(0xFF009000, dBrightValue);
        lightgreen = adjustBrightness(0xFF00FF00, dBrightValue);
		textSize = 32f;
		startAngle = 220;
		
		//Create scale bitmap
        Bitmap scaleBitmap = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        // A freshly created bitmap is fully transparent, so the corners outside the rounded
        // rectangle stay transparent.
        Canvas scaleCanvas = new Canvas(scaleBitmap);
        
        //Initial proprieties
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(bgcol);
        
        // Fill the background with a rounded rectangle
        RectF rect = new RectF(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
        // Both corner radii are 50 pixels.
        scaleCanvas.drawRoundRect(rect, 50, 50, paint);
        
        // A scaleType outside 1 to 5 matches no case, leaving only the background and the two
        // closing arcs. powerScale is read only by the power scale.
        switch (scaleType) {
    	case S_SCALE:
    		drawSScale(scaleCanvas);
    		break;
    	case SWR_SCALE:
    		drawSWRscale(scaleCanvas);
    		break;
    	case PWR_SCALE:
    		drawPWRScale(scaleCanvas, powerScale);
    		break;
    	case VOLT_SCALE:
    		drawVoltScale(scaleCanvas);
    		break;
    	case ALC_SCALE:
    		drawALCScale(scaleCanvas);
    		break;
    	}
        
        // This runs after the scale, so the 5-pixel foreground arc at radius 440 lies over the
        // outer edge of the colored band.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(fgcol);
		paint.setStrokeWidth(WHITE_ARC_WIDTH);
        scaleCanvas.drawArc(arcBounds, startAngle, SCALE_ANGLE, false, paint);
		
		//Green
		paint.setStrokeWidth(COLOR_ARC_WIDTH);
        paint.setColor(lightgreen);
        scaleCanvas.drawArc(arcBoundsSmall, startAngle, SCALE_ANGLE, false, paint);

		
        return scaleBitmap;
    }
    
    
    /**
     * Method to change the brightness of a color
     * @param color The color which brightness needs to be modified
     * @param dBrightValue Between 0 and 100 - 0 darkest, 100 brightest
     * @return The modified color
     */
    public static int adjustBrightness(int color, int dBrightValue) {
    	// Out-of-range percentages are clamped first: -5 acts as 0, giving black with the alpha
    	// kept, and 150 acts as 100, giving the color unchanged.
    	if(dBrightValue < 0) dBrightValue = 0;
    	else if (dBrightValue > 100) dBrightValue = 100;
		// Shifts and masks split the ARGB int into four 0 to 255 channels. The mask also removes
		// the sign bits that the arithmetic shift copies in when alpha is 128 or more.
		int a = color >> 24 & 0xff;
		int r = color >> 16 & 0xff;
		int g = color >> 8 & 0xff;
		int b = color & 0xff;
		// Each color channel is multiplied by k and truncated while alpha is left alone; red 255
		// at 20 gives (int) 51.0 = 51.
		double k = dBrightValue / 100.0;
		r = Math.min(255, Math.max(0, (int) (r * k)));
		g = Math.min(255, Math.max(0, (int) (g * k)));
		b = Math.min(255, Math.max(0, (int) (b * k)));
		// Alpha goes back into the top byte, so an opaque result is a negative int, the usual form
		// of an Android color.
		return a << 24 | r << 16 | g << 8 | b;
    }
    
    
    private static void drawVoltScale(Canvas scaleCanvas) {
    	// Volt values: majors get 6-pixel ticks and labels, minors get 3-pixel ticks.
    	double[] majorVoltageValues = {0.0, 7.0, 9.0, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    	double[] minorVoltageValues = {1, 2, 3, 4, 5, 6, 8, 10, 11.5, 12.5, 13.5, 14.5, 15.5, 16.5, 17.5, 18.5, 19.5};
    	
    	// These hold the truncated degree positions of 11, 12, 15 and 20 V and of 14.5 V. Both
    	// tick loops fill them, and the bands at the end use them as boundaries, so the bands must
    	// stay after the loops.
    	int majorVoltTick1 = 0;
    	int majorVoltTick2 = 0;
    	int majorVoltTick3 = 0;
    	int majorVoltTick4 = 0;    	
    	int minorVoltTick1 = 0;
        
    	Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(fgcol);
        p.setTextSize(textSize);
        // Create and set a typeface for labels on meter
        p.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        p.setStrokeWidth(MINOR_TICK_WIDTH);
     	
     	//Draw major ticks
     	for (int i = 0; i < majorVoltageValues.length; i++) {
     		double value = majorVoltageValues[i];
         	
     		// Calculate angle with a curve
     		double scaledValue = Math.pow(value / 20.0, 2);
     		// Squaring the fraction widens the upper volts. For 11 V, (11/20)^2 = 0.3025, so 220 +
     		// 30.25 = 250.25 degrees, stored as 250. In the same way 12 V gives 256, 15 V gives
     		// 276 and 20 V gives 320.
     		double angle = startAngle + (scaledValue * SCALE_ANGLE);
     		double radianAngle = Math.toRadians(angle);

     		//Save angle value for color arc later
     		if (value == 11) majorVoltTick1 = (int) angle;
     		if (value == 12) majorVoltTick2 = (int) angle;
         	if (value == 15) majorVoltTick3 = (int) angle;
         	if (value == 20) majorVoltTick4 = (int) angle;
       	
			//Draw the major ticks
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(MAJOR_TICK_WIDTH);
			scaleCanvas.drawLine(
					(int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle)),
					(int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle)),
					(int) (SCALE_CENTER_X + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.cos(radianAngle)),
					(int) (SCALE_CENTER_Y + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.sin(radianAngle)),
					p
				);
	           //Draw text label, the labels for 12 & 14 are skipped
				if (value != 12 && value != 14) {
					// %.0f prints whole volts; 12 and 14 keep their ticks but get no label.
					String label = String.format("%.0f", value);
					int labelX = (int) (SCALE_CENTER_X
							+ (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.cos(radianAngle));
					int labelY = (int) (SCALE_CENTER_Y
							+ (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.sin(radianAngle));

					p.setStyle(Paint.Style.FILL);
					p.setStrokeWidth(TEXT_TICK);
					float textWidth = p.measureText(label);
					
					// Shifting x left by half the text width centres the label on the label point;
					// labelY is the text baseline.
					scaleCanvas.drawText(label, labelX - textWidth/2, labelY, p);
				}	         
     	}
     	
     	
     	
     	//Draw minor ticks
    	p.setStyle(Paint.Style.STROKE);
    	double value;
         	
     	for (int i = 0; i < minorVoltageValues.length; i++) {
     		value = minorVoltageValues[i];
         	
     		// Calculate angle with a curve
     		double scaledValue = Math.pow(value / 20.0, 2);
     		// 14.5 V gives (0.725)^2 = 0.525625, so 272.56 degrees, stored as 272 in
     		// minorVoltTick1.
     		double angle = startAngle + (scaledValue * SCALE_ANGLE);
     		double radianAngle = Math.toRadians(angle);
     		     		
     		//Save angle value for the color arcs
     		if (value == 14.5) minorVoltTick1 = (int) angle;

           	p.setStrokeWidth(MINOR_TICK_WIDTH);
           	
           	int startX = (int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle));
	        int startY = (int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle));
	        // A minor tick reaches half a major tick's length, 10 pixels.
	        int endX = (int) (SCALE_CENTER_X + (SCALE_RADIUS + (MAJOR_TICK_LENGTH/2)) * Math.cos(radianAngle));
	        int endY = (int) (SCALE_CENTER_Y + (SCALE_RADIUS + (MAJOR_TICK_LENGTH/2)) * Math.sin(radianAngle));

			// A minor value of 9 or 11 would get no tick; those volts carry major ticks.
			if (value != 9 && value != 11) scaleCanvas.drawLine(startX, startY, endX, endY, p);
     	}
    	  	
		//Draw the first color part of scale
		p.setStrokeWidth(COLOR_ARC_WIDTH);
		p.setColor(red);
		// With the stored angles the bands are: red 220 to 250 (below 11 V), yellow 250 to 256,
		// green 256 to 272, yellow 272 to 276 and red 276 to 320 (15 to 20 V). Each sweep is its
		// end angle minus its start angle.
		scaleCanvas.drawArc(arcBoundsCol, startAngle, majorVoltTick1 - startAngle, false, p);
		//Draw the second colors
		scaleCanvas.drawArc(arcBoundsCol, majorVoltTick3, majorVoltTick4 - majorVoltTick3, false, p);
		
		// Writes the 20 V angle, 320 with the current constants, to the log on every voltage
		// render.
		BA.Log("angle20=" + majorVoltTick4);
		
		p.setColor(yellow);
		scaleCanvas.drawArc(arcBoundsCol, majorVoltTick1, majorVoltTick2 - majorVoltTick1, false, p);
		scaleCanvas.drawArc(arcBoundsCol, minorVoltTick1, majorVoltTick3 - minorVoltTick1, false, p);
		
		p.setColor(green);
		scaleCanvas.drawArc(arcBoundsCol, majorVoltTick2, minorVoltTick1 - majorVoltTick2, false, p);
				
	}
	    
    private static void drawSScale(Canvas scaleCanvas) {       
		// Values up to 9 are plain S-units; 20, 40 and 60 are decibels over S9 and are labelled
		// with a plus sign.
		double[] majorSValues = {0, 1, 3, 5, 7, 9, 20, 40, 60};
	    double[] minorSValues = {2, 4, 6, 8, 10, 30, 50};
        
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(fgcol);
        p.setTextSize(textSize);
        // Create and set a typeface for labels on meter
        p.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        p.setStrokeWidth(MINOR_TICK_WIDTH);
        p.setStyle(Paint.Style.STROKE);
     	
     	//Draw major ticks
        for (int i = 0; i < majorSValues.length; i++) {
        	double value = majorSValues[i];
        	
        	//Calculate angle
        	double angle;
        	// The mapping has two linear halves. Up to 9 fills the first half, so S5 gives 5/9 ×
        	// 0.5 = 0.278, which is 247.8 degrees. Above 9 adds a fraction of 60 to 0.5, so +20
        	// gives 0.667 (286.7 degrees) and +60 gives 1.0 (320 degrees). S9 sits exactly at 270.
        	if (value > 9) {
        		angle = 0.5 + (((value) / 60) * 0.5);
        	} else {
        		angle = (((value - 0.0) / 9) * 0.5);
        	}
	    	// The fraction is scaled to the 100-degree sweep and offset by startAngle before the
	    	// conversion to radians for cos and sin.
	    	double radianAngle = Math.toRadians(startAngle + (angle * SCALE_ANGLE));
      	
			//Draw the major ticks
			p.setStrokeWidth(MAJOR_TICK_WIDTH);			 
		    scaleCanvas.drawLine(
						(int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle)),
						(int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle)),
						(int) (SCALE_CENTER_X + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.cos(radianAngle)),
						(int) (SCALE_CENTER_Y + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.sin(radianAngle)),
						p
				);
           //Draw text label
            String label;
			// Only the decibel-over values get the plus sign; the cast drops the decimal part, so
			// 20.0 prints as +20.
			if (value > 9) {
            		//Print + sign
            		label = "+" + String.valueOf((int) value);
            	} else {
            		label = String.valueOf((int) value);
            	}

				int labelX = (int) (SCALE_CENTER_X
						+ (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.cos(radianAngle));
				int labelY = (int) (SCALE_CENTER_Y
						+ (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.sin(radianAngle));
			p.setStyle(Paint.Style.FILL);
			p.setStrokeWidth(TEXT_TICK);
			float textWidth = p.measureText(label);
			scaleCanvas.drawText(label, labelX - textWidth / 2, labelY, p);
     	}
     	
     	//Draw minor ticks
        p.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < minorSValues.length; i++) {
     		double value = minorSValues[i];
         	
     		// Calculate angle
         	double angle;
         	// Minors use the same two-part mapping so they fall between the majors; +10 lands at
         	// 0.583, which is 278.3 degrees.
         	if (value > 9) {
         		angle = 0.5 + (((value) / 60) * 0.5);
         	} else {
         		angle = (((value - 0.0) / 9) * 0.5);
         	}
         	double radianAngle = Math.toRadians(startAngle + (angle * SCALE_ANGLE));
         	
           	p.setStrokeWidth(MINOR_TICK_WIDTH);
           	
		    scaleCanvas.drawLine(
					(int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle)),
					(int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle)),
					(int) (SCALE_CENTER_X + (SCALE_RADIUS + (MAJOR_TICK_LENGTH/2)) * Math.cos(radianAngle)),
					(int) (SCALE_CENTER_Y + (SCALE_RADIUS + (MAJOR_TICK_LENGTH/2)) * Math.sin(radianAngle)),
					p
			);
		    
		    
		}
	    
		//Draw the first color arc
		p.setStrokeWidth(COLOR_ARC_WIDTH);
		p.setColor(green);
		// The bands are fixed rather than computed, because the mapping always puts S9 at half the
		// sweep: green covers S0 to S9 and red covers S9 to +60.
		scaleCanvas.drawArc(arcBoundsCol, startAngle, 50, false, p);
		p.setColor(red);
		scaleCanvas.drawArc(arcBoundsCol, startAngle + 50, 50, false, p);
  	
	}

	private static void drawSWRscale(Canvas scaleCanvas) {       
        int majorTickSWR1 = 0;
        int majorTickSWR2 = 0;
        
    	Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(fgcol);
        p.setTextSize(textSize);
        // Create and set a typeface for labels on meter
        p.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        p.setStrokeWidth(MINOR_TICK_WIDTH);
        
		
		// The infinity entry bypasses the log mapping and is drawn by drawInfinityTick at the end
		// of the sweep.
		double[] majorSWRValues = {1.0, 1.5, 2, 3, 5, Double.POSITIVE_INFINITY};
	    double[] minorSWRValues = {1.1, 1.2, 1.3, 1.4, 1.6, 1.7, 1.8, 1.9, 2.5, 3.5, 4.5};
     
     	//Draw major ticks
	     for (int i = 0; i < majorSWRValues.length; i++) {
	     	double value = majorSWRValues[i];
	     	
	     	// Infinity is checked first because log10 of it is infinite and would give no usable
	     	// angle.
	     	if (value == Double.POSITIVE_INFINITY) {
	     		drawInfinityTick(scaleCanvas);
	     	} else {
	     		// log10 puts 1 at 0 and 10 at the full 100 degrees: 1.5 lands at 17.6, 2 at 30.1,
	     		// 3 at 47.7 and 5 at 69.9 degrees past startAngle.
	     		double angle = Math.log10(value) * SCALE_ANGLE;
				//Save angle value for color arc later
				p.setStyle(Paint.Style.STROKE);
				// These are the truncated band boundaries: 2 gives 250 and 3 gives 267.
				if (value == 2) majorTickSWR1 = (int) (startAngle + angle);
				if (value == 3) majorTickSWR2 = (int) (startAngle + angle);
	     		
				double radianAngle = Math.toRadians(startAngle + angle);
		    	 		
				//Draw the major ticks
				p.setStrokeWidth(MAJOR_TICK_WIDTH);
				scaleCanvas.drawLine(
							(int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle)),
							(int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle)),
							(int) (SCALE_CENTER_X + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.cos(radianAngle)),
							(int) (SCALE_CENTER_Y + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.sin(radianAngle)),
							p
					);
		           
				//Draw text label
				String label;
	    		// Values up to 2 go through String.valueOf(double) and keep a decimal (1.0, 1.5,
	    		// 2.0); larger values are cast to int and print as 3 and 5.
	    		if (value <= 2) {
	    			label = String.valueOf(value);
	    		} else {
	    			label = String.valueOf((int) (value));
	    		}
				int labelX = (int) (SCALE_CENTER_X
						+ (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.cos(radianAngle));
				int labelY = (int) (SCALE_CENTER_Y
						+ (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.sin(radianAngle));
				p.setStyle(Paint.Style.FILL);
				p.setStrokeWidth(TEXT_TICK);
				float textWidth = p.measureText(label);
				scaleCanvas.drawText(label, labelX - textWidth / 2, labelY, p);
	     	}
        }   
     	
     	//Draw minor ticks
        p.setStyle(Paint.Style.STROKE);
	     for (int i = 0; i < minorSWRValues.length; i++) {
	    	 double value = minorSWRValues[i];
	    	 
	         // Minors from 1.1 to 4.5 use the same log mapping so they interleave with the majors;
	         // 4.5 lands at 65.3 degrees.
	         double angle = Math.log10(value) * SCALE_ANGLE;
	         double radianAngle = Math.toRadians(startAngle + angle);
	        
	         p.setStrokeWidth(MINOR_TICK_WIDTH);
	           	
		     scaleCanvas.drawLine(
						(int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle)),
						(int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle)),
						(int) (SCALE_CENTER_X + (SCALE_RADIUS + (MAJOR_TICK_LENGTH/2)) * Math.cos(radianAngle)),
						(int) (SCALE_CENTER_Y + (SCALE_RADIUS + (MAJOR_TICK_LENGTH/2)) * Math.sin(radianAngle)),
						p
				);
		    
	     }
    	  	
		//Draw the first color SWR part of scale
		p.setStrokeWidth(COLOR_ARC_WIDTH);
		p.setColor(green);
		// Green runs from 220 to 250 (SWR 1 to 2), yellow from 250 to 267 (2 to 3), and red from
		// 267 to 320, where the infinity tick sits.
		scaleCanvas.drawArc(arcBoundsCol, startAngle, majorTickSWR1 - startAngle, false, p);
		p.setColor(yellow);
		scaleCanvas.drawArc(arcBoundsCol, majorTickSWR1, majorTickSWR2 - majorTickSWR1, false, p);
		p.setColor(red);
		scaleCanvas.drawArc(arcBoundsCol, majorTickSWR2, (startAngle + 100) - majorTickSWR2, false, p);
	}

	/**
	 * Draws a major tick and an infinity-sign label at 320 degrees, the end of the sweep. It
	 * builds its own Paint in the foreground color and uses the same tick length and label radius
	 * as the other majors.
	 */
	private static void drawInfinityTick(Canvas scaleCanvas) {
     	
     	double angle = startAngle + 100;
		double radianAngle = Math.toRadians(angle);
    	
        
    	Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(fgcol);
        p.setTextSize(textSize);
        // Create and set a typeface for labels on meter
        p.setTypeface(Typeface.create("Arial", Typeface.BOLD));
		
			//Draw the major tick
			p.setStrokeWidth(MAJOR_TICK_WIDTH);
			scaleCanvas.drawLine(
					(int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle)),
					(int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle)),
					(int) (SCALE_CENTER_X + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.cos(radianAngle)),
					(int) (SCALE_CENTER_Y + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.sin(radianAngle)),
	            p
			);
	           
	        //Draw text label
			String label = "\u221E";
			int labelX = (int) (SCALE_CENTER_X
					+ (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.cos(radianAngle));
			int labelY = (int) (SCALE_CENTER_Y
					+ (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.sin(radianAngle));
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(TEXT_TICK);
		float textWidth = p.measureText(label);
		scaleCanvas.drawText(label, labelX - textWidth / 2, labelY, p);
				
		
	}
    
    /**
     * Draws a logarithmic power scale whose full sweep equals maxPWR. A graduation set is picked
     * from the range maxPWR falls in, and any values beyond maxPWR are skipped.
     */
    private static void drawPWRScale(Canvas scaleCanvas, int maxPWR) {       
        
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(fgcol);
        p.setTextSize(textSize);
        // Create and set a typeface for labels on meter
        p.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        p.setStrokeWidth(MINOR_TICK_WIDTH);
        
        //Logarithmic scale for power
        double[] majorPwValues;
	    double[] minorPwValues;
	    // 999 appears in no list, so no label is suppressed unless a branch below sets another
	    // value; a suppressed value still gets its tick.
	    double skipLabel = 999;
	
	    //Different graduations for differente power ranges
     	if (maxPWR <= 2) {
	    	// The first branch whose bound is at least maxPWR supplies the lists. Anything above
	    	// 200 uses the last set, whose values run to 1000.
	    	majorPwValues = new double [] {0.0, 0.2, 0.5, 0.7, 1.0, 1.5, 2};
			minorPwValues = new double [] {0.1, 0.2, 0.3, 0.4, 0.6, 0.7, 0.8, 0.9, 1.1, 1.2, 1.3, 1.4, 1.6, 1.7, 1.8, 1.9};
	     } else if (maxPWR <= 5) {
 		   majorPwValues = new double [] {0, 0.5, 1, 1.5, 2, 2.5, 3, 4, 5};
 	 	   minorPwValues = new double [] {0.1, 0.2, 0.3, 0.4, 0.6, 0.7, 0.8, 0.9, 1.1, 1.2, 1.3, 1.4, 1.6, 1.7, 1.8, 1.9, 2.5, 3.5, 4.5};
	     } else if (maxPWR <= 10) {
      	   // The order of the list does not matter, because each tick is computed and drawn on its
      	   // own.
      	   majorPwValues = new double [] {0, 0.5, 1.0, 1.5, 2.5, 2, 3, 4, 5, 6, 7, 8, 10};
      	   minorPwValues = new double [] {0.1, 0.2, 0.3, 0.4, 0.6, 0.7, 0.8, 0.9, 1.1, 1.2, 1.3, 1.4, 1.6, 1.7, 1.8, 1.9, 2.1, 2.2, 2.3, 2.4, 2.5, 2.6, 2.7, 2.8, 2.9, 3.5, 4.5, 5.5, 6.5, 7.5, 8.5, 9.0, 9.5};
      	   // Only the 2.5 label is suppressed in this range.
      	   skipLabel = 2.5;     	
	     } else if (maxPWR <= 50) { 
    	   majorPwValues =  new double [] {0, 1, 2, 3, 4, 5, 10, 20, 30, 50};
    	   minorPwValues =  new double [] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.5, 2.5, 6, 7, 8, 9, 15, 25, 35, 40, 45};
     	   
     	} else if (maxPWR <= 100) {
     		majorPwValues = new double [] {0, 1, 2, 3, 5, 10, 20, 30, 50, 70, 100};
			minorPwValues = new double [] {0.5, 1.5, 2.5, 3.5, 4.0, 4.5, 6, 7, 8, 9, 15, 25, 35, 40, 45, 55, 60, 65, 80, 90};
     	} else if (maxPWR <= 200) {
   		   majorPwValues = new double [] {0, 5, 10, 20, 30, 50, 70, 100, 150, 200};
   	 	   minorPwValues = new double [] {1, 2, 3, 4, 6, 7, 8, 9, 15, 25, 35, 50, 45, 60, 80, 90, 110, 120, 130, 140, 160, 170, 180, 190};
   	 	   // Only the 150 label is suppressed in this range.
   	 	   skipLabel = 150;
    	    	
     	} else {
     		// For maxPWR above 1000, the ticks stop at 1000 and the rest of the sweep up to maxPWR
     		// has no ticks.
     		majorPwValues = new double [] {0, 2, 5, 10, 20, 40, 70, 100, 200, 400, 700, 1000};
			minorPwValues = new double [] {1, 2, 3, 4, 5, 6, 7, 8, 9, 15, 25, 30, 35, 45, 50, 55, 60, 70, 80, 90, 150, 250, 300, 350, 500, 600, 800, 900};
      }
     	
// Draw the scale
     	
     	//Draw major ticks     	
        for (double value : majorPwValues) {
        	// Majors above maxPWR lie past the scale end, like the minors below.
        	if (value > maxPWR) continue;
        	// log10(v + 1) / log10(maxPWR + 1) maps 0 to 0 degrees and maxPWR to 100. For maxPWR
        	// 100, 10 W gives 1.0414 / 2.0043 = 0.520, which is 52 degrees past start, or 272. The
        	// divisor is positive only when maxPWR is above 0.
        	double angle = (Math.log10(value + 1) / Math.log10(maxPWR + 1)) * SCALE_ANGLE;

            double radianAngle = Math.toRadians(startAngle + angle);

			// Set the properties for the stroke (border)
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(MAJOR_TICK_WIDTH); // Set the stroke width for the border

            // Draw major ticks
            scaleCanvas.drawLine(
                    (int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle)),
                    (int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle)),
                    (int) (SCALE_CENTER_X + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.cos(radianAngle)),
                    (int) (SCALE_CENTER_Y + (SCALE_RADIUS + MAJOR_TICK_LENGTH) * Math.sin(radianAngle)),
                    p
            );

            // Draw text label
            String label;
            // Whole numbers print without decimals; other values use %.1f in the default locale,
            // so 0.5 prints as 0.5 or 0,5.
            if (value % 1 == 0) {
                label = String.valueOf((int) value);
            } else {
                label = String.format("%.1f", value);
            }

            int labelX = (int) (SCALE_CENTER_X
                    + (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.cos(radianAngle));
            int labelY = (int) (SCALE_CENTER_Y
                    + (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.sin(radianAngle));

            // Set style to "fill" for text rendering
			p.setStyle(Paint.Style.FILL);
			p.setStrokeWidth(TEXT_TICK); // Set the stroke width for the text
			float textWidth = p.measureText(label);
			// The exact double comparison works because skipLabel is set from the same literal as
			// the list entry.
			if(value != skipLabel) scaleCanvas.drawText(label, labelX - textWidth / 2, labelY, p);
        }





        // Set style to "stroke" for drawing lines
        p.setStyle(Paint.Style.STROKE);
        	
     	//Draw minor ticks
     	for (double value : minorPwValues) {
     		// Minors at or below 0 are skipped as well as those above maxPWR. For maxPWR 60 the
     		// up-to-100 set is used: majors 70 and 100 are dropped while minors 55 and 60 remain,
     		// so the full-scale end gets a minor tick and no label.
     		if(value <= 0 || value > maxPWR) continue;
        	// Unlike the major loop, this angle already includes startAngle.
        	double angle = startAngle + (Math.log10(value + 1) / Math.log10(maxPWR + 1)) * SCALE_ANGLE;
         	double radianAngle = Math.toRadians(angle);
        	
           	p.setStrokeWidth(MINOR_TICK_WIDTH);
           	//Draw minor ticks
		    scaleCanvas.drawLine(
						(int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle)),
						(int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle)),
						(int) (SCALE_CENTER_X + (SCALE_RADIUS + (MAJOR_TICK_LENGTH / 2)) * Math.cos(radianAngle)),
						(int) (SCALE_CENTER_Y + (SCALE_RADIUS + (MAJOR_TICK_LENGTH / 2)) * Math.sin(radianAngle)),
						p
			);
		    
		    
		}
	    
		//Draw the green color arc for power scale
		p.setStrokeWidth(COLOR_ARC_WIDTH);
		p.setColor(green);
		// One green band covers the whole sweep for every maxPWR.
		scaleCanvas.drawArc(arcBoundsCol, startAngle, SCALE_ANGLE, false, p);
	
	}


	/* ! ALC */

	private static void drawALCScale(Canvas scaleCanvas) {
		// Draws a linear 0 to 100 percent scale with a tick every 2 percent.
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(fgcol);
		p.setTextSize(textSize);
		// Create and set a typeface for labels on meter
		p.setTypeface(Typeface.create("Arial", Typeface.BOLD));
		p.setStrokeWidth(MINOR_TICK_WIDTH);

		// Draw the scale
		for (int percentage = 0; percentage <= 100; percentage += MINOR_STEP) {
			// The sweep is 100 degrees, so one percent equals one degree; 50 percent lies at 270.
			double angle = startAngle + ((percentage / 100.0) * SCALE_ANGLE);
			double radianAngle = Math.toRadians(angle);

			// Set tick thickness based on whether it's a major tick
			p.setStrokeWidth(percentage % 10 == 0 ? MAJOR_TICK_WIDTH : MINOR_TICK_WIDTH);

			// Draw ticks
			p.setStyle(Paint.Style.STROKE); // Set style to stroke (border)
			// Each multiple of 10 gets a 6-pixel, 20-pixel-long major tick and the rest get
			// 3-pixel, 10-pixel ticks, giving 51 ticks of which 11 are labelled.
			int startX = (int) (SCALE_CENTER_X + SCALE_RADIUS * Math.cos(radianAngle));
			int startY = (int) (SCALE_CENTER_Y + SCALE_RADIUS * Math.sin(radianAngle));
			int endX = (int) (SCALE_CENTER_X + (SCALE_RADIUS + (percentage % 10 == 0 ? MAJOR_TICK_LENGTH : MINOR_TICK_LENGTH)) * Math.cos(radianAngle));
			int endY = (int) (SCALE_CENTER_Y + (SCALE_RADIUS + (percentage % 10 == 0 ? MAJOR_TICK_LENGTH : MINOR_TICK_LENGTH)) * Math.sin(radianAngle));

			scaleCanvas.drawLine(startX, startY, endX, endY, p);

			// Draw major labels if needed
			if (percentage % 10 == 0) {
				// The label is the bare percentage number; the text paint switches to FILL here
				// and goes back to STROKE at the next tick.
				String label = String.valueOf(percentage);
				int labelX = (int) (SCALE_CENTER_X + (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.cos(radianAngle));
				int labelY = (int) (SCALE_CENTER_Y + (SCALE_RADIUS + LABEL_DISTANCE + MAJOR_TICK_LENGTH) * Math.sin(radianAngle));

				// Set style to "fill" for text rendering
				p.setStyle(Paint.Style.FILL);
				p.setStrokeWidth(TEXT_TICK); // Set the stroke width for the text
				float textWidth = p.measureText(label);
				scaleCanvas.drawText(label, labelX - textWidth / 2, labelY, p);
			}
		}

		// Draw the arc for the ranges
		p.setStyle(Paint.Style.STROKE); // Set the style to stroke
		p.setStrokeWidth(COLOR_ARC_WIDTH); // Set the stroke width for the border

		// ALC 0-80
		p.setColor(green);
		// Green spans 220 to 300 degrees, which is 0 to 80 percent under the
		// one-degree-per-percent mapping.
		scaleCanvas.drawArc(arcBoundsCol, startAngle, 80, false, p);

		// Yellow for 81-90
		p.setColor(yellow);
		// Yellow spans 300 to 310 degrees, 80 to 90 percent.
		scaleCanvas.drawArc(arcBoundsCol, startAngle + 80, 10, false, p);

		// Red for 91-100
		p.setColor(red);
		// Red spans 310 to 320 degrees, 90 to 100 percent, ending exactly at the end of the sweep.
		scaleCanvas.drawArc(arcBoundsCol, startAngle + 90, 10, false, p);
	}


	/* ! ALC end */

}
