/*
 * Queue entry for SoundThread: either a sound id with volume and a pause after it, or a stop
 * marker.
 */
package cn.welrotia.www.emsuser;

public class SoundItem {
    public boolean stop=false;
    public int soundID;
    public float volume;
    public int iTime=1; // ms
    public SoundItem(int pSoundID,int pTime,float pVolume) {
        soundID = pSoundID;
        volume = pVolume;
        iTime = pTime;
    }
    public SoundItem(boolean pStop) {
        stop = pStop;
    }
}
