/*
 * Collects the goods lines for one record, identified by miID, and renders them as text. DoInit
 * sets the id and empties the list, addGoodsItem appends one xGoodsInfoItem, and madeDetail walks
 * the list in insertion order.
 */
package cn.welrotia.www.emsuser;

import java.util.ArrayList;

public class xGoodsInfo {

	public ArrayList<xGoodsInfoItem>	mListItem	= null;
	public int					miID		= 0;

	public xGoodsInfo () {
		mListItem = new ArrayList<xGoodsInfoItem> ();
	}

	public void DoInit (int iID) {
		miID = iID;

		mListItem.clear ();
	}

	public void addGoodsItem (String sName, int iQuantity, double fPrice, 
			String sNameA, String sUnit, String sCodeA, String sCodeB, String sCodeC) {
		xGoodsInfoItem og = new xGoodsInfoItem (sName, iQuantity, fPrice, 
				sNameA, sUnit, sCodeA, sCodeB, sCodeC);

		mListItem.add (og);
	}

	/**
	 * Each item prints its name, then each non-empty optional field on its own line, then
	 * quantity*price, and ends with a blank line. For example, quantity 2 at price 3.5 ends with
	 * 数量*单价:2*3.5. An empty list returns an empty string.
	 */
	public String madeDetail () {
		String str = new String ();

		for (int i = 0; i < mListItem.size (); i++) {
			xGoodsInfoItem og = mListItem.get (i);

			str += og.msName;
			str += "\n";
			
			if (og.msNameA.length () > 0) {
				str += og.msNameA;
				str += "\n";
			}

			if (og.msCodeA.length () > 0) {
				str += og.msCodeA;
				str += "\n";
			}

			if (og.msCodeB.length () > 0) {
				str += og.msCodeB;
				str += "\n";
			}

			if (og.msCodeC.length () > 0) {
				str += og.msCodeC;
				str += "\n";
			}

			if (og.msUnit.length () > 0) {
				str += og.msUnit;
				str += "\n";
			}
			
			str += "数量*单价:";
			str += Integer.toString (og.miQuantity);
			str += "*";
			str += Double.toString (og.mfPrice);
			
			str += "\n\n";
		}

		return str;
	}
}
