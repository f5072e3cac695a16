/*
 * Plain holder pairing a bag's id and number with a view id.
 */
package cn.welrotia.www.emsuser;

public class TransBagData {
    boolean bSelf=false; // 在中心封袋
    int iViewID;
    int iBiid; // =ixID
    String sNum;
}
