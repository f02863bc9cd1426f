package com.Dalmevo.music.miiiido;

import android.widget.Toast;

final class Audio521004$19
	implements Runnable
{
	final Audio521004 owner;

	Audio521004$19(Audio521004 owner)
	{
		this.owner = owner;
	}

	/**
	 * Closes dialog 3 and shows a long toast, since duration 1 is LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
