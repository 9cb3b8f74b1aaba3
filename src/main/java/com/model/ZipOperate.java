/*
 * Extracts and builds zip archives with java.util.zip. startUnzip writes entries straight into
 * targetPath, guarding each with checkInsideDir, and then asks CacheHandler to delete the archive;
 * exceptions propagate to the caller. startZipFolder walks a directory through the recursive
 * ZipFiles, giving each entry a name relative to the source folder.
 */
package com.model;

import com.lorrarix.CacheHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipOperate {

	@Override
	public void finalize() throws Throwable {

	}

	/**
	 * 解压后删除压缩文件
	 * 
	 * @param zipPath
	 * @param targetPath
	 * @throws Exception
	 */
	public static void startUnzip(String zipPath, final String targetPath)
			throws Exception {
		// 先指定压缩档的位置和档名，建立FileInputStream对象
		FileInputStream fins = new FileInputStream(zipPath);
		// 将fins传入ZipInputStream中
		ZipInputStream zins = new ZipInputStream(new BufferedInputStream(fins));
		ZipEntry ze = null;
		int i = 0;
		while ((ze = zins.getNextEntry()) != null) {
			byte[] buffer = new byte[4096];
			String zipEntryName = ze.getName();
			if (ze.isDirectory()) {
				String name = zipEntryName.substring(0,
						zipEntryName.length() - 1);
				File folder = new File(targetPath + File.separator + name);
				checkInsideDir(targetPath, folder);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				if (i == 0) {
					folder.toString();
				}
				i++;
			} else {
				// targetPath should end with a separator because file names are appended directly.
				// "/out/" plus "a/b.txt" gives "/out/a/b.txt", but "/out" gives "/outa/b.txt",
				// which fails the containment check.
				File file = new File(targetPath + zipEntryName);
				checkInsideDir(targetPath, file);
				File paf = new File(file.getParent());
				if (!paf.exists()) {
					paf.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
				int size = 0;
				while ((size = zins.read(buffer, 0, 4096)) != -1) {
					bos.write(buffer, 0, size);
				}
				bos.flush();
				bos.close();
			}
		}
		zins.close();
		// The archive is deleted only after every entry is written and the stream closed; an
		// exception earlier skips deletion.
		CacheHandler.getInstance().deleteZipFile(zipPath);
	}

	private static void checkInsideDir(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Zip entry outside target directory: " + file.getPath());
		}
	}

	/**
	 * srcPathName must be an existing directory, because File.list returns null otherwise and
	 * names.length then throws. Only its children are added, so entry names start below the folder
	 * itself.
	 */
	public static void startZipFolder(String srcPathName, String zipPath)
			throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
			File file = new File(srcPathName);
			String[] names = file.list();
				for(int i=0; i < names.length; i++){
							ZipFiles(srcPathName + File.separator, names[i], out);
			}
		out.finish();
		out.close();
	}

	/**
	 * 执行压缩文件的操作
	 * 
	 * @param folderPath
	 *            文件夹路径
	 * @param filePaths
	 *            相对文件夹的文件路径
	 * @param zipout
	 * @throws Exception
	 */
	private static void ZipFiles(String folderPath, String filePaths,
			ZipOutputStream zipout) throws Exception {
		if (zipout == null) {
			return;
		}
		// 读入文件的内容，打包到zip文件
		File file = new File(folderPath + filePaths);
		// A regular file becomes one entry named by its path relative to folderPath, copied in
		// 4096-byte reads until read returns -1.
		if (file.isFile()) {
			ZipEntry zipEntry = new ZipEntry(filePaths);
			FileInputStream inputStream = new FileInputStream(file);
			zipout.putNextEntry(zipEntry);
			int len = 0;
			byte[] buffer = new byte[4096];
			while ((len = inputStream.read(buffer)) != -1) {
				zipout.write(buffer, 0, len);
			}
			inputStream.close();
			zipout.closeEntry();
			return;
		} else {
			String fileList[] = file.list();
			// 没有子文件和压缩
			if (fileList.length <= 0) {
				// An empty directory gets an entry ending in the separator so it still exists
				// after extraction.
				zipout.putNextEntry(new ZipEntry(filePaths + File.separator));
				zipout.closeEntry();
			}
			// 子文件和递归
			for (int i = 0; i < fileList.length; i++) {
					// Recursion keeps names relative: for folder "/src/" with directory "a"
					// holding "b.txt", the call gets "a" plus separator plus "b.txt", producing
					// entry "a/b.txt".
					ZipFiles(folderPath, filePaths + File.separator + fileList[i], zipout);
			}
		}
	}

}
