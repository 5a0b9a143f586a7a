/*
 * Mutable holder for a key, an index that starts at -1 and up to five string values.
 */
package app.browser;

public final class ConfigEntry {
	String key = null;
	int index = -1;
	String valueOne = null;
	String valueTwo = null;
	String valueThree = null;
	String valueFour = null;
	String valueFive = null;

	ConfigEntry() {}
}
