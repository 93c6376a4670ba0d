package com.cn.zenvalio.ntzy.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cn.zenvalio.ntzy.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;

public class FaceVerifierTest extends AppTest {

    /** The config from assets is read (else the tip names the JSON), then the licence refuses: the tip, and no liveness screen, on every try. */
    @Test
    public void licenceRefusalShowsTipAndStartsNothing() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FaceVerifier verifier = new FaceVerifier(screen);
        verifier.startLiveness("张三", "110101199003074514", true);
        idle();
        assertEquals("初始化失败 = -1, 授权校验失败：未集成人脸识别授权", ShadowToast.getTextOfLatestToast());
        // A second try shows a second tip and still starts nothing.
        verifier.startLiveness("张三", "110101199003074514", true);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** IdCardValidator: 18 characters, real birth date in the past, check digit (X in any case). */
    @Test
    public void idCardValidatorChecksFormatDateAndCheckDigit() throws Exception {
        assertTrue(IdCardValidator.isValid("110101199003074514"));
        assertTrue(IdCardValidator.isValid("11010119900307803X"));
        assertTrue(IdCardValidator.isValid("11010119900307803x"));
        // This differs from the first ID only in the check digit.
        assertFalse(IdCardValidator.isValid("110101199003074515"));
        // Seventeen characters.
        assertFalse(IdCardValidator.isValid("11010119900307451"));
        assertFalse(IdCardValidator.isValid("11010119900307451A"));
        assertFalse(IdCardValidator.isValid(null));
        // A birth year of 2099 lies in the future.
        assertFalse(IdCardValidator.isValid("11010120990101451X"));
        // February 30 is no date, and the validator throws ParseException for it instead of
        // returning false.
        assertThrows(ParseException.class, () -> IdCardValidator.isValid("110101199002304518"));
    }
}
