/*
 * Holds one shipping-label record and keeps its derived fields in step. These are the address
 * wrapped into up to three lines, the base number before any "-", the original package count
 * iItemOri and the range of labels to print. setBase fills everything and derives sNumBase and
 * iItemOri. The full constructor needs treatMultiItem or parseNumBase afterwards, because
 * setItemOrder and setPrintRange read those derived values.
 */
package cn.welrotia.www.emsuser;

public class zLabelData {

	double	fWeight;
	double	fAmount;
	double	fDValue;
	String	sNum, sNo, sFrom, sEmsKind, sDes, sMark, sNumBase
			, sAddr1, sAddr2, sAddr3, sReceiver, sPhone, sSender, sSPhone
			, sGoods, sPacking, sTransNote, sRUnit, sMemo
			, sBy1, sBy2, sBy3, sBy4, sBy5;

	int		irID;

	int		iItem, iItemOrder;
	int		iPrintFrom, iPrintTo;
	int		iItemOri;				// 初始子包数

	/**
	 * Strings other than sRUnit stay null, so setId or setBase must run before parseNumBase or any
	 * other method that reads them.
	 */
	public  zLabelData () {
		irID = 0;

		fWeight = 0;
		fAmount = 0;
		fDValue = 0;

		iPrintFrom = 1;
		iPrintTo = 1;
		iItemOri = iPrintTo;

		sRUnit = "";
	}

	/**
	 * sNumBase is not derived here; setBase or treatMultiItem sets it.
	 */
	public  zLabelData (int irID, int iItem, int iItemOrder, String sNum, String sNo
			, String sFrom, String sDes, String sEmsKind, String sMark
			, String sReceiver, String sPhone, String sAddr
			, double fWeight) {

		this.irID = irID;
		this.fWeight = fWeight;

		this.iItem = iItem;
		iPrintFrom = 1;
		iPrintTo = iItem;
		iItemOri = iPrintTo;
		this.iItemOrder = iItemOrder;

		this.sNum = sNum;
		this.sNo = sNo;
		this.sFrom = sFrom;
		this.sDes = sDes;
		this.sEmsKind = sEmsKind;
		this.sMark = sMark;

		sAddr1 = "";
		sAddr2 = "";
		sAddr3 = "";
		sMemo = "";

		this.sReceiver = sReceiver;
		this.sPhone = sPhone;
		this.sMark = sMark;

		fAmount = 0;
		fDValue = 0;
		sSender = "";
		sSPhone = "";
		sGoods = "";
		sRUnit = "";
		sPacking = "";
		sTransNote = "";
		
		sBy1 = "";
		sBy2 = "";
		sBy3 = "";
		sBy4 = "";
		sBy5 = "";

		setAddr (sAddr, xPrinter.miAddrLen);
	}

	// 只更新id，其他不变
	public void updateId (int irID) {
		this.irID = irID;

		iPrintFrom = 1;
		iPrintTo = 1;
	}
	
	// 只更新id，其他置空
	public void setId (int irID) {
		// Every string becomes "" rather than null, so later calls such as parseNumBase see empty
		// text.
		this.irID = irID;

		fWeight = 0;
		iItem = 1;
		iPrintFrom = 1;
		iPrintTo = 1;
		iItemOri = iPrintTo;
		iItemOrder = 1;

		sNum = "";
		sNo = "";
		sFrom = "";
		sDes = "";
		sEmsKind = "";

		sNumBase = "";
		sMark = "";

		sAddr1 = "";
		sAddr2 = "";
		sAddr3 = "";
		sMemo = "";

		sReceiver = "";
		sPhone = "";

		fAmount = 0;
		fDValue = 0;
		sSender = "";
		sSPhone = "";
		sGoods = "";
		sRUnit = "";
		sPacking = "";
		sTransNote = "";

		sBy1 = "";
		sBy2 = "";
		sBy3 = "";
		sBy4 = "";
		sBy5 = "";
	}


