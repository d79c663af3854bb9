package ro.lanbelio.prxtx4lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import anywheresoftware.b4a.BA;

@BA.ShortName("SevenSegmentDisplay")
public class SevenSegmentDisplay {
    

    // Define 7-segment patterns for digits 0-9, plus letters/symbols and a blank pattern (index 20)
    // Segment order: top, top-left, top-right, middle, bottom-left, bottom-right, bottom
    // true = on, false = off
    //       0
    //     1   2
    //       3
    //     4   5
    //       6
    private static final boolean[][] DIGITS = {
        // 0-9 normal digits
        {true, true, true, false, true, true, true},    // digit 0
        {false, false, true, false, false, true, false}, // digit 1
        {true, false, true, true, true, false, true},    // digit 2
        {true, false, true, true, false, true, true},    // digit 3
        {false, true, true, true, false, true, false},   // digit 4
        {true, true, false, true, false, true, true},    // digit 5
        {true, true, false, true, true, true, true},     // digit 6
        {true, false, true, false, false, true, false},  // digit 7
        {true, true, true, true, true, true, true},      // digit 8
        {true, true, true, true, false, true, true},     // digit 9
        
        // Letters and symbols
        {false, false, false, true, false, false, false},  // -
        {true, true, true, true, true, true, false},       // A
        {true, true, false, false, true, false, true},     // C
        {true, true, false, true, true, false, true},      // E
        {true, true, false, true, true, false, false},     // F
        {false, true, true, true, true, true, false},      // H
        {false, true, false, false, true, false, true},    // L
        {true, true, true, true, true, false, false},      // P
        {false, true, true, false, true, true, true},      // U
        {false, true, true, true, false, true, true},      // y
        
        // Blank (all segments off)
        {false, false, false, false, false, false, false},
    };
    

       public static Bitmap create7SegmentDigit(int digit, int digitWidth, int digitHeight, int segmentOnColor, int segmentOffColor, int digitBackgroundColor, boolean showColon) {
        int width = digitWidth;
        int height = digitHeight;
       Bitmap.Config conf = Bitmap.Config.ARGB_8888;
       // Bitmap.createBitmap throws if either dimension is zero or negative, so both sizes must be
       // at least 1.
       Bitmap bmp = Bitmap.createBitmap(width, height, conf);
       
       // Any index outside 0..20 draws the blank row, so callers can pass 20, or any out-of-range
       // value, to clear a position. Rows 10..19 are the symbols in table order: 10 is '-', 11 is
       // 'A', up to 19 for 'y'.
       if (digit < 0 || digit > 20) digit = 20; // Default to blank
       
       Canvas c = new Canvas(bmp);
       c.drawColor(digitBackgroundColor);
       
       Paint paint = new Paint();
       paint.setAntiAlias(true);
       paint.setStyle(Paint.Style.FILL);
       
           // Calculate segment parameters
        int  thickness = Math.min(width, height) / 4;
        // Integer division makes margin 0 whenever thickness is below 20. For example, a 40x80
        // digit gives thickness 10, margin 0 and gap 5.
        int margin = thickness / 20;
        int gap = thickness / 2;
        
        Path horizontalTopLeft = createSegmentPath(gap + margin + margin, 0, width - (margin + gap), thickness);
        Path verticalTopLeft = createSegmentPath(0, gap + margin, thickness, height / 2 - margin);
        Path verticalTopRight = createSegmentPath(width - thickness, gap + margin, width, height / 2 - margin);
        // The middle bar runs from height/2 - gap to height/2 + gap, so it is 2*gap thick. That
        // equals thickness only when thickness is even: a thickness of 9 gives gap 4 and an 8 px
        // bar.
        Path horizontalMiddle = createSegmentPath(gap + margin, height / 2 - gap, width - (margin + gap), height / 2 + gap);
        Path verticalBottomLeft = createSegmentPath(0, height / 2 + margin, thickness, height - (gap + margin));
        Path verticalBottomRight = createSegmentPath(width - thickness, height / 2 + margin, width, height - (gap + margin));
        Path horizontalBottomLeft = createSegmentPath(gap + margin, height - thickness, width - (margin + gap), height);
           
           // If showing colon symbol
        if (showColon) {
            // In colon mode, digit is only a switch: 1 lights both dots, and any other value draws
            // them in the off color. No segments are drawn in this mode.
            if (digit == 1) {
               // Show colon (two dots) when enabled
                paint.setColor(segmentOnColor);
                // The dots are centred horizontally with radius = thickness. For 40x80 they sit at
                // y=25 and y=55 with radius 10.
                c.drawCircle(width / 2, (height / 4) + gap, thickness, paint);
                c.drawCircle(width / 2, (3 * height / 4) - gap, thickness, paint);
            } else {
               // Draw the dots in the off color
                paint.setColor(segmentOffColor);
                
                c.drawCircle(width / 2, (height / 4) + gap, thickness, paint);
                c.drawCircle(width / 2, (3 * height / 4) - gap, thickness, paint);
            }

        } else {
               // Draw normal 7-segment display
            boolean[] segments = DIGITS[digit];
            
            // Store paths in array for easy access
            Path[] pathArray = {
                horizontalTopLeft, verticalTopLeft, verticalTopRight,
                horizontalMiddle, verticalBottomLeft, verticalBottomRight,
                horizontalBottomLeft
            };
            
            // Index i follows the segment order documented on DIGITS, so pathArray must stay in
            // that same order. Every segment is painted, and unlit ones use the off color instead
            // of being skipped.
            for (int i = 0; i < 7; i++) {
                if (segments[i]) {
                    paint.setColor(segmentOnColor); // Lit segment color
                } else {
                    paint.setColor(segmentOffColor); // Dark segment color
                }
                
                c.drawPath(pathArray[i], paint);
            }
        }
       
       return bmp;
    }
    
