/*
 * Holds a scale reading: a weight, plus an end marker that starts at -1.
 */
package cn.welrotia.www.emsuser;

public class ScaleData {
    int iEnd=-1;  // >0 收到有效数据
    double fWeight=0.00f;  // 当前重量
}
