/*
 * Uploads a 250000-byte random photo and downloads it from the returned URL, expecting the same
 * bytes back. It then uploads an equal copy and expects the same URL. Each test signs in against a
 * fresh server and stops it afterwards.
 */
package cn.com.nd.momo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.nd.momo.api.types.Attachment;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.util.HttpToolkit;

/** A photo goes up in chunks of 100 KB and is served back whole; the same photo again is not sent. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUpLoadTest {
    @Before
    public void setUp() throws Exception {
        ChatRig.signIn("13800000001");
    }

    @After
    public void tearDown() {
        ChatRig.server.stop();
    }

    @Test
    public void chunkedUploadIsServedBackWhole() throws Exception {
        byte[] photo = new byte[250000];
        // The fixed seed gives the same bytes on every run. 250000 bytes need three 100 KB chunks,
        // the last one partial.
        new Random(7).nextBytes(photo);
        Attachment a = PhotoUpLoad.upLoadPhotoByte(photo);
        assertArrayEquals(photo, new HttpToolkit(a.getUrl()).DownLoadBytes());

        Attachment again = PhotoUpLoad.upLoadPhotoByte(photo.clone());
        assertEquals(a.getUrl(), again.getUrl());
    }
}
