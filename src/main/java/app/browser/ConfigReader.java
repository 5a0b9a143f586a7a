package app.browser;

/**
 * Fills a ConfigEntry from a settings document that WmlDeckHandler reads in mode 1, where each
 * element names a field and its text is the field's value.
 */
final class ConfigReader {

    /**
     * Stores value, trimmed, in the field of entry that tag names: "key", "index" (-1 when the text
     * is not a number) or "value1" to "value5". Other tags are ignored.
     */
    static void setValue(String tag, String value, ConfigEntry entry) {
        if (tag == null || entry == null) {
            return;
        }
        value = value == null ? null : value.trim();
        if ("key".equals(tag)) {
            entry.key = value;
        } else if ("index".equals(tag)) {
            entry.index = StringUtil.parseInt(value);
        } else if ("value1".equals(tag)) {
            entry.valueOne = value;
        } else if ("value2".equals(tag)) {
            entry.valueTwo = value;
        } else if ("value3".equals(tag)) {
            entry.valueThree = value;
        } else if ("value4".equals(tag)) {
            entry.valueFour = value;
        } else if ("value5".equals(tag)) {
            entry.valueFive = value;
        }
    }
}
