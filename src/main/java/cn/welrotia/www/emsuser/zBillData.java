/*
 * Holds one account's bill lines with a running total kept in step. addItem adds each amount,
 * delItem subtracts it, and DoInit resets the total, the account and the list.
 */
package cn.welrotia.www.emsuser;

import java.util.ArrayList;

public class zBillData {

	public ArrayList<zBillItem>	mListItem	= null;
	public double			mfTAmount	= 0.0;
	public String			msAccount	= "";

	public zBillData () {
		mListItem = new ArrayList<zBillItem> ();
	}

	public void DoInit (String sAccount) {
		mfTAmount = 0.0;
		msAccount = sAccount;

		mListItem.clear ();
	}

	public void addItem (int irID, String sNum, String sNo, double fWeight, double fAmount) {
		zBillItem o = new zBillItem (irID, sNum, sNo, fWeight, fAmount);

		mListItem.add (o);
		mfTAmount += fAmount;
	}

	/**
	 * Removes every item with that id, not just the first. The i-- keeps the index on the element
	 * that shifts into the removed slot.
	 */
	public void delItem (int irID) {
		for (int i = 0; i < mListItem.size (); i++) {
			if (mListItem.get (i).mirID == irID) {
				mfTAmount -= mListItem.get (i).mfAmount;
				mListItem.remove (i--);
			}
		}
	}

}
