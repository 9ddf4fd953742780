/*
 * Wraps an AlertDialog.Builder around an inflated layout and picks the dialog style from
 * ThemeStyle. It can fill a banner container in that layout with ads through BannerAdManager. On
 * construction it turns thumbnails off and, when locking was requested, switches the activity's
 * theme mode to DARK; both are restored on dismiss. show() does nothing until the dialog field
 * holds a dialog. It attaches listeners that, on show, size the content and lay out the banner,
 * and on dismiss undo the saved state and release the ads. Nearly every step ignores its own
 * failures.
 */
package com.alvario.easyview.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvario.easyview.FileListHelper;
import com.alvario.easyview.settings.BannerAdManager;
import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.theme.ThemeMode;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CommonUtils;
import com.google.android.gms.ads.AdView;

/**
 * Dialog co banner quang cao, style duoc chon theo ThemeStyle.
 */
public class ThemedAdDialog {

    public enum ThemeStyle { BLACK, BLACK_FULL, DARK, DARK_FULL }

    public interface ShowListener {
        void onShow(ThemedAdDialog dialog);
    }

    protected final   View            contentView;
    protected         AlertDialog     dialog;
    protected         ShowListener    showListener;
    private final     AlertDialog.Builder builder;
    private           boolean         built      = false;
    /**
     * Thumbnail setting captured by lockOrientation() and written back by restoreOrientation(); it
     * is true until captured.
     */
    private           boolean         savedFlag  = true;
    private           boolean         lockOrientation = false;

    private ThemeStyle theme       = ThemeStyle.BLACK_FULL;
    /**
     * Theme mode captured when locking is enabled. It stays null otherwise, and restoreOrientation
     * skips it while null.
     */
    private ThemeMode savedOrientation = null;
    private int                    bannerId   = 0;
    private BannerAdManager        adManager;
    private LinearLayout           bannerLayout;

    /**
     * lockOrientation() runs here, not in show(), so thumbnails are off from construction until
     * the dialog is dismissed. A banner is set up only when bannerLayoutId is positive and that
     * view exists. The container is then looked up again as R.id.layoutBannerMain. The style
     * defaults to MyDialogStyle_Black and is replaced for BLACK_FULL, DARK and DARK_FULL.
     */
    @SuppressLint("InflateParams")
    public ThemedAdDialog(Context context, int layoutRes, int bannerLayoutId, ThemeStyle theme, boolean lockOnOpen) {
        this.lockOrientation = lockOnOpen;
        this.theme      = theme;
        this.bannerId   = bannerLayoutId;

        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(layoutRes, null);

        try { ViewerFacade.initLanguage(contentView.getContext()); } catch(Exception e) {}

        contentView.setOnFocusChangeListener((v, f) -> dismissOnFocusLost(v, f));
        lockOrientation();

        if(bannerLayoutId > 0) {
            try {
                bannerLayout = contentView.findViewById(bannerId);
                if(bannerLayout != null) {
                    adManager    = new BannerAdManager(contentView.getContext());
                    bannerLayout = contentView.findViewById(R.id.layoutBannerMain);
                    loadBanner(contentView.getContext());
                }
            } catch(Exception e) {}
        }

        int style = R.style.MyDialogStyle_Black;
        if(this.theme == ThemeStyle.BLACK_FULL) {
            style = R.style.MyDialogStyle_Black_Full;
        } else if(this.theme == ThemeStyle.DARK) {
            style = R.style.MyDialogStyle_Dark;
        } else if(this.theme == ThemeStyle.DARK_FULL) {
            style = R.style.MyDialogStyle_Dark_Full;
        }

        this.builder = new AlertDialog.Builder(context, style);
        this.built   = true;
    }

    /**
     * Suppresses ads when ViewerFacade reports the pro version, attaches the container, and
     * registers a callback that runs refreshBanner once an ad is ready, then starts loading. Any
     * failure is ignored.
     */
    private void loadBanner(final Context ctx) {
        try {
            adManager.setAdsSuppressed(ViewerFacade.isProVersion());
            bannerLayout = contentView.findViewById(R.id.layoutBannerMain);
            adManager.attachBanner(bannerLayout);
            adManager.initializeWithListener(ctx, new BannerAdManager.BannerListener() {
                @Override public void onAdReady(ViewGroup v) {
                    refreshBanner(ctx);
                }
                @Override public void onAdFailed(ViewGroup v) {}
            });
            adManager.loadAll(ctx);
        } catch(Exception e) {}
    }

    /**
     * Dismisses only when focus is lost and a dialog exists.
     */
    private void dismissOnFocusLost(View v, boolean f) {
        try {
            if(!f && getDialog() != null) getDialog().dismiss();
        } catch(Exception e) {}
    }

    /**
     * Sizing runs before the banner layout, then the ShowListener is told. A failure in any step
     * skips the remaining steps.
     */
    private void onShown(DialogInterface d) {
        try {
            sizeToWindow();
            layoutBanner();
            if(showListener != null) showListener.onShow(this);
        } catch(Exception e) {}
    }

