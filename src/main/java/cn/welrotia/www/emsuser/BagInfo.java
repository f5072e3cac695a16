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

    public  boolean IsReady() {
        if(miLen<4) return false;

        return true;
    }

    public boolean SetBagInfo(String strFill)
    {
        boolean bOk=false;
        String String_array[] = strFill.split(",");
        if(String_array.length<14) return bOk;

        msPreFix =String_array[0];
        miLen=xParser.String2Int(String_array[1]);
        if(miLen<4) return bOk;

        if(miLen<msPreFix.length()){
            miLen=0;
            return bOk;
        }

        msFrom =String_array[2];
        msDes =String_array[3];
        msStation =String_array[4];
        msStationd =String_array[5];
        msMark =String_array[6];
        msNote =String_array[7];
        msMemo =String_array[8];
        msBy1 =String_array[9];
        msBy2 =String_array[10];
        msBy3 =String_array[11];
        msBy4 =String_array[12];
        msBy5 =String_array[13];

        if(String_array.length>14)
        {
            miCheckType=xParser.String2Int(String_array[14]);
        }

        bOk=true;
        return bOk;
    }

    public boolean IsxNoMatch(String strxNo)
    {
        String sNo=strxNo.trim();
        int iLen=sNo.length();
        if(iLen!=miLen) return false;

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
