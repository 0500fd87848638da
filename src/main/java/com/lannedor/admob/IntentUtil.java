package com.lannedor.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that AdAction starts.
 */
class IntentUtil
{
	/**
	 * An e-mail to one address with a subject and a body, for the mail app the user picks.
	 */
	public static Intent createEmailIntent(Context context, String to, String subject, String body)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		// Started from outside an activity, the intent needs a task of its own.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}
}