	// 设置要打印的面单范围
	public void setPrintRange (int iPrintFrom, int iPrintTo) {
		// Both ends are clamped to 1..iItemOri, and iPrintTo is kept at or above iPrintFrom. For
		// example, with iItemOri 5, (0, 9) gives 1..5 and (4, 2) gives 4..4.
		this.iPrintFrom = iPrintFrom;
		if (this.iPrintFrom > iItemOri)
			this.iPrintFrom = iItemOri;
		if (this.iPrintFrom < 1)
			this.iPrintFrom = 1;

		this.iPrintTo = iPrintTo;
		if (this.iPrintTo > iItemOri)
			this.iPrintTo = iItemOri;
		else if (this.iPrintTo < this.iPrintFrom) 
			this.iPrintTo = this.iPrintFrom;
	}


	// 设置iItemOrder，被间隔分包时改写sNum
	public void setItemOrder (int iItemOrder) {
		this.iItemOrder = iItemOrder;
		// 被间隔分包
		if (xData.getRecSplit () > 0 && this.iItemOrder > 1 && iItemOri > 1) {
			String ss;
			// With base "AB123" and order 3: fewer than 10 packages gives "AB123-3". Otherwise, if
			// iItemOri is below 100, it gives "AB123-03".
			if (iItemOri < 10)
				ss = String.format ("-%d", iItemOrder);
			else if (iItemOri < 100)
				ss = String.format ("-%02d", iItemOrder);
			else
				ss = String.format ("-%03d", iItemOrder);

			// 100 or more packages pad to three digits, as in -003. sNumBase must already be
			// derived by parseNumBase.
			sNum = sNumBase + ss;
		}
	}


	// 设置重量
	public void setWeight (double fWeight) {
		this.fWeight = fWeight;
	}


	// 设置基础数据
	public void setBase (int irID, int iItem, int iItemOrder
			, String sNum, String sNo, String sFrom, String sDes, String sEmsKind, String sMark
			, String sReceiver, String sPhone, String sAddr
			, double fWeight) {

		this.irID = irID;
		this.fWeight = fWeight;

		this.iItem = iItem;
		iPrintFrom = 1;
		iPrintTo = this.iItem;
		iItemOri = this.iItem;

		this.iItemOrder = iItemOrder;

		this.sNum = sNum;
		this.sNo = sNo;
		this.sFrom = sFrom;
		this.sDes = sDes;
		this.sEmsKind = sEmsKind;
		this.sMark = sMark;

		sAddr1 = "";
		sAddr2 = "";
		sAddr3 = "";

		this.sReceiver = sReceiver;
		this.sPhone = sPhone;
		this.sMark = sMark;

		fAmount = 0;
		fDValue = 0;
		sSender = "";
		sSPhone = "";
		sGoods = "";
		sRUnit = "";
		sPacking = "";
		sTransNote = "";
		
		sBy1 = "";
		sBy2 = "";
		sBy3 = "";
		sBy4 = "";
		sBy5 = "";

		setAddr (sAddr, xPrinter.miAddrLen);
		// These calls must follow the assignments, since they read sNum, iItem and sMark. iPrintTo
		// stays at iItem even if parseItemOri raises iItemOri from the mark.
		parseNumBase ();
		parseItemOri ();
	}


