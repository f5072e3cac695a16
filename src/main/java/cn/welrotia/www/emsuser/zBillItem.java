/*
 * A plain record for one bill line, whose mirID is what zBillData.delItem matches on.
 */
package cn.welrotia.www.emsuser;

public class zBillItem {
	int mirID;
	String msNum;
	String msNo;
	double mfWeight;
	double mfAmount;
	
	public zBillItem (int irID, String sNum, String sNo, double fWeight, double fAmount) {
		mirID = irID;
		
		msNum = sNum;
		msNo = sNo;
		
		mfWeight = fWeight;
		mfAmount = fAmount;
	}

}
