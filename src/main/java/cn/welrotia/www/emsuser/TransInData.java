/*
 * Holds one bag item row: ids, an open flag, a weight, and text for number, shelf, date, mark,
 * goods, account and unit name. The ten-argument constructor sets every field except iViewID and
 * sGoods, which keep their defaults.
 */
package cn.welrotia.www.emsuser;

public class TransInData {
        int iViewID; // 当前地址列表流ID

        // === TBagItem  ===
        int iID=0; // ixID
        int iBiid=0;  // =ixID
        int iOpen=0; //  袋号是否有拆包
        double fWeight=0.0d; // 包重
        String  sFNum;
        String  sShelf;
        String  sRDate; // 打包日期
        String  sMark; // 票号
        String  sGoods; // Goods
        String sAccount;
        String sUnitName; // 村站名


    public TransInData() {}
        public  TransInData(int pID,int pBiid,int pOpen,double pWeight,String pFNum,
                            String pShelf,String pRDate,String pMark,String pAccount,String pUnitName) {
        iID = pID;iBiid = pBiid;iOpen = pOpen;fWeight = pWeight;sFNum = pFNum;sShelf = pShelf;
        sRDate = pRDate;sMark = pMark;sAccount = pAccount;sUnitName=pUnitName;
    }
}
