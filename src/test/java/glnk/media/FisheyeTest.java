/*
 * Checks the fisheye correction in YuYanOperate and how ViewRenderer and GlnkPlayer apply it to
 * decoded frames. A synthetic disc frame is built as ARGB ints. It is wrapped in a Bitmap for
 * direct imageProc calls, or turned into RGBA bytes for drawData. Output bitmaps are read back as
 * int arrays so views can be compared. Each test calls init or setSupportYuyan and then
 * setDirection before asking for frames, because the view a call returns depends on the direction
 * and on the steps already taken.
 */
package glnk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zenratro.yuyan.YuYanOperate;

import glnk.client.GlnkClient;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FisheyeTest {
    /**
     * The frame size for every test; bitmap() and the full-size drawData calls depend on it, so
     * changing it also changes the core sizes the assertions expect.
     */
    static final int W = 200, H = 160;

    /** A w x h fisheye frame: a disc of radius 3h/8 in the middle on black, its colour telling its quadrant. */
    static int[] disc(int w, int h) {
        int[] px = new int[w * h];
        // For 200 x 160 this gives centre (100, 80) and radius 60, and the strict test keeps only
        // points closer than 60 to the centre, so the disc never touches the frame edge.
        int cx = w / 2, cy = h / 2, r = h * 3 / 8;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean in = (x - cx) * (x - cx) + (y - cy) * (y - cy) < r * r;
                // Inside the disc, red is 0xff right of the centre and 0x40 elsewhere, and green
                // works the same way below the centre. Blue is 0x40 plus x mod 7, at most 6, so it
                // never carries into bit 6; e.g. x = 150, y = 100 gives 0xffffff43. The x mod 7
                // term gives neighbouring columns different values, so a view moved sideways
                // compares unequal.
                px[y * w + x] = !in ? 0xff000000 : 0xff000040 | (x > cx ? 0xff0000 : 0x400000) | (y > cy ? 0xff00 : 0x4000) | x % 7;
            }
        }
        return px;
    }

    /** The bytes that the native player hands drawData: 4 a pixel, R first. */
    static byte[] rgba(int[] px) {
        byte[] rgba = new byte[px.length * 4];
        for (int i = 0; i < px.length; i++) {
            // Shifts pick each channel out of the ARGB word and the byte cast keeps its low 8
            // bits, e.g. 0xffffff43 becomes ff, ff, 43, ff in R, G, B, A order.
            rgba[4 * i] = (byte) (px[i] >> 16);
            rgba[4 * i + 1] = (byte) (px[i] >> 8);
            rgba[4 * i + 2] = (byte) px[i];
            rgba[4 * i + 3] = (byte) (px[i] >>> 24);
        }
        return rgba;
    }

    /**
     * Always builds a W x H bitmap, so px must hold W * H entries, read row by row with stride W.
     */
    static Bitmap bitmap(int[] px) {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, W, 0, 0, W, H);
        return b;
    }

    /**
     * Reads a bitmap back as row-major ARGB ints, so two views can be compared with Arrays.equals.
     */
    static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void fisheyeViewsOfADownFacingCamera() {
        Bitmap src = bitmap(disc(W, H));
        YuYanOperate yuyan = YuYanOperate.getInstance();
        yuyan.init(src, Bitmap.Config.ARGB_8888, YuYanOperate.CAM_DIRECTION_DWON, 1);
        // For the 200 x 160 frame and a down-facing camera, the core view is expected to be 40 x
        // 40.
        assertEquals(40, yuyan.getCoreWidth());
        assertEquals(40, yuyan.getCoreHeigth());
        yuyan.setDirection(YuYanOperate.MOVE_DIRECTION_NONE);
        int[] stop = pixels(yuyan.imageProc(src));
        assertEquals(40 * 40, stop.length);
        // With no direction the view stays put: its top-middle pixel is black, and its
        // bottom-middle pixel has red 0xff, which the disc gives only right of its centre.
        assertEquals(0xff000000, stop[20]);
        assertEquals(0xff, stop[39 * 40 + 20] >> 16 & 0xff);

        yuyan.setDirection(YuYanOperate.MOVE_DIRECTION_LEFT);
        // Each loop plus the call inside its assertion makes 27 steps, so equal counts left and
        // then right must land back on the still view.
        for (int i = 0; i < 26; i++) {
            yuyan.imageProc(src);
        }
        assertFalse(Arrays.equals(stop, pixels(yuyan.imageProc(src))));
        yuyan.setDirection(YuYanOperate.MOVE_DIRECTION_RIGHT);
        for (int i = 0; i < 26; i++) {
            yuyan.imageProc(src);
        }
        assertTrue(Arrays.equals(stop, pixels(yuyan.imageProc(src))));

        yuyan.setDirection(YuYanOperate.MOVE_DIRECTION_DOWN);
        int[] last = stop;
        int moves = 0;
        // Counts how many of 10 down steps change the view; the expected 4 means the view stops
        // moving after four steps.
        for (int i = 0; i < 10; i++) {
            int[] view = pixels(yuyan.imageProc(src));
            moves += Arrays.equals(view, last) ? 0 : 1;
            last = view;
        }
        assertEquals(4, moves);

        yuyan.setDirection(YuYanOperate.MOVE_DIRECTION_ALL);
        // In ALL mode the output is a 240 x 60 strip rather than the core square, and
        // getCoreWidthAll reports its width.
        Bitmap all = yuyan.imageProc(src);
        assertEquals(240, all.getWidth());
        assertEquals(60, all.getHeight());
        assertEquals(240, yuyan.getCoreWidthAll());
    }

    @Test
    public void forwardCameraCruiseReversesAtTheEdges() {
        Bitmap src = bitmap(disc(W, H));
        YuYanOperate yuyan = YuYanOperate.getInstance();
        yuyan.init(src, Bitmap.Config.ARGB_8888, YuYanOperate.CAM_DIRECTION_FORWARD, 1);
        // With cruising on, the direction flips by itself: LRRRRLLL records one left step, four
        // right and then left again, and every frame must differ from the one before.
        yuyan.setCruiseFlag(true);
        yuyan.setDirection(YuYanOperate.MOVE_DIRECTION_LEFT);
        String turns = "";
        int[] last = null;
        for (int i = 0; i < 8; i++) {
            int[] view = pixels(yuyan.imageProc(src));
            assertFalse(Arrays.equals(view, last));
            last = view;
            turns += yuyan.getDirection() == YuYanOperate.MOVE_DIRECTION_LEFT ? "L" : "R";
        }
        assertEquals("LRRRRLLL", turns);
        // Cruising is turned off again so that later users of the instance from getInstance do not
        // start with it on.
        yuyan.setCruiseFlag(false);
    }

    @Test
    public void renderedFramesAreCorrectedOnlyWithTheFisheyeTypeSet() throws Exception {
        int[] px = disc(W, H);
        byte[] rgba = rgba(px);
        ViewRenderer renderer = new ViewRenderer(RuntimeEnvironment.getApplication());
        // The first draw below still comes out at full width; only after the native event posted
        // next is handled does the renderer draw the 40-wide core.
        renderer.setSupportYuyan(true, YuYanOperate.CAM_DIRECTION_DWON);
        YuYanOperate.getInstance().setDirection(YuYanOperate.MOVE_DIRECTION_NONE);
        GlnkPlayer player = new GlnkPlayer();
        player.setDisplay(renderer);
        GlnkDataSource source = new GlnkDataSource(GlnkClient.getInstance());
        player.setDataSource(source);
        player.start();

        renderer.drawData(rgba, W, H);
        assertEquals(W, renderer.getFrame().getWidth());
        // postEventFromNative is private and static, so it is reached by reflection with the
        // source as first argument; the test expects event 68 with arg1 1 to change the next draw.
        Method post = GlnkDataSource.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, source, 68, 1, 0, null);
        EventLog.await(() -> true);
        renderer.drawData(rgba, W, H);
        assertEquals(40, renderer.getFrame().getWidth());
        assertSame(renderer.getFrame(), player.getFrame());
        // A 100 x 80 frame makes the core follow the new size, 20 x 20 instead of 40 x 40, and the
        // player's video width follows the corrected frame.
        renderer.drawData(rgba(disc(W / 2, H / 2)), W / 2, H / 2);
        assertEquals(20, YuYanOperate.getInstance().getCoreWidth());
        assertEquals(20, renderer.getFrame().getWidth());
        assertEquals(20, renderer.getFrame().getHeight());
        assertEquals(20, player.getVideoWidth());
        assertEquals(0xff, pixels(renderer.getFrame())[19 * 20 + 10] >> 16 & 0xff);

        // setYuyanAuth(0) turns the correction off: the next full frame is drawn unchanged, and
        // matching px exactly also shows that rgba's byte order survives drawData.
        player.setYuyanAuth(0);
        renderer.drawData(rgba, W, H);
        assertEquals(W, player.getVideoWidth());
        assertTrue(Arrays.equals(px, pixels(renderer.getFrame())));
        renderer.releaseYuyan();
        player.release();
    }
}
