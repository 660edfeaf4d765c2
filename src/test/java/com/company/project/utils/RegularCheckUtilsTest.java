/*
 * Checks RegularCheckUtils.isLegalId and isMobileNO, plus Utils.checkCellphone, against accepted
 * and rejected inputs. Each accepted ID is paired with a rejected one that differs in a single
 * detail: the check character, the birth date, or the length and characters.
 */
package com.company.project.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The install forms' ID-number and phone checks (DeviceInstallationActivity, DateTableActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class RegularCheckUtilsTest {

    @Test
    public void idNumberNeedsEighteenCharactersARealBirthDateAndItsCheckCharacter() {
        assertTrue(RegularCheckUtils.isLegalId("11010519491231002X"));
        // The final check character X is accepted in lower case as well.
        assertTrue(RegularCheckUtils.isLegalId("11010519491231002x"));
        // 2000-02-29 is a real date because 2000 is divisible by 400. The 1900 case below is not,
        // since 1900 is divisible by 100 but not by 400.
        assertTrue(RegularCheckUtils.isLegalId("440304200002291236"));

        // the same numbers with a wrong check character
        assertFalse(RegularCheckUtils.isLegalId("110105194912310020"));
        // This differs from the accepted number above only in its last character.
        assertFalse(RegularCheckUtils.isLegalId("440304200002291235"));
        // right check character, but 1900-02-29 and month 13 do not exist
        assertFalse(RegularCheckUtils.isLegalId("44030419000229123X"));
        assertFalse(RegularCheckUtils.isLegalId("440304200113011233"));
        // too short, too long, a letter inside
        assertFalse(RegularCheckUtils.isLegalId("11010519491231002"));
        assertFalse(RegularCheckUtils.isLegalId("11010519491231002X0"));
        assertFalse(RegularCheckUtils.isLegalId("1101051949123A002X"));
    }

    @Test
    public void mobileNumberIsElevenDigitsStartingWithOneThenThreeToNine() {
        assertTrue(RegularCheckUtils.isMobileNO("13812345678"));
        assertTrue(RegularCheckUtils.isMobileNO("19912345678"));
        assertTrue(Utils.checkCellphone("15010360364"));

        // A second digit of 2 is refused. So are a 10-digit and a 12-digit number, a +86 prefix
        // and spaces.
        assertFalse(RegularCheckUtils.isMobileNO("12812345678"));
        assertFalse(RegularCheckUtils.isMobileNO("1381234567"));
        assertFalse(RegularCheckUtils.isMobileNO("138123456789"));
        assertFalse(RegularCheckUtils.isMobileNO("+8613812345678"));
        assertFalse(RegularCheckUtils.isMobileNO("138 1234 5678"));
        assertFalse(Utils.checkCellphone("0571123456"));
    }
}
