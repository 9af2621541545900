package com.mivorio.dev546104.app988566;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that derives its width, its height, or both from the drawable's intrinsic aspect
 * ratio, optionally capping the space to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Indicates that the width of the view should be self-adjusted based on
     * the aspect ratio of the drawable and height of the view.
     */
    private static final int WIDTH_FROM_HEIGHT_VIEW = 2;

    /**
     * Indicates that the height of the view should be self-adjusted based on
     * the aspect ratio of the drawable and width of the view.
     */
    private static final int HEIGHT_FROM_WIDTH_VIEW = 1;

    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit set: bit 1 sizes height from width, bit 2 sizes width from height,
        // and both bits fit the image inside the available box.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & HEIGHT_FROM_WIDTH_VIEW) == HEIGHT_FROM_WIDTH_VIEW;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & WIDTH_FROM_HEIGHT_VIEW) == WIDTH_FROM_HEIGHT_VIEW;
        // -1 means no ancestor is used to cap the size.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int padding_h = this.getPaddingLeft() + this.getPaddingRight();
        int padding_v = this.getPaddingTop() + this.getPaddingBottom();

        double available_width = MeasureSpec.getSize(widthMeasureSpec) - padding_h;
        double available_height = MeasureSpec.getSize(heightMeasureSpec) - padding_v;

        // The ancestor cap applies only when a ratio differs from 1.0, so two ratios of exactly
        // 1.0 skip the lookup even when an ancestor id is set.
        if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent parent = this.getParent();
            do {
                View parentView = (View) parent;
                if (parentView == null) {
                    break;
                }
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size is used as given; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so those fall back to the ancestor's last measured size.
                        double parent_width = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
                        double parent_height = lp.height > 0 ? lp.height : parentView.getMeasuredHeight();
                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives a limit of 480.
                        double limit_width = (parent_width * widthRatio) - padding_h;
                        double limit_height = (parent_height * heightRatio) - padding_v;
                        // The limit can only shrink the available space, and a non-positive limit
                        // is ignored.
                        if ((limit_width > 0) && (available_width > limit_width)) {
                            available_width = limit_width;
                        }

                        if ((limit_height > 0) && (available_height > limit_height)) {
                            available_height = limit_height;
                        }
                    }
                    break;
                } else {
                    parent = parentView.getParent();
                }
            } while (true);
        }

        Drawable d = this.getDrawable();

        // If we don't have a Drawable or it's intrinsic width/height are 0
        // we can't resize.
        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                double bounds_width = d.getIntrinsicWidth();
                double bounds_height = d.getIntrinsicHeight();
                if ((bounds_width > 0) && (bounds_height > 0)) {
                    // Scale by the smaller ratio so the image fits both ways. Example: a 200x100
                    // drawable in 400x400 gives ratios 2 and 4, so the content is 400x200 plus
                    // padding.
                    double width_ratio = available_width / bounds_width;
                    double height_ratio = available_height / bounds_height;
                    // Available size goes negative when padding exceeds the spec size; abs keeps
                    // the scale non-negative.
                    double w_ratio = Math.abs(width_ratio);
                    double h_ratio = Math.abs(height_ratio);

                    double min_ratio = Math.min(w_ratio, h_ratio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int w = (int) ((bounds_width * min_ratio) + 0.5) + padding_h;
                    int h = (int) ((bounds_height * min_ratio) + 0.5) + padding_v;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                return;
            } else if (heightFromWidth) {
                // Get the intrinsic width and height.  We know that the width will
                // match the view minus padding.  To get the height, figure out
                // how much the intrinsic width was scaled and then adjust the height.
                double width = d.getIntrinsicWidth();
                // Drawables with no intrinsic size report -1 or 0, which falls back to the default
                // measurement.
                if (width > 0) {
                    double height = d.getIntrinsicHeight();
                    double aspectRatio = height / width;

                    // Example: 300 px available and a 400x200 drawable give 300 * 0.5 = 150, plus
                    // vertical padding. The width spec is passed on unchanged.
                    int h = (int) (((available_width * aspectRatio) + 0.5)) + padding_v;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                return;
            } else if (widthFromHeight) {
                double height = d.getIntrinsicHeight();
                if (height > 0) {
                    double width = d.getIntrinsicWidth();
                    double aspectRatio = width / height;

                    // Get the intrinsic width and height.  We know that the height will
                    // match the view minus padding.  To get the width, figure out
                    // how much the intrinsic height was scaled and then adjust the width.
                    int w = (int) (((available_height * aspectRatio) + 0.5)) + padding_h;
                    // The height spec is passed on unchanged; only the width is forced.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                return;
            }
        }
        // Not one of the requested modes so we don't care and let super decide what to do.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
