/*
 * Verifies a licence code and decodes its payload. The first four characters interleave two check
 * pairs: one from hashPair over the key and the payload, and one from encodeTwo over the payload
 * plus the first pair. A mismatch in either pair throws. The payload is then unscrambled pair by
 * pair, and trailing (char) 128 padding is dropped.
 */
package unnamed;

/**
 * Decodes licence codes: two pairs of validation characters are checked
 * before the remaining payload is unscrambled.
 */

public final class LicenceCodeChecker extends CodeGenerator {
    private DeviceProfile keyProvider;
    public LicenceCodeChecker(DeviceProfile deviceProfile) {
	super();
	keyProvider = deviceProfile;
    }
    public final String decodeCode(final String response, final String key,
	    final String code) throws Exception {
	final String scode = stripSpaces(code);
	char[] ecode = (scode.replace(' ', 'h')).toCharArray();
	key.charAt(0);
	String k = key.substring(1);
	char[] v1 = new char[2];
	char[] v2 = new char[2];
	char[] ekey;
	char[] payload = new char[ecode.length - 2
		- 2];
	int p = 0;
	// For a code ABCDxy, v1 is AC, v2 is DB, and the payload starts at x.
	v1[0] = ecode[p++];
	v2[1] = ecode[p++];
	v1[1] = ecode[p++];
	v2[0] = ecode[p++];
	for (int i = 0; i < payload.length; i++) {
	    payload[i] = ecode[p++];
	}
	ekey = encodeSixChars(k);
	{
	    final char[] tmpv1 = hashPair(k, new String(payload));
	    verifyCode(tmpv1, v1);
	}
	{
	    final char[] tmpv1 = encodeTwo(new StringBuffer()
		    .append(new String(payload)).append(new String(v1))
		    .toString());
	    verifyCode(tmpv1, v2);
	}
	final String unscrambledCode = unscramble(response, payload, k,
		ekey);
	// cut off any trailing (char) 128 padding
	int pl = unscrambledCode.length() - 1;
	String retval = unscrambledCode;
	while (retval.charAt(pl) == (char) 128) {
	    retval = retval.substring(0, pl);
	    pl--;
	}
	return retval;
    }
    private String unscramble(final String response, final char[] code,
	    final String key, final char[] ekey) {
	final StringBuffer sb = new StringBuffer(code.length / 2);
	int c;
	int j = 0;
	// The offset starts at sumChars of the key plus the device seed, adding sumChars of the
	// response when one is given. It then grows by each pair's value, so every output character
	// depends on the pairs before it.
	int offset = sumChars(key) + keyProvider.getSeed();
	if (response != null)
	    offset += sumChars(response);
	for (int i = 0; i < code.length; i += 2) {
	    // The first character's alphabet index is the low nibble and the second's is shifted up
	    // four bits: indices 3 and 2 give 3 + 32 = 35.
	    int v = indexOfChar(code[i]) + (indexOfChar(code[i + 1]) << 4);
	    c = v - offset;
	    c -= ekey[j];
	    while (c < 0) {
		c += 256;
	    }
	    offset += v;
	    sb.append((char) c);
	    if (++j >= 6) {
		j = 0;
	    }
	}
	return sb.toString();
    }
    private static void verifyCode(final char[] tmpv1, final char[] v1)
	    throws Exception {
	for (int i = 0; i < tmpv1.length; i++) {
	    if (tmpv1[i] != v1[i]) {
		throw new Exception("Code Incorrect");
	    }
	}
    }
    private static int indexOfChar(final char c) {
	for (int ia = 0; ia < alphabet.length; ia++) {
	    if (alphabet[ia] == c) {
		return ia;
	    }
	}
	return -1;
    }
}
