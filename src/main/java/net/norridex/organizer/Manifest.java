/*
 * Exposes the app's maps-receive permission name as a string constant.
 */
package net.norridex.organizer;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "net.norridex.organizer.permission.MAPS_RECEIVE";
	}
}
