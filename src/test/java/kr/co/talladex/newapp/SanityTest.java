package kr.co.talladex.newapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SanityTest {
    @Test
    public void runs() {
        assertEquals("kr.co.talladex.newapp", RuntimeEnvironment.getApplication().getPackageName());
    }
}
