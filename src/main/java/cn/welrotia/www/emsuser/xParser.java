/*
 * Extracts text from tag-delimited strings by plain index searches and converts strings to
 * numbers. ParseXMLValue returns the text between an opening tag and its closing tag, and
 * ParseXMLProperty, ParseXMLValueInt and ParseXMLValueDouble build on it. A failure at any step
 * falls back to an empty string, the given default or zero.
 */
package cn.welrotia.www.emsuser;

public class xParser {
	
	static public String ParseXMLValue (String sMark, String s, 
			int iMinLen, int iMaxLen, boolean bTrim) {
		String sm = "<";
		sm += sMark;
		sm += ">";
		char c = '>';
		String s1;

		// If "<mark>" is absent, "<mark " is tried so that a tag carrying attributes is still
		// found.
		int iB = s.indexOf (sm);
		if (iB < 0) {
			sm = "<";
			sm += sMark;
			sm += " ";
			iB = s.indexOf (sm);
		}

		// The value starts after the first '>' at or past iB+2. For "<a x=1>v</a>" with mark a,
		// that '>' is at index 6, so the value begins at 7.
		if (iB < 0)
			s1 = "";
		else if ((iB = s.indexOf (c, iB + 2)) < 0)
			s1 = "";
		else {
			iB++;
			sm = "</";
			sm += sMark;
			sm += ">";

			int iE = s.indexOf (sm, iB);
			if (iE < 0)
				s1 = "";
			else if (iE - iB <= 0)
				s1 = "";
			else {
				sm = s.substring (iB, iE);

				if (bTrim)
					sm = sm.trim ();

				// Length is checked after any trimming, and a value out of range yields "" rather
				// than a shortened value.
				if (sm.length () < iMinLen || sm.length () > iMaxLen)
					s1 = "";
				else
					s1 = sm;
			}
		}

		return s1;
	}
	
	static public String ParseXMLProperty (String sMark, String sName, String s, 
			int iMinLen, int iMaxLen) {
		// The name= search runs inside the element's text between the tags, not inside its opening
		// tag.
		String ss = ParseXMLValue (sMark, s, iMinLen, iMaxLen, true);
		String s1;
		
		if (ss.equals (""))
			s1 = "";
		else {
			sMark = sName;
			sMark += "=";
			int iB = ss.indexOf (sMark);
			if (iB < 0)
				s1 = "";
			else {
				iB += sMark.length ();
				// 值可带单引号或双引号，否则到空格为止
				char c = iB < ss.length () ? ss.charAt (iB) : ' ';
				// A quoted value ends at the matching quote, and an unquoted one ends at the next
				// space or at the end. For example, size='12 mm' gives 12 mm, while size=12 mm
				// gives 12.
				if (c != 0x27 && c != 0x22)
					c = 0x20;
				else
					iB++;
				
				ss = ss.substring (iB);
				int iE = ss.indexOf (c);
				if (iE < 0)
					s1 = ss;
				else
					s1 = ss.substring (0, iE);
			}
		}
		
		return s1;
	}
	
	static public int ParseXMLValueInt (String sMark, String s, int iDefault) {
		// A value longer than 10 chars, or one that fails to parse, keeps iDefault, and the parse
		// error is printed.
		String ss = ParseXMLValue (sMark, s, 1, 10, true);
		if (!ss.equals (""))
			try {
				iDefault = Integer.parseInt (ss);
			} catch (NumberFormatException e) {
				e.printStackTrace ();
			}
		return iDefault;
	}

	static public double ParseXMLValueDouble (String sMark, String s, double fDefault) {
		String ss = ParseXMLValue (sMark, s, 1, 30, true);
		if (!ss.equals (""))
			try {
				fDefault = Double.parseDouble (ss);
			} catch (NumberFormatException e) {
				e.printStackTrace ();
			}
		return fDefault;
	}

	static public int String2Int (String ss) {
		int i;
		if (ss.equals (""))
			i = 0;
		else
			try {
				i = Integer.parseInt (ss);
			} catch (NumberFormatException e) {
				i = 0;
				e.printStackTrace ();
			}
		return i;
	}
	
	static public double String2Double (String ss) {
		double f = 0;
		if (!ss.equals (""))
			try {
				f = Double.parseDouble (ss);
			} catch (NumberFormatException e) {
				f = 0;
				e.printStackTrace ();
			}
		return f;
	}
}
