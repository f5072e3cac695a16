package cn.welrotia.www.emsuser;

/**
 * One element of a label layout, filled in by xPrinter.ParseElement.
 */
public class zLabelElement {
	int iType;	// 类型
	String sField;	// 字段名
	double x;	// 位置x
	double y;	// 位置y
	double w;	// 控件宽
	double h;	// 控件高
	
	double fFontSize;	// 字体大小
	
	public zLabelElement () {
		// -1 means no type was parsed. An unparsable type becomes 0.
		iType = -1;
	}
}
