package com.Dalmevo.music.miiiido;

final class Audio521004$17 implements TrackTagsListener
{
	final Audio521004 owner;
	final AudioItem item;

	Audio521004$17(Audio521004 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and stops tag reading before filling the tag fields. Null tags leave artist,
	 * album and genre empty. Title and path always come from the item, and the comment is always
	 * cleared.
	 */
	@Override
	public final void onTagsRead(TrackTags obj) {
		owner.removeDialog(3);
		owner.stopTagReading();
		owner.tagTitle = item.title;
		if (obj != null) {
			owner.tagArtist = obj.artist;
			owner.tagAlbum = obj.album;
			owner.tagGenre = obj.genre;
		} else {
			owner.tagGenre = "";
			owner.tagAlbum = "";
			owner.tagArtist = "";
		}
		owner.tagComment = "";
		owner.tagPath = item.path;
		owner.updateTagFields();
		owner.tagDialogPending = true;
		owner.prepareTagDialog();
		owner.showDialog(2);
	}
}
