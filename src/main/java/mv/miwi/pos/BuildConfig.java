package mv.miwi.pos;

/**
 * Build-time constants for the retail & wholesale edition.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "mv.miwi.pos.retail";

    /*
     * Build variant flags. FLAVOR is the product flavor; BUILD_TYPE is the
     * build type; VARIANT_ID identifies the build variant.
     */
    public static final String FLAVOR = "retail";

    public static final String BUILD_TYPE = "release";

    public static final String VARIANT_ID = "retail";

    public static final String VARIANT_LABEL = "Retail & wholesale";

    public static final int VERSION_CODE = 120;
    public static final String VERSION_NAME = "1.2.0";
    public static final String START_PATH = "/pos/terminal/retail";
    public static final boolean DEBUG = false;
}
