/*
 * Names six running modes as plain enum constants with no attached behaviour.
 */
package quatemex.detector;

public enum RunningMode {
	PLAIN,
	MACRO,
	STANDARD,
	DEVELOPER,
	UNIQUE,
	LOAD
}
