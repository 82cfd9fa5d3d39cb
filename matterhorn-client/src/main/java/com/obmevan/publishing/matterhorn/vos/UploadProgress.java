/*
 * Immutable snapshot of the bytes written for one file and the fraction done.
 */
package com.obmevan.publishing.matterhorn.vos;

import java.io.File;

public class UploadProgress
{
	private final File _file;

	private final long _bytesWritten;

	private final double _progress;

	public UploadProgress(File file, long bytesWritten)
	{
		_file = file;
		_bytesWritten = bytesWritten;

		// Computed once, at construction: 512 of 2048 bytes gives 0.25, and a zero length gives
		// NaN or Infinity.
		_progress = _bytesWritten / (double) _file.length();
	}

	public File getFile()
	{
		return _file;
	}

	public long getBytesWritten()
	{
		return _bytesWritten;
	}

	public double getProgress()
	{
		return _progress;
	}
}
