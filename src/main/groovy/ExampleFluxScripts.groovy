/*
 * Static methods that log or print their argument and return the fixed string "done"; they share
 * only the class logger and need no particular call order.
 */
import com.fasterxml.jackson.databind.ObjectMapper

import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class ExampleFluxScripts {

	private static final Logger logger = LoggerFactory.getLogger(ExampleFluxScripts.class)

	public static String testInvoker(String greeting) {
		logger.info(greeting)
		return "done"
	}

	public static String testInvokerWithDelay(long contextId, String greeting) {
		logger.info("Test Invoker from flux-${contextId} with the delay")
		logger.info(greeting)
		return "done"
	}

	public static String dumpInput(Map input) {
		// A new ObjectMapper is built on each call, and the map is written as indented JSON to
		// standard output rather than to the logger.
		println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(input))
		return "done"
	}

	public static String printOutputOne(String upperCaseOutput) {
		logger.info("Event 1 triggered me")
		logger.info(upperCaseOutput)
		return "done"
	}

	public static String printOutputTwo(String lowerCaseOutput) {
		logger.info("Event 2 triggered me")
		logger.info(lowerCaseOutput)
		return "done"
	}

}
