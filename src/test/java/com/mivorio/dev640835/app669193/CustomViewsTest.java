/*
 * Opens the Audio196029 screen through AudioScreenTestSupport, then measures, lays out and draws
 * its decor view into a 720x1280 bitmap with native graphics. It checks that the layout built the
 * app's own view classes and that real pixels were drawn.
 */
package com.mivorio.dev640835.app669193;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An audio screen's layout, built of the app's own views, inflates and draws; its track title
 * scrolls as a marquee.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    @Test
    public void audioScreenDrawsWithItsViews() throws Exception {
        Audio196029 screen = AudioScreenTestSupport.open(Audio196029.class, R.string.Audio196029_activity_title);
        View root = screen.getWindow().getDecorView();
        // EXACTLY specs give the decor view a fixed frame; measuring and laying out first gives
        // every view a size to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        assertTrue(screen.findViewById(R.id.music_controls) instanceof SlidingPanel);
        assertTrue(root.findViewById(R.id.recycler).getParent() instanceof MaxTextureSizeLinearLayout);
        TextView title = screen.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        // A TextView marquee runs only while the view is focused or selected, so focus is checked
        // along with the ellipsize mode.
        assertTrue(title.isFocused());
        // The toolbar's colour is drawn at its top left.
        assertEquals(screen.getResources().getColor(R.color.primary), bitmap.getPixel(2, 2));
    }
}
