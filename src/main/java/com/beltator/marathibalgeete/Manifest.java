/*
 * Holds one permission name as a string constant inside a nested permission class.
 */
package com.beltator.marathibalgeete;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.beltator.marathibalgeete.permission.C2D_MESSAGE";
	}
}
