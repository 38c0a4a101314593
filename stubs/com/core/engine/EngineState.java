// Stand-in for the state of the native engine, which is not part of this project.
package com.core.engine;

public class EngineState {
	public static boolean debugLog = false;
	public static boolean forceSensorOnce = false;
}
