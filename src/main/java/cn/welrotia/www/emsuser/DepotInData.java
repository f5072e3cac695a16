/*
 * Data holder with IDs, a quantity, a memo and an sRNo value.
 */
package cn.welrotia.www.emsuser;

public class DepotInData {
	
	int iID;
	int icID;
    int igID;
    int iQuantity;
    String sMemo;
    String sRNo;   
}
