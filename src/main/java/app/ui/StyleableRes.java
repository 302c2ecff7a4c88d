package app.ui;

/**
 * Index constants and attribute id arrays for reading styled attributes; each index must stay
 * below the length of the array it is used with.
 */
public final class StyleableRes {

    // Indices into attrArrayY and attrArrayPs
    public static final int attrA = 1;
    /**
     * attrA..attrO cover indices 1..15 of the 16-entry attrArrayY; index 0 has no constant here.
     */
    public static final int attrB = 2;
    public static final int attrC = 3;
    public static final int attrD = 4;
    public static final int attrE = 5;
    public static final int attrF = 6;
    public static final int attrG = 7;
    public static final int attrH = 8;
    public static final int attrI = 9;
    public static final int attrJ = 10;
    public static final int attrK = 11;
    public static final int attrL = 12;
    public static final int attrM = 13;
    public static final int attrN = 14;
    public static final int attrO = 15;
    /**
     * attrQ..attrV restart at 0 and span 0..5, matching the 6 entries of attrArrayPs.
     */
    public static final int attrQ = 0;
    public static final int attrR = 1;
    public static final int attrS = 2;
    public static final int attrT = 3;
    public static final int attrU = 4;
    public static final int attrV = 5;

    // Indices into the other attribute arrays
    public static final int attrGroupB = 0;
    /**
     * Each group restarts at 0, and the largest index in a group is one less than the length of
     * its array. Example: attrGroupE..J run 0..5 against the 6 entries of attrArrayD, and
     * attrGroupV..X run 0..2 against the 3 of attrArrayU.
     */
    public static final int attrGroupC = 1;
    public static final int attrGroupE = 0;
    public static final int attrGroupF = 1;
    public static final int attrGroupG = 2;
    public static final int attrGroupH = 3;
    public static final int attrGroupI = 4;
    public static final int attrGroupJ = 5;
    public static final int attrGroupL = 0;
    public static final int attrGroupM = 1;
    public static final int attrGroupN = 2;
    public static final int attrGroupO = 3;
    public static final int attrGroupQ = 0;
    public static final int attrGroupR = 1;
    public static final int attrGroupS = 2;
    public static final int attrGroupT = 3;
    public static final int attrGroupV = 0;
    public static final int attrGroupW = 1;
    public static final int attrGroupX = 2;
    public static final int attrGroupZ = 0;

    // Attribute arrays
    public static final int[] attrArrayA = new int[]{2130968836, 2130968837};
    public static final int[] attrArrayD = new int[]{2130968785, 2130968790, 2130969006, 2130969012, 2130969240,
            2130969255};
    public static final int[] attrArrayK = new int[]{2130969006, 2130969012, 2130969193, 2130969240};
    public static final int[] attrArrayP = new int[]{2130969194, 2130969195, 2130969224, 2130969225};
    public static final int[] attrArrayU = new int[]{2130968892, 2130968893, 2130969003};
    public static final int[] attrArrayY = new int[]{2130968636, 2130968637, 2130968643, 2130968852, 2130968853,
            2130968854, 2130968855, 2130968978, 2130968979, 2130968980, 2130969064, 2130969065, 2130969066,
            2130969067, 2130969212, 2130969213};
    public static final int[] attrArrayPs = new int[]{2130968654, 2130968656, 2130968657, 2130969084, 2130969085,
            2130969086};

}
