package com.torlelin.utils.script;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import com.torlelin.utils.executor.TaskExecutor;

/**
 * Runs JavaScript (Nashorn).
 */
public enum ScriptRunner {
	INSTANCE;

	/**
	 * Runs the script in a new engine and gives the value of its last statement as text; a script still
	 * running after timeoutSeconds is given up on with a TimeoutException.
	 */
	public String runJavaScript(String script, int timeoutSeconds) throws Exception {
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
		Future<Object> result = TaskExecutor.getInstance().submit("ScriptRunner", () -> engine.eval(script));
		try {
			return String.valueOf(result.get(timeoutSeconds, TimeUnit.SECONDS));
		} finally {
			result.cancel(true);
		}
	}
}
