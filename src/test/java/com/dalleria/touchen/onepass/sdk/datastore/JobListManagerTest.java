/*
 * Checks that JobListManager, given a JSON array of jobs with a name and an order number, hands
 * them back from nextJob sorted by that number and then a job named COMPLETE once the list runs
 * out.
 */
package com.dalleria.touchen.onepass.sdk.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobListManagerTest {

    private static JSONObject job(String name, int order) throws Exception {
        return new JSONObject().put("job", name).put("order", order);
    }

    @Test
    public void jobsComeInOrderThenComplete() throws Exception {
        JobListManager jobs = new JobListManager();
        // The orders are listed as 3, 1, 2, so the expected Reg, Auth, Dereg sequence shows
        // nextJob follows the order field and not the array position.
        JSONArray list = new JSONArray().put(job("Dereg", 3)).put(job("Reg", 1)).put(job("Auth", 2));

        assertNull(jobs.getCurrentJob());
        assertEquals(3, jobs.parseJobs(list));
        assertEquals("Reg", jobs.nextJob().getJob());
        assertEquals("Auth", jobs.nextJob().getJob());
        assertEquals("Dereg", jobs.nextJob().getJob());
        assertEquals(JobListManager.COMPLETE, jobs.nextJob().getJob());
    }
}
