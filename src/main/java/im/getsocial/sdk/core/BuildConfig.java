package im.getsocial.sdk.core;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "im.getsocial.sdk.core";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "5.1.2";
	public static final String API_VERSION = "27";
	public static final String CHAT_VERSION = "1.0.0";
	public static final String ENVIRONMENT = "master";
	public static final TargetPlatform TARGET_PLATFORM = TargetPlatform.valueOf("NATIVE");
}
