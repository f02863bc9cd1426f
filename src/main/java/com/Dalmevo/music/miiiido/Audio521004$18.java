package com.Dalmevo.music.miiiido;

final class Audio521004$18
	implements Runnable
{
	final Audio521004 owner;
	final AudioItem item;

	Audio521004$18(Audio521004 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Opens tag dialog 2 with empty tags, taking only title and path from the item. Unlike the
	 * tags-read path, prepareTagDialog runs before the fields are set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTagReading();
		owner.prepareTagDialog();
		owner.tagTitle = item.title;
		owner.tagGenre = "";
		owner.tagAlbum = "";
		owner.tagArtist = "";
		owner.tagComment = "";
		owner.tagPath = item.path;
		owner.updateTagFields();
		owner.tagDialogPending = true;
		owner.showDialog(2);
	}
}
