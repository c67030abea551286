/*
 * Package-private standard Base64 alphabet and '=' padding character for shared use.
 */
package nc.cloudinspect.va.bs.pl.pub;

class Shared {
    static String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static char pad = '=';
}
