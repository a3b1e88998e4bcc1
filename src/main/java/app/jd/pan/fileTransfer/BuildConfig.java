package app.jd.pan.fileTransfer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
