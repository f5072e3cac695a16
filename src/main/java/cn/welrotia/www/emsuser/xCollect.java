/*
 * Keeps query results in a static list shared by every screen, newest first, one entry per iID, at
 * most 1000 entries.
 */
package cn.welrotia.www.emsuser;

import java.util.ArrayList;

public class xCollect
{
    public	static ArrayList<TransInData>  mTransInData = new ArrayList<TransInData>();

	/**
	 * An existing iID is removed first, so it moves to the front; returns true in every case.
	 */
	public	static boolean AddTransInData(TransInData o)
	{
		for(int i = 0; i< mTransInData.size(); i++)
        {
			TransInData ts = mTransInData.get(i);
            if (ts.iID == o.iID) {
                mTransInData.remove(i);
                break;
            }
        }

		mTransInData.add(0,o);
		// keep at most 1000 entries, dropping the oldest
		while(mTransInData.size()>1000) {
			mTransInData.remove(mTransInData.size() - 1);

		}

		return true;
	}

	/**
	 * Returns whether an entry with that iID was found; only the first match is removed.
	 */
	public	static boolean DelTransInData(int iID)
	{
		boolean bRet = false;
		for(int i = 0; i< mTransInData.size(); i++)
        {
			TransInData ts = mTransInData.get(i);
            if (ts.iID == iID) {
                mTransInData.remove(i);
                bRet=true;
                break;
            }
        }

		 return  bRet;
	}


	public	static boolean DelTransInDataByPos(int iPos)
	{
		boolean bRet = true;
		int i = mTransInData.size();
		// Returns false on an empty list or a position at or past the end.
		if(i>0 && iPos<i) {
		    // -1 removes the last entry
		    if (iPos==-1){

		    	mTransInData.remove(i - 1);
            } else {
		    	mTransInData.remove(iPos);
            }

        } else {
		  bRet=false;
        }

		return  bRet;
	}

}
