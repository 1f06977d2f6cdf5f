// Stand-in for the CookieBar library (no registry serves it), under the names the app calls: a
// bar with icon, title, message and one action, laid over the activity's content at the top or
// the bottom, hidden after its duration, by its action, or by a sideways swipe.
package org.aviran.cookiebar2;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class CookieBar {
    private static final String TAG = "cookie_bar";

    public static Builder build(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private String message;
        private int titleColor;
        private int messageColor;
        private int backgroundColor;
        private int icon;
        private String action;
        private OnActionClickListener actionListener;
        private int gravity = Gravity.TOP;
        private boolean autoDismiss = true;
        private boolean swipeToDismiss = true;
        private long duration = 2000;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitleColor(int titleColorRes) {
            titleColor = titleColorRes;
            return this;
        }

        public Builder setMessageColor(int messageColorRes) {
            messageColor = messageColorRes;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColorRes) {
            backgroundColor = backgroundColorRes;
            return this;
        }

        public Builder setIcon(int iconRes) {
            icon = iconRes;
            return this;
        }

        public Builder setAction(String action, OnActionClickListener listener) {
            this.action = action;
            actionListener = listener;
            return this;
        }

        public Builder setCookiePosition(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setEnableAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder setSwipeToDismiss(boolean swipeToDismiss) {
            this.swipeToDismiss = swipeToDismiss;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /** Shows the bar, replacing one that is still showing. */
        public void show() {
            ViewGroup content = activity.findViewById(android.R.id.content);
            View old = content.findViewWithTag(TAG);
            if (old != null) {
                content.removeView(old);
            }
            LinearLayout bar = new LinearLayout(activity);
            bar.setTag(TAG);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
            bar.setPadding(padding, padding, padding, padding);
            if (backgroundColor != 0) {
                bar.setBackgroundColor(color(backgroundColor));
            }
            if (icon != 0) {
                ImageView iconView = new ImageView(activity);
                iconView.setImageResource(icon);
                bar.addView(iconView);
            }
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, padding, 0);
            texts.addView(text(title, titleColor));
            texts.addView(text(message, messageColor));
            bar.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Runnable dismiss = () -> content.removeView(bar);
            if (action != null) {
                Button button = new Button(activity);
                button.setText(action);
                button.setOnClickListener(v -> {
                    if (actionListener != null) {
                        actionListener.onClick();
                    }
                    dismiss.run();
                });
                bar.addView(button);
            }
            if (swipeToDismiss) {
                float[] downX = new float[1];
                // A swipe here is judged only when the finger lifts, as sideways travel beyond a
                // third of the bar's width; the bar doesn't follow the finger while it moves, as
                // it does in the library.
                bar.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX[0] = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            && Math.abs(event.getX() - downX[0]) > v.getWidth() / 3f) {
                        dismiss.run();
                    }
                    return true;
                });
            }
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
            if (autoDismiss) {
                bar.postDelayed(dismiss, duration);
            }
        }

        private TextView text(String value, int colorRes) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setVisibility(value == null ? View.GONE : View.VISIBLE);
            if (colorRes != 0) {
                view.setTextColor(color(colorRes));
            }
            return view;
        }

        private int color(int colorRes) {
            return ContextCompat.getColor(activity, colorRes);
        }
    }
}
