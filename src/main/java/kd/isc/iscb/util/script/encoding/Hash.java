/*
 * Maps each digest choice to the JDK algorithm name that Util.hash passes to
 * MessageDigest.getInstance.
 */
package kd.isc.iscb.util.script.encoding;

/** Digest algorithms of the script library, by their JDK names. */
public enum Hash {
    SHA("SHA-1");

    private final String algorithm;

    Hash(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
