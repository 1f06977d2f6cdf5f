// Stand-in for the CookieBar library (no registry serves it), under the names the app calls: a
// bar with icon, title, message and one action, laid over the activity's content at the top or
// the bottom, hidden after its duration, by its action, or by a sideways swipe.
package f.a.a;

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

public class b {
    private static final String TAG = "cookie_bar";

    public static b_2 c(Activity activity) {
        return new b_2(activity);
    }

    public static class b_2 {
        private final Activity activity;
        private String title;
        private String message;
        private int titleColor;
        private int messageColor;
        private int backgroundColor;
        private int icon;
        private String action;
        private d_2 actionListener;
        private int gravity = Gravity.TOP;
        private boolean autoDismiss = true;
        private boolean swipeToDismiss = true;
        private long duration = 2000;

        b_2(Activity activity) {
            this.activity = activity;
        }

        public b_2 k(String title) {
            this.title = title;
            return this;
        }

        public b_2 h(String message) {
            this.message = message;
            return this;
        }

        public b_2 l(int titleColorRes) {
            titleColor = titleColorRes;
            return this;
        }

        public b_2 i(int messageColorRes) {
            messageColor = messageColorRes;
            return this;
        }

        public b_2 c(int backgroundColorRes) {
            backgroundColor = backgroundColorRes;
            return this;
        }

        public b_2 g(int iconRes) {
            icon = iconRes;
            return this;
        }

        public b_2 b(String action, d_2 listener) {
            this.action = action;
            actionListener = listener;
            return this;
        }

        public b_2 d(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public b_2 f(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public b_2 j(boolean swipeToDismiss) {
            this.swipeToDismiss = swipeToDismiss;
            return this;
        }

        public b_2 e(long duration) {
            this.duration = duration;
            return this;
        }

        /** Shows the bar, replacing one that is still showing. */
        public void m() {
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
