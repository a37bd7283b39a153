/*
 * Posts two kinds of form to a fixed server with Apache HttpClient. One is a usage ping carrying
 * the device's Android ID; the other is a crash report with device details, stack trace, user text
 * and the app name and version from resources. Each call makes its own client, sends one blocking
 * POST, ignores the response and swallows protocol and I/O failures, then shuts the client's
 * connection manager down.
 */
package net.mitatia.andcad_lite;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataProvider 
{
	/**
	 * Base URL; each method appends its own script name.
	 */
	private static final String SERVER = "http://www.cad-server.example/android/";
	
	/**
	 * Reports basic usage stats back to server
	 * @param context	Calling application's context
	 */
	public static void andcad_stats(Context context)
	{
		
		HttpClient httpClient = new DefaultHttpClient();
	    try 
	    {
	    	HttpPost post = new HttpPost(SERVER + "andcad_stats.php");
	    	
			List<NameValuePair> formFields = new ArrayList<NameValuePair>();
			// The Settings.Secure.ANDROID_ID value identifies the device to the server.
			String phoneID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			formFields.add(new BasicNameValuePair("phone_id", phoneID));
			formFields.add(new BasicNameValuePair("s3CR3t", "SERVER_SECRET_PLACEHOLDER"));

			post.setEntity(new UrlEncodedFormEntity(formFields, "UTF-8"));
			// Blocks until the server answers; the response is discarded, so a rejection by the
			// server goes unnoticed.
			httpClient.execute(post);
	        
	    } catch (ClientProtocolException e) {
	        // do nothing
	    } catch (IOException e) {
	        // do nothing
	    } finally {
	        // Runs on success and failure alike, so connections are released after every call.
	        httpClient.getConnectionManager().shutdown();
	    }
	}
	/**
	 * Sends a crash report built from the caller's strings; only exceptions that are neither
	 * protocol nor I/O errors reach the caller.
	 */
	public static void andcad_error(Context context, String manufacturer, String model, String version, String stackTrace, String userInfo, String email )
	{
		
		HttpClient httpClient = new DefaultHttpClient();
	    try 
	    {
	    	HttpPost post = new HttpPost(SERVER + "crash_report.php");
	    	
			List<NameValuePair> formFields = new ArrayList<NameValuePair>();
			formFields.add(new BasicNameValuePair("mfg", manufacturer));
			formFields.add(new BasicNameValuePair("model", model));
			formFields.add(new BasicNameValuePair("version", version));
			formFields.add(new BasicNameValuePair("stack", stackTrace));
			formFields.add(new BasicNameValuePair("userinfo", userInfo));
			formFields.add(new BasicNameValuePair("email", email));
			// The application field joins the appName and version string resources with a space.
			formFields.add(new BasicNameValuePair("application", context.getResources().getString(R.string.appName) + " " + context.getResources().getString(R.string.version)));
			formFields.add(new BasicNameValuePair("s3CR3t", "SERVER_SECRET_PLACEHOLDER"));

			post.setEntity(new UrlEncodedFormEntity(formFields, "UTF-8"));
			httpClient.execute(post);
	        
	    } catch (ClientProtocolException e) {
	        // do nothing
	    } catch (IOException e) {
	        // do nothing
	    } finally {
	        httpClient.getConnectionManager().shutdown();
	    }
	}

}
