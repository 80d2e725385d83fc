// Stand-in for the ad SDK's entry point: no ad service is started here.
package we.okc.dfv;

import android.content.Context;

public class Me
{
	public Me(Context context)
	{
	}

	public void cl(String key)
	{
	}

	public void cd(String key)
	{
	}
}
