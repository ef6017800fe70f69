/*
 * Chooses a device identifier from two candidate strings. The first is returned if it matches none
 * of its listed placeholder values and is exactly 36 characters long. Otherwise the second is used
 * if it matches none of its own placeholders and has 1 to 16 characters, left-padded with zeros to
 * 16. If neither qualifies, a fresh random UUID string is returned.
 */
package com.evsanor.util;

import java.util.UUID;

public class EvsaNorId {
    
    private static String[] AAIDS_EXCLUDED = {"00000000-0000-0000-0000-000000000000",
                                              "ffffffff-ffff-ffff-ffff-ffffffffffff"};

    private static int AAID_LENGTH = 36;

    private static String[] ANIDS_EXCLUDED = {"0000000000000000",
                                              "ffffffffffffffff",
                                              "9774d56d682e549c"};

    private static int ANID_LENGTH = 16;

    public static String getEvsaNorId(String AAID, String ANID) {

        if (ANID != null) {
            
            for (String ANIDExcluded : ANIDS_EXCLUDED) {
                // The match is exact and case-sensitive, so an uppercase form of a listed value is
                // not excluded.
                if (ANIDExcluded.equals(ANID)) {
                    ANID = null;
                    break;
                }
            }
            
            if (ANID != null) {
                int length = ANID.length();
                // A value longer than 16 characters is dropped, not truncated. A shorter one is
                // padded below: "abc" runs the loop 16-3=13 times, giving thirteen zeros followed
                // by "abc".
                if (length == 0 || length > ANID_LENGTH) {
                    ANID = null;
                }
                else if (length < ANID_LENGTH) {
                    for (int i = 0; i < ANID_LENGTH - length; i++) {
                        ANID = "0" + ANID;
                    }
                }
            }
        }
        
        if (AAID != null) {

            for (String AAIDExcluded : AAIDS_EXCLUDED) {
                if (AAIDExcluded.equals(AAID)) {
                    AAID = null;
                    break;
                }
            }
            
            if (AAID != null) {
                int length = AAID.length();
                // Only the length is checked, so any 36-character string is accepted whatever its
                // characters.
                if (length == 0 || length != AAID_LENGTH) {
                    AAID = null;
                }
            }
        }
        
        return AAID != null ? AAID : (ANID != null ? ANID : UUID.randomUUID().toString());
    }
}
