/*
 * Bill-printer settings are static fields shared by all instances, while each instance carries its
 * own caption strings for a bill.
 */
package cn.welrotia.www.emsuser;

import android.graphics.Bitmap;

public class xPrinterBill {
	public static double		fPageWidth		= 50;
	public static double		fLineHeight		= 6;
	public static double		fFontSize		= 4;
	public static double		fHeadHeight		= 14;
	public static int			printDensity	= 0;
	public static int			printSpeed		= 0;
	public static int			gapType			= 0;

	public static Bitmap		bgmap			= null;
	public static double		bgmap_w			= 0;
	public static double		bgmap_h			= 0;

	public String		sAccount		= "账号:";
	public String		sNo				= "单号:";
	public String		sWeight			= "重量:";
	public String		sTotal			= "总计:";
	public String		sTitle			= "账单";
	public String		sNum			= "内单号:";
	public String		sTotalRecs		= "";

	/**
	 * Counts iRec+1 blocks of three lines, then adds the header, the background height and 5. For
	 * example, 2 records with the defaults and no background give 3*6*3 + 14 + 0 + 5 = 73. bgmap_h
	 * is added whether or not IsBmp holds.
	 */
	double CalcPageHeight (int iRec) {
		return (iRec + 1) * fLineHeight * 3
			+ fHeadHeight
			+ bgmap_h + 5
			;
	}
	
	public boolean IsBmp () {
		return bgmap != null && bgmap_w > 1 && bgmap_h > 1;
	}
	
	public void setBmp (Bitmap bg) {
		bgmap = bg;
	}
}
