/*
 * Keeps a process-wide list of distinct goods names. setGoods skips a name already present by
 * equals. getaGoods returns the list as an array that is built on its first call and reused on
 * every later call.
 */
package cn.welrotia.www.emsuser;

import java.util.ArrayList;

public class xGoods {
	public static ArrayList<String>	aGoods	= new ArrayList<String>();

	public static String[]				mGoods	= null;

	static public void setGoods (String sGoods) {
		for (int i = 0; i < aGoods.size(); i++) {
			if (sGoods.equals (aGoods.get (i)))
				return;
		}

		aGoods.add (sGoods);
	}
	
	static public String []getaGoods () {
		if (mGoods == null) {
			mGoods = aGoods.toArray (new String[aGoods.size ()]);
		}
		return mGoods;
	}
	
	static public boolean IsReady () {
		return aGoods.size () > 0;
	}

	static public String getFirst () {
		if (aGoods.size () > 0)
			return aGoods.get (0);
		else
			return "";
	}

}
