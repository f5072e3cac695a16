/*
 * Holds the program's shared state as static fields: fixed label tables, lists loaded at runtime
 * (delivery kinds, check points, service providers, clients, places, bags), session and connection
 * settings, permission bytes and scale settings, plus helpers that parse scale output and numeric
 * text. Loaders such as setListEmsKind, setListCheckPoint, setSp, setClient, setSysPlace and
 * setBag replace a list and refresh its count, and the lookup methods read those lists, so a
 * loader must run before its lookups or they find null arrays or report nothing. Lookups signal a
 * miss with "", null, 0 or -1 rather than throwing. setListCheckPoint reads the current station
 * name, so setStation has to come first.
 */
package cn.welrotia.www.emsuser;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class  xData {
    public enum SysWav{ok,fail,notify,sms,stop,}
    
	/**
	 * Integer arithmetic on the table entry, e.g. index 0: 5174*8 = 41392, /160 = 258 (fraction
	 * dropped), minus 3 gives 255.
	 */
	static public int DgtTime   (int iDgt){    	
		return maiDgt[iDgt]*8/160-3;
	}
    /**
     * Eleven entries, as many as DgtWav has constants, so any DgtWav ordinal is a valid index for
     * DgtTime.
     */
    public static int   maiDgt[] = {5174,4398,4538,4890,5524,5756,4562,5166,4196,5192,6388};     
    public enum DgtWav{d0,d1,d2,d3,d4,d5,d6,d7,d8,d9,dd,}      
    
    public static zLabelData mzLabelData = new zLabelData();
    
    public static String[] maEmskind,maEmskindq;
	/**
	 * maEmskind is copied before the blank is inserted, so it holds only the real kinds while
	 * maEmskindq has "" at index 0 and every kind shifted up by one. The blank is inserted into
	 * the caller's own list, which is changed after the call.
	 */
	public static void setListEmsKind(ArrayList<String> aList) {
		maEmskind = aList.toArray(new String[aList.size()]);
		miTotalEmskind = maEmskind.length;
		aList.add(0,"");
		maEmskindq = aList.toArray(new String[aList.size()]);
    }	
    public static int   miTotalEmskind = 0;
    /**
     * The returned index is into maEmskind (no leading blank); for a position in maEmskindq add
     * one. Before setListEmsKind has run, the count is 0 and -1 is returned without touching the
     * null array.
     */
    public static int getaEmsKindPos(String cEmsKind){
    	if(miTotalEmskind > 0){
    		for(int i=0;i<maEmskind.length;i++) 
    			if (maEmskind[i].equals(cEmsKind))
    				return i;
    		return -1;
    	}else
    		return -1;
    }
	private static String mcAppName = "emsUser";
	public static String getAppName() {
		return mcAppName;
	}
	public static String[] getaEmsKind() {
		return maEmskind;
	}
	public static String[] getaEmsKindq() {
		return maEmskindq;
	}    
    public static String[] maItemType = {"文件","包裹","防水袋"};
	public static String[] getaItemType() {
		return maItemType;
	}    
    /**
     * Out-of-range positions, including negatives, yield "" instead of throwing; the other index
     * getters below follow the same rule.
     */
    public static String getItemType(int iPos) {
    	if(iPos>=0 && iPos<maItemType.length)
    		return maItemType[iPos];
    	else
    		return "";
	}   	    
    public static String[] maPayWay = {"月结","现付","到付"};
	public static String[] getaPayWay() {
		return maPayWay;
	}    
    public static String getPayWay(int iPos) {
    	if(iPos>=0 && iPos<maPayWay.length)
    		return maPayWay[iPos];
    	else
    		return "";
	}   	    
    public static String[] maPayDir = {"PP","CC","COD","DP","MTH","AEM","OTH"};
	public static String[] getaPayDir() {
		return maPayDir;
	}    
    public static String getPayDir(int iPos) {
    	if(iPos>=0 && iPos<maPayDir.length)
    		return maPayDir[iPos];
    	else
    		return "";
	}   	  
    public static String[] maAwbState = {"打包","装货","发运"};
    public static String[] maXBagState = {"装袋中","已封袋","已配载","已拆袋"};
    public static String getXBagState(int iPos) {
    	if(iPos>=0 && iPos<maXBagState.length)
    		return maXBagState[iPos];
    	else
    		return "";
	}       
    public static String getAwbState(int iPos) {
    	if(iPos>=0 && iPos<maAwbState.length)
    		return maAwbState[iPos];
    	else
    		return "";
	}   	  
    
    public static String[] maRecState = {"未发送","已发送","转运中","送达","超时","扣关","地址错误","快件丢失","退件","其它异常","销毁"};
    /**
     * Same texts as maRecState from index 4, so maException[i] equals maRecState[i + 4].
     */
    public static String[] maException = {"超时","扣关","地址错误","快件丢失","退件","其它异常","销毁"};
    public static String getRecState(int iPos) {
    	if(iPos>=0 && iPos<maRecState.length)
    		return maRecState[iPos];
    	else
    		return "";
	}     
    public static String[] getaException() {
    	return maException;   		
    }	
    
    /**
     * The braced placeholders stay as literal text in these tables; getScanCn and getScanEn return
     * them unfilled.
     */
    public static String[] maScanCn = {"发往下一站【{站点}】","到站【{站点}】","已分配派送员【{姓名}】","快件已签收"};
    public static String[] maScanEn = {"Departure from {站点}","Arrival at {站点}.","Out for delivery","Delivered"};
    public static String[] maScanExpCn = {"超时","扣关","地址错误","快件丢失","退件","其它异常","销毁"};
    public static String[] maScanExpEn = {"Exception","Customs inspection","Address error","Lost","R.T.S.","Exception","Disposed"};
    /**
     * maScanExpEn is parallel to maScanExpCn, so the same iPos gives the English and Chinese text
     * of one exception.
     */
    public static String getExceptionEn(int iPos) {
    	if(iPos>=0 && iPos<maScanExpEn.length)
    		return maScanExpEn[iPos];
    	else
    		return "";
    }
    public static String getExceptionCn(int iPos) {
    	if(iPos>=0 && iPos<maScanExpCn.length)
    		return maScanExpCn[iPos];
    	else
    		return "";
    }
    
    public static  String getScanCn(int iPos){
    	if(iPos>=0 && iPos<maScanCn.length){
    		return maScanCn[iPos];
    	}else
    		return "";
    }
    
    /**
     * An empty text leaves the current entry as it is, so only non-empty replacements take effect.
     */
    public static void setScanCn(int iPos,String c){
    	if( !(c.equals("")) )
    		maScanCn[iPos] = c;
    }
    
    public static  String getScanEn(int iPos){
    	if(iPos>=0 && iPos<maScanEn.length){   		
    		return maScanEn[iPos];
    	}else
    		return "";
    }

    public static String[] maOpKind = {"录单","复重","发送","到站","出站","派送","签收","异常","账单"};
    public static String[] maOpTime = {"1小时内","2小时内","4小时内","8小时内","24小时内","48小时内","72小时内",
    		"今天","昨天","前天","半小时内","1刻钟内","30天内","2分钟内","5分钟内","10分钟内"}; 
    public static String[] maTransOpKind = {"全部","未上架","已上架","未转运","已转运"};
    public static String[] maTransOpTime = {"1小时内","2小时内","3小时内","6小时内","12小时内","24小时内","3天内","7天内"}; 

    public static String[] getaOpKind() {
		return maOpKind;
	}	 
    public static String[] getaOpTime() {
		return maOpTime;
	}
    public static String[] getaTransOpKind() {
		return maTransOpKind;
	}
    public static String[] getaTransOpTime() {
		return maTransOpTime;
	}	  
    
    public static  int miInitCheckpointType = 0;
	// all check points except the own station, which is kept in moMyCheckPoint
	public static ArrayList<CheckPoint> mListCheckPoint;
	public static CheckPoint moMyCheckPoint = null;
	public static String maCheckPoint[],maCheckPointx[];
	public static int miTotalCheckPoint =0;
	public static boolean mbCheckPointx = false;
	/**
	 * Builds two name arrays next to the list: maCheckPoint starts with a prompt entry and ends
	 * with a bag entry, so maCheckPoint[i+1] names mListCheckPoint[i]; maCheckPointx starts with
	 * the own station, so maCheckPointx[i+1] names mListCheckPoint[i] too. Example: stations A, B,
	 * C with own station B give maCheckPoint [prompt, A, C, bag], maCheckPointx [B, A, C] and
	 * miTotalCheckPoint 2.
	 */
	public static void setListCheckPoint(ArrayList<CheckPoint> aList) {	
		mListCheckPoint = new ArrayList<CheckPoint>();
		ArrayList<String> a = new ArrayList<String>();
		ArrayList<String> ax = new ArrayList<String>();		
		CheckPoint o;
		a.add("请选择下站!");
		ax.add(getStation());

		for(int i=0; i<aList.size();i++) {
			o = aList.get(i);	
			// The own station is matched by name against mcStation; if no entry matches,
			// moMyCheckPoint keeps whatever it held before.
			if(mcStation.equals(o.sName))
				moMyCheckPoint = o;
			else{
				mListCheckPoint.add(o);		
				a.add(o.sName);
				ax.add(o.sName);
			}
		}
		miTotalCheckPoint = mListCheckPoint.size();
	    a.add("袋->目的站点");
		maCheckPoint = a.toArray(new String[a.size()]);  
		maCheckPointx = ax.toArray(new String[ax.size()]);  
	}	
	
	public static String[]  getaCheckPoint(){
		return maCheckPoint;
	}
	public static String[]  getaCheckPointx(){
		return maCheckPointx;
	}	
	
	public static boolean IsCheckPointx(){
		if(mbCheckPointx && miTotalCheckPoint > 0 )
			return true;
		else
			return false;
	}

	/**
	 * The own station is tried only after the others, and only while at least one other check
	 * point exists; with an empty mListCheckPoint even the own station name returns null.
	 */
	public static CheckPoint getCheckPoint(String sName){
		CheckPoint o;
		if(miTotalCheckPoint > 0){
    		for(int i=0;i<miTotalCheckPoint ;i++) {
        		o = mListCheckPoint.get(i);
    			if(sName.equals(o.sName))
    				return o;
    		}
    		if( moMyCheckPoint != null && sName.equals(moMyCheckPoint.sName) )
    			return moMyCheckPoint;
    		else
    			return null;
    	}else
    		return null;		
	}
	
	private static ArrayList<SpInfo> mListSpInfo;
	public static String maSpName[];
	public static int miTotalSp =0;
	public static int miRecAddType =0;
	/**
	 * maSpName is filled in the same order as mListSpInfo, so a position chosen from maSpName is
	 * the iPos that getSpId, getSpBatch and getaSpEmsKind expect.
	 */
	public static void setSp(ArrayList<SpInfo> aList) {	
		mListSpInfo = new ArrayList<SpInfo>();
		ArrayList<String> a = new ArrayList<String>();	
		SpInfo o;
		for(int i=0; i<aList.size();i++) {
			o = aList.get(i);			
			mListSpInfo.add(o);   			
			a.add(o.sName);	
		}
		miTotalSp = mListSpInfo.size();
		maSpName = a.toArray(new String[a.size()]);  
	}
	
	public static String[]  getaSpName(){
		return maSpName;
	}
	/**
	 * Linear search by isID; the first match wins, and no match or no providers gives "".
	 */
	public static String getSpName(int isID){
		SpInfo o;
    	if(miTotalSp > 0){
    		for(int i=0;i<mListSpInfo.size();i++) {
        		o = mListSpInfo.get(i);	
    			if(o.isID == isID)
    				return o.sName;
    		}
    		return "";
    	}else
    		return "";		
	}
	
	/**
	 * Returns 0 for an unknown position, so callers cannot tell that apart from a provider whose
	 * isID is 0.
	 */
	public static int  getSpId(int iPos){
		if(miTotalSp > 0 &&  iPos >= 0 && iPos < mListSpInfo.size()){
    		SpInfo o = mListSpInfo.get(iPos);	
    		return o.isID;
    	}else
    		return 0;		
	}
	
	public static int  getSpBatch(int iPos){
		if(miTotalSp > 0 &&  iPos >= 0 && iPos < mListSpInfo.size()){
    		SpInfo o = mListSpInfo.get(iPos);	
    		return o.iBatch;
    	}else
    		return 0;		
	}
	public static int miMaxClient=1000;
	public static int miTotalClient =0;
	/**
	 * Returns the provider's own array, not a copy; null when the position is out of range or
	 * nothing is loaded.
	 */
	public static String[] getaSpEmsKind(int iPos){
		if(miTotalSp > 0 &&  iPos >= 0 && iPos < mListSpInfo.size()){
    		SpInfo o = mListSpInfo.get(iPos);	
    		return o.maEmskind;
    	}else
    		return null;	
	}
	private static ArrayList<ClientInfo> mListClientInfo;	
	public static void setClient(ArrayList<ClientInfo> aList) {	
		mListClientInfo = new ArrayList<ClientInfo>();
		ClientInfo o;
		for(int i=0; i<aList.size();i++) {
			o = aList.get(i);			
			mListClientInfo.add(o);   			
		}
		miTotalClient = mListClientInfo.size();
	}		
	/**
	 * Builds a fresh array on each call in list order, each entry being account and name joined by
	 * one space, so entry i matches getClientId(i). With no clients it returns an empty array
	 * rather than null.
	 */
	public static String[]  getaClientName(){
		ArrayList<String> a = new ArrayList<String>();	
		if(miTotalClient > 0){
			for(int i=0; i<mListClientInfo.size();i++) {
    			ClientInfo o = mListClientInfo.get(i);			
    			a.add(o.sAc+" "+o.sName);	
    		}			
		}
		return a.toArray(new String[a.size()]);
	}
	
	/**
	 * Linear search by icID; first match wins, "" when none.
	 */
	public static String getClientName(int icID){
		ClientInfo o;
    	if(miTotalClient > 0){
    		for(int i=0;i<mListClientInfo.size();i++) {
        		o = mListClientInfo.get(i);	
    			if(o.icID == icID)
    				return o.sName;
    		}
    		return "";
    	}else
    		return "";		
	}
	
	public static int   getClientId(int iPos){
		if(miTotalClient > 0 && iPos >= 0 &&  iPos < mListClientInfo.size()){
    		ClientInfo o = mListClientInfo.get(iPos);	
    		return o.icID;
    	}else
    		return 0;		
	}
	
	public static String getClientAc(int icID){
		ClientInfo o;
    	if(miTotalClient > 0){
    		for(int i=0;i<mListClientInfo.size();i++) {
        		o = mListClientInfo.get(i);	
    			if(o.icID == icID)
    				return o.sAc;
    		}
    		return "";
    	}else
    		return "";		
	}

	private static ArrayList<SysPlace> mListSysPlace;
	public static int miTotalSysPlace =0;	
	public static void setSysPlace(ArrayList<SysPlace> aList) {	
		mListSysPlace = new ArrayList<SysPlace>();
		SysPlace o;
		for(int i=0; i<aList.size();i++) {
			o = aList.get(i);			
			mListSysPlace.add(o);   			
		}
		miTotalSysPlace = mListSysPlace.size();
	}		
	/**
	 * Rebuilt on each call; each entry is name and code joined by a space, in list order.
	 */
	public static String[]  getaSysPlaceName(){
		ArrayList<String> a = new ArrayList<String>();	
		if(miTotalSysPlace > 0){
			for(int i=0; i<mListSysPlace.size();i++) {
    			SysPlace o = mListSysPlace.get(i);			
    			a.add(o.sName+" "+o.sCode);	
    		}			
		}
		return a.toArray(new String[a.size()]);
	}
	
	public static SysPlace getSysPlaceByName(String cName){
		if(miTotalSysPlace > 0){
    		for(int i=0;i<mListSysPlace.size();i++) {
        		SysPlace o = mListSysPlace.get(i);	
    			if(o.sName.equals(cName))
    				return o;
    		}
    		return null;
    	}else
    		return null;			
	}
	// maps a place name, code, scan code or 2/3-letter code to the place name
	public static String getSysPlaceName(String cName){
		// Matching runs in a fixed order: exact name, then code or scan code, then two-letter
		// code, then three-letter code, returning the first hit. Inputs shorter than two
		// characters, or any input before places are loaded, come back unchanged.
		if(miTotalSysPlace > 0){
			int iLen = cName.length();
			if(iLen > 1){
				int i;
				for(i=0; i<mListSysPlace.size();i++) {
	    			SysPlace o = mListSysPlace.get(i);			
	    			if( o.sName.equals(cName) )
	    				return cName;
	    		}
				// The code and scan-code pass needs at most seven characters and a first character
				// from '0' to 'z' (ASCII 48 to 122), compared ignoring case.
				int c = cName.charAt(0);
				if(iLen <= 7 && c >=48 && c <=122){
					for(i=0; i<mListSysPlace.size();i++) {
		    			SysPlace o = mListSysPlace.get(i);			
		    			if(o.sCode.equalsIgnoreCase(cName) || o.sScan.equalsIgnoreCase(cName))
		    				return o.sName;
		    		}	
				}	
				// The two- and three-letter passes need a first character from 'A' to 'z' (ASCII
				// 65 to 122); e.g. "ab" first fails the name pass, then is tried as code or scan
				// code, then against sC2.
				if(2==iLen && c >=65 && c <=122){
					for(i=0; i<mListSysPlace.size();i++) {
		    			SysPlace o = mListSysPlace.get(i);			
		    			if(o.sC2.equalsIgnoreCase(cName))
		    				return o.sName;
		    		}	
				}		
				if(3==iLen && c >=65 && c <=122){ 
					for(i=0; i<mListSysPlace.size();i++) {
		    			SysPlace o = mListSysPlace.get(i);			
		    			if(o.sC3.equalsIgnoreCase(cName))
		    				return o.sName;
		    		}	
				}		
			}
		}
		// Unmatched text is returned as given, so callers get either a known place name or their
		// own input.
		return cName;
	}
	
	private static ArrayList<BagInfo> mListBagInfo;
	public static int miTotalBag =0;
	public static boolean mbxBagOnceAll = true;
	public static boolean mbxBagCredit = true;
	public static boolean mbxBagRName = false;
	public static boolean mbxBagRPhone = false;
	public static void setBag(ArrayList<BagInfo> aList,boolean bOnceAll,boolean bCredit,boolean bRName,boolean bRPhone) {	
		mbxBagOnceAll = bOnceAll;
		mbxBagCredit = bCredit;
		mbxBagRName = bRName;
		mbxBagRPhone = bRPhone;
		// ArrayList.clone copies the list but not the BagInfo objects, so later changes to the
		// caller's list do not affect the lookups, while changes to the bags themselves do.
		mListBagInfo = (ArrayList<BagInfo>) aList.clone();				
		miTotalBag = mListBagInfo.size();
	}			
	/**
	 * Returns the first bag whose IsxNoMatch accepts the number, scanning only the first
	 * miTotalBag entries.
	 */
	public static BagInfo getBag(String sxNo){
		BagInfo o;
    	if(miTotalBag > 0){
    		for(int i=0;i<miTotalBag;i++) {
        		o = mListBagInfo.get(i);			
    			if( o.IsxNoMatch(sxNo) )
    				return o;
    		}	
    		return null;
    	}else
    		return null;
	}	
	
	private static String MskSHELF="@##-##:##";
	public static String getMskSHELF(){
		return MskSHELF;
	}
	public static void setMskSHELF(String c){
		 MskSHELF = c;
	}	
	private static String MskGGCODE="97871#######";
	public static String getMskGGCODE(){
		return MskGGCODE;
	}	
	
	private static String MskACCOUNT="@#####";
	public static String getMskACCOUNT(){
		return MskACCOUNT;
	}	
	
	private static boolean mbHasScanner = false;
	public static boolean getHasScanner(){
		return mbHasScanner;
	}
	public static void setHasScanner(boolean bHasScanner){
		mbHasScanner = bHasScanner;
	}
	private static int miValiDate= 0;
    public static int miRecSplit = 0;
    public static int miRecQueryPre = 0;
    public static int miPicSignWidth = 700; 
    public static boolean mbChkRPhone = false;    
    public static boolean mbChkSPhone = false;    
	public static byte[] mxRight = new byte[16];
	public static byte[] mxRighte = new byte[16];
	public static byte[] mxRighti = new byte[16];
	
	public static int getValiDate(){
		return miValiDate;
	}
	public static void setValiDate(int iValiDate){
		miValiDate = iValiDate;
	}
	/**
	 * Dates are folded into year-offset*100 + month using Date.getYear (years since 1900) and the
	 * zero-based Date.getMonth, so year offset Y and month M give Y*100+M. The result is true only
	 * while that value is strictly below miValiDate; 0 or a negative limit always gives false.
	 */
	public static boolean isValidate(){
	   boolean bValidate = false;
       if(miValiDate > 0){
        	Date curDate =  new Date(System.currentTimeMillis()); 
        	if(curDate.getYear()*100+curDate.getMonth() < miValiDate) 
        		bValidate = true;
        	else 
        		bValidate = false;
       }
       return bValidate;
	}	
	
	private static String mcPdaApi="http://xxx.example/cgi-bin/EmsData.dll?DoPda";
	public static String getPdaApi(){
		return mcPdaApi;
	}
	public static void setPdaApi(String cPdaApi){
		mcPdaApi = cPdaApi;
	}	
	
	public static int getRecSplit(){
		return miRecSplit;
	}
	public static void setRecSplit(int iRecSplit){
		miRecSplit = iRecSplit;
	}
	
	public static int getRecQueryPre(){
		return miRecQueryPre;
	}
	public static void setRecQueryPre(int iRecQueryPre){
		miRecQueryPre = iRecQueryPre;
	}
	
	public static int getPicSignWidth(){
		return miPicSignWidth;		
	}	
	public static void setPicSignWidth(int iPicSignWidth){
		// Only widths from 51 to 1200 are stored; 50 or 1300 leave the current value.
		if(iPicSignWidth > 50 && iPicSignWidth  <= 1200 )
			miPicSignWidth = iPicSignWidth;	
	}		
	
	private static String mcDepot="AAA";
	public static String getDepot(){
		return mcDepot;
	}
	public static void setDepot(String cDepot){
		mcDepot = cDepot;
	}	
	
	private static String mcWcid="txxxt";
	public static String getWcid(){
		return mcWcid;
	}
	public static void setWcid(String cWcid){
		mcWcid = cWcid;
	}	
	
	private static String mcName="未登入";
	public static String getName(){
		return mcName;
	}
	public static void setName(String cName){
		 mcName = cName;
	}	
	
	private static String mcAccount="c123456";
	public static String getAccount(){
		return mcAccount;
	}
	public static void setAccount(String cAccount){
		 mcAccount = cAccount;
	}	
	
	private static String mcPdaKey="YOUR_PDA_KEY";
	public static String getPdaKey(){
		return mcPdaKey;
	}
	public static void setPdaKey(String cPdaKey){
		 mcPdaKey = cPdaKey;
	}		
	
	private static String mcStation="x";
	public static String getStation(){
		return mcStation;
	}
	public static void setStation(String cStation){
		 mcStation = cStation;
	}	
	
	private static String mcPid="1234";
	public static String getPid(){
		return mcPid;
	}
	public static void setPid(String cPid){
		 mcPid = cPid;
	}	
	
	private static String mcPhone="12345678910";
	public static String getPhone(){
		return mcPhone;
	}
	public static void setPhone(String cPhone){
		 mcPhone = cPhone;
	}	
	
	private static String mcAddrFrom="";
	public static String getAddrFrom(){
		return mcAddrFrom;
	}
	public static void setAddrFrom(String cAddrFrom){
		 mcAddrFrom = cAddrFrom;
	}	
	
	private static String mcAddrFrome="";
	public static String getAddrFrome(){
		return mcAddrFrome;
	}
	public static void setAddrFrome(String cAddrFrome){
		 mcAddrFrome = cAddrFrome;
	}		
		
	/**
	 * Uses the own station's place when its check point is found and the place is non-empty;
	 * otherwise falls back to mcAddrFrom. getDefaultPlacee does the same with the E fields.
	 */
	public static String getDefaultPlace(){
		CheckPoint o = getCheckPoint(mcStation);
		if(o != null && o.sPlace.length() >0)
			return o.sPlace;
		else
			return mcAddrFrom;
	}	
	
	public static String getDefaultPlacee(){
		CheckPoint o = getCheckPoint(mcStation);
		if(o != null && o.sPlaceE.length() >0)
			return o.sPlaceE;
		else
			return mcAddrFrome;
	}	
	
	/**
	 * The decoded bytes overwrite the 16-byte array from index 0; bytes past the decoded length
	 * keep earlier values, and more than 16 bytes makes System.arraycopy throw.
	 */
	public static void setRight(String cRight){
		byte[] bb = xTool.hexToBytes(cRight);
		System.arraycopy(bb, 0, mxRight, 0, bb.length);
	}
	public static void setRighte(String cRighte){
		byte[] bb = xTool.hexToBytes(cRighte);
		System.arraycopy(bb, 0, mxRighte, 0, bb.length);
	}
	public static void setRighti(String cRighti){
		byte[] bb = xTool.hexToBytes(cRighti);
		System.arraycopy(bb, 0, mxRighti, 0, bb.length);
	}
	
	public static boolean HasRightRecSend(){
		// Widening the byte to int sign-extends it, but the 0x20 mask reads only bit 5 of byte 4,
		// so the sign does not matter.
		int n = mxRight[4];
		return (n & 0x20) != 0;
	}
	public static boolean HasRightRecAdd(){
		byte b = mxRight[1];
		return true;
	}
	public static boolean HasRightCheckScan(){
		// Tests the lowest bit of byte 7.
		int n = mxRight[7];
		return (n & 1) != 0;
	}
	
    public static String StrReverse(String str){
    	return new StringBuilder(str).reverse().toString();
    }
    
    public static String msScaleMac = null;
    public static int miScaleType = 0;
    public static UUID mBluetoothUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static String getScaleMac(){
		return msScaleMac;
	}
    public static void setScale(String cScaleMac,int iScaleType){
        msScaleMac = cScaleMac;
        miScaleType = iScaleType;
    }
    /**
     * Drops everything before the first digit or dot, then cuts at the first character that is
     * neither. E.g. "W:12.5kg" becomes "12.5kg", then "12.5". Text with no digit or dot, such as
     * "abc", ends up "" because the second loop cuts at index 0. A minus sign is dropped, since
     * only digits and dots start the number.
     */
    public static String ParseDoubleStr(String str){
    	if(!str.equals("")){
	    	for(int i=0;i<str.length();i++){
	    		if(Character.isDigit(str.charAt(i))){
	    			str  = str.substring(i);
	    			break;
	    		}else if(str.charAt(i) == '.'){
	    			str  = str.substring(i);
	    			break;
	    		}
	    	}
	    	
	    	// Dots are allowed anywhere and in any count here, so "1.2.3" survives; isDoubleStr is
	    	// the stricter check.
	    	for(int i=0;i<str.length();i++){
	    		if(!Character.isDigit(str.charAt(i)) && str.charAt(i) != '.' ){
	    			str  = str.substring(0,i);		    			
	    			break;
	    		}
	    	}    	
    	}
    	return str;
    }
    
    // parses the scale output into scaleData.fWeight and, for the default types, scaleData.iEnd
    public static boolean parseWeight(String s, ScaleData scaleData){
        // Stays false unless a branch parses a value. The type 0 match returns true on its own;
        // the other branches set this flag instead.
        boolean bWeightValid = false;
        if( 3 == miScaleType ){
            // value after '=' is sent reversed
            int ib=s.indexOf("=");
            if(ib>=0){
                String s1 = s.substring(ib + 1);
                if(s1.length()>=7){
                    String s2 = s1.trim();
                    int ie = s2.indexOf(".");
                    if(ie >= 0){
                        // Keeps the dot and the two characters after it. E.g. "=00.5100" gives
                        // "00.51", which reversed is "15.00", so fWeight becomes 15.0.
                        String s3 = s2.substring(0,ie+3);
                        // The try block is the body of this if, so text that fails isDoubleStr
                        // leaves fWeight as it was, yet the flag below is still set.
                        if (isDoubleStr(s3))
                        try {
                            scaleData.fWeight=Double.parseDouble(StrReverse(s3));
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                        if( scaleData.fWeight < 0 ) scaleData.fWeight = 0.0;
                        bWeightValid = true;
                    }
                }
            }
        }else if( 2 == miScaleType ){
            // value follows the '+' sign
            int ib=s.indexOf("+");
            if(ib>=0){
                String s1 = s.substring(ib + 1);
                if(s1.length()>=7){
                    String s2 = s1.trim();
                    int ie = s2.indexOf(".");
                    if(ie >= 0){
                        // E.g. "W+  12.345kg": the text after '+' is "  12.345kg" (at least 7
                        // characters), trimmed to "12.345kg", and cutting two places after the dot
                        // gives "12.34".
                        String s3 = s2.substring(0,ie+3);
                        if (isDoubleStr(s3))
                        try {
                            scaleData.fWeight=Double.parseDouble(s3);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                        if( scaleData.fWeight < 0 ) scaleData.fWeight = 0.0;
                        bWeightValid = true;
                    }
                }
            }
        }
        else{
            // type 0: value between "NT," and the kg/lb unit
            if(miScaleType==0 && s.contains("NT,") && (s.contains("kg") || s.contains("lb"))){
                int ib=s.indexOf("NT,");
                int ie=s.indexOf("kg");
                // Falls back to "lb" when "kg" is absent (index -1) or sits at index 0.
                if(ie<=0){ie=s.indexOf("lb");}
                if(ie>ib){
                    // iEnd points just past the unit. E.g. "ST,NT,+ 1.25kg" has "NT," at 3 and
                    // "kg" at 12, so iEnd is 14 and the text between, "+ 1.25", is stripped to
                    // "1.25".
                    scaleData.iEnd=ie+2;
                    // Reset first, so text that fails isDoubleStr yields 0 instead of an earlier
                    // reading.
                    scaleData.fWeight = 0.0;
                    String s1 = s.substring(ib+3, ie).replace(" ", "");
                    s1=s1.replace("+","");
                    if (isDoubleStr(s1))
                    try {
                        scaleData.fWeight=Double.parseDouble(s1);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    if( scaleData.fWeight < 0 ) scaleData.fWeight = 0.0;
                    return true;
                }
            }

            // reversed value between two '='
            int ib=s.indexOf("=");
            if(ib>=0){
                String s0 = s.substring(ib+1);
                int ie=s0.indexOf("=");
                // The second '=' must be at least three characters past the first. E.g. "=52.10=":
                // s0 is "52.10=", ie is 5, s1 is "52.10", reversed "01.25" gives 1.25, and iEnd is
                // 0+5.
                if(ie>=3){
                    String s1 = s0.substring(0,ie);
                    scaleData.iEnd=ib+ie;
                    scaleData.fWeight = 0.0;
                    s1=s1.replace(" ", "");
                    s1=s1.replace("+", "");
                    if (isDoubleStr(s1))
                    try {
                        scaleData.fWeight=Double.parseDouble(StrReverse(s1));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    if( scaleData.fWeight < 0 ) scaleData.fWeight = 0.0;
                    bWeightValid = true;
                }
            }
        }
        return bWeightValid;
    }

    /**
     * Cuts from the first '[' only when the last ']' is the final character. E.g. "Done[12]"
     * becomes "Done", while "a[b]c" is returned unchanged.
     */
    public static  String parseMess(String s){
        if(s.contains("[")){
            int ib = s.indexOf("[");
            int ie = s.lastIndexOf("]");
            if(ie == s.length() - 1){
                s=s.substring(0,ib);               
            }
        }
        return s;
    }
    
    /**
     * Accepts an optional leading '-' followed by digits. "" is rejected, but a lone "-" passes
     * because the loop skips it and finds nothing else.
     */
    public static boolean isNumber(String str) {
		boolean bRet = false;
		if (!str.equals("")) {
			for (int i = 0; i < str.length(); i++) {
				if (i==0 && str.charAt(i) == '-'){
					continue;
				}else if (!Character.isDigit(str.charAt(i))) {
					return bRet;
				}
			}
			bRet = true;
		}	
		return bRet;
	}
    
    /**
     * Like isNumber but allows one dot anywhere after the optional sign. "1.2.3" fails at the
     * second dot, while "." and "-" alone pass.
     */
    public static boolean isDoubleStr(String str) {
		boolean bRet = false;
		if (!str.equals("")) {
			int iDots = 0;
			for (int i = 0; i < str.length(); i++) {
				if (i==0 && str.charAt(i) == '-'){
					continue;
				}else if (str.charAt(i) == '.' && iDots == 0) {
					iDots++;
					continue;
				} else if (!Character.isDigit(str.charAt(i))) {
					return bRet;
				}
			}
			bRet = true;
		}	
		return bRet;
	}
}
