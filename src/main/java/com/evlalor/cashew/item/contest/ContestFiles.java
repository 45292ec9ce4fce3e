/*
 * Resolves the temporary contest image, contest.jpg under the cache storage tmp path, as a File.
 */
package com.evlalor.cashew.item.contest;

import com.evlalor.cashew.cache.CacheStorage;

import java.io.File;

public final class ContestFiles {

	public static String dir;

	public static File contestFile() {
		return CacheStorage.getFile(CacheStorage.getTmpPath() + "contest.jpg");
	}
}
