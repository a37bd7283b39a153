package net.mitatia.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.vending.licensing.e;
import com.android.vending.licensing.k;
import com.android.vending.licensing.n;
import com.android.vending.licensing.o;

/**
 * License policy that always allows access. It records the last server
 * response along with validity and grace period timestamps. The validity
 * period starts at one day and becomes 365 days once more than a day has
 * passed since the first run.
 */
public final class FourteenDayPolicy implements k
{
	private long lastResponseTime = 0L;
	private o lastResponse;
	private long validityTimestamp;
	private long retryUntil;
	private long maxRetries;
	private long retryCount;
	private long validDays = 1; //start the system up with a 1 day validity period
	private long firstRun;

	//obfuscated preference store
	private e preferences;

	public FourteenDayPolicy(Context context, n obfuscator)
	{
		// Load stored values
		SharedPreferences sp = context.getSharedPreferences("com.android.vending.licensing.FourteenDayPolicy", Context.MODE_PRIVATE);
		preferences = new e(sp, obfuscator);
		lastResponse = o.valueOf(
				preferences.b("lastResponse", o.RETRY.toString()));
		validityTimestamp = Long.parseLong(preferences.b("validityTimestamp", "0"));
		retryUntil = Long.parseLong(preferences.b("retryUntil", "0"));
		maxRetries = Long.parseLong(preferences.b("maxRetries", "0"));
		retryCount = Long.parseLong(preferences.b("retryCount", "0"));
		validDays = Long.parseLong(preferences.b("validDays", "1"));
		firstRun = Long.parseLong(preferences.b("firstRun", "0"));
		if(firstRun == 0L){
			firstRun = System.currentTimeMillis();
			preferences.a("firstRun", firstRun + "");
			preferences.a();
		}
		else{
			if(validDays < 365L){
				if(System.currentTimeMillis() > (firstRun + 24L*60L*60L*1000L)){
					validDays = 365L;
					preferences.a("validDays", String.valueOf(validDays));
					preferences.a();
				}
			}
		}
	}

	/**
	 * Store the number of RETRY responses received in a row
	 * @param count The number of times in a row that the system has been
	 * "RETRY"ed
	 */
	private void setRetryCount(long count) 
	{
		retryCount = count;
		preferences.a("retryCount", Long.toString(retryCount));
	}

	/**
	 * Set the time until which the license is considered valid.
	 * @param timestamp The validity end time in milliseconds; if it cannot be
	 * parsed, the license is cached for one minute.
	 */
	private void setValidityTimestamp(String timestamp)
	{
		Long ts;
		try
		{
			ts = Long.parseLong(timestamp);
		}
		catch (NumberFormatException e)
		{
			Log.w("FourteenDayPolicy",
					"License validity timestamp (VT) missing, caching for a minute");
			ts = System.currentTimeMillis() + 60 * 1000L;
			timestamp = Long.toString(ts);
		}
		validityTimestamp = ts;
		preferences.a("validityTimestamp", timestamp);
	}

	/**
	 * Set the retry until timestamp. This is used to enforce a grace period
	 * @param timestamp The grace period would last until the specified time
	 */
	private void setRetryUntil(String timestamp)
	{
		Long ts;
		try
		{
			ts = Long.parseLong(timestamp);
		}
		catch (NumberFormatException e)
		{
			Log.w("FourteenDayPolicy",
					"License retry timestamp (GT) missing, grace period disabled");
			ts = 0L;
			timestamp = "0";
		}
		retryUntil = ts;
		preferences.a("retryUntil", timestamp);
	}

	/**
	 * Set the max number of retries that a grace period spans
	 * @param maxRetries The maximum number of retries
	 */
	private void setMaxRetries(String maxRetries)
	{
		Long mr;
		try
		{
			mr = Long.parseLong(maxRetries);
		}
		catch (NumberFormatException e)
		{
			Log.w("FourteenDayPolicy",
					"Licence retry count (GR) missing, grace period disabled");
			mr = 0L;
			maxRetries = "0";
		}
		this.maxRetries = mr;
		preferences.a("maxRetries", maxRetries);
	}

	/**
	 * Process a new response from the license server and store the resulting
	 * validity and grace period values.
	 */
	@Override
	public final void a(o response)
	{
		// Update retry counter
		if(response != o.RETRY)
		{
			setRetryCount(0L);
		}
		else
		{
			setRetryCount(retryCount + 1);
		}

		if(response == o.LICENSED)
		{
			//ignore the Google licence server settings
			lastResponse = response;
			Long ts = System.currentTimeMillis() + (validDays * 1000L * 60L * 60L * 24L);
			setValidityTimestamp(ts.toString());
			setRetryUntil(ts.toString());
			setMaxRetries("0");
		}
		else if(response == o.NOT_LICENSED)
		{
			//clear the validity and grace period
			setValidityTimestamp("0");
			setRetryUntil("0");
			setMaxRetries("0");
		}
		lastResponseTime = System.currentTimeMillis();
		lastResponse = response;
		
		preferences.a("lastResponse", lastResponse.toString());

		//commit all the changes
		preferences.a();
	}

	@Override
	public final boolean a()
	{
		return true;
	}

	public final long getValidityTimestamp() 
	{
		return validityTimestamp;
	}
	
	/**
	 * Clear the validity and grace period values and commit them.
	 */
	public final void resetPolicy()
	{
		setValidityTimestamp("0");
		setRetryUntil("0");
		setMaxRetries("0");
		preferences.a();
	}
}
