/*
 * Declares one permission name as a string constant inside a nested permission class.
 */
package org.telegram.tcamera;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
	}
}
