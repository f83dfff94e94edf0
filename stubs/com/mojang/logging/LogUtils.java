// Stand-in for Mojang's com.mojang.logging.LogUtils: holds only what BrabeRix calls; not the real class.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
	/** The slf4j logger named after the calling class. */
	public static Logger getLogger() {
		return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
