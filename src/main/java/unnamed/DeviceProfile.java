package unnamed;

import java.util.Random;

public class DeviceProfile {
//
// Utility methods
//
  /**
   *  Converts dotted version numbers (like 3.0.1) to a 64bit number, 16 bits
   *  per part. Parts are separated by "." or "_" characters; up to four parts
   *  are used. A part that is not a number counts as 0. Version 2.0.1 and
   *  Version 2_0_1 give the same resulting number.
   *
   *@param  version  Version number String
   *@return          Converted version number
   */
  public static long parseVersion(String version) {
		long retval;
    long s;
    int startPos;
    int endPos;

    retval = 0;
    startPos = 0;

    /*Allocate up to four parts of the version number. First we look for "."
      characters */
    for (int i = 0; i < 4; i++) {
      retval <<= 16;
      if (startPos < version.length()) {
        try {
          endPos = version.indexOf(".", startPos);
					if (endPos == -1) {
						endPos = version.length();
					}
          int k = version.indexOf("_", startPos);
          if (k != -1 && k < endPos) {
            endPos = k;
          }
          // A non-numeric part throws, and startPos is then left unchanged. That part and every
          // later part therefore count as 0.
          s = Integer.parseInt(version.substring(startPos, endPos));
          retval += s;
          startPos = endPos + 1;
        }
        catch (Exception x) {
        }
      }
    }
    return retval;
  }

  //members
  private int edition;
  private String appName;
  private String key;
  private static final int DEFAULT_EDITION = 1;
  private int seed;

  public DeviceProfile() {
  }

  /**
   * The seed is fixed for two specific application names and otherwise random, so it differs from
   * one run to the next.
   */
  public DeviceProfile(String appName, int version) {
    this.appName = appName;
    edition = DEFAULT_EDITION;

    //Seed is fixed for known application names, random otherwise
    if (appName.equals("infologic.co.uk") && (edition==DEFAULT_EDITION)) {
      seed = 475;
    } else if (appName.equals("ticki.com") && (edition==2)) {
      seed = 233;
    } else {
      Random r = new Random();
      seed = r.nextInt();
    }
  }



  public void setKey(String s) {
    key = s;
  }

  public int getEdition() {
    return edition;
  }

  public String getAppName() {
    return this.appName;
  }

  public String getKey() {
    return key;
  }

  public int getSeed() {
    return seed;
  }

}
