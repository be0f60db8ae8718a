/*
 * Checks two RaonUtil helpers. sortJsonArray must return a new array ordered by a key, keeping
 * equal keys in input order and leaving the input untouched. GetOID must return a positive value
 * for "2" and zero or less for "1", empty and null.
 */
package com.dalleria.touchen.onepass.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaonUtilTest {

    private static JSONObject job(String name, String order) throws Exception {
        // The order values are strings here, while JobListManagerTest passes ints.
        return new JSONObject().put("job", name).put("order", order);
    }

    @Test
    public void sortJsonArrayOrdersByKeyAndKeepsTiesInTheirOrder() throws Exception {
        JSONArray jobs = new JSONArray()
                .put(job("issueCert", "2"))
                .put(job("Reg", "1"))
                .put(job("tokenSave", "2"))
                .put(job("complete", "3"));

        // Input orders are 2,1,2,3, so the result must be Reg(1), issueCert(2), tokenSave(2),
        // complete(3). issueCert stays ahead of tokenSave only if ties keep their input order.
        JSONArray sorted = RaonUtil.sortJsonArray(jobs, "order");

        assertEquals(4, sorted.length());
        assertEquals("Reg", sorted.getJSONObject(0).getString("job"));
        assertEquals("issueCert", sorted.getJSONObject(1).getString("job"));
        assertEquals("tokenSave", sorted.getJSONObject(2).getString("job"));
        assertEquals("complete", sorted.getJSONObject(3).getString("job"));
        // the server's list itself is left as it came
        assertEquals("issueCert", jobs.getJSONObject(0).getString("job"));
    }

    @Test
    public void getOidRefusesKeyProtectionTheSdkDoesNotGroup() {
        assertTrue(RaonUtil.GetOID("2") > 0);
        // Null is passed as well, so GetOID must handle it without throwing.
        assertTrue(RaonUtil.GetOID("1") <= 0);
        assertTrue(RaonUtil.GetOID("") <= 0);
        assertTrue(RaonUtil.GetOID(null) <= 0);
    }
}
