package game.client.arpg;

/**
 * Central repository for game text strings and configuration data.
 * Includes UI labels, tips, scene keys, item/weapon names, and tier descriptions.
 */
public final class GameText {

	/** Main menu item labels */
	static final String[] menuItems = {"\u65b0\u7684\u5f00\u59cb", "\u8bfb\u53d6\u8fdb\u5ea6", "\u66f4\u591a\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e\u6211\u4eec", "\u6e38\u620f\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f"};

	/** Status panel tab labels */
	public static final String[] tabNames = {"\u5c5e\u6027", "\u6280\u80fd", "\u5730\u56fe", "\u6210\u5c31", "\u7cfb\u7edf"};

	/** Options menu labels */
	public static final String[] optionNames = {"\u8bfb\u53d6\u8fdb\u5ea6", "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};

	/** Gameplay tips */
	public static String[] tips = {
		"\u7ad9\u5728\u795e\u5723\u8611\u83c7\u65c1\uff0c\u80fd\u591f\u4e0d\u65ad\u6062\u590dMP\u4e0eHP", // Standing near the Holy Mushroom regenerates MP/HP
		"\u7834\u574f\u795e\u5723\u8150\u6728\uff0c\u4f1a\u51fa\u73b0\u7a00\u6709\u7684\u9053\u5177", // Destroying Holy Decay Wood may reveal rare items
		"\u5f53\u524d\u5df2\u53ec\u5524\u526f\u5b98\u65f6,\u4e0d\u80fd\u518d\u53ec\u5524\u5176\u4ed6\u526f\u5b98", // Cannot summon other subordinates while one is active
		"\u6bcf\u4e2a\u5173\u5361\u90fd\u8bbe\u6709\u9690\u85cf\u5730\u56fe\uff0c\u8981\u8ba4\u771f\u53bb\u53d1\u6398", // Each stage has hidden maps to discover
		"\u4f7f\u7528\u6697\u9ed1\u52a0\u9686\u70ae\u653b\u51fb\u70ae\u5854\u65f6\uff0c\u7834\u574f\u7684\u5a01\u529b\u6781\u5927\uff01", // Dark Gatling gun deals massive damage to turrets
		"\u63090\u952e\u65bd\u653e\u5347\u9f99\u51fb\uff0c\u53ef\u4ee5\u6311\u7a7a\u602a\u7269\uff0c\u7136\u540e\u8fdb\u884c\u8fde\u51fb", // Press 0 for Dragon Strike to launch enemies
		"\u968f\u7740\u8fde\u51fb\u6570\u7684\u4e0a\u5347\uff0cMP\u7684\u6062\u590d\u901f\u5ea6\u4e5f\u663e\u8457\u4e0a\u5347", // Higher combo = faster MP recovery
		"\u63091\u952e\u65bd\u653e\u6280\u80fd\u6697\u9ed1\u8840\u5370\uff0c\u53ef\u4ee5\u8ba9\u6fd2\u6b7b\u72b6\u6001\u4e0b\u7684\u602a\u7269\uff0c\u77ac\u95f4\u53d8\u6210\u9053\u5177\u7269\u54c1", // Press 1 for Dark Blood Mark to turn near-death enemies into items
		"\u4e0d\u65ad\u5347\u7ea7\u6b66\u5668\uff0c\u6b66\u5668\u7684\u5916\u8868\u4f1a\u53d1\u751f\u5f3a\u70c8\u7684\u53d8\u5316", // Upgrading weapons dramatically changes appearance
		"\u5982\u679c\u53d1\u751f\u5185\u5b58\u4e0d\u8db3\u7684\u60c5\u51b5\uff0c\u8bf7\u5173\u95ed\u97f3\u4e50\uff0c\u53ef\u83b7\u5f97\u66f4\u591a\u7684\u7a7a\u95f2\u5185\u5b58" // Close music to free memory
	};

	/** Default flag value */
	public static String flag = "0";
	
	/** Default hero name */
	public static String heroName = "\u91cc\u6602";
	
	/** Scene key: jumpMap */
	public static String jumpMapKey = "jumpMap";
	
	/** Scene key: talk */
	public static String talkKey = "talk";
	
	/** Scene key: shake */
	public static String shakeKey = "shake";
	
	/** Scene key: flash */
	public static String flashKey = "flash";
	
	/** Scene key: zoom */
	public static String zoomKey = "zoom";
	
	/** Default scene key */
	public static String defaultKey = "0";
	
	/** Scene key: mapName */
	public static String mapNameKey = "mapName";
	
	/** Scene key: playCG */
	public static String playCgKey = "playCG";
	
	/** Scene key: scenaMsg */
	public static String scenaMsgKey = "scenaMsg";
	
	/** Scene key: moveScreen */
	public static String moveScreenKey = "moveScreen";
	
	/** Text: quest completed */
	public static String questDone = "\u4efb\u52a1\u5b8c\u6210";
	
	/** Text: achievement completed */
	public static String achievementDone = "\u6210\u5c31\u5b8c\u6210";
	
	/** Text: gradient color */
	public static String fadeColor = "\u6e10\u53d8\u989c\u8272";
	
	/** Text: countdown */
	public static String countdown = "\u5012\u65f6";
	
	/** File extension for data files */
	public static String datExt = ".dat";
	
	/** File extension for binary files */
	public static String binExt = ".bin";
	
	/** File extension for image files */
	public static String EXT_PNG = ".png";
	
	/** Sprite asset directory path */
	public static String spriteDir = "/sprite/";
	
	/** CG/cutscene asset directory path */
	public static String cgDir = "/cg";
	
	/** Map asset directory path */
	public static String mapDir = "/map/";
	
	/** Monster data file path */
	public static String monsterFile = "/monster.dat";

	/** Skill tier names */
	public static String[] levelNames = {
		"\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7", "\u5927\u5e08\u7ea7", "\u6ee1\u7ea7" // Beginner, Intermediate, Advanced, Master, Max
	};

	/** Armor tier names (light to heavy) */
	public static String[] armorNames = {
		"\u5e03\u8863", "\u85e4\u7532", "\u8f7b\u7532", "\u94c1\u7532", "\u94e0\u7532" // Cloth, Rattan, Light, Iron, Plate
	};

	/** Sword tier names (escalating power) */
	public static String[] swordNames = {
		"\u6697\u9ed1\u4e4b\u5251", // Blade of Darkness
		"\u6df1\u6e0a\u4e4b\u5251", // Blade of the Deep Abyss
		"\u707e\u96be\u4e4b\u5251", // Blade of Calamity
		"\u968f\u5929\u4f7f\u4e4b\u8840", // Blood of the Fallen Angel
		"\u706d\u4e16\u4e4b\u5203" // Blade of Annihilation
	};

	/** Flavor text for each sword upgrade tier */
	public static String[] swordUpgradeTexts = {
		"\u6697\u9ed1\u529b\u91cf\u6ce8\u5165\u6210\u529f!\u6b66\u5668\u5347\u7ea7!\u57cb\u85cf\u5728\u65e0\u5c3d\u6df1\u6e0a\u7684\u5de8\u5251,\u7ec8\u4e8e\u82cf\u9192\u4e86!\u7ee7\u7eed\u53d8\u5f3a\u5427!\u4e0b\u4e00\u4e2a\u9636\u6bb5\u4f1a\u66f4\u52a0\u5f3a\u5927",
		"\u6697\u9ed1\u529b\u91cf\u6ce8\u5165\u6210\u529f!\u6b66\u5668\u5347\u7ea7!\u83b7\u5f97\u53e4\u4ee3\u6700\u5f3a\u9b54\u795e\u201c\u8d64\u5c14\u5361\u65af\u201d\u7684\u5251,\u540d\u4e3a\u201c\u707e\u96be\u201d\u7684\u5de8\u5251\u3002\u7ee7\u7eed\u53d8\u5f3a\u5427!\u4e0b\u4e00\u4e2a\u9636\u6bb5\u4f1a\u66f4\u52a0\u5f3a\u5927",
		"\u6697\u9ed1\u529b\u91cf\u6ce8\u5165\u6210\u529f!\u6b66\u5668\u5347\u7ea7!\u5229\u7528\u65e0\u6570\u5929\u4f7f\u7684\u8840\u6db2\u6765\u94f8\u6210\u7684\u90aa\u5251!\u5177\u6709\u65e0\u6bd4\u6050\u60e7\u7684\u529b\u91cf\u3002\u7ee7\u7eed\u53d8\u5f3a\u5427!\u4e0b\u4e00\u4e2a\u9636\u6bb5\u4f1a\u66f4\u52a0\u5f3a\u5927",
		"\u6697\u9ed1\u529b\u91cf\u6ce8\u5165\u6210\u529f!\u6b66\u5668\u5347\u7ea7!\u6697\u9ed1\u7ec8\u6781\u6b66\u5668\uff0c\u62e5\u6709\u53ef\u4ee5\u6bc1\u706d\u4e00\u5207\u7684\u529b\u91cf\u3002\u5c3d\u60c5\u6740\u622e\u5427!"
	};

	/** Sword quotes */
	public static String[] swordQuotes = {
		"\u5f53\u9ed1\u6697\u7b3c\u7f69\u6574\u7247\u5927\u5730\u65f6,\u6c89\u7761\u5728\u6df7\u6c8c\u4e2d\u7684\u6697\u9ed1\u4e4b\u5251\u4f1a\u7834\u6653\u800c\u751f",
		"\u5251\u5728\u4eba\u5728\uff0c\u5251\u4ea1\u4eba\u4ea1\uff0c\u751f\u547d\u7684\u7ec8\u7ed3\uff0c\u53ea\u4e3a\u53e6\u4e00\u4e2a\u5f00\u59cb\u800c\u65b0\u751f \u2015\u2015 \u5251\u8c6a.\u8457",
		"\u4ee5\u5251\u4e71\u6740\u7740\uff0c\u79f0\u4e3a\u6536\u7f57\uff0c\u7528\u5251\u9664\u9b54\u8005\uff0c\u79f0\u4e3a\u5251\u5723"
	};

	/** Player titles */
	public static String[] titleNames = {
		"\u5b9d\u77f3\u65b0\u624b", "\u5b9d\u77f3\u4e13\u5bb6", "\u5b9d\u77f3\u8fbe\u4eba", "\u593a\u5b9d\u4e4b\u738b", "\u559c\u7231\u8611\u83c7", // Gem Novice, Gem Expert, Gem Master, Treasure King, Mushroom Lover
		"\u70ed\u7231\u8611\u83c7", "\u521d\u751f\u52c7\u8005", "\u6df7\u6c8c\u4e4b\u5b50", "\u6697\u9ed1\u4e4b\u5b50", "\u5251\u8c6a", // Mushroom Enthusiast, Rookie Hero, Child of Chaos, Child of Darkness, Swordsman
		"\u5251\u795e", "\u60ca\u5929\u52a8\u5730", "\u9664\u9b54\u8005", "\u566c\u9b42\u8005", "\u7ec8\u6781\u6218\u795e", // Sword God, Earth Shaker, Demon Slayer, Soul Drinker, Ultimate War God
		"\u795e\u7684\u795d\u798f" // God's Blessing
	};
}
