/*
 * Saves a 40 by 30 bitmap by id and size, with and without a directory, and by the md5 of a URL.
 * It then loads and deletes these files and checks whether external storage counts as full.
 * Robolectric shadows set the storage state and free space, so the test controls when saving must
 * fail.
 */
package cn.com.nd.momo.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Pictures cached on external storage by id and size, or by the md5 of their url. */
@RunWith(RobolectricTestRunner.class)
public class ImageIOUtilTest {
    @Test
    public void saveLoadAndDelete() {
        // the device: mounted external storage with 4 MB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 1024, 1024);
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The directory is part of the key: the same id and size saved to the avatar directory is
        // not found without it.
        assertTrue(ImageIOUtil.saveBitmap(bmp, 42, 480, ImageIOUtil.DIR_AVATAR));
        assertTrue(ImageIOUtil.saveBitmap(bmp, 42, 48));
        assertTrue(ImageIOUtil.isExist(42, 480, ImageIOUtil.DIR_AVATAR));
        assertFalse(ImageIOUtil.isExist(42, 480));
        assertEquals(40, ImageIOUtil.loadBitmap(42, 480, ImageIOUtil.DIR_AVATAR).getWidth());

        assertTrue(ImageIOUtil.saveBitmapMd5(bmp, "http://host/photo/7_130.jpg", true));
        assertNotNull(ImageIOUtil.loadBitampMd5("http://host/photo/7_130.jpg", true));
        // A different URL hashes to a different file, so nothing loads.
        assertNull(ImageIOUtil.loadBitampMd5("http://host/photo/8_130.jpg", true));

        ImageIOUtil.deletePic(42, 48);
        assertFalse(ImageIOUtil.isExist(42, 48));
        // deleteAll removes the directory-based and md5-based files alike.
        ImageIOUtil.deleteAll();
        assertFalse(ImageIOUtil.isExist(42, 480, ImageIOUtil.DIR_AVATAR));
        assertNull(ImageIOUtil.loadBitampMd5("http://host/photo/7_130.jpg", true));

        // With only 100 blocks available, storage counts as full and a save returns false instead
        // of writing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 100, 100);
        assertTrue(ImageIOUtil.isFullStorage());
        assertFalse(ImageIOUtil.saveBitmap(bmp, 43, 480));
    }
}
