/*
 * Tracks check state for the items of one bag. SetBase sets the bag header and empties five
 * parallel lists. AddTransItem appends one item across all five lists with a check of 0, and
 * SetTransCheck marks an item by its number. The lists share one index, so changing them only
 * through these methods keeps them aligned.
 */
package cn.welrotia.www.emsuser;

import java.util.ArrayList;

public class TransBagCheck {
    int iBiid=0;
    String sNum;
    String sMemo;
    String sAccount;
    String sUnitName; // 村站名

    String sDate;
    String sGoods;

    ArrayList<String> asFNum = new ArrayList<String>();
    ArrayList<String> asShelf = new ArrayList<String>();
    ArrayList<Integer> aiCheck = new ArrayList<>();
    ArrayList<Integer>  aiPos = new ArrayList<>();
    ArrayList<Integer>  aiID = new ArrayList<>();

    void SetBase(int pBiid,String pNum,String pMemo,String pAccount ,String pUnitName) {
        iBiid = pBiid;sNum = pNum;sMemo = pMemo;sAccount = pAccount;sUnitName=pUnitName;
        asFNum.clear();
        asShelf.clear();
        aiCheck.clear();
        aiPos.clear();
        aiID.clear();
    }
    void AddTransItem(String pFNum,String pShelf,int pID,int pPos) {
        asFNum.add(pFNum);
        asShelf.add(pShelf);
        aiID.add(pID);
        aiPos.add(pPos);
        aiCheck.add(0);
    }
    /**
     * Only the first match is marked when a number repeats: with numbers A, B, A, marking A sets
     * index 0 and returns pCheck.
     */
    int SetTransCheck(String pFNum,int pCheck) {  // 未找到返回 -1
        for(int i=0;i<asFNum.size();i++) {
            if(asFNum.get(i).equals(pFNum)) {
                aiCheck.set(i,pCheck);
                return pCheck;
            }
        }
        return -1;
    }
    void ResetTransCheck() {
        for(int i=0;i<aiCheck.size();i++) {
            aiCheck.set(i, 0);
        }
    }
}
