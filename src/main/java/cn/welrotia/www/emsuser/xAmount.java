package cn.welrotia.www.emsuser;

import java.util.ArrayList;

public class xAmount
{
    public	static ArrayList<String>  aAmount = new ArrayList<>();
	public	static String[]  mAmount = null ;

	/**
	 * Records each amount once, in order of first arrival; repeats are ignored.
	 */
	static	public void setAmount(String cAmount)
	{
		boolean bFound=false;
		for(int i=0;i< aAmount.size();i++) {
            String cItem =aAmount.get(i);
            if (cAmount.equals(cItem)) {
                bFound=true;
                break;
            }
        }

        if (!bFound) {
        	aAmount.add(cAmount);
        }


    }

	static public String[]  getaAmount(){
		// The array is built on the first call and cached, so amounts added later do not appear in it.
		if (mAmount==null) mAmount=aAmount.toArray(new String[aAmount.size()]);
		return mAmount;

    }

	static	public boolean IsReady(){
		return  (aAmount.size()>0) ;
	}

	static public String getFirst(){
		if(aAmount.size()>0){
			return aAmount.get(0);

		} else {
			// Returns "" when no amount has been recorded.
			return "";
		}
    }

}
