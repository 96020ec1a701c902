/**
 * Reads one text file through load and publishes its values as static fields: a menu label and its
 * link, a list of logo URLs with a matching list of logo times, and the text between the aboutus
 * markers.
 */
public final class SiteConfig {
	public static String addMenu;
	public static String addMenuLink;
	public static String logoUrls[];
	public static short logoTimes[];
	public static String aboutUs;

	public static void load(String file) {
		String data = ResourceUtil.readTextFile(file);
		addMenu = ResourceUtil.getConfigValue(data, "addMenu");
		addMenuLink = ResourceUtil.getConfigValue(data, "addMenuLink");

		logoUrls = ResourceUtil.getConfigStrings(data, "logo");
		logoTimes = ResourceUtil.getConfigShorts(data, "logoTime");

		aboutUs = ResourceUtil.extractSection(
				data, "aboutus:", "aboutusEnd");

		ResourceUtil.getConfigStrings(data, "smsCommand");
		ResourceUtil.getConfigValue(data, "smsPhoneNum");
		ResourceUtil.getConfigValue(data, "smsMsg");
	}
}
