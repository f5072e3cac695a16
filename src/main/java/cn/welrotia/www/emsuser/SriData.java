/*
 * Holds one record of name, address and contact strings, all empty by default, plus an id and
 * three q-prefixed fields. setData fills the eleven descriptive fields and SetBase fills the id
 * and the q fields. Neither method touches the other's fields, so they can be called in either
 * order.
 */
package cn.welrotia.www.emsuser;

public class SriData {
    int iID = 0;
    String sName = "";
    String sUnit = "";
    String sAddr = "";
    String sPhone = "";
    String sSms = "";
    String sZip = "";
    String sEMail = "";
    String sIDCard = "";
    String sCountry = "";
    String sProvince = "";
    String sCity = "";
    String sqName = "";
    String sqPhone = "";
    String sqAccount = "";
    public void setData( String pName, String pUnit, String pAddr, String pPhone, String pSms, String pZip, String pEMail, String pIDCard, String pCountry, String pProvince, String pCity) {
        sName =pName;
        sUnit =pUnit;
        sAddr =pAddr;
        sPhone =pPhone;
        sSms =pSms;
        sZip =pZip;
        sEMail =pEMail;
        sIDCard =pIDCard;
        sCountry =pCountry;
        sProvince =pProvince;
        sCity =pCity;
    }
    public void SetBase(int pID, String pqName, String pqPhone, String pqAccount) {
        iID = pID;
        sqName =pqName;
        sqPhone =pqPhone;
        sqAccount =pqAccount;
    }
}
