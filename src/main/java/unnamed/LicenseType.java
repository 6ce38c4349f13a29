/*
 * Three license kinds; suffixes lines up with the constants by declaration order.
 */
package unnamed;

public enum LicenseType {

    NORMAL, FREE, UNLIMITED;

    public static final String[] suffixes = {
        "",   // Normal
        " - free",
        " - ARPA"};
}
