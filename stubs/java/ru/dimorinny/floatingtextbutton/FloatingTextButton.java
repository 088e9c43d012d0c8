// Stand-in for the FloatingTextButton library's view, written from this app's calls (activities
// keep it in _action_button, click it, show and hide it, and pass it to TransitionManager as a
// ViewGroup). A raised pill in the theme's accent colour holding one label. The label comes from
// setTitle or from a layout's floating_title attribute (which needs an attr of that name in res).
package ru.dimorinny.floatingtextbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatingTextButton extends FrameLayout {

    private final TextView titleView;

    public FloatingTextButton(Context context) {
        this(context, null);
    }

    public FloatingTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setGravity(Gravity.CENTER);
        int h = Math.round(20 * density);
        int v = Math.round(10 * density);
        titleView.setPadding(h, v, h, v);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TypedValue accent = new TypedValue();
        int color = context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true)
                ? accent.data : 0xFF3F51B5;
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(color);
        pill.setCornerRadius(100 * density);
        setBackground(pill);
        setElevation(6 * density);
        setClickable(true);
        setFocusable(true);

        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("floating_title".equals(attrs.getAttributeName(i))) {
                    int res = attrs.getAttributeResourceValue(i, 0);
                    setTitle(res != 0 ? context.getString(res) : attrs.getAttributeValue(i));
                }
            }
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }
}
