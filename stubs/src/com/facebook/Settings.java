// Stand-in for the Facebook SDK 3 com.facebook.Settings: the stand-in logs nothing, so there are no
// logging behaviours to clear.
package com.facebook;

public final class Settings {
	public static void clearLoggingBehaviors() {
	}
}
