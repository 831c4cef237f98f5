/*
 * Downloads one URL on an AsyncTask background thread and hands the body, decoded as UTF-8, to a
 * listener on the UI thread.
 */
package com.av3715.player.bookplayer;

import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HTTPGet extends AsyncTask<String, Void, String>
{
	HTTPGetResultListener resultListener = null;
	
	public HTTPGet(HTTPGetResultListener listener)
	{
		resultListener = listener;
	}
	
	@Override
	protected String doInBackground(String... urls)
	{
		// Only the first URL is used.
		Logger.d("HTTPGet", "download " + urls[0]);
		String result = null;
		try
		{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(urls[0]);

			Logger.v("HTTPGet", "Connect to " + urls[0] + "...");
			HttpResponse response = httpclient.execute(httpget);

			if (response == null)
			{
				Logger.e("HTTPGet", "Response is null");
				return null;
			}

			int responseCode = response.getStatusLine().getStatusCode();  
			if (responseCode == 200)  
			{
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity, "UTF-8");
			}
			else
				Logger.d("HTTPGet", "Incorrect response code: " +  response.getStatusLine().getStatusCode());
		}
		catch (Exception ex)
		{
			Logger.e("HTTPGet", "Exception");
			ex.printStackTrace();
		}
		
		// Null when there is no response, the status is not 200, or an exception occurred.
		return result;
	}
	
	@Override
	protected void onPostExecute(String response)
	{
		// The listener is called even with a null result and must not itself be null.
		resultListener.onHTTPGetResult(response);
	}

}
