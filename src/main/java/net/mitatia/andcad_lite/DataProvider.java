package net.mitatia.andcad_lite;

import android.content.ContentResolver;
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
	private static final String SERVER = "http://www.cad-server.example/android/";
	
	/**
	 * Reports basic usage stats back to server
	 * @param context	Calling application's context
	 */
	public static void andcad_stats(Context context)
	{
		
		HttpClient hc = new DefaultHttpClient();
	    try 
	    {
	    	HttpPost post = new HttpPost(SERVER + "andcad_stats.php");
	    	
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			ContentResolver cr = context.getContentResolver();
			String phoneID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
			nvp.add(new BasicNameValuePair("phone_id", phoneID));
			nvp.add(new BasicNameValuePair("s3CR3t", "SERVER_SECRET_PLACEHOLDER"));

			post.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
			hc.execute(post);
	        
	    } catch (ClientProtocolException e) {
	        // do nothing
	    } catch (IOException e) {
	        // do nothing
	    } finally {
	        hc.getConnectionManager().shutdown();
	    }
	}
	public static void andcad_error(Context context, String mfg, String model, String version, String error, String crashData, String email )
	{
		
		HttpClient hc = new DefaultHttpClient();
	    try 
	    {
	    	HttpPost post = new HttpPost(SERVER + "crash_report.php");
	    	
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("mfg", mfg));
			nvp.add(new BasicNameValuePair("model", model));
			nvp.add(new BasicNameValuePair("version", version));
			nvp.add(new BasicNameValuePair("stack", error));
			nvp.add(new BasicNameValuePair("userinfo", crashData));
			nvp.add(new BasicNameValuePair("email", email));
			nvp.add(new BasicNameValuePair("application", context.getResources().getString(R.string.appName) + " " + context.getResources().getString(R.string.version)));
			nvp.add(new BasicNameValuePair("s3CR3t", "SERVER_SECRET_PLACEHOLDER"));

			post.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
			hc.execute(post);
	        
	    } catch (ClientProtocolException e) {
	        // do nothing
	    } catch (IOException e) {
	        // do nothing
	    } finally {
	        hc.getConnectionManager().shutdown();
	    }
	}

}
