/*
 * Holds a place entry by code and name. The two-argument constructor sets iID to 0 and leaves the
 * other fields at their defaults.
 */
package cn.welrotia.www.emsuser;

public class SysPlace {
    int iID;
    int iArea=0;
    int iType=1;
    String sCode;
    String sName;
    String sScan="";
    String sNameE="";
    String sZipCode="";
    String sC2="";
    String sC3="";
    public SysPlace(){} // default
    public SysPlace(String pCode,String pName){
        iID=0;sCode=pCode;sName=pName;}
}
