/*
 * Manages adaptive AdMob banners placed in app-supplied container views, where each container
 * holds one AdView beside other children that stand in while no ad shows. The SDK is started once
 * per process through initialize or initializeWithListener, and until its callback sets the static
 * sdkReady flag, loads, shows, pauses and resumes do nothing. attachBanner registers containers
 * and creates hidden AdViews; requestBanner or loadAll then posts loadAd, whose ad listener either
 * hands the result to the BannerListener or shows the ad. Whenever ViewerFacade.isPdfSupported()
 * is true, containers are hidden and nothing is created or loaded.
 */
package com.alvario.easyview.settings;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alvario.easyview.text.R;
import com.alvario.ezlib.CommonUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BannerAdManager {
    /**
     * onAdReady also fires once with a null container when the SDK finishes initializing, so
     * implementations must accept null.
     */
    public interface BannerListener {
        void onAdReady(ViewGroup _oBannerContainer);
        void onAdFailed(ViewGroup _oBannerContainer);
    }

    /**
     * Filled by attachBanner without duplicates; pause, resume, show, refresh and destroy walk
     * only this list.
     */
    private final List<ViewGroup> moBannerContainers = new ArrayList<>();
    /**
     * Most recent successful showAd first; showAd removes before inserting, so a container appears
     * at most once.
     */
    private final List<ViewGroup> moPendingBanners = new ArrayList<>();
    /**
     * Static, so readiness is shared by every instance and later instances skip
     * MobileAds.initialize.
     */
    private static boolean sdkReady = false;
    /**
     * While set, loadAll does nothing; while null, showAd starts a load instead of showing.
     */
    private AdView moCurrentAdView = null;
    /**
     * Cleared only by destroy; resumeAll reloads instead of resuming while it is false.
     */
    private boolean mbAdLoaded = false;
    private BannerListener moBannerListener = null;
    private boolean mbAdsSuppressed = false;

    public BannerAdManager(Context _oContext) {
        initialize(_oContext);
    }

    /**
     * Width comes from the container, or from the screen when the container is not laid out yet
     * (width 0), converted to dp: a 1080 px container at density 2.625 gives (int)(1080 / 2.625) =
     * 411. The context must be an Activity, or the cast throws and findOrCreateBanner returns
     * null.
     */
    private AdSize computeAdSize(Context _oContext, ViewGroup _oBannerContainer) {
        WindowManager moWindowManager = ((Activity) _oContext).getWindowManager();
        Display moDisplay = moWindowManager.getDefaultDisplay();
        DisplayMetrics moOutMetrics = new DisplayMetrics();
        moDisplay.getMetrics(moOutMetrics);
        float mrDensity = moOutMetrics.density;
        float mrAdWidthPixels = _oBannerContainer.getWidth();
        if (mrAdWidthPixels == 0) {
            mrAdWidthPixels = moOutMetrics.widthPixels;
        }
        int jj = (int) (mrAdWidthPixels / mrDensity);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                _oContext, jj
        );
    }

    /**
     * No-ad state: AdView children hidden and every other child shown.
     */
    private void applyVisibility(ViewGroup _oTarget) {
        if (_oTarget == null) {
            return;
        }
        if (ViewerFacade.isPdfSupported()) {
            CommonUtils.hideView(_oTarget);
            return;
        }
        for (int ii = 0; ii < _oTarget.getChildCount(); ++ii) {
            View moChild = _oTarget.getChildAt(ii);
            if (moChild instanceof AdView) {
                CommonUtils.hideView(_oTarget.getChildAt(ii));
            } else {
                CommonUtils.showView(_oTarget.getChildAt(ii));
            }
        }
    }

    /**
     * Exceptions from the listener are swallowed, but sdkReady is already set by then.
     */
    private void onInitialized(InitializationStatus _oStatus) {
        try {
            sdkReady = true;
            if (moBannerListener != null) {
                moBannerListener.onAdReady(null);
            }
        } catch (Exception e) {
            // SDK 初回準備に失敗しても UI を壊さない
        }
    }

    private void loadInto(Context _oContext, ViewGroup _oContainer) {
        loadAd(_oContext, _oContainer);
    }

    /**
     * Only a registered container changes: its AdView is shown and its other children hidden; with
     * _bHideOthers every other registered container returns to its no-ad state.
     */
    public void setActiveContainer(ViewGroup _oContainer, boolean _bHideOthers) {
        if (_oContainer == null) {
            return;
        }
        if (ViewerFacade.isPdfSupported()) {
            CommonUtils.hideView(_oContainer);
            return;
        }
        for (ViewGroup moContainer : moBannerContainers) {
            if (moContainer == _oContainer) {
                for (int ii = 0; ii < moContainer.getChildCount(); ++ii) {
                    View moChild = moContainer.getChildAt(ii);
                    if (moChild instanceof AdView) {
                        CommonUtils.showView(moContainer.getChildAt(ii));
                    } else {
                        CommonUtils.hideView(moContainer.getChildAt(ii));
                    }
                }
            } else if (_bHideOthers) {
                applyVisibility(moContainer);
            }
        }
    }

    /**
     * Shows every registered AdView whether or not an ad has loaded into it.
     */
    public void showAll() {
        if (!sdkReady) {
            return;
        }
        for (ViewGroup moContainer : moBannerContainers) {
            for (int ii = 0; ii < moContainer.getChildCount(); ++ii) {
                View moChild = moContainer.getChildAt(ii);
                if (moChild instanceof AdView) {
                    CommonUtils.showView(moContainer.getChildAt(ii));
                } else {
                    CommonUtils.hideView(moContainer.getChildAt(ii));
                }
            }
        }
    }

    /**
     * Returns the container's AdView, created hidden if missing, or null for a null container,
     * when isPdfSupported() is true, or when creation fails; no ad is requested here.
     */
    public AdView attachBanner(ViewGroup _oContainer) {
        if (_oContainer == null) {
            return null;
        }
        if (ViewerFacade.isPdfSupported()) {
            CommonUtils.hideView(_oContainer);
            return null;
        }
        if (!moBannerContainers.contains(_oContainer)) {
            moBannerContainers.add(_oContainer);
        }
        AdView oAdView = findOrCreateBanner(_oContainer, true);
        applyVisibility(_oContainer);
        return oAdView;
    }

    public void reset() {
        // Runs while the list is still filled, so each container returns to its no-ad state before
        // being forgotten.
        refresh();
        moBannerContainers.clear();
        moPendingBanners.clear();
    }

    /**
     * Destroys and detaches only existing AdViews, then clears all state so a later attachBanner
     * starts over.
     */
    public void destroy() {
        try {
            if (!sdkReady) {
                return;
            }
            for (ViewGroup moContainer : moBannerContainers) {
                AdView moAdView = findOrCreateBanner(moContainer, false);
                if (moAdView == null) {
                    continue;
                }
                try { moAdView.destroy(); } catch (Exception ignored) {}
                moContainer.removeView(moAdView);
            }
            reset();
            moCurrentAdView = null;
            mbAdLoaded = false;
        } catch (Exception e) {
            // 破棄失敗は無視
        }
    }

    /**
     * Returns the first AdView child; when none exists and _bCreateIfMissing is true, creates one
     * from the banner_ad_unit_id resource and computeAdSize, adds it last and hides it until
     * setActiveContainer or showAll reveals it. Any exception yields null.
     */
    public AdView findOrCreateBanner(ViewGroup _oContainer, boolean _bCreateIfMissing) {
        if (_oContainer == null) {
            return null;
        }
        try {
            if (ViewerFacade.isPdfSupported()) {
                CommonUtils.hideView(_oContainer);
                return null;
            }
            for (int ii = 0; ii < _oContainer.getChildCount(); ++ii) {
                View moChild = _oContainer.getChildAt(ii);
                if (moChild instanceof AdView) {
                    return (AdView)moChild;
                }
            }
            if (!_bCreateIfMissing) {
                return null;
            }
            AdView oAdView = new AdView(_oContainer.getContext());
            oAdView.setAdUnitId(CommonUtils.getString(_oContainer.getContext(),
                    (R.string.banner_ad_unit_id)));
            oAdView.setAdSize(computeAdSize(_oContainer.getContext(), _oContainer));
            // The view is added only once it is sized; computeAdSize measures the container's
            // own width.
            _oContainer.addView(oAdView);
            CommonUtils.hideView(oAdView);
            return oAdView;
        } catch (Exception e) {
            return null;
        }
    }

    public void refresh() {
        refreshContainers();
    }

    public void refreshContainers() {
        if (!sdkReady) {
            return;
        }
        for (ViewGroup moContainer : moBannerContainers) {
            applyVisibility(moContainer);
        }
    }

    public void initialize(Context _oContext) {
        initializeWithListener(_oContext, null);
    }

    /**
     * A non-null listener replaces the current one even after the SDK is ready; null keeps the
     * existing one.
     */
    public void initializeWithListener(Context _oContext, BannerListener _oListener) {
        try {
            if (_oListener != null) {
                moBannerListener = _oListener;
            }
            if (sdkReady) {
                return;
            }
            if (ViewerFacade.isPdfSupported()) {
                return;
            }
            // sdkReady stays false until this callback runs, so loads issued before then return
            // without effect.
            MobileAds.initialize(_oContext, status -> onInitialized(status));
            RequestConfiguration moRequestConfig = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList(
                            "YOUR_TEST_DEVICE_ID"))
                    .build();
            MobileAds.setRequestConfiguration(moRequestConfig);
        } catch (Exception e) {
            // 初期化失敗は無視
        }
    }

    /**
     * Only acts while no AdView has been loaded yet; force is false, so suppression still blocks
     * it.
     */
    public void loadAll(Context _oContext) {
        try {
            if (!sdkReady) {
                return;
            }
            if (ViewerFacade.isPdfSupported()) {
                return;
            }
            if (moCurrentAdView != null) {
                return;
            }
            if (moBannerContainers.size() == 0) {
                return;
            }
            for (ViewGroup moBannerContainer : moBannerContainers) {
                requestBanner(_oContext, moBannerContainer, false);
            }
        } catch (Exception e) {
            // ロード失敗は無視
        }
    }

    public void load(Context _oContext, ViewGroup _oBannerContainer) {
        requestBanner(_oContext, _oBannerContainer, false);
    }

    /**
     * Gate for every load: needs the SDK ready, a non-null container and at least one registered
     * container, and while ads are suppressed only _bForce passes. With nothing registered, it
     * hides the current AdView instead.
     */
    public void requestBanner(Context _oContext, ViewGroup _oBannerContainer, boolean _bForce) {
        try {
            if (!sdkReady) {
                return;
            }
            if (ViewerFacade.isPdfSupported()) {
                return;
            }
            if (_oBannerContainer == null) {
                return;
            }
            if (moBannerContainers.size() == 0) {
                refresh();
                CommonUtils.hideView(moCurrentAdView);
                return;
            }
            if (getAdsSuppressed() && !_bForce) {
                return;
            }
            // Runs the load later on the thread that owns the container's views, after messages
            // already queued, instead of inline.
            _oBannerContainer.post(() -> {
                loadInto(_oContext, _oBannerContainer);
            });
        } catch (Exception e) {
            // ロード準備の失敗は無視
        }
    }

    public boolean getAdLoaded() {
        return mbAdLoaded;
    }

    public boolean getAdsSuppressed() {
        return mbAdsSuppressed;
    }

    /**
     * Hides every registered ad, makes the container's AdView current and requests an ad. On
     * success a set listener decides what to show, otherwise showAd shows it; on failure only the
     * listener hears, so the ad stays hidden.
     */
    public void loadAd(final Context _oContext, final ViewGroup _oBannerContainer) {
        if (!sdkReady) {
            return;
        }
        if (ViewerFacade.isPdfSupported()) {
            return;
        }
        if (_oBannerContainer == null) {
            return;
        }
        refresh();
        moCurrentAdView = findOrCreateBanner(
                _oBannerContainer, true);
        if (moCurrentAdView == null) {
            return;
        }
        try {
            AdRequest oAdRequest = new AdRequest.Builder().build();
            moCurrentAdView.loadAd(oAdRequest);
        } catch (Exception e) {
            // 読み込み失敗は無視
        }
        try {
            moCurrentAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Set before notifying, so the showAd call below passes its loaded check.
                    mbAdLoaded = true;
                    try {
                        if (moBannerListener != null) {
                            moBannerListener.onAdReady(_oBannerContainer);
                        } else {
                            showAd(_oContext, _oBannerContainer);
                        }
                    } catch (Exception e) {
                        // リスナ処理失敗は無視
                    }
                }
                @Override
                public void onAdFailedToLoad(LoadAdError _oAdError) {
                    super.onAdFailedToLoad(_oAdError);
                    try {
                        if (moBannerListener != null) {
                            moBannerListener.onAdFailed(_oBannerContainer);
                        }
                    } catch (Exception e) {
                        // リスナ通知失敗は無視
                    }
                }
                @Override
                public void onAdOpened() {
                }
                @Override
                public void onAdClosed() {
                }
                @Override
                public void onAdLeftApplication() {
                }
            });
        } catch (Exception e) {
            // リスナ設定失敗は無視
        }
    }

    /**
     * Containers without an AdView are skipped; nothing is created.
     */
    public void pauseAll() {
        try {
            if (!sdkReady) {
                return;
            }
            for (ViewGroup moContainer : moBannerContainers) {
                AdView moAdView = findOrCreateBanner(moContainer, false);
                if (moAdView == null) {
                    continue;
                }
                try { moAdView.pause(); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // 一時停止失敗は無視
        }
    }

    /**
     * Resumes existing AdViews once an ad has loaded; before that, requests a load for each
     * container that already holds an AdView, subject to suppression.
     */
    public void resumeAll() {
        try {
            if (!sdkReady) {
                return;
            }
            boolean bAdLoaded = getAdLoaded();
            for (ViewGroup moContainer : moBannerContainers) {
                AdView moAdView = findOrCreateBanner(moContainer, false);
                if (moAdView == null) {
                    continue;
                }
                try {
                    if (!bAdLoaded) {
                        load(moContainer.getContext(), moContainer);
                    } else {
                        moAdView.resume();
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // 再開処理失敗は無視
        }
    }

    public void setAdsSuppressed(boolean _bSuppressed) {
        // Stays true whenever isPdfSupported() is true, whatever the argument.
        mbAdsSuppressed = ViewerFacade.isPdfSupported() || _bSuppressed;
    }

    /**
     * With no current AdView this loads instead, and without a BannerListener the loaded ad comes
     * back here. Before an ad loads the container stays in its no-ad state; afterwards it moves to
     * the front of moPendingBanners and shows its ad while other containers keep their state.
     */
    public void showAd(Context _oContext, ViewGroup _oContainer) {
        try {
            if (!sdkReady) {
                return;
            }
            if (ViewerFacade.isPdfSupported()) {
                return;
            }
            if (moCurrentAdView == null) {
                loadAd(_oContext, _oContainer);
                return;
            }
            if (_oContainer == null) {
                return;
            }
            if (!sdkReady || !mbAdLoaded) {
                applyVisibility(_oContainer);
                return;
            }
            moPendingBanners.remove(_oContainer);
            moPendingBanners.add(0, _oContainer);
            setActiveContainer(_oContainer, false);
        } catch (Exception e) {
            // 表示処理失敗は無視
        }
    }
}
