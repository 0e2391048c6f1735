package com.vallelin.work.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.vallelin.work.R;

/**
 * Status bar looks for the screens that draw their own title bars. Flags that a version lacks
 * are left alone there: colors from Lollipop, dark icons from Marshmallow, translucency from
 * KitKat.
 */
public class StatusBarUtil {

    /**
     * on: the window is laid out under a transparent status bar, so the screen's top view runs
     * behind it. off: the normal layout below the bar.
     */
    public static void setTranslucent(Activity activity, boolean on) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int visibility = decorView.getSystemUiVisibility();
            if (on) {
                decorView.setSystemUiVisibility(visibility | layoutFlags);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                decorView.setSystemUiVisibility(visibility & ~layoutFlags);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    public static void setTranslucent(Activity activity) {
        setTranslucent(activity, true);
    }

    public static void setTranslucentStatus(Activity activity, boolean on) {
        setTranslucent(activity, on);
    }

    public static void setTranslucentStatus(Activity activity) {
        setTranslucent(activity, true);
    }

    /**
     * A transparent status bar over whatever the screen draws at its top.
     */
    public static void setTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * A white status bar, with the screen's content kept below it (see fitStatusBar). Pair it
     * with dark icons (setLightMode true).
     */
    public static void setStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.white));
        }
        fitStatusBar(activity);
    }

    public static void setColor(Activity activity) {
        setStatusBarColor(activity);
    }

    public static void apply(Activity activity) {
        setStatusBarColor(activity);
    }

    /**
     * Pads the content view's root by the status bar, so a screen laid out under the bar starts
     * below it. Does nothing before setContentView.
     */
    public static void fitStatusBar(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            View root = content.getChildAt(0);
            root.setFitsSystemWindows(true);
            ViewCompat.requestApplyInsets(root);
        }
    }

    /**
     * on: the screen is laid out under the status bar, which stays visible; off: below it.
     */
    public static void setFullScreen(Activity activity, boolean on) {
        View decorView = activity.getWindow().getDecorView();
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        int visibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(on ? visibility | layoutFlags : visibility & ~layoutFlags);
    }

    public static void setFullScreen(Activity activity) {
        setFullScreen(activity, true);
    }

    /**
     * Shows or hides the status bar itself.
     */
    public static void setStatusBarVisible(Activity activity, boolean visible) {
        if (visible) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * dark: dark icons and text for a light status bar; otherwise white ones. From Marshmallow
     * on.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setLightMode(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            int visibility = decorView.getSystemUiVisibility();
            if (dark) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(visibility);
        }
    }

    public static void setLightStatusBar(Activity activity, boolean dark) {
        setLightMode(activity, dark);
    }

    public static void setDarkText(Activity activity, boolean dark) {
        setLightMode(activity, dark);
    }

    public static void setStatusBarDarkMode(Activity activity, boolean dark) {
        setLightMode(activity, dark);
    }

    /**
     * The status bar's height in pixels from the system resource, else 25 dp.
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return context.getResources().getDimensionPixelSize(resId);
        }
        return DensityUtil.dip2px(context, 25);
    }
}
