/*
 * Static helpers that read and write single string or integer values in the app's default
 * SharedPreferences, fetching that object on every call. Writes use commit, which saves
 * synchronously before returning. Missing keys read as "" for strings and -1 for integers.
 */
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
	/**
	 * Overwritten by every call; it only holds whichever preferences object was fetched last.
	 */
	private static SharedPreferences sSharedPreferen ;
	
	/**
	 * 保存字符串
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setString(Context context,String key,String value)
	{
		// commit writes synchronously before returning.
		sSharedPreferen = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sSharedPreferen.edit();
		editor.putString(key,value);
		editor.commit();
	}

	/**
	 * 取得之前保存的字符串
	 * @param context
	 * @return
	 */
	public static String getString(Context context,String key)
	{
		// The "" default lets callers such as LoginActivity call equals on the result without a
		// null check when the key was never saved.
		sSharedPreferen = PreferenceManager.getDefaultSharedPreferences(context);
		return sSharedPreferen.getString(key, "");
	}
	
	/**
	 * 保存整数
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setInteger(Context context,String key,int value)
	{
		// commit writes synchronously before returning.
		sSharedPreferen = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sSharedPreferen.edit();
		editor.putInt(key,value);
		editor.commit();
	}

	/**
	 * 取得之前保存的整数
	 * @param context
	 * @return
	 */
	public static int getInteger(Context context,String key)
	{
		sSharedPreferen = PreferenceManager.getDefaultSharedPreferences(context);
		// The -1 default means a stored -1 cannot be told apart from a missing key.
		return sSharedPreferen.getInt(key, -1);
	}
}
