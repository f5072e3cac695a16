/*
 * Holds process-wide label-printer settings and the layout elements parsed from text. setBaseData
 * clears the element list and stores page size, density, speed and gap type. ParseElement is then
 * called once per element line to append a zLabelElement. IsReady reports whether any element
 * exists, and getPrintParam packs the settings into a Bundle for printing.
 */
package cn.welrotia.www.emsuser;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

public class xPrinter {
	public static double fPageWidth = 50;
	public static double fPageHeight = 52.25;
	public static int printDensity = 0;
	public static int printSpeed = 0;
	public static int gapType = 0;
	
	public static Bitmap bgmap = null;
	public static double bgmap_w = 0;
	public static double bgmap_h = 0;
	
	/**
	 * This is the display width that zLabelData passes to setAddr when it wraps an address into
	 * lines.
	 */
	public static int miAddrLen = 30;
	
	public static ArrayList<zLabelElement> mListElement = new ArrayList<> ();

	static public boolean IsReady () {
		return mListElement.size () > 0;
	}
	
	static public boolean IsBgBmp () {
		return bgmap != null && bgmap_w > 1 && bgmap_h > 1;
	}
	
	static public Bundle getPrintParam (int copies, int orientation) {
		
		Bundle param = new Bundle ();
		
		// A negative setting leaves its key out of the Bundle, while 0 is still sent.
		if (printDensity >= 0)
			param.putInt ("PRINT_DENSITY", printDensity);
		
		if (printSpeed >= 0)
			param.putInt ("PRINT_SPEED", printSpeed);
		
		if (gapType >= 0)
			param.putInt ("GAP_TYPE", gapType);
		
		// Orientation 0 and a single copy are left out, so these keys appear only when the value
		// differs from those defaults.
		if (orientation != 0)
			param.putInt ("PRINT_DIRECTION", orientation);
		
		if (copies > 1)
			param.putInt ("PRINT_COPIES", copies);
		
		return param;
	}
	
	static public void setBaseData (double fWidth, double fHeight, int Density, int Speed, int Type) {
		mListElement.clear ();

		fPageWidth = fWidth;
		fPageHeight = fHeight;
		printDensity = Density;
		printSpeed = Speed;
		gapType = Type;
	}

	/**
	 * Expects seven comma-separated fields: type,field,x,y,w,h,fontSize, as in
	 * "1,sNum,2,3,40,8,3.5". A missing comma, an empty field before a comma or an empty font size
	 * drops the whole line. A number that fails to parse becomes 0.
	 */
	static public void ParseElement (String s) {
		int ie = s.indexOf (",");
		if (ie > 0) {
			zLabelElement oe = new zLabelElement ();
			oe.iType = xParser.String2Int (s.substring (0, ie));

			String s1 = s.substring (ie + 1, s.length ());
			ie = s1.indexOf (",");
			if (ie > 0) {
				oe.sField = s1.substring (0, ie);

				String s2 = s1.substring (ie + 1, s1.length ());
				ie = s2.indexOf (",");
				if (ie > 0) {
					oe.x = xParser.String2Double (s2.substring (0, ie));

					String s3 = s2.substring (ie + 1, s2.length ());
					ie = s3.indexOf (",");
					if (ie > 0) {
						oe.y = xParser.String2Double (s3.substring (0, ie));

						String s4 = s3.substring (ie + 1, s3.length ());
						ie = s4.indexOf (",");
						if (ie > 0) {
							oe.w = xParser.String2Double (s4.substring (0, ie));

							String s5 = s4.substring (ie + 1, s4.length ());
							ie = s5.indexOf (",");
							if (ie > 0) {
								oe.h = xParser.String2Double (s5.substring (0, ie));
								
								String s6 = s5.substring (ie + 1, s5.length ());
								
								if (s6.length () > 0) {
									oe.fFontSize = xParser.String2Double (s6);
									mListElement.add (oe);
								}
							}
						}
					}
				}
			}
		}
	}

	public static void setBgBmp (Bitmap bg) {
		bgmap = bg;
	}
}
