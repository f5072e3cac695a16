/*
 * Plain holder for a checkpoint's names, next stop, place, contact person and phone. The full
 * constructor sets all seven fields.
 */
package cn.welrotia.www.emsuser;

public class CheckPoint {
	String sName;
	String sNameE;
	String sNext;
	String sPlace;
	String sPlaceE;
	String sLinkMan;
	String sPhone;
	
	public CheckPoint()
	{
				
	}
	
	public CheckPoint(String sName,String sNameE,String sNext,String sPlace,String sPlaceE,
			String sLinkMan,String sPhone)
	{
		this.sName=sName;
		this.sNameE=sNameE;
		this.sNext=sNext;
		this.sPlace=sPlace;
		this.sPlaceE=sPlaceE;
		this.sLinkMan=sLinkMan;
		this.sPhone=sPhone;
	}
}
