package pdd.app.y2016;

/**
 * The build's flavour, the one that the code's own literals fix.
 */
public final class BuildConfig {
    public static final String FLAVOR = "paid_ab";
}
