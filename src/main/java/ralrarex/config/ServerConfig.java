/*
 * Holds game-wide settings in static fields and builds the server URLs from one fixed jar URL when
 * initUrls runs; until then the URL fields are null. toDeviceResource maps resource file names to
 * the extensions used on this platform.
 */
package ralrarex.config;

import ralrarex.android.data.StringUtil;

public final class ServerConfig
{
    /**
     * Default sizes of 240 pixels for the buffer and the thumbnail.
     */
    private static int bufferWidth = 240;
    private static int bufferHeight = 240;
    private static int thumbWidth = 240;
    private static int thumbHeight = 240;
    public static boolean skipRegist = false;
    public static boolean useCache = true;
    public static int mode = 0;
    public static String saveUrl;
    private static String registUrl;
    private static String rankingUrl;
    private static String registScoreUrl;
    private static String getScoreUrl;
    private static String packageUrl;
    private static String siteUrl;
    private static String jarUrl;
    public static int retryCount;
	private static String carrierName = "NULLGWDOCOMO";
	public static boolean offlineMode = false;
	
	private static boolean[] dirtyFlags = null;
	
	private ServerConfig() {
	}
	
	/**
	 * Must run before the URL getters return anything but null; every URL comes from one fixed jar
	 * URL literal.
	 */
	public static void initUrls(String acceptEncText) {
		// Game name prefix before the first underscore
		String frontierUrl = "http://game.example/j7hjT4ua//gm19/frontier.jar";
		String gamePrefix = "frontier";
		int underscoreIdx = gamePrefix.indexOf('_');
		String directory = "";
		if (underscoreIdx != -1) {
			directory = gamePrefix.substring(0, underscoreIdx);
		}
		
		// Extract directory path from frontier URL
		String jarUrlVal = frontierUrl;
		jarUrl = jarUrlVal;
		
		// packageDir is the jar URL up to and including its last slash, the directory every API
		// URL is built on.
		int lastSlashIdx = jarUrl.lastIndexOf('/');
		String packageDir = jarUrl.substring(0, lastSlashIdx + 1);
		// Searching from index 7 skips the seven characters of an http scheme prefix, so this
		// finds the slash after the host and siteRoot becomes scheme, host and a slash.
		int secondSlashAfterProtocol = packageDir.indexOf("/", 7);
		String siteRoot = packageDir.substring(0, secondSlashAfterProtocol) + "/";
		
		// Build base URL for API calls
		String baseApiUrl = "" + packageDir;
		// Each endpoint is a file name in that directory followed by the same fixed query
		// parameters.
		registUrl = baseApiUrl + "regist.php?uid=1&sid=PL91&pid=19";
		rankingUrl = baseApiUrl + "ranking.php?uid=1&sid=PL91&pid=19";
		registScoreUrl = baseApiUrl + "regist_score.php?uid=1&sid=PL91&pid=19";
		getScoreUrl = baseApiUrl + "get_score.php?uid=1&sid=PL91&pid=19";
		// The package URL is a subdirectory of the jar's directory.
		packageUrl = packageDir + "903/";
		siteUrl = siteRoot + "?uid=1&sid=PL91&from=gm19";
		saveUrl = packageDir + "save.php?uid=1&sid=PL91&pid=19";
		jarUrl = "http://game.example/j7hjT4ua//gm19/frontier.jar";
	}
	
	/** The registration (licence check) URL; set by initUrls. **/
	public static String getRegistUrl() {
		// Null until initUrls has run.
		return registUrl;
	}

	// Maps resource names to the formats used on this platform
	public static String toDeviceResource(String input) {
		// Replace .gif with .png, .mld with .ogg
		String result1 = StringUtil.replace(input, ".gif", ".png");
		// The first replacement's result is passed into the second, so both suffix mappings apply
		// to the same name.
		return StringUtil.replace(result1, ".mld", ".ogg");
	}	
}
