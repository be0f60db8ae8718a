/*
 * Converts the message produced by an HTTP reply into the result Bundle that BioServerManager
 * passes on. It reads the raw reply text, a success flag, a numeric code and a message from the
 * message's data. On success it parses the text as JSON and copies resultCode, resultMsg and
 * resultData where present; otherwise it stores the numeric code and the message. In both branches
 * it then calls manager.deliverResult with the Bundle.
 */
package com.dalleria.oms.bioserver;

import android.os.Bundle;
import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.command.DeregisterIn;
import com.dalleria.oms.asm.store.AsmLogStrings;

import org.json.JSONObject;

class BioServerResultHandler extends OPHandler {
	
	/**
	 * The manager whose deliverResult receives each Bundle built here.
	 */
	final BioServerManager manager;
	
	BioServerResultHandler(BioServerManager manager) {
		
		this.manager = manager;
		
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		//=============================================================================
		//클라이언트로 전달된 데이터 파싱과 결과값 정의에 대한 부분
		//결과 key 값은 KEY_RESULTCODE, KEY_RESULTMSG, KEY_RESULTDATA 세가지로 한다.
		//=============================================================================
		
		OnePassLogger.d("BioServerManager",  DeregisterIn.decodeXor(""), AsmLogStrings.decode(""));
		// 리턴값을 받습니다.
		String data = msg.getData().getString(DeregisterIn.decodeXor(""));
		// Bundle.getBoolean returns false when the key is absent, so a message with no flag is
		// handled as a failure.
		Boolean isSuccess = msg.getData().getBoolean(AsmLogStrings.decode(""));
		int resultCode = msg.getData().getInt(DeregisterIn.decodeXor(""));
		String resultMsg = msg.getData().getString(AsmLogStrings.decode(""));  

		OnePassLogger.i("BioServerManager", DeregisterIn.decodeXor(""), AsmLogStrings.decode("")+data);//결과값 데이터
		OnePassLogger.i("BioServerManager", DeregisterIn.decodeXor(""), AsmLogStrings.decode("")+isSuccess);//성공 여부
		OnePassLogger.i("BioServerManager", DeregisterIn.decodeXor(""), AsmLogStrings.decode("")+resultCode);//결과 코드 값
		OnePassLogger.i("BioServerManager", DeregisterIn.decodeXor(""), AsmLogStrings.decode("")+resultMsg);//결과 메세지
		
		// Converted so that both branches store the code as a string; for example, 500 becomes
		// "500".
		String resultCodeStr = String.valueOf(resultCode);
		
		Bundle result = new Bundle();

		if (isSuccess) //성공일때는 응답 json의 값을 bundle에 넣어준다.
		{		
			
			try {// Return을 성공적으로 받음
				
				data = msg.getData().getString(DeregisterIn.decodeXor(""));
				OnePassLogger.i("BioServerManager", AsmLogStrings.decode(""), DeregisterIn.decodeXor("")+data);
				
				// A null or non-JSON body makes the constructor throw; the catch only logs, so a
				// possibly empty Bundle is still delivered.
				JSONObject jsonResult = new JSONObject(data);
				//결과에 대한 json을 리턴하는 부분....
				

				if (jsonResult.has(BioServerManager.KEY_RESULTCODE))
					result.putString(BioServerManager.KEY_RESULTCODE, jsonResult.getString(BioServerManager.KEY_RESULTCODE));

				// Only fields present in the reply are copied; getString returns numbers or nested
				// objects as their text, so an object in resultData arrives as a JSON string.
				if (jsonResult.has(BioServerManager.KEY_RESULTMSG))
					result.putString(BioServerManager.KEY_RESULTMSG, jsonResult.getString(BioServerManager.KEY_RESULTMSG));

				if (jsonResult.has(BioServerManager.KEY_RESULTDATA))
					result.putString(BioServerManager.KEY_RESULTDATA,jsonResult.getString(BioServerManager.KEY_RESULTDATA));
				
			} 

			catch (Exception e) {// 처리 중 오류 발생
				
				OnePassLogger.e("BioServerManager", AsmLogStrings.decode(""), DeregisterIn.decodeXor("")+e.getMessage());

			}
		}else
		{
			
			// 서버로부터 이상 데이터를 받았을 경우
			// 각 에러코드 처리
			result.putString(BioServerManager.KEY_RESULTCODE, resultCodeStr);
			// The failure branch never sets KEY_RESULTDATA, so callers must not expect it there.
			result.putString(BioServerManager.KEY_RESULTMSG, resultMsg);
			
		}

		//결과값을 전달하는 부분....
		manager.deliverResult(result);
		
		OnePassLogger.d("BioServerManager", AsmLogStrings.decode(""), DeregisterIn.decodeXor(""));
		
	}
}
