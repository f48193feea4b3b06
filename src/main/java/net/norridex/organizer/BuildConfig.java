package net.norridex.organizer;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
