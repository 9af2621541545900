/*
 * Checks three views and a library setup: AspectRatioImageView sizing to a 200x100 drawable in
 * each aspect mode, with and without a cap taken from an ancestor's size; DetachingRecyclerView
 * giving up its adapter when it is removed from the window; and Glide picking up its
 * configuration. measure builds the attribute set in code, hangs the view under a FrameLayout with
 * the matching id, and measures it with the given specs.
 */
package com.mivorio.dev546104.app988566;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Inflates an AspectRatioImageView showing a 200x100 drawable, capped or not by
     * its 1000x400 ancestor (width ratio 0.5, height ratio 0.25), and measures it. */
    private static AspectRatioImageView measure(String mode, boolean capped, int width, int widthMode, int height, int heightMode) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        if (capped) {
            // parentViewId names the ancestor whose size the ratios apply to; without capped the
            // view has no ancestor limit.
            attrs.addAttribute(R.attr.parentViewId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, "0.5")
                    .addAttribute(R.attr.heightRatio, "0.25");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the parentViewId attribute above, and the ancestor's size is given only
        // by its layout params, since it is never measured here.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 400));
        ancestor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawableInEachMode() {
        // At 2:1, an exact width of 300 gives a height of 150 and an exact height of 50 gives a
        // width of 100; with both modes and at most 400x400, a width of 400 gives a height of 200,
        // which fits.
        assertSize(300, 150, measure("heightFromWidth", false, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));
        assertSize(100, 50, measure("widthFromHeight", false, 0, MeasureSpec.UNSPECIFIED, 50, MeasureSpec.EXACTLY));
        assertSize(400, 200, measure("heightFromWidth|widthFromHeight", false, 400, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheRatiosOfItsAncestor() {
        // The ancestor's 1000x400 gives limits of 500 wide and 100 high; the height limit wins.
        assertSize(200, 100, measure("heightFromWidth|widthFromHeight", true, 800, MeasureSpec.AT_MOST, 800, MeasureSpec.AT_MOST));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        // The adapter is still set while the list is attached under the activity's content view;
        // removing the list is what must clear it.
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideReadsGlideConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
