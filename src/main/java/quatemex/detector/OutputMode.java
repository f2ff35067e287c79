/*
 * Names two output choices, SELECTION and SAVE, as enum constants without behaviour.
 */
package quatemex.detector;

public enum OutputMode {
	SELECTION,
	SAVE
}
