package com.Dalmevo.music.miiiido;

/**
 * Passes track info for one item to its owner.
 */
final class Audio521004$16 implements TrackInfoTask.Listener
{
	final Audio521004 owner;
	final AudioItem item;

	Audio521004$16(Audio521004 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo obj)
	{
		owner.applyTrackInfo(item, obj);
	}

	@Override
	public final void onStatus(String message, int status)
	{
		switch (status)
		{
			// Statuses -3 and -1 store the message in trackInfoError. All other statuses are
			// ignored.
			case -3:
			case -1:
			{
				owner.trackInfoError = message;
				break;
			}
		}
	}
}
