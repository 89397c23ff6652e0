package com.mivorio.dev137436.app215998;

/**
 * What FileInfoTask and AssetLoadTask hand back for a file, URL or asset track.
 */
public class FileInfo {

	public interface FileInfoCallbackTarget {
		void onFileInfoResult(FileInfo info);
	}
}
