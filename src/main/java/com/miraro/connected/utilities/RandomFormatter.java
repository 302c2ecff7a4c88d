/*
 * Builds a string from a format template by replacing each 'X' with a character drawn uniformly
 * from charSet through SecureRandom; all other characters are copied unchanged. A null argument
 * raises the checked FormatException.
 */
package com.miraro.connected.utilities;

import java.security.SecureRandom;

public class RandomFormatter {

    private static final Character placeholder = 'X';

    public static String generate(String charSet, String format) throws FormatException{

        // both the char set and the format are required
        if ( charSet == null || format == null ) {
            throw new FormatException("Char set and format string must not be null");
        }

        SecureRandom rand = new SecureRandom();

        // replace any Xs with a random char.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < format.length(); i++){
            Character myChar = format.charAt(i);
            if(myChar == placeholder){
                // An empty charSet makes nextInt(0) throw IllegalArgumentException, but only when
                // the format contains an X.
                myChar = charSet.charAt(rand.nextInt(charSet.length()));
            }
            sb.append(myChar);
        }

        return sb.toString();
    }

    /**
     * Checked Exception
     */
    public static class FormatException extends Exception {
        FormatException(String msg) {
            super(msg);
        }
    }
}
