/*
 * Builds the title bar in code: two square images pinned to the start and end, and a centred
 * single-line white title between them, placed with RelativeLayout rules that refer to the images'
 * ids. The title text and whether the right image is shown come from the CustomNavigatorBar XML
 * attributes. Screens attach click listeners through the two setters and tell the images apart by
 * id.
 */
package com.zallerex.ble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallerex.ble.R;

/**
 * Title bar drawn by each screen: a left image (back), a middle title and an optional right
 * image. The images carry the ids left_image and right_image, which the screens' click handlers
 * compare against.
 */
public class CustomNavigatorBar extends RelativeLayout {

    private final ImageView leftImage;
    private final TextView midText;
    private final ImageView rightImage;

    public CustomNavigatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48dp in pixels for this display; each image is square at this size with a quarter of it
        // as padding on every side, e.g. 144px with 36px padding at three pixels per dp.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());

        leftImage = addImage(R.id.left_image, R.drawable.nav_back, R.string.layout_nav_back,
                ALIGN_PARENT_START, size);
        rightImage = addImage(R.id.right_image, R.drawable.nav_action,
                R.string.layout_nav_action, ALIGN_PARENT_END, size);

        midText = new TextView(context);
        midText.setId(R.id.mid_text);
        midText.setGravity(Gravity.CENTER);
        midText.setSingleLine(true);
        midText.setTextColor(getResources().getColor(R.color.white, context.getTheme()));
        midText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LayoutParams midParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // With MATCH_PARENT and these two rules, the title fills exactly the gap between the
        // images.
        midParams.addRule(END_OF, R.id.left_image);
        midParams.addRule(START_OF, R.id.right_image);
        addView(midText, midParams);

        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.CustomNavigatorBar);
        midText.setText(values.getString(R.styleable.CustomNavigatorBar_midText));
        // The right image defaults to INVISIBLE rather than GONE, so it still takes its space and
        // the title stays centred.
        rightImage.setVisibility(values.getBoolean(R.styleable.CustomNavigatorBar_showRightImage,
                false) ? VISIBLE : INVISIBLE);
        // The TypedArray is returned to the system once both values are read.
        values.recycle();
    }

    private ImageView addImage(int id, int drawable, int description, int alignRule, int size) {
        ImageView image = new ImageView(getContext());
        image.setId(id);
        image.setImageResource(drawable);
        image.setPadding(size / 4, size / 4, size / 4, size / 4);
        image.setContentDescription(getContext().getString(description));
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(alignRule);
        params.addRule(CENTER_VERTICAL);
        addView(image, params);
        return image;
    }

    public void setLeftImageOnClickListener(View.OnClickListener listener) {
        leftImage.setOnClickListener(listener);
    }

    public void setRightImageOnClickListener(View.OnClickListener listener) {
        rightImage.setOnClickListener(listener);
    }

    public void setMidText(String text) {
        midText.setText(text);
    }
}
