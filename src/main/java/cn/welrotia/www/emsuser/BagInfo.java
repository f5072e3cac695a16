/*
 * Holds one bag-number rule read from a comma-separated line and tests scanned numbers against it.
 * SetBagInfo must succeed first. It fills the prefix, the required length and the text fields.
 * IsxNoMatch then accepts a number only when its trimmed length equals miLen and its start agrees
 * with msPreFix.
 */
package cn.welrotia.www.emsuser;

public class BagInfo {

    public int miLen=0;    //袋号的字符位数
    public int miCheckType=0;  //校验类型

    public String msPreFix; //袋号前缀
    public String msFrom ;
    public String msDes ;
    public String msStation ;
    public String msStationd ;
    public String msMark ;
    public String msNote ;
    public String msMemo ;
    public String msBy1 ;
    public String msBy2 ;
    public String msBy3 ;
    public String msBy4 ;
    public String msBy5 ;

    /**
     * Reports true when miLen is at least 4. A failed length check in SetBagInfo leaves miLen
     * below 4. A line with fewer than 14 fields returns before miLen is touched, so an earlier
     * value survives.
     */
    public  boolean IsReady() {
        if(miLen<4) return false;

        return true;
    }

    public boolean SetBagInfo(String strFill)
    {
        boolean bOk=false;
        String aPart[] = strFill.split(",");
        // Fields 0 to 13 are required; field 14, the check type, is optional.
        if(aPart.length<14) return bOk;

        msPreFix =aPart[0];
        miLen=xParser.String2Int(aPart[1]);
        if(miLen<4) return bOk;

        // For example, prefix "AB12C" with length 4 is rejected, and miLen is reset to 0 so
        // IsReady reports false.
        if(miLen<msPreFix.length()){
            miLen=0;
            return bOk;
        }

        msFrom =aPart[2];
        msDes =aPart[3];
        msStation =aPart[4];
        msStationd =aPart[5];
        msMark =aPart[6];
        msNote =aPart[7];
        msMemo =aPart[8];
        msBy1 =aPart[9];
        msBy2 =aPart[10];
        msBy3 =aPart[11];
        msBy4 =aPart[12];
        msBy5 =aPart[13];

        // Without a 15th field, miCheckType keeps its previous value, which is 0 on a new object.
        if(aPart.length>14)
        {
            miCheckType=xParser.String2Int(aPart[14]);
        }

        bOk=true;
        return bOk;
    }

    /**
     * Call only after SetBagInfo has succeeded, since msPreFix is read here.
     */
    public boolean IsxNoMatch(String strxNo)
    {
        String sNo=strxNo.trim();
        int iLen=sNo.length();
        if(iLen!=miLen) return false;

        // When the prefix is as long as the whole number, xTool.isMaskMatch compares them.
        // Otherwise only the leading characters must equal the prefix exactly. For example, prefix
        // "CN" with miLen 8 accepts "CN123456".
        if(miLen==msPreFix.length())
        {
            return xTool.isMaskMatch(sNo,msPreFix);
        }
        else
        {
            String s=sNo.substring(0,msPreFix.length());
            return msPreFix.equals(s);
        }

    }
}
