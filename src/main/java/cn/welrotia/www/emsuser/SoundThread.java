/*
 * Plays queued sounds one at a time on its own thread. AddItem and AddStop put SoundItem entries
 * on a blocking queue. run takes them in order, plays each through the shared SoundPool at
 * volumeRatio on both channels, then sleeps for the item's iTime. A stop item ends the loop, and
 * any items queued after it are never played.
 */
package cn.welrotia.www.emsuser;

import android.media.SoundPool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SoundThread extends Thread {

    public BlockingQueue<SoundItem> sounds = new LinkedBlockingQueue<SoundItem>();
    public boolean stop=false;
    private SoundPool soundPool;
    private float volumeRatio=2f;

    public SoundThread(SoundPool pSoundPool,float pVolume) {
        soundPool = pSoundPool;
        volumeRatio = pVolume;
    }

    public void unloadSound(int pSoundID) {
        soundPool.unload(pSoundID);
    }

    public void AddItem(int pResId,int pTime) {
        try {
            SoundItem item = new SoundItem(pResId,pTime,1.0f);
            sounds.put(item);
        }catch (InterruptedException e){

        }
    }
    public void AddStop() {
        try {
            SoundItem item = new SoundItem(true);
            sounds.put(item);
        }catch (InterruptedException e){

        }
    }
    @Override
    public void run() {
        try {
            while (!stop) {
                // take blocks until an item arrives, so a waiting thread ends only on a stop item
                // or an interrupt.
                SoundItem item = sounds.take();
                if(item.stop) {
                    stop = true;
                    return;
                }
                soundPool.play(item.soundID, volumeRatio, volumeRatio, 0, 0, 1);
                sleep(item.iTime);
            }
        } catch (InterruptedException e) {

        }
    }
}
