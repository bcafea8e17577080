package edu.dalremex.researchelisapro.SpectraUPB;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "edu.dalremex.researchelisapro.SpectraUPB";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "demo";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1";
}
