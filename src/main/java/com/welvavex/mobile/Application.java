package com.welvavex.mobile;

/**
 * The running application: its name, version and whether it is a production build, with the
 * platform it runs on. The application's start creates it with init; until then getInstance
 * returns null.
 */
public class Application {

	private static Application instance;

	private final String name;
	private final String version;
	private final boolean production;
	private final PlatformProvider platformProvider;

	public Application(String name, String version, boolean production, PlatformProvider platformProvider) {
		this.name = name;
		this.version = version;
		this.production = production;
		this.platformProvider = platformProvider;
	}

	public static void init(Application application) {
		instance = application;
	}

	public static Application getInstance() {
		return instance;
	}

	public static PlatformProvider getPlatformProvider() {
		return instance.platformProvider;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public boolean isProduction() {
		return production;
	}
}
