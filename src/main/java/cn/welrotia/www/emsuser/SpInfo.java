/*
 * Holds an id, batch, name and a kind list. setListEmsKind puts an empty entry in front when the
 * list has two or more kinds, so ["A","B"] becomes ["","A","B"] while ["A"] stays as it is.
 */
package cn.welrotia.www.emsuser;

import java.util.ArrayList;

public class SpInfo {  // 属性要全部是public的
    public int isID=0;
    public int iBatch=0;
    public String sName;
    public String[] maEmskind;

    public SpInfo() {}

    public SpInfo(int ii,int iBatch,String s) { isID=ii; this.iBatch = iBatch; sName = s;}

    public void setListEmsKind(ArrayList<String> a) {
        if(a.size()>1)  // 多种运种，就要选择一种,第一个为 ""
            a.add(0, "");
        maEmskind = a.toArray(new String[a.size()]);
    }
}