    private void onDismissed(DialogInterface d) {
        try {
            restoreOrientation();
            pauseBanner();
        } catch(Exception e) {}
    }

    /**
     * In the pro version, does nothing. Otherwise, if no ad has loaded yet, refreshes the
     * containers and loads again; if one has loaded, shows all ads.
     */
    private void refreshBanner(final Context ctx) {
        try {
            if(ViewerFacade.isProVersion()) return;
            if(!adManager.getAdLoaded()) {
                adManager.refreshContainers();
                adManager.loadAll(ctx);
            } else {
                adManager.showAll();
            }
        } catch(Exception e) {}
    }

    /**
     * A null container pauses the ads and a non-null one resumes them; in the pro version, neither
     * happens.
     */
    private void updateBannerVisibility(LinearLayout container) {
        try {
            if(ViewerFacade.isProVersion()) return;
            if(container == null) adManager.pauseAll();
        } catch(Exception e) {}
        if(ViewerFacade.isProVersion()) return;
        if(container != null) {
            try { adManager.resumeAll(); } catch(Exception e) {}
        }
    }

    /**
     * Calls adManager.destroy() only when a dialog, a banner container and an ad manager all
     * exist; this runs on every dismiss.
     */
    public void pauseBanner() {
        try {
            if(getDialog() != null && bannerLayout != null && adManager != null) adManager.destroy();
        } catch(Exception e) {}
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    /**
     * Always writes back the saved thumbnail flag. The theme mode is restored only when locking
     * was requested and a mode was captured; the context must be an Activity, and a failed cast is
     * ignored.
     */
    public void restoreOrientation() {
        FileListHelper.setThumbEnabled(savedFlag);
        if(lockOrientation) {
            try {
                if(savedOrientation != null) {
                    ButtonStyler.setThemeMode((Activity) contentView.getContext(), savedOrientation);
                }
            } catch(Exception e) {}
        }
    }

    /**
     * Saves the thumbnail flag before turning thumbnails off. When locking is requested, it also
     * saves the current theme mode and switches to DARK.
     */
    public void lockOrientation() {
        savedFlag = FileListHelper.isThumbEnabled();
        FileListHelper.setThumbEnabled(false);
        if(lockOrientation) {
            try {
                savedOrientation = ButtonStyler.getThemeMode(contentView.getContext());
                ButtonStyler.setThemeMode((Activity) contentView.getContext(), ThemeMode.DARK);
            } catch(Exception e) {}
        }
    }

    /**
     * Only the BLACK_FULL and DARK_FULL themes change the view's layout height to
     * CommonUtils.getDisplayHeight; for other themes, and for a null view, it does nothing.
     */
    public void applyFullHeight(View v) {
        if(v == null) return;
        try {
            if(theme == ThemeStyle.BLACK_FULL || theme == ThemeStyle.DARK_FULL) {
                v.getLayoutParams().height = CommonUtils.getDisplayHeight(v.getContext(), true);
            }
        } catch(Exception e) {}
    }

    /**
     * The show and dismiss listeners are set on every call, just before the dialog is shown.
     */
    public void show() {
        try {
            if(!built || dialog == null) return;
            dialog.setOnShowListener(d -> onShown(d));
            dialog.setOnDismissListener(d -> onDismissed(d));
            dialog.show();
        } catch(Exception e) {}
    }

    /**
     * Widens the banner to the dialog's decor view width, then removes the container's children
     * and adds the ad view and the image view back in that order. Finally it resumes the ads
     * through updateBannerVisibility.
     */
    public void layoutBanner() {
        try {
            if(getDialog() == null || bannerLayout == null) return;
            Window w = getDialog().getWindow();
            if(w != null) {
                ViewGroup.LayoutParams p = bannerLayout.getLayoutParams();
                p.width = w.getDecorView().getWidth();
            }
            ImageView img = bannerLayout.findViewById(R.id.imgView);
            AdView   ad  = bannerLayout.findViewById(R.id.adView);
            bannerLayout.removeAllViews();
            bannerLayout.addView(ad);
            bannerLayout.addView(img);
            updateBannerVisibility(bannerLayout);
        } catch(Exception e) {}
    }

    /**
     * Only the full-screen themes apply this. They give the content a minimum size equal to the
     * window's visible display frame.
     */
    public void sizeToWindow() {
        try {
            if(theme != ThemeStyle.BLACK_FULL && theme != ThemeStyle.DARK_FULL) return;
            Window w = dialog.getWindow();
            if(w == null) return;
            Rect r = new Rect();
            w.getDecorView().getWindowVisibleDisplayFrame(r);
            contentView.setMinimumWidth(r.width());
            contentView.setMinimumHeight(r.height());
        } catch(Exception e) {}
    }
}
