/*
 * Holds one cookie's fields and renders only the name and value as a request fragment, for example
 * "id=42;"; an empty name gives "".
 */
package app.browser;

public final class Cookie {
    public String name;
    public String cookieValue;
    public String path;
    public String domain;
    public long expires = 0;
    public long maxAge = 0;

    public final String toString() {
        StringBuffer buff = new StringBuffer();
        if (StringUtil.notEmpty(name)) {
            buff.append(name);
            // The normalised value is stored back into cookieValue, so calling toString also
            // changes this object.
            cookieValue = StringUtil.normalize(cookieValue);
            if (StringUtil.notEmpty(cookieValue))
                buff.append("=").append(cookieValue);
            buff.append(";");
        }
        return buff.toString();
    }
}