       /**
        * Creates a path for a segment with pointed ends
        */
    private static Path createSegmentPath(float left, float top, float right, float bottom) {
        float width = right - left;
        float height = bottom - top;
        // Half the shorter side, so the two slanted edges at each end meet in a point. For
        // example, a 30x10 bar gets radius 5: its flat top and bottom are inset 5 and its tips lie
        // on the midline.
        float cornerRadius = Math.min(width, height) / 2;
        
        Path path = new Path();
        
        // If segment is horizontal (width > height)
        if (width / height > 1) {
            // Start from top-left corner (after the bevel)
            path.moveTo(left + cornerRadius, top);
            
            // Top edge
            path.lineTo(right - cornerRadius, top);
            
            // Right point (pointed end)
            path.lineTo(right, (top + bottom) / 2);
            
            // Left point (pointed end)
            path.lineTo(left, (top + bottom) / 2);
            
            // Close the path
            path.close();
            
            // Draw bottom half
            path.moveTo(left, (top + bottom) / 2);
            // The two closed halves share the midline edge and together fill one six-sided
            // segment.
            path.lineTo(right, (top + bottom) / 2);
            path.lineTo(right - cornerRadius, bottom);
            path.lineTo(left + cornerRadius, bottom);
            path.close();
            
        } else { // If segment is vertical (height >= width)
            // Start from bottom point
            path.moveTo(left + cornerRadius, bottom);
            
            // Left edge
            path.lineTo(left, bottom - cornerRadius);
            
            path.lineTo(left, top + cornerRadius);
            
            // Top point (pointed end), then close back to start position
            path.lineTo(left + cornerRadius, top);
            // The left half closes from the top tip back to the bottom tip. The right half below
            // mirrors it.
            path.close();
            
            // Draw right half
            path.moveTo(left + cornerRadius, top);
            path.lineTo(right, top + cornerRadius);
            path.lineTo(right, bottom - cornerRadius);
            path.lineTo(left + cornerRadius, bottom);
            path.close();
        }
        
        return path;
    }
    

}
