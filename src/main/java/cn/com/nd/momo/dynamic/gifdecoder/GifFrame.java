/*
 * Holds one decoded animation frame's bitmap and delay, linkable through nextFrame into a chain.
 */
package cn.com.nd.momo.dynamic.gifdecoder;

import android.graphics.Bitmap;

public class GifFrame {  
    public Bitmap image;  
    public int delay;  
    public GifFrame nextFrame = null;  
    public GifFrame(Bitmap im, int del) {  
      image = im;  
      delay = del;  
    }  
  }
