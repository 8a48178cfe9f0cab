/*
 * Three detail settings, declared from NORMAL down to SIMPLEST.
 */
package app.model;

public enum DetailLevel {
	NORMAL,
	SIMPLE,
	SIMPLEST
}
