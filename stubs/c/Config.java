/*
 * Stand-in for jcifs' Config (jcifs.Config; the code also names it c.a_2): hands on to
 * jcifs 1.3.17.
 */
package c;

public class Config {

    /** setProperty */
    public static Object a(String key, String value) {
        return jcifs.Config.setProperty(key, value);
    }

    /** getProperty */
    public static String a(String key) {
        return jcifs.Config.getProperty(key);
    }
}
