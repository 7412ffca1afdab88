package com.mivolix.selfservice;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class SelfUpdater {
	
	private SelfServiceApplication _application;
	private String _installedVersionNumber;
	private String _latestVersionNumber;
	
	public SelfUpdater(SelfServiceApplication application) {
		_application = application;
	}
	
	public void update() {
		// Get the currently installed version.
		_installedVersionNumber = _application.getSharedPreference("Version", "0");
		// Get the latest version from the server.
		_latestVersionNumber = getLatestVersionNumber();
		if (!_installedVersionNumber.equals(_latestVersionNumber)) {
			// Clear out the old application data.
			resetApplicationData();
			// Define required paths.
			String rootPath = _application.getFilesDir().getAbsolutePath() + "/";
			String packageUrl = "https://updates.portal.example/Mobile/Production/" + _latestVersionNumber + ".zip";
			// Download the latest version.
			boolean installed = downloadFile(packageUrl, rootPath + _latestVersionNumber + ".zip");
			// Extract the latest version.
			installed = installed && unzipFile(rootPath + _latestVersionNumber + ".zip", rootPath + _latestVersionNumber + "/");
			// Delete the ZIP file.
			delete(rootPath + _latestVersionNumber + ".zip", false);
			// Set preference to current version identifier, once it is installed; else the next start tries again.
			if (installed) {
				_application.setSharedPreference("Version", _latestVersionNumber);
			}
		}
	}
	
	private String getLatestVersionNumber() {
		String newVersion = _installedVersionNumber;
		try {
			// Append a GUID on the end of the URL to avoid a cached file.
			String random = UUID.randomUUID().toString().replace("-", "");
			URL url = new URL("https://updates.portal.example/Mobile/Production/Version.txt?" + random);
			String version = IOUtils.toString(url);
			// Only accept a version terminated by a tilde, and strip the tilde.
			if (version.endsWith("~")) {
				newVersion = version.substring(0, version.length() - 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return newVersion;
	}
	
	private boolean downloadFile(String source, String destination) {
		Log.d("Updater", "Downloading file '" + source + "'.");
		try {
			URL url = new URL(source);
			File file = new File(destination);
			FileUtils.copyURLToFile(url, file);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		Log.d("Updater", "File download complete.");
		return true;
	}
	
	private boolean unzipFile(String source, String destination) {
		Log.d("Updater", "Unzipping file.");
		FileInputStream fiStream = null;
		ZipInputStream ziStream = null;
		try {
			fiStream = FileUtils.openInputStream(new File(source));
			ziStream = new ZipInputStream(fiStream);
			ZipEntry entry;
			new File(destination).mkdir();
			while ((entry = ziStream.getNextEntry()) != null) {
				// Skip entries that would be written outside the destination folder.
				File target = new File(destination + entry.getName());
				if (!target.getCanonicalPath().startsWith(new File(destination).getCanonicalPath() + File.separator)) {
					ziStream.closeEntry();
					continue;
				}
				if (!entry.isDirectory()) {
					FileOutputStream fout = new FileOutputStream(destination + entry.getName(), false);
					try {
						byte[] buffer = new byte[1024];
						int length = 0;
						while ((length = ziStream.read(buffer)) > 0) {
							fout.write(buffer, 0, length);
						}
					} finally {
						fout.close();
					}
				} else {
					File folder = new File(destination + entry.getName());
					folder.mkdirs();
				}
				ziStream.closeEntry();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(ziStream);
			IOUtils.closeQuietly(fiStream);
		}
		Log.d("Updater", "Unzipping complete.");
		return true;
	}
	
	private void delete(String path, Boolean includeSelf) {
		Log.d("Updater", "Deleting '" + path + "'.");
		try {
			File item = new File(path);
			if (!item.isDirectory()) {
				FileUtils.deleteQuietly(item);
			} else {
				if (includeSelf) {
					FileUtils.deleteDirectory(item);
				} else {
					FileUtils.cleanDirectory(item);
				}
			}
			Log.d("Updater", "Deleting complete.");
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	private void resetApplicationData() {
		// Specify directories to be deleted,
		String appPath = _application.getFilesDir().getParent() + "/";
		String databasePath = appPath + "/databases/";
		String cachePath = _application.getCacheDir().getAbsolutePath();
		String filesPath = _application.getFilesDir().getAbsolutePath();
		// Then delete them.
		_application.removeSharedPreference("Version");
		_application.removeSharedPreference("LastUsername");
		delete(databasePath, false);
		delete(cachePath, false);
		delete(filesPath, false);
	}

}
