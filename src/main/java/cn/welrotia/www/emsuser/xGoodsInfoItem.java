package cn.welrotia.www.emsuser;

/**
 * One goods line.
 */
public class xGoodsInfoItem {

	public String	msName;
	public String	msNameA;
	public String	msUnit;
	public String	msCodeA;
	public String	msCodeB;
	public String	msCodeC;

	public int		miQuantity;
	public double	mfPrice;

	/**
	 * Strings start as "" because madeDetail calls length() on every optional field.
	 */
	public xGoodsInfoItem () {
		msName = "";
		msNameA = "";
		msUnit = "";

		msCodeA = "";
		msCodeB = "";
		msCodeC = "";

		miQuantity = 0;
		mfPrice = 0.0;
	}

	/**
	 * Strings are stored as given; madeDetail needs each one to be non-null.
	 */
	public xGoodsInfoItem (String sName, int iQuantity, double fPrice, 
			String sNameA, String sUnit, String sCodeA, String sCodeB, String sCodeC) {
		msName = sName;
		msNameA = sNameA;
		msUnit = sUnit;

		msCodeA = sCodeA;
		msCodeB = sCodeB;
		msCodeC = sCodeC;

		miQuantity = iQuantity;
		mfPrice = fPrice;
	}
}
