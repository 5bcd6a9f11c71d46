/*
 * Looks up the city and line type of phone numbers with PhoneNumberLocation, which initPhoneDb
 * opens from the app's raw database. A number written with +86, dashes or spaces gives the same
 * answer as bare digits. An unmatched number gives two empty strings.
 */
package cn.com.nd.momo.manager;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where a number is from, read from the database in R.raw.phone. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberLocationTest {
    @After
    public void tearDown() {
        // Closed after each test so the next initPhoneDb opens the database anew.
        PhoneNumberLocation.close();
    }

    @Test
    public void cityAndTypeOfMobileAndFixedNumbers() {
        PhoneNumberLocation.initPhoneDb(RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[] {"北京", "中国移动"}, PhoneNumberLocation.getInfo("+86 138-0000-1234"));
        assertArrayEquals(new String[] {"上海", "中国移动"}, PhoneNumberLocation.getInfo("13910009999"));
        assertArrayEquals(new String[] {"北京", "固定电话"}, PhoneNumberLocation.getInfo("010-88886666"));
        // A four-digit area code resolves like the three-digit one above.
        assertArrayEquals(new String[] {"杭州", "固定电话"}, PhoneNumberLocation.getInfo("0571 8888 6666"));
        // past the end of a range, and too short for a prefix
        assertArrayEquals(new String[] {"", ""}, PhoneNumberLocation.getInfo("13920000000"));
        assertArrayEquals(new String[] {"", ""}, PhoneNumberLocation.getInfo("10086"));
    }
}
