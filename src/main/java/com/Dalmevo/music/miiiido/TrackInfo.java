/*
 * Immutable holder for an MP3 file's duration in seconds, bitrate in kbps and sample rate in Hz,
 * as TrackInfoTask reads them.
 */
package com.Dalmevo.music.miiiido;

/**
 * An audio file's stream info.
 */
final class TrackInfo
{
	final long durationSeconds;
	final int bitrateKbps;
	final int sampleRateHz;

	TrackInfo(long durationSeconds, int bitrateKbps, int sampleRateHz)
	{
		this.durationSeconds = durationSeconds;
		this.bitrateKbps = bitrateKbps;
		this.sampleRateHz = sampleRateHz;
	}
}
