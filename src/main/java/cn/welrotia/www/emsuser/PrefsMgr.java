package cn.welrotia.www.emsuser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 操纵SharePrefrence的静态类
 *
 */
public class PrefsMgr
{
	private static SharedPreferences sSharedPreferen ;
	
	/**
	 * 保存字符串
	 * @param context
	 * @param locale
	 * @param code
	 */
	public static void setString(Context context,String locale,String code)
	{
		sSharedPreferen = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sSharedPreferen.edit();
		editor.putString(locale,code);
		editor.commit();
	}

	/**
	 * 取得之前保存的字符串
	 * @param context
	 * @return
	 */
	public static String getString(Context context,String locale)
	{
		sSharedPreferen = PreferenceManager.getDefaultSharedPreferences(context);
		return sSharedPreferen.getString(locale, "");
	}
	
	/**
	 * 保存整数
	 * @param context
	 * @param locale
	 * @param ii
	 */
	public static void setInteger(Context context,String locale,int ii)
	{
		sSharedPreferen = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sSharedPreferen.edit();
		editor.putInt(locale,ii);
		editor.commit();
	}

	/**
	 * 取得之前保存的整数
	 * @param context
	 * @return
	 */
	public static int getInteger(Context context,String locale)
	{
		sSharedPreferen = PreferenceManager.getDefaultSharedPreferences(context);
		return sSharedPreferen.getInt(locale, -1);
	}
}
