/*
 * Keeps the list of jobs the server sends for one session, together with the auth token and the
 * session, device and app identifiers used when talking to the server. parseJobs turns a JSON
 * array into InfoJob objects sorted by their order value, and nextJob then hands them out one at a
 * time, returning a COMPLETE marker once all have been given out. The main job code must be set
 * before parseJobs, because each parsed job copies it at parse time. Two shared cursors drive
 * this: currentIndex is the next job to hand out, and jobIndex is the one last handed out, which
 * getCurrentJob reads.
 */
package com.dalleria.touchen.onepass.sdk.datastore;

import android.content.Context;

import com.priretec.fido.uaf.application.DiscoveryData;
import com.priretec.fido.uaf.metadata.CodeAccuracyDescriptor;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.common.ResponseParser;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobListManager {

	//서버와 통신하기 위한 데이터
	private String authToken;
	private String sessionId;
	private String deviceId;

	private String mainJob;
	private String mainJobType;
	/**
	 * Length of the last array passed to parseJobs, or 0 after a parse error; it stays 0 until the
	 * first parse, which makes nextJob return null.
	 */
	private int jobCount;
	/**
	 * Index of the job last returned by nextJob, or -1 when none has been returned since the last
	 * reset.
	 */
	private int jobIndex;
	/**
	 * Index of the next job nextJob will return; it equals jobIndex + 1 right after nextJob
	 * returns a stored job.
	 */
	private int currentIndex;
	public InfoJob[] jobs;
	private String appId;

	private static final String TAG = "OPJobListManager";

	public static final String COMPLETE		= "complete";

	private final String appendJobListsKey = "appendJobLists";
	private final String jobKey = "job";
	private final String orderKey = "order";
	private final String fidoClientTypeKey = "fidoClientType";
	private final String transactionKey = "transaction";
	private final String transactionListKey = "transactionList";
	private final String transTypeKey = "transType";
	private final String signReqDtKey = "signReqDt";
	private final String multiSignDataKey = "multiSignData";
	private final String issueTypeKey = "issueType";

	public JobListManager() {
		reset();
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public int getJobCount()
	{
		return jobCount;
	}

	public String getMainJob()
	{
		return mainJob;
	}

	public String getAuthToken()
	{
		return authToken;
	}

	public void setAuthToken(String authToken)
	{
		this.authToken = authToken;
	}

	public String getMainJobText(Context context)
	{
		return ResponseParser.getErrorMessage(mainJob, context);
	}

	public String getMainJobType()
	{
		return mainJobType;
	}

	public void setMainJob(String maiJobCode	)
	{
		this.mainJob = maiJobCode;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	/**
	 * Drops the job array and rewinds both cursors, but leaves jobCount unchanged; parseJobs calls
	 * this before it refills the array.
	 */
	public void reset()
	{
		jobs = null;
		currentIndex = 0;
		jobIndex = -1;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getAppId()
	{
		return appId;
	}

	public InfoJob getCurrentJob()
	{
		InfoJob info = null;

		// Returns null before the first nextJob after a reset; once nextJob reports COMPLETE it
		// still returns the last stored job, because that path does not move jobIndex.
		if ( (jobs != null) && (jobs.length > 0) && (jobIndex >= 0) )
		{
			info = jobs[jobIndex];
		}

		return info;
	}

	public InfoJob[] getJobs()
	{
		return jobs;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setMainJobType(String mainJobType)
	{
		this.mainJobType = mainJobType;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public int parseJobs(JSONArray jsonJobs)
	{
		OnePassLogger.d(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode(""));

		// The array is cleared and jobCount is taken from the input before the empty check. An
		// empty input therefore leaves jobs null and jobCount 0, but keeps the old cursors,
		// because reset is skipped.
		jobs = null;
		jobCount = jsonJobs.length();

		if ( jobCount <= 0 )
		{
			OnePassLogger.d(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode(""));
			return jobCount;
		}

		reset();

		try
		{
			JSONArray newJobs	= new JSONArray();
			JSONObject element	= null;

			// 주입하는 잡리스트를 order 기준으로 정렬한다.
			newJobs	= RaonUtil.sortJsonArray(jsonJobs, orderKey);

			// 신규로 생성될 잡 카운트
			int newJobCount = newJobs.length();
			int index = 0;

			// 잡이 주입되었을 때 새로 생성된 잡 개체를 저장하기 위한 배열 생성
			jobs = new InfoJob[ newJobCount ];
			index = 0;

			OnePassLogger.i(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode("") + newJobCount);

			// index and tempIndex advance together, so element i of the sorted array fills
			// jobs[i].
			for ( int tempIndex = 0; tempIndex < newJobCount; ++tempIndex )
			{
				// 인스턴스 하나 생성
				InfoJob info = new InfoJob();

				// 최초 메인잡 설정 그리고 계속 사용된다.
				info.setMainJob(mainJob);

				// getString throws JSONException when an element lacks the job key, and that ends
				// the whole parse in the catch below.
				element = newJobs.getJSONObject( index );
				info.setJob(element.getString(jobKey));

				if (element.has(fidoClientTypeKey) == true)
				{
					info.setFidoClientType( element.getString( fidoClientTypeKey ) );
				}

				if (element.has(issueTypeKey) == true)
				{
					info.setIssueType( element.getString( issueTypeKey ) );
				}

				if ( element.has(appendJobListsKey) == true )
				{
					// Nested append lists are sorted by the same order key as the top-level jobs.
					info.setAppendJobList(RaonUtil.sortJsonArray(element.getJSONArray(appendJobListsKey), orderKey));
				}

				if (element.has(transactionKey) == true)
				{
					info.setTransaction( element.getString( transactionKey ) );
				}

				if (element.has(transactionListKey) == true)
				{
					JSONArray transactionListArray = element.getJSONArray(transactionListKey);
					int listSize = transactionListArray.length();
					String[] transactionList = new String[listSize];
					for (int i = 0; i < listSize; i++)
					{
						// optString gives an empty string for a missing entry and the string form
						// of any other value, so this loop does not throw.
						String trans = transactionListArray.optString(i);
						transactionList[i] = trans;
					}

					info.setTransactionList(transactionList);
				}

				if (element.has(transTypeKey) == true)
				{
					info.setTransType( element.getString( transTypeKey ) );
				}

				if (element.has(signReqDtKey) == true)
				{
					// The date string is stored as bytes in the platform default charset.
					info.setSignReqDt( element.getString( signReqDtKey ).getBytes() );
				}

				if (element.has(multiSignDataKey) == true)
				{
					info.setMultiSignDataFromJSON(element.getString( multiSignDataKey ));
				}

				jobs[index] = info;

				index = index + 1;
			}
		}
		catch ( JSONException ex )
		{
			OnePassLogger.e(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode("") + ex.getMessage());
			// On failure jobCount becomes 0, so nextJob returns null, while jobs may still hold
			// the entries built before the bad element.
			jobCount = 0;
		}

		OnePassLogger.d(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode(""));
		// The count returned here is the input array's length, or 0 after an error.
		return jobCount;
	}

	/**
	 * With three parsed jobs, successive calls return jobs[0], jobs[1] and jobs[2], then a new
	 * COMPLETE marker on every later call; the call returns null when jobCount is 0.
	 */
	public InfoJob nextJob()
	{
		OnePassLogger.d(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode(""));

		InfoJob job = new InfoJob();

		if ( jobCount <= currentIndex )
		{
			// 현재 인덱스와 잡 개수가 일치한다면
			if ( jobCount == 0 )
			{	// job 요청을 안했을경우
				OnePassLogger.w(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode(""));
				job = null;
				OnePassLogger.d(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode(""));
				return job;
			}
			else
			{	// job의 끝
				OnePassLogger.i(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode(""));
				// The COMPLETE marker is a fresh object that carries only this job code, with no
				// main job or transaction data.
				job.setJob(COMPLETE);
			}
		}
		else
		{	// job이 남았을경우
			jobIndex = currentIndex;
			currentIndex++;
			job = jobs[jobIndex];
		}

		if ( job != null )
		{
			OnePassLogger.i(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode("") + job.getJob());
		}

		OnePassLogger.d(TAG, DiscoveryData.decode(""), CodeAccuracyDescriptor.decode(""));
		return job;
	}
}
