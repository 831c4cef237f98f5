/*
 * Client for a DAISY Online SOAP library service, shared as one instance. Each public request
 * takes the single permit of connectionProcess, records its listener and raises one process flag,
 * then runs a SOAPGateway task. When no session is started, that task first logs on through logOn,
 * getServiceAttributes and setReadingSystemAttributes, then posts the request with up to six
 * attempts. On completion SOAPGatewayRequestComplete releases the permit and uses the raised flag
 * to pick a handler, which parses the XML reply with regular expressions and calls the listener.
 * Book info runs as a chain of metadata, resources and an optional m3u playlist request, while
 * session cookies and the set of issued book ids persist across calls.
 */
package com.av3715.player;

import android.os.AsyncTask;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.bookInfoCompleteListener;
import com.av3715.player.interfaces.issueContentCompleteListener;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.interfaces.returnContentCompleteListener;
import com.av3715.player.interfaces.taskCompleteListener;
import com.av3715.player.storage.ExceptionInfo;
import com.av3715.player.storage.HTTPExceptionLogger;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.SOAPRequestParams;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResource;
import com.av3715.player.structures.doResponse;
import com.av3715.player.structures.m3uClass;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class libraryClass {

	static final int MAX_CONNECTIONS = 5;
	static {
		// Sets the JVM-wide HttpURLConnection keep-alive pool size once, when the class is first
		// loaded, before any connection is opened.
		System.setProperty("http.maxConnections", String.valueOf(MAX_CONNECTIONS));
	}

	private static libraryClass mInstance;
	/**
	 * Listener for content-list, question and logoff replies; every such request overwrites it, so
	 * only the latest one is told.
	 */
	private taskCompleteListener caller;
	private issueContentCompleteListener issuecaller;
	private returnContentCompleteListener returncaller;
	/**
	 * Book id of the current metadata, issue or return request; getContentMetadata reuses it for
	 * the follow-up resources request.
	 */
	String bookId;
	String email;
	String pass;
	private bookInfoCompleteListener bicaller;
	private SOAPGateway gateway=null;
	doBookInfo biResponse=null;
	/**
	 * Raw getContentMetadata reply, kept until the resources reply arrives so both can build one
	 * doBookInfo.
	 */
	String bookMetadata;
	/**
	 * These two ids are kept so the return and issue handlers report and update the same book that
	 * was requested.
	 */
	private String returnBooksId;
	private String issuedBooksId;
	/**
	 * At most one of these flags is true, since every request starter raises one and clears the
	 * rest; SOAPGatewayRequestComplete checks them in order to pick the reply handler.
	 */
	private boolean processcontentlist;
	private boolean processm3u;
	private boolean processmetadata;
	private boolean processresources;
	private boolean processusersresponses;
	private boolean processlogoff;
	private boolean processreturn;
	private boolean processissue;
	/**
	 * True once the logOn sequence has succeeded; a failed request, logOff or changed credentials
	 * clear it, which makes the next request log on again.
	 */
	private boolean started = false;
	/**
	 * Ids of books issued to the user: replaced from an "issued" content list, added to by
	 * issueContent and addToIssued, removed from by returnContent.
	 */
	private Set<String> issuedBooks = new HashSet<String>();
	private boolean issuedBooksRequested=false;
	/**
	 * Set from the background task: true when the email or password is empty or the server answers
	 * logOn with false.
	 */
	public boolean incorrectCredentials;
	public int someValueIWantToKeep;
	public CookieManager cookieManager = null; 
	/**
	 * Single permit: taken by each request starter and released only in
	 * SOAPGatewayRequestComplete, so one request chain runs at a time and a second caller gets
	 * only platform.connectionProcessNotify.
	 */
	public Semaphore connectionProcess = new Semaphore(1);
	private platformInterface platform = null;
	boolean noConnection=true;
	
	/**
	 * Installs its CookieManager as the process-wide default CookieHandler, so HttpURLConnection
	 * stores the service session cookie and sends it back on every later request.
	 */
	protected libraryClass(platformInterface platform) {
		cookieManager=new CookieManager();
		CookieHandler.setDefault(cookieManager); 
		this.platform=platform;
		email="";
		pass="";
	}
	
	/**
	 * Lazily creates the singleton under the class lock; the platform argument of later calls is
	 * ignored.
	 */
	public static synchronized libraryClass getInstance(platformInterface platform){
	    if(mInstance==null){
	        mInstance = new libraryClass(platform);
	    }
	    return mInstance;
	  }
	
	/**
	 * Returns true only when the username or password differs from the stored one. Changing them
	 * during a started session drops all cookies and clears started, so the next request logs on
	 * with the new pair; before any session nothing else needs resetting.
	 */
	public boolean updateCredentials(String inputUsername, String inputPassword){
		if(!(email.equals(inputUsername)) || !(pass.equals(inputPassword))){
			email = inputUsername;
			pass = inputPassword;
			if(started){
				if(cookieManager.getCookieStore().getCookies().size()>0){
					cookieManager.getCookieStore().removeAll();
				}
				started=false;
			}
			return true;
		}
		return false;
	}
	
	public String libraryUrl(){
		// One fixed account name selects the test server; every other name uses the production
		// server.
		return email.equals("tester@library.example") ? "https://test.library.example/" : "https://library.example/";
	}

	// Escapes a value for insertion into XML text or attribute content
	private static String xmlEscape(String s){
		if(s==null) return null;
		// "&" must be replaced first. Otherwise the ampersands of the entities added later would
		// be escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Requests the content list named by listId, all items from 0 to -1; the reply goes through
	 * getContentList(String) to the listener, which may be null, as in the background "issued"
	 * fetch.
	 */
	public void getContentList(taskCompleteListener listener, String listId){
		// Same guard as every starter: if another request holds the permit, the platform is told
		// and nothing is sent or changed.
		if (!connectionProcess.tryAcquire()) {
			platform.connectionProcessNotify();
			return;
		}
		caller=listener;
		processcontentlist=true;
		processm3u=false;
		processlogoff=false;
		processreturn=false;
		processissue=false;
		processresources=false;
		processmetadata=false;
		processusersresponses=false;

		// A new task each time, since an AsyncTask instance can be executed only once.
		gateway=new SOAPGateway(this);
		gateway.execute(new SOAPRequestParams("getContentList", String.format(
				"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n  <SOAP-ENV:Header />\n  <SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">\n    <do:getContentList>\n      <do:id>%1$s</do:id>\n      <do:firstItem>0</do:firstItem>\n      <do:lastItem>-1</do:lastItem>\n    </do:getContentList>\n  </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>",
				xmlEscape(listId))));
	}
	
	/**
	 * Ends the session; whatever the reply, the completion clears cookies and started and calls
	 * onLogOff.
	 */
	public void logOff(taskCompleteListener listener){
		if (!connectionProcess.tryAcquire()) {
			platform.connectionProcessNotify();
			return;
		}
		caller=listener;
		processlogoff=true;
		processm3u=false;
		processreturn=false;
		processissue=false;
		processresources=false;
		processmetadata=false;
		processusersresponses=false;
		processcontentlist=false;

		gateway=new SOAPGateway(this);
		gateway.execute(new SOAPRequestParams("logOff", "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header /><SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\"><do:logOff></do:logOff></SOAP-ENV:Body></SOAP-ENV:Envelope>"));
	}
	/**
	 * Shared starter for question replies: soap_envelope is a format string whose %1$s receives
	 * the escaped question id and %2$s the escaped response, and getUserResponses parses the
	 * reply.
	 */
	private void getUsersResponsesWrapper(taskCompleteListener listener, String questionId, String response, String soap_envelope){
		if (!connectionProcess.tryAcquire()) {
			platform.connectionProcessNotify();
			return;
		}
		caller=listener;
		processusersresponses=true;
		processm3u=false;
		processlogoff=false;
		processreturn=false;
		processissue=false;
		processresources=false;
		processmetadata=false;
		processcontentlist=false;

		gateway=new SOAPGateway(this);
		// Both values are escaped so quotes and angle brackets cannot break the attribute or
		// element they fill.
		String envelope=String.format(soap_envelope, xmlEscape(questionId),xmlEscape(response));
		Logger.d("libraryClass", "Request: "+envelope);
		gateway.execute(new SOAPRequestParams("getContentList", envelope));
	}
	/**
	 * Sends a text or choice answer as the value attribute of userResponse.
	 */
	public void getUsersResponses(taskCompleteListener listener, String questionId, String response) {
		getUsersResponsesWrapper(listener,questionId,response,"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
				  "\t  <SOAP-ENV:Header />\n" +
				  "\t  <SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">\n" +
				  "\t    <do:getQuestions xmlns=\"http://www.daisy.org/ns/daisy-online/\">\n" +
				  "\t        <do:userResponses>\n" +
				  "\t            <do:userResponse questionID=\"%1$s\" value=\"%2$s\" />\n" +
				  "\t        </do:userResponses>\n" +
				  "\t    </do:getQuestions>\n" +
				  "\t  </SOAP-ENV:Body>\n" +
				  "\t</SOAP-ENV:Envelope>");
	}
	/**
	 * Sends recorded audio, already Base64 text, as the data element of userResponse.
	 */
	public void getUsersResponsesAudio(taskCompleteListener listener, String questionId, String audioBase64) {
		getUsersResponsesWrapper(listener,questionId,audioBase64,"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
				  "\t\t\t  <SOAP-ENV:Header />"+
				  "\t\t\t  <SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">"+
				  "\t\t\t\t<do:getQuestions xmlns=\"http://www.daisy.org/ns/daisy-online/\">"+
				  "\t\t\t\t\t<do:userResponses>"+
				  "\t\t\t\t\t\t<do:userResponse questionID=\"%1$s\">"+
				  "\t\t\t\t\t\t\t<do:data>%2$s</do:data>"+
				  "\t\t\t\t\t\t</do:userResponse>"+
				  "\t\t\t\t\t</do:userResponses>"+
				  "\t\t\t\t</do:getQuestions>"+
				  "\t\t\t  </SOAP-ENV:Body>"+
				  "\t\t\t</SOAP-ENV:Envelope>");
	}
	/**
	 * Asks for questions with the question id default and handles the reply like any question
	 * reply, through getUserResponses.
	 */
	public void getDefault(taskCompleteListener listener) {
		if (!connectionProcess.tryAcquire()) {
			platform.connectionProcessNotify();
			return;
		}
		caller=listener;
		processusersresponses=true;
		processm3u=false;
		processlogoff=false;
		processreturn=false;
		processissue=false;
		processresources=false;
		processmetadata=false;
		processcontentlist=false;

		gateway=new SOAPGateway(this);
		gateway.execute(new SOAPRequestParams("getContentList", "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n  <SOAP-ENV:Header />\n  <SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">\n    <do:getQuestions xmlns=\"http://www.daisy.org/ns/daisy-online/\">\n        <do:userResponses>\n            <do:userResponse questionID=\"default\" />\n        </do:userResponses>\n    </do:getQuestions>\n  </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>"));
	}
	
	/**
	 * First step of the book info chain: metadata, then resources in getContentMetadata(String),
	 * then an optional m3u playlist; bicaller hears the result at the end of the chain, or null
	 * when the metadata or resources step fails.
	 */
	public void getBookInfo(bookInfoCompleteListener listener, String bookId) {
		if (!connectionProcess.tryAcquire()) {
			platform.connectionProcessNotify();
			return;
		}
		this.bookId=bookId;
		bicaller=listener;
		processmetadata=true;
		processm3u=false;
		processlogoff=false;
		processreturn=false;
		processissue=false;
		processresources=false;
		processusersresponses=false;
		processcontentlist=false;

		gateway = new SOAPGateway(this);
		gateway.execute(new SOAPRequestParams("getContentMetadata", String.format("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
				  "\t  <SOAP-ENV:Header />\n" +
				  "\t  <SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">\n" +
				  "\t    <do:getContentMetadata>\n" +
				  "\t      <do:contentID>%1$s</do:contentID>\n" +
				  "\t    </do:getContentMetadata>\n" +
				  "\t  </SOAP-ENV:Body>\n" +
				  "\t</SOAP-ENV:Envelope>", xmlEscape(bookId))));
	}
	/**
	 * Requests that the book be issued to the user; issuedBooksId keeps the id for the completion
	 * handler.
	 */
	public void issueContent(issueContentCompleteListener listener, String bookId){
		if (!connectionProcess.tryAcquire()) {
			platform.connectionProcessNotify();
			return;
		}
		Logger.d("libraryClass", "issueContent");
		this.bookId=bookId;
		this.issuedBooksId=bookId;
		issuecaller=listener;
		processissue=true;
		processm3u=false;
		processlogoff=false;
		processreturn=false;
		processmetadata=false;
		processresources=false;
		processusersresponses=false;
		processcontentlist=false;

		gateway = new SOAPGateway(this);
		gateway.execute(new SOAPRequestParams("issueContent", String.format(
				"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
				  "\t\t\t  <SOAP-ENV:Header />\n" +
				  "\t\t\t  <SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">\n" +
				  "\t\t\t    <do:issueContent>\n" +
				  "\t\t\t      <do:contentID>%1$s</do:contentID>\n" +
				  "\t\t\t    </do:issueContent>\n" +
				  "\t\t\t  </SOAP-ENV:Body>\n" +
				  "\t\t\t</SOAP-ENV:Envelope>"
				  , xmlEscape(bookId))));
	}
	/**
	 * Requests that the book be returned; returnBooksId keeps the id for the completion handler.
	 */
	public void returnContent(returnContentCompleteListener listener, String bookId){
		if (!connectionProcess.tryAcquire()) {
			platform.connectionProcessNotify();
			return;
		}
		Logger.d("libraryClass", "returnContent");
		this.bookId=bookId;
		this.returnBooksId=bookId;
		returncaller=listener;
		processreturn=true;
		processm3u=false;
		processlogoff=false;
		processissue=false;
		processmetadata=false;
		processresources=false;
		processusersresponses=false;
		processcontentlist=false;

		gateway = new SOAPGateway(this);
		gateway.execute(new SOAPRequestParams("returnContent", String.format(
				"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
				  "\t\t\t  <SOAP-ENV:Header />"+
				  "\t\t\t  <SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">"+
				  "\t\t\t    <do:returnContent>"+
				  "\t\t\t      <do:contentID>%1$s</do:contentID>"+
				  "\t\t\t    </do:returnContent>"+
				  "\t\t\t  </SOAP-ENV:Body>"+
				  "\t\t\t</SOAP-ENV:Envelope>"
				  , xmlEscape(bookId))));
	}
	/**
	 * Last step of the book info chain: the playlist URI itself is posted as the request body,
	 * under the getm3u action, to the service address.
	 */
	private void getM3U(String m3uUri){
		if (!connectionProcess.tryAcquire()) {
			platform.connectionProcessNotify();
		}
		processm3u=true;
		processlogoff=false;
		processreturn=false;
		processissue=false;
		processresources=false;
		processmetadata=false;
		processusersresponses=false;
		processcontentlist=false;

		gateway = new SOAPGateway(this);
		gateway.execute(new SOAPRequestParams("getm3u", m3uUri));
	}
	/**
	 * Background task that runs one request, preceded by the logOn sequence when needed. Inside
	 * it, caller is the owning libraryClass, not the outer listener field of the same name.
	 */
	private class SOAPGateway extends AsyncTask<SOAPRequestParams, Void, String>{
		private libraryClass caller;
		final int MAX_ATTEMPT_COUNT=6;
		
		SOAPGateway(libraryClass caller) {
			this.caller=caller;
		}
		
		private String SoapRequest(String action,String envelope){
			return requestWithRetries(action, envelope, 0);
		}
			

		/**
		 * Posts one SOAP envelope and returns the whole reply body, or null when every attempt
		 * failed with an exception or a non-200 status.
		 */
		private String requestWithRetries(String action, String envelope, int attempt){
			// the logOn envelope carries the credentials
			Logger.d("libraryClass", action.equals("logOn") ? action : String.format("%1$s", envelope));
		    // Making HTTP request
		    HttpURLConnection connection = null;
		    OutputStreamWriter writer = null;
		    BufferedReader reader = null;
		    String result = null;	
		    try
		    {
		      // The address is read on every attempt, so it follows the current email.
		      URL url = new URL(libraryUrl());

		      connection = (HttpURLConnection)url.openConnection();
		      connection.setConnectTimeout(30000);
		      connection.setReadTimeout(30000);
		      // Asks for an uncompressed reply.
		      connection.setRequestProperty("Accept-Encoding", "identity");
		      // The action name goes in the SOAPAction header with a leading slash, e.g.
		      // /getContentList.
		      connection.setRequestProperty("SOAPAction", "/"+action);
		      connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		      connection.setRequestMethod("POST");
		      connection.setDoOutput(true);
		      // Chunk length 0 selects the default chunk size, so the body streams without its
		      // length being known first.
		      connection.setChunkedStreamingMode( 0 );
		      
		      // Send POST output.  
		      writer = new OutputStreamWriter(connection.getOutputStream());
		      writer.write(envelope);
		      // Closing the writer completes the request body before the response code is read.
		      writer.close();
		      
		      // Determine the response code.
		      if( connection.getResponseCode() == HttpURLConnection.HTTP_OK )
		      {
		    	  reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		        StringBuilder sb = new StringBuilder();
		        String line = null;

		        // readLine drops line breaks, so the reply is joined into one line; the handlers'
		        // .* patterns rely on this, since . does not match a line break by default.
		        while ((line = reader.readLine()) != null) 
		        {
		            sb.append(line);
		        }

		        result = sb.toString();
		        Logger.v("SoapRequest", "Your data: " + result);

		      }
		      else
		      {
		        // A non-200 status leaves result null, which leads to a retry below.
		        Logger.e("SoapRequest", "Failed to download file (response code: " + connection.getResponseCode()+")");
		      }
		    }
		    catch( Exception e )
		    {
		      // Any exception, timeouts included, also leaves result null and leads to a retry.
		      e.printStackTrace();
		    }
		    finally
		    {
		      // Close the reader if necessary.
		      if( reader != null )
		      {
		    	  // Errors while closing are ignored; result is already set.
		    	  try
		    	  {
		    		  reader.close();
		    	  }
		    	  catch( Exception e )
		    	  {
		    	  }
		      }
		    }
		    // Retries by recursion with no delay. attempt runs from 0 to 5, so there are at
		    // most 6 attempts in all. Each attempt may wait 30 s to connect and 30 s per read.
		    if(result==null){
		    	attempt++;
		    	// Only after the last attempt fails is the last error set and noConnection raised
		    	// for the next completion.
		    	if(attempt<MAX_ATTEMPT_COUNT) return requestWithRetries(action, envelope, attempt);
		    	else{
					platform.setLastError("Ошибка подключения");
			    	noConnection = true;
		    	}
		    }
			return result;
		}
		
		@Override
		protected String doInBackground(SOAPRequestParams... params) {
			// Runs on a background thread. A refused download permission returns null with no
			// request and no retry.
			if(platform.downloadAllowed(libraryUrl(), false)==false) return null;
			// Logs on only when no session is started; the three setup requests must each return a
			// reply, in this order, before the actual request is sent.
			if(!caller.started){
				incorrectCredentials=false;
				// Empty credentials fail at once without contacting the server.
				if(email.length()==0 || pass.length()==0){
					incorrectCredentials=true;
					return null;
				}
				String result = SoapRequest("logOn", String.format(
						"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
						  "<SOAP-ENV:Header />"+
						  "<SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">"+
						    "<do:logOn>"+
						      "<do:username>%1$s</do:username>"+
						      "<do:password>%2$s</do:password>"+
						    "</do:logOn>"+
						  "</SOAP-ENV:Body>"+
						"</SOAP-ENV:Envelope>"
						, xmlEscape(email), xmlEscape(pass)));
				if(result==null){
					Logger.d("libraryClass", "logOn error: return null from doInBackground");
					return null;
				}
				// A logOn reply containing the ns1-prefixed false result marks the credentials as
				// wrong; any other non-null reply counts as success.
				if(result.indexOf("<ns1:logOnResult>false</ns1:logOnResult>")>0){
					incorrectCredentials=true;
					return null;
				}

				// This reply is checked only for null; its content is not used.
				String attributesResult = SoapRequest("getServiceAttributes", "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
				  "<SOAP-ENV:Header />"+
				  "<SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">"+
				    "<do:getServiceAttributes />"+
				  "</SOAP-ENV:Body>"+
				"</SOAP-ENV:Envelope>");
				if(attributesResult==null){
					Logger.d("libraryClass", "start connection error: return null from doInBackground");
					return null;
				}
				// Reports the device and its supported formats; %1$s to %4$s are filled from the
				// platform's manufacturer, model, IMEI and version.
				attributesResult = SoapRequest(
						"setReadingSystemAttributes",
						String.format(
"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:kxo=\"http://www.daisy.org/DRM/2005/KeyExchange\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:bm=\"http://www.daisy.org/z3986/2005/bookmark/\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">\n"+
    "    <SOAP-ENV:Body>\n"+
        "        <do:setReadingSystemAttributes>\n"+
            "            <do:readingSystemAttributes>\n"+
                "                <do:manufacturer>%1$s</do:manufacturer>\n"+
                "                <do:model>%2$s</do:model>\n"+
                "                <do:serialNumber>%3$s</do:serialNumber>\n"+
                "                <do:version>%4$s</do:version>\n"+
                "                <do:config>\n"+
                    "                    <do:supportsMultipleSelections>false</do:supportsMultipleSelections>\n"+
                    "                    <do:preferredUILanguage>ru-RU</do:preferredUILanguage>\n"+
                    "                    <do:supportedContentFormats>\n"+
                        "                        <do:contentFormat>ANSI/NISO Z39.86-2002</do:contentFormat>\n"+
                        "                        <do:contentFormat>ANSI/NISO Z39.86-2005</do:contentFormat>\n"+
                        "                        <do:contentFormat>DAISY 2.0</do:contentFormat>\n"+
                        "                        <do:contentFormat>Daisy 2.02</do:contentFormat>\n"+
                    "                    </do:supportedContentFormats>\n"+
                    "                    <do:supportedContentProtectionFormats>\n"+
                        "                        <do:protectionFormat>PDTB2</do:protectionFormat>\n"+
                    "                    </do:supportedContentProtectionFormats>\n"+
                    "                    <do:supportedMimeTypes>\n"+
                        "                        <do:mimeType type=\"audio/mpeg\"></do:mimeType>\n"+
                        "                        <do:mimeType type=\"audio/x-lkf\"></do:mimeType>\n"+
                        "                        <do:mimeType type=\"application/smil\"></do:mimeType>\n"+
                        "                        <do:mimeType type=\"application/lgk\"></do:mimeType>\n"+
                        "                        <do:mimeType type=\"text/plain\"></do:mimeType>\n"+
                        "                        <do:mimeType type=\"text/xml\"></do:mimeType>\n"+
                        "                        <do:mimeType type=\"text/html\"></do:mimeType>\n"+
                    "                    </do:supportedMimeTypes>\n"+
                    "                    <do:supportedInputTypes>\n"+
                        "                        <do:input type=\"TEXT_ALPHANUMERIC\"></do:input>\n"+
                        "                        <do:input type=\"TEXT_NUMERIC\"></do:input>\n"+
                        "                        <do:input type=\"TEXT_AUDIO\"></do:input>\n"+
                    "                    </do:supportedInputTypes>\n"+
                    "                    <do:requiresAudioLabels>false</do:requiresAudioLabels>\n"+
                "                </do:config>\n"+
            "            </do:readingSystemAttributes>\n"+
        "        </do:setReadingSystemAttributes>\n"+
    "    </SOAP-ENV:Body>\n"+
"</SOAP-ENV:Envelope>"
								,
								platform.getManufacturer(),
								platform.getModel(),
								platform.getIMEI(),
								platform.getVersionEx()
						));
				if(attributesResult==null){
					Logger.d("libraryClass", "start connection error: return null from doInBackground");
					return null;
				}
				// Set only after all three setup requests returned a reply, so a failure part way
				// leaves the next request to log on again from the start.
				caller.started=true;
			}
			// The actual request, with its own retries.
			return SoapRequest(params[0].action, params[0].body);
		}
		
	    @Override
	    protected void onPostExecute(String result){
	    	// Runs on the main thread. Any null result clears started, so even a failed content
	    	// request forces a fresh logOn next time.
	    	if (result==null) caller.started=false;
	        caller.SOAPGatewayRequestComplete(result);
	    }	
	}
	/**
	 * Completion of every request: the permit is released before dispatch, so the handlers below
	 * can start follow-up requests such as the resources and m3u steps or the "issued" fetch.
	 */
	public void SOAPGatewayRequestComplete(String result){
		// the online operation completed
		connectionProcess.release();
		// noConnection starts true, so this runs after the first completed request. It runs again
		// after any request that used up all its attempts.
		if(noConnection){
			noConnection = false;
			try {
				// Starts an HTTPExceptionLogger task with a single null entry; any failure to
				// start it is ignored.
				new HTTPExceptionLogger().execute(new ExceptionInfo[]{null});
			}
			catch(Exception e){
			}

		}
		// The first raised flag picks the handler; a handler receives null when the request
		// failed.
		if (processcontentlist){
			getContentList(result);
		}
		else if (processusersresponses){
			getUserResponses(result);
		}
		else if (processmetadata){
			getContentMetadata(result);
		}
		else if (processresources){
			getContentResources(result);
		}
		else if (processissue){
			issueContent(result);
		}
		else if (processreturn){
			returnContent(result);
		}
		else if (processlogoff){
			// the session is closed: the next request logs on again
			started=false;
			cookieManager.getCookieStore().removeAll();
			caller.onLogOff();
		}
		else if (processm3u){
			getM3Uresult(result);
		}
	}
	/**
	 * Returns the value of the last cookie named dosessionid in the store, or "-" when there is
	 * none; the value itself is never logged.
	 */
	public String getSessionId(){
		Logger.d("libraryClass", "getSessionId");
		String result="-";
		if(cookieManager.getCookieStore().getCookies().size()>0){
			List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
			if(cookies!=null)
				for(HttpCookie c : cookies)
					if(c.getName().equals("dosessionid"))
						result=c.getValue();
		}
		Logger.d("libraryClass", "sessionId: "+(result.equals("-") ? result : "<hidden>"));
		return result;
	}
	/**
	 * Adds a version 0 cookie for baseUrl to the shared store; an invalid URI is logged and the
	 * cookie is not added.
	 */
	public void setCookie(String baseUrl, String name, String value) {
		HttpCookie cookie=new HttpCookie(name, value);
		cookie.setVersion(0);
		try {
			cookieManager.getCookieStore().add(new URI(baseUrl), cookie);
		} catch (Exception e) {
			Logger.e("libraryClass", e.toString());
		}
	}
	/**
	 * Parses a content list reply into a doResponse whose items are the list entries and tells
	 * caller when there is one. If the outer pattern does not match, the response still goes out
	 * with id and label "?" and no items.
	 */
	private void getContentList(String result) {
		if (result==null){
			if(caller!=null) caller.onTaskComplete(null);
			return;
		}
		String ID="?";
		String Label="?";
        Vector<QUESTION> items = new Vector<QUESTION>();
		try {
			// Group 1 is the list id, 2 its label text, and 3 everything up to the last closing
			// contentList tag, since .* is greedy; the ns1: prefix is optional on most tags.
			Matcher matcher = Pattern.compile("<(?:ns1:)?contentList [^<>]*id=\"([^\"]+)\"[^<>]*>\\s*<(?:ns1:)?label>\\s*<(?:ns1:)?text>([^<>]+)</(?:ns1:)?text>\\s*</(?:ns1:)?label>(.*)</(?:ns1:)?contentList>").matcher(result);
			if(matcher.find()){
				ID=matcher.group(1);
				Label=matcher.group(2);
				String itemsXml=matcher.group(3);
				
				// Each item needs an id and a label whose opening text tag has the ns1: prefix.
				// For example <ns1:contentItem
				// id="b7"><ns1:label><ns1:text>Title</ns1:text></ns1:label></ns1:contentItem>
				// gives QUESTION("b7", "Title").
				Matcher itemMatcher = Pattern.compile("<(?:ns1:)?contentItem id=\"([^\"]+)\">\\s*<(?:ns1:)?label>\\s*<ns1:text>([^<>]+)</(?:ns1:)?text>\\s*</(?:ns1:)?label>\\s*</(?:ns1:)?contentItem>").matcher(itemsXml);
				Logger.v("getContentList", "contentList ID="+matcher.group(1)+"\nLabel: "+matcher.group(2));
				while(itemMatcher.find()){
					items.add(new QUESTION(itemMatcher.group(1), itemMatcher.group(2)));
				}
			}
		}
		catch (Exception e){
			// A regex failure is reported as null, like a failed request.
			if(caller!=null) caller.onTaskComplete(null);
			return;
		}
		doResponse o=new doResponse(ID,Label,items,true,false);
		// An "issued" list replaces issuedBooks entirely, e.g. items b1 and b2 leave exactly {b1,
		// b2}.
		if(o.id.equals("issued")){
			issuedBooks.clear();
			for(QUESTION q : o.items){
				issuedBooks.add(q.id);
			}
		}
		if(caller!=null) caller.onTaskComplete(o);
	}
	/**
	 * Parses a question reply. A reply that refers to a content list starts that list request
	 * instead, with the same listener, which then receives the list.
	 */
	private void getUserResponses(String result) {
		Logger.d("libraryClass", "getUserResponses ("+(result!=null ? result : "null")+")");
		if (result==null){
			caller.onTaskComplete(null);
			return;
		}
		if(result.indexOf("contentListRef")>0){
			// The referenced text is the content list id passed to getContentList.
			Matcher matcher = Pattern.compile("<[^<>]*contentListRef>([^<>]+)</[^<>]*contentListRef>").matcher(result);
			if(matcher.find()){
				// The permit was already released in SOAPGatewayRequestComplete, so this chained
				// request can take it.
				getContentList(caller, matcher.group(1));
			}
			return;
		}
		String ID="?";
		String Label="?";
		boolean textRes=false;
        Vector<QUESTION> choices = new Vector<QUESTION>();
		try {
			// Multiple choice: group 1 is the question id, 2 its label text, with an audio element
			// after it allowed, and 3 everything inside choices.
			Matcher matcher = Pattern.compile("<(?:ns1:)?questions>\\s*<(?:ns1:)?multipleChoiceQuestion id=\"([^\"]+)\">\\s*<(?:ns1:)?label>\\s*<(?:ns1:)?text>([^<>]+)</(?:ns1:)?text>\\s*(?:<(?:ns1:)?audio[^<>]*/>)?\\s*</(?:ns1:)?label>\\s*<(?:ns1:)?choices>(.*)</(?:ns1:)choices>").matcher(result);
			if(matcher.find()){
				ID=matcher.group(1);
				Label=matcher.group(2);
				String choicesXml=matcher.group(3);
				
				// Each choice becomes a QUESTION of its id and label text; its closing label tag
				// must carry the ns1: prefix.
				Matcher choiceMatcher = Pattern.compile("<(?:ns1:)?choice id=\"([^\"]+)\">\\s*<(?:ns1:)?label>\\s*<(?:ns1:)?text>([^<>]+)</(?:ns1:)?text>\\s*(?:<(?:ns1:)?audio[^<>]*/>)?\\s*</ns1:label>\\s*</(?:ns1:)?choice>").matcher(choicesXml);
				while(choiceMatcher.find()){
					choices.add(new QUESTION(choiceMatcher.group(1), choiceMatcher.group(2)));
				}
			}
		}
		catch (Exception e){
			caller.onTaskComplete(null);
			return;
		}
		try {
			// An input question that accepts only TEXT_ALPHANUMERIC overrides the id and label
			// from any choice match and sets textRes.
			Matcher inputMatcher = Pattern.compile("<(?:ns1:)?questions>\\s*<(?:ns1:)?inputQuestion id=\"([^\"]+)\">\\s*<(?:ns1:)?inputTypes>\\s*<(?:ns1:)?input type=\"TEXT_ALPHANUMERIC\"/>\\s*</(?:ns1:)?inputTypes>\\s*<(?:ns1:)?label>\\s*<(?:ns1:)?text>([^<>]+)</(?:ns1:)?text>\\s*(?:<(?:ns1:)?audio[^<>]*/>)?\\s*</(?:ns1:)?label>\\s*</(?:ns1:)?inputQuestion>\\s*</(?:ns1:)?questions>").matcher(result);
			if(inputMatcher.find()){
				ID=inputMatcher.group(1);
				Label=inputMatcher.group(2);
				textRes=true;
				Logger.d("libraryClass", "textrequest detected!");
			}
		}
		catch (Exception e){
			caller.onTaskComplete(null);
			return;
		}
		// With neither pattern matched, the listener gets id and label "?" and no choices.
		doResponse o = new doResponse(ID,Label,choices,false,textRes);

		// The listener is told first; if it starts another request from here, the permit is taken
		// and the "issued" fetch waits for a later reply.
		caller.onTaskComplete(o);
		// Once per instance, after the first question reply that leaves the permit free, the
		// "issued" list is fetched with no caller, only to fill issuedBooks.
		if (!issuedBooksRequested && connectionProcess.availablePermits()>0){
			issuedBooksRequested=true;
			getContentList(null, "issued");
		}
		return;
	}
	/**
	 * Second step of the book info chain: keeps the metadata reply and requests the resources of
	 * the same bookId.
	 */
	private void getContentMetadata(String result) {
		if (result==null){
			bicaller.onBookInfoComplete(null);
			return;
		}
		if (!connectionProcess.tryAcquire()) {
			platform.connectionProcessNotify();
			return;
		}
		bookMetadata=result;
		processresources=true;
		processreturn=false;
		processissue=false;
		processmetadata=false;
		processusersresponses=false;
		processcontentlist=false;

		gateway = new SOAPGateway(this);
		gateway.execute(new SOAPRequestParams("getContentResources", String.format("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
				  "\t  <SOAP-ENV:Header />\n" +
				  "\t  <SOAP-ENV:Body xmlns:do=\"http://www.daisy.org/ns/daisy-online/\">\n" +
				  "\t    <do:getContentResources>\n" +
				  "\t      <do:contentID>%1$s</do:contentID>\n" +
				  "\t    </do:getContentResources>\n" +
				  "\t  </SOAP-ENV:Body>\n" +
				  "\t</SOAP-ENV:Envelope>", xmlEscape(bookId))));
	}
	/**
	 * Any non-null reply counts as success and its content is not examined; the listener gets
	 * true, or null on failure, with the requested id.
	 */
	private void issueContent(String result){
		if(result!=null){
			issuedBooks.add(issuedBooksId);
		}
		issuecaller.onIssueContentComplete(result==null ? null : true,issuedBooksId);
	}
	/**
	 * Any non-null reply removes the id from issuedBooks; the listener gets true, or null on
	 * failure, with the requested id.
	 */
	private void returnContent(String result){
		if(result!=null){
			issuedBooks.remove(returnBooksId);
		}
		returncaller.onReturnContentComplete(result==null ? null : true,returnBooksId);
	}
	/**
	 * Third step: builds doBookInfo from the stored metadata and this resources reply, then looks
	 * for a playlist resource.
	 */
	private void getContentResources(String result) {
		if (result==null){
			bicaller.onBookInfoComplete(null);
			return;
		}
		biResponse=new doBookInfo(bookMetadata,result);
		String m3uURI = null;
		for(doResource r : biResponse.resources){
			String file_ext="";
			// The extension is the lower-cased text after the last dot, and only when that dot is
			// past index 0: "audio/Book.M3U" gives m3u, ".m3u" gives nothing; the last matching
			// resource wins.
			if(r.uri.lastIndexOf(".")>0) file_ext=r.uri.substring(r.uri.lastIndexOf(".")+1).toLowerCase();
			if (file_ext.equals("m3u")) m3uURI=r.uri;
		}
		if(m3uURI==null){
			bicaller.onBookInfoComplete(biResponse);
		}
		else
			getM3U(m3uURI);
	}
	/**
	 * A failed playlist request still reports the book info, without m3u; a reply is parsed into
	 * m3uClass and attached.
	 */
	private void getM3Uresult(String result) {
		if (result==null){
			bicaller.onBookInfoComplete(biResponse);
			return;
		}
		biResponse.m3u=new m3uClass(result);
		bicaller.onBookInfoComplete(biResponse);
	}

	/**
	 * Adds ids without clearing; the set absorbs duplicates.
	 */
	public void addToIssued(Vector<String> books) {
		issuedBooks.addAll(books);
	}
	/**
	 * Answers from the local set only; no request is made.
	 */
	public boolean isIssued(String bookId){
		return issuedBooks.contains(bookId);
	}
}
