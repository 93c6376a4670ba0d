/*
 * Robolectric test of an image viewer fragment. It writes temporary PNGs of chosen sizes and
 * passes their paths with a start position as arguments. It then checks the pager's page, the
 * counter text, the orientation of each decoded image, and that a tap on a page returns to the
 * fragment opened before. The helpers reach each page's ImageView through the pager's adapter.
 */
package com.cn.zenvalio.ntzy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class ImgViewTest extends AppTest {

    /**
     * Writes a blank RGB PNG of the given size to a temp file that is removed when the JVM exits,
     * and returns its absolute path, which is the form the viewer's "imgs" list takes.
     */
    private static String png(int width, int height) throws Exception {
        File file = File.createTempFile("img", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }

    private static ImageView image(ViewPager pager, int position) {
        // instantiateItem gives back the page fragment for the position; its root is cast to a
        // ViewGroup and its first child is taken as the ImageView.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return (ImageView) ((ViewGroup) page.getView()).getChildAt(0);
    }

    private static boolean wide(ImageView view) {
        // Compares the drawable's intrinsic sizes: a 40x20 image gives true, while 20x40 and the
        // square 30x30 both give false.
        return view.getDrawable().getIntrinsicWidth() > view.getDrawable().getIntrinsicHeight();
    }

    /** Opened at pos 1 of three images: each page shows its image, the counter follows, a tap goes back. */
    @Test
    public void pagesShowImagesCounterAndTapGoesBack() throws Exception {
        // Opened first so that, after the viewer closes, there is a known screen underneath to
        // assert on.
        open(new FeedbackFragment());
        ArrayList<String> imgs = new ArrayList<>();
        imgs.add(png(40, 20));
        imgs.add(png(20, 40));
        imgs.add(png(30, 30));
        Bundle args = new Bundle();
        args.putStringArrayList("imgs", imgs);
        // The position is zero-based, so 1 selects the second image and the counter reads "2/3".
        args.putInt("pos", 1);
        ImgViewFragment viewer = new ImgViewFragment();
        viewer.setArguments(args);
        open(viewer);

        ViewPager pager = viewer.getView().findViewById(R.id.pager);
        TextView counter = viewer.getView().findViewById(R.id.text);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", counter.getText().toString());
        // Images are decoded asynchronously; page 0 is awaited too because it is the neighbour the
        // pager keeps loaded beside page 1.
        waitUntil(() -> image(pager, 1).getDrawable() != null && image(pager, 0).getDrawable() != null);
        assertTrue(wide(image(pager, 0)));
        assertFalse(wide(image(pager, 1)));

        // false skips the smooth scroll, so the switch is complete after one idle.
        pager.setCurrentItem(2, false);
        idle();
        assertEquals("3/3", counter.getText().toString());
        waitUntil(() -> image(pager, 2).getDrawable() != null);

        ((View) image(pager, 2).getParent()).performClick();
        idle();
        assertNotSame(viewer, current());
        assertSame(FeedbackFragment.class, current().getClass());
    }
}
