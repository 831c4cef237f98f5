/*
 * Routes media-button broadcasts to the running MainActivity. Only ACTION_MEDIA_BUTTON is handled:
 * key-down events go to mediaButtonsController.onMediaButtonPress, while an intent with no key
 * event calls mediaButtonHack if the click interval is at least 200. Both paths need
 * MainActivity.mThis and its controller to be non-null, and exceptions are logged.
 */
package com.av3715.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;

public class MediaButtonReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.d("MediaButtonReceiver","onReceive");
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
		{

			Logger.d("MediaButtonReceiver","Intent: " + intent);
			try
			{
				MainActivity activity = MainActivity.mThis;
				// With no activity dt is 0, so the fallback below can never fire.
				long dt = activity!=null ? activity.getMediaButtonsClickInterval() : 0;

				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event == null)
				{
					Logger.d("MediaButtonReceiver", "EXTRA_KEY_EVENT is null");

					if(dt >= 200 && activity!=null && activity.mediaButtonsController != null)
					{
						Logger.d("MediaButtonReceiver", "media button hack!");
						activity.mediaButtonHack();
					}

					return;
				}

				// Only ACTION_DOWN is forwarded, so a press followed by a release counts once.
				if(MainActivity.mThis!=null && event.getAction() == KeyEvent.ACTION_DOWN && MainActivity.mThis.mediaButtonsController != null)
				{
					MainActivity.mThis.mediaButtonsController.onMediaButtonPress(event);
				}
			}
			catch (Exception e)
			{
				Logger.logException("MediaButtonReceiver","onReceive",e);
			}
		}
	}
}
