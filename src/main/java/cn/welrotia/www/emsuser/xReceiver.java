/*
 * Keeps a process-wide list of receivers plus the id, phone and name of the query that produced
 * it. setQuery stores the query, add appends entries, and clear resets both the query and the
 * list.
 */
package cn.welrotia.www.emsuser;

import java.util.ArrayList;

public class xReceiver {
	public static int icID = 0;
	public static String sqPhone = "";
	public static String sqName = "";

	public static ArrayList<SriData>	mListElement	= new ArrayList<SriData> ();

	static public void add (SriData oData) {
		mListElement.add (oData);
	}

	static public SriData get (int i) {
		return mListElement.get (i);
	}

	/**
	 * Each entry becomes name, two spaces, phone, CRLF, then address, in list order. A new array
	 * is built on each call.
	 */
	static public String[] getaName () {
		ArrayList<String>	mListName = new ArrayList<> ();
		SriData oData;

		for (int i = 0; i < mListElement.size (); i++) {
			oData = mListElement.get (i);
			mListName.add (oData.sName + "  " + oData.sPhone + "\r\n" + oData.sAddr);
		}

		return mListName.toArray (new String[mListName.size ()]);
	}

	static public void clear () {
		icID = 0;
		sqPhone = "";
		sqName = "";
		mListElement.clear ();
	}

	static public void setQuery (int iID, String sPhone, String sName) {
		icID = iID;
		sqPhone = sPhone;
		sqName = sName;
	}
}