	// 按显示宽度把地址拆成最多三行，宽字符按2计
	public void setAddr (String sAddr, int iLen) {
		sAddr1 = "";
		sAddr2 = "";
		sAddr3 = "";

		if (sAddr.length () * 2 <= iLen || iLen < 8) {
			this.sAddr1 = sAddr;
			return;
		}

		char c;
		// n counts display width, and is holds the index of the last space, LF or CR, with -100
		// meaning none seen yet.
		int i, n = 0, is = -100;;
		for (i = 0; i < sAddr.length (); i++) {
			c = sAddr.charAt (i);
			
			if (c == 0x20 || c == 10 || c == 13)
				is = i;
			
			if (xTool.isWideChar (c)) {
				n += 2;
				if (n >= iLen)
					break;
			} else {
				n++;
				// When a narrow char reaches the limit and the last break is that char or the one
				// before it, the cut moves to that break.
				if (n >= iLen) {
					if (i - is < 2)
						i = is;
					break;
				}
			}
		}

		i++;
		if (i >= sAddr.length ()) {
			sAddr1 = sAddr;
			return;
		}

		sAddr1 = sAddr.substring (0, i);
		String s = sAddr.substring (i);
		
		n = 0;
		is = -100;
		for (i = 0; i < s.length (); i++) {
			c = s.charAt (i);
			
			if (c == 0x20 || c == 10 || c == 13)
				is = i;
			
			if (xTool.isWideChar (c)) {
				n += 2;
				if (n >= iLen)
					break;
			} else {
				n++;
				if (n >= iLen) {
					if (i - is < 2)
						i = is;
					break;
				}
			}
		}

		i++;
		if (i >= s.length ()) {
			sAddr2 = s;
			return;
		}
		
		sAddr2 = s.substring (0, i);
		sAddr3 = s.substring (i);
	}
	
	public void setMemo (String sMemo, int iLen) {
		this.sMemo = sMemo;
	}
	
	public void setReceiver (String sReceiver) {
		this.sReceiver = sReceiver;
	}
	
	public void setPhone (String sPhone) {
		this.sPhone = sPhone;
	}


	public void setMark (String sMark) {
		this.sMark = sMark;
		parseItemOri ();
	}

	
	public void setEx1 (double fAmount, String sSender, String sSPhone, String sGoods, double fDValue) {
		this.fAmount = fAmount;
		this.sSender = sSender;
		this.sSPhone = sSPhone;
		this.sGoods = sGoods;
		this.fDValue = fDValue;
	}

	public void setSender (String sSender) {
		this.sSender = sSender;
	}

	public void setSPhone (String sSPhone) {
		this.sSPhone = sSPhone;
	}

	public void setGoods (String sGoods) {
		this.sGoods = sGoods;
	}

	public void setAmount (double fAmount) {
		this.fAmount = fAmount;
	}

	public void setDValue (double fDValue) {
		this.fDValue = fDValue;
	}

	public void setRUnit (String sRUnit) {
		this.sRUnit = sRUnit;
	}

	public void setPacking (String sPacking) {
		this.sPacking = sPacking;
	}

	public void setTransNote (String sTransNote) {
		this.sTransNote = sTransNote;
	}

	public void setBy (String sBy1, String sBy2, String sBy3, String sBy4, String sBy5) {
		this.sBy1 = sBy1;
		this.sBy2 = sBy2;
		this.sBy3 = sBy3;
		this.sBy4 = sBy4;
		this.sBy5 = sBy5;
	}


	// 取sNumBase
	public void parseNumBase () {
		// Takes the text before the first '-', so "AB123-02" gives "AB123".
		if (sNum.contains ("-"))
			sNumBase = sNum.substring (0, sNum.indexOf ("-"));
		else
			sNumBase = sNum;
	}

	// 子包数，是/2，还是分包2包里的1包
	public void parseItemOri () {
		// 以记录的子包数为基础
		iItemOri = iItem;

		// 检查内容里的子包数，看是不是分包了
		if (iItemOri > 1 || (!sMark.contains ("/")))
			return;

		// Only a record with at most one package is checked. The text after the first '/', with
		// spaces removed, must parse to above 1. For example, "1/ 3" gives iItemOri 3, while "1/1"
		// and "1/x" keep iItem.
		int ib = sMark.indexOf ("/");
		String s = sMark.substring (ib + 1, sMark.length ());
		s = s.replace (" ", "");
		if (!s.isEmpty ())
			try {
				int ii = Integer.parseInt (s);
				if (ii > 1)
					iItemOri = ii;
			} catch (NumberFormatException e) {
				e.printStackTrace ();
			}
	}

	public void treatMultiItem () {
		// The mark is consulted only while record splitting is on, so otherwise iItemOri stays at
		// iItem.
		iPrintFrom = 1;
		iPrintTo = iItem;
		iItemOri = iItem;

		parseNumBase ();
		if (xData.getRecSplit () > 0)
			parseItemOri ();
	}
}
