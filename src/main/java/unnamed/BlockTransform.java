package unnamed;

/**
 * A transform that rewrites, in place, the words of the CipherState it was built on.
 */
interface BlockTransform {
    void transform(byte[] input, byte[] output);
}
