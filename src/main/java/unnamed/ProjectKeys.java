/*
 * Holds constant keys for project property lookups.
 */
package unnamed;

/* shared keys for project properties */
public final class ProjectKeys {

    public static final String nameKey = "NAME".toUpperCase();
    public static final String makeKey = "MAKE".toUpperCase();
    public static final String commentKey = "COMMENT".toUpperCase();

    /**
     * Unlike the others, this key is typed Object and stays lower case.
     */
    public static final Object siteIdKey = "site.id";
}
