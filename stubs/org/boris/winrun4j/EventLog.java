/*
 * Stand-in for WinRun4J's EventLog: instead of the Windows event log, each report is written to the
 * standard output.
 */
package org.boris.winrun4j;

public class EventLog {
	public static final int INFORMATION = 4;

	public static void report(String source, int type, String message) {
		System.out.println("[EventLog " + type + "] " + source + " " + message);
	}
}
