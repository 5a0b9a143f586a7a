/*
 * Plain mutable record grouping descriptive strings, numeric codes, an arbitrary payload with raw
 * bytes, an index range, an owner and a timestamp; typeCode starts at 1, subtypeCode at -1.
 */
package app.browser;

public final class RecordData {
	String title = null;
	String artist = null;
	String album = null;
	String genre = null;
	int trackNumber = 0;
	byte typeCode = 1;
	byte subtypeCode = -1;
	Object payload = null;
	byte[] rawBytes = null;
	String url = null;
	String label = null;
	String note = null;
	int startIndex = 0;
	int endIndex = 0;
	RecordOwner owner = null;
	int flagA = 0;
	int flagB = 0;
	long timestamp = 0;
	int flagC = 0;

	RecordData() {}
}
