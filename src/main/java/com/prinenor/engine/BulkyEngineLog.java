package com.prinenor.engine;

public class BulkyEngineLog {

	/** Whether the engine writes its log lines; BulkyEngineActivity.onCreate sets it from the app's debuggable flag. */
	public static boolean DEBUGGABLE = false;
}
