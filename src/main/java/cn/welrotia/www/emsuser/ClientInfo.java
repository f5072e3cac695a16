/*
 * Plain client record of ID, account and name; the empty constructor sets ID 0.
 */
package cn.welrotia.www.emsuser;

public class ClientInfo {

	public int icID;
	public String sAc;
	public String sName;
	
	public ClientInfo()
	{
		icID=0;
	}
	
	public ClientInfo(int ic_ID,String Ac,String Name)
	{
		icID=ic_ID;
		sAc=Ac;
		sName=Name;
	}
	
}
