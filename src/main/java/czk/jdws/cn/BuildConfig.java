package czk.jdws.cn;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
