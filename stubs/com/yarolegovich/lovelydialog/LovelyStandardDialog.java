// Stand-in for the LovelyDialog library: a standard dialog with a coloured header, icon, title, message and buttons.
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LovelyStandardDialog {
    public enum ButtonLayout { HORIZONTAL, VERTICAL }

    private final Context context;
    private final ButtonLayout buttonLayout;
    private Integer topColor;
    private Integer buttonsColor;
    private int iconRes;
    private int titleRes;
    private int messageRes;
    private CharSequence positiveText;
    private View.OnClickListener positiveListener;
    private CharSequence negativeText;
    private View.OnClickListener negativeListener;

    public LovelyStandardDialog(Context context, ButtonLayout buttonLayout) {
        this.context = context;
        this.buttonLayout = buttonLayout;
    }

    public LovelyStandardDialog setTopColorRes(int colorRes) {
        topColor = context.getResources().getColor(colorRes, context.getTheme());
        return this;
    }

    public LovelyStandardDialog setButtonsColorRes(int colorRes) {
        buttonsColor = context.getResources().getColor(colorRes, context.getTheme());
        return this;
    }

    public LovelyStandardDialog setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public LovelyStandardDialog setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public LovelyStandardDialog setMessage(int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setPositiveButton(context.getString(textRes), listener);
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        return setNegativeButton(context.getString(textRes), listener);
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public Dialog show() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float dp = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        FrameLayout top = new FrameLayout(context);
        top.setBackgroundColor(topColor != null ? topColor : Color.DKGRAY);
        top.setPadding(pad, pad, pad, pad);
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            int size = (int) (48 * dp);
            top.addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        }
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (96 * dp)));

        if (titleRes != 0) {
            TextView title = new TextView(context);
            title.setText(titleRes);
            title.setTextSize(20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(Color.BLACK);
            title.setPadding(pad, pad, pad, 0);
            root.addView(title);
        }
        if (messageRes != 0) {
            TextView message = new TextView(context);
            message.setText(messageRes);
            message.setTextSize(16);
            message.setTextColor(Color.DKGRAY);
            message.setPadding(pad, pad / 2, pad, 0);
            root.addView(message);
        }

        // This stub lays out only positive and negative buttons, unlike the library, which also
        // offers a neutral button.
        LinearLayout buttons = new LinearLayout(context);
        boolean vertical = buttonLayout == ButtonLayout.VERTICAL;
        buttons.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        buttons.setGravity(vertical ? Gravity.END : Gravity.END | Gravity.CENTER_VERTICAL);
        buttons.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        if (vertical) {
            addButton(dialog, buttons, positiveText, positiveListener);
            addButton(dialog, buttons, negativeText, negativeListener);
        } else {
            addButton(dialog, buttons, negativeText, negativeListener);
            addButton(dialog, buttons, positiveText, positiveListener);
        }
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        dialog.show();
        return dialog;
    }

    private void addButton(final Dialog dialog, LinearLayout parent, CharSequence text, final View.OnClickListener listener) {
        if (text == null) return;
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        if (buttonsColor != null) button.setTextColor(buttonsColor);
        button.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
            dialog.dismiss();
        });
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
