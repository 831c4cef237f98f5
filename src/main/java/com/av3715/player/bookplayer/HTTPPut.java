/*
 * Sends one map of fields as a URL-encoded form in an HTTP POST to a fixed host on a background
 * thread. Success is then reported as a boolean to an optional listener.
 */
package com.av3715.player.bookplayer;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HTTPPut extends AsyncTask<Map<String, String>, Void, Boolean>
{
	HTTPPutResultListener resultListener = null;
	String host;
	
	public HTTPPut(HTTPPutResultListener listener, String host)
	{
		resultListener = listener;
		this.host = host;
	}
	
	@Override
	protected Boolean doInBackground(Map<String, String>... data)
	{
		Logger.d("HTTPPut", "upload to " + host);
		try
		{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpput = new HttpPost(host);

	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        // Only the first map is sent; each entry becomes one form field.
	        for (Map.Entry<String, String> entry : data[0].entrySet())
	        {
	        	nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
	        }
	        httpput.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
			Logger.v("HTTPPut", "Connect to " + host + "...");
			HttpResponse response = httpclient.execute(httpput);

			if (response == null)
			{
				Logger.e("HTTPGet", "Response is null");
				return false;
			}

			int responseCode = response.getStatusLine().getStatusCode();  
			// Only status 200 counts as success. A null response, any other status or any
			// exception gives false.
			if (responseCode != 200)  
			{
				Logger.d("HTTPPut", "Incorrect response code: " +  response.getStatusLine().getStatusCode());
				return false;
			}
		}
		catch (Exception ex)
		{
			Logger.e("HTTPPut", "Exception");
			ex.printStackTrace();
			return false;
		}
	
		return true;
	}
	
	@Override
	protected void onPostExecute(final Boolean result)
	{
		Logger.d("HTTPPut", "onPostExecute(" + result + ")");
		// A null listener is allowed; the result is then only logged.
		if (resultListener != null)
			resultListener.onHTTPPutResult(result);
	}

}
