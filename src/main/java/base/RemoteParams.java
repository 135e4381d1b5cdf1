/*
 * Holds the remote settings as plain fields of one object, with getters and setters and no other
 * logic. Until a setter runs, each getter returns the default given at its field, so the ad flags
 * stay off and the private DNS list is empty.
 */
package base;

/**
 * The remote settings, one object for the whole app: the main screen writes them when the remote
 * values arrive, and the counter and backup screens read them for their ads.
 */
public class RemoteParams {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * one object.
     */
    private static final RemoteParams instance = new RemoteParams();

    /**
     * Stays "NONE" until a remote update type is set.
     */
    private String inAppUpdateType = "NONE";
    private long versionCode = 0;
    private boolean showAlertBoxAds = false;
    private String adFormat = "banner_ad";
    /**
     * False by default, so no ad is shown on this flag before the remote values arrive.
     */
    private boolean showAd = false;
    private long nativeAdInterval = 10;
    /**
     * Comma-separated server names. BaseActivity.getPrivateDnsList splits and trims them, so the
     * empty default gives an empty list.
     */
    private String privateDNSList = "";
    private boolean raiseConcern = false;
    private boolean show108Ad = false;

    public static RemoteParams getInstance() {
        return instance;
    }

    public String getInAppUpdateType() {
        return inAppUpdateType;
    }

    public void setInAppUpdateType(String inAppUpdateType) {
        this.inAppUpdateType = inAppUpdateType;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isShowAlertBoxAds() {
        return showAlertBoxAds;
    }

    public void setShowAlertBoxAds(boolean showAlertBoxAds) {
        this.showAlertBoxAds = showAlertBoxAds;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public void setAdFormat(String adFormat) {
        this.adFormat = adFormat;
    }

    public boolean isShowAd() {
        return showAd;
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }

    public long getNativeAdInterval() {
        return nativeAdInterval;
    }

    public void setNativeAdInterval(long nativeAdInterval) {
        this.nativeAdInterval = nativeAdInterval;
    }

    public String getPrivateDNSList() {
        return privateDNSList;
    }

    public void setPrivateDNSList(String privateDNSList) {
        this.privateDNSList = privateDNSList;
    }

    public boolean getRaiseConcern() {
        return raiseConcern;
    }

    public void setRaiseConcern(boolean raiseConcern) {
        this.raiseConcern = raiseConcern;
    }

    public boolean isShow108Ad() {
        return show108Ad;
    }

    public void setShow108Ad(boolean show108Ad) {
        this.show108Ad = show108Ad;
    }
}
