/*
 * Sends each message to logcat and appends it to a log file on external storage, prefixed with its
 * level and a local timestamp. Every level method funnels into fileLogger, which rotates the file
 * past about 500 KB into one ".1" backup. File output is skipped when storage was not mounted at
 * construction.
 */
package at.brirono.android.x509tools;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class FileLogger implements Constants{

	/**
	 * The default tag is the package name of the runtime class.
	 */
	private String TAG = getClass().getPackage().getName();
	private File logFile;
	

	public FileLogger(){
		// Storage is checked only here, so if it is unmounted now, logFile stays null and file
		// logging stays off for this object's lifetime.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File dir = new File(LOG_FILE_DIR); 
			if(!dir.exists()) dir.mkdirs();
			logFile = new File(dir, LOG_FILE_NAME + ".log");
		}else logFile = null;
	}

	public void i(String logMsg){
		Log.i(TAG, logMsg);
		fileLogger("INFO: " + logMsg);
		return;
	}
	
	public void i(String logtag, String logMsg){
		Log.i(logtag, logMsg);
		fileLogger("INFO: " + logMsg);
		return;
	}
	
	public void d(String logMsg){
		Log.d(TAG, logMsg);
		fileLogger("DEBUG: " + logMsg);
		return;
	}
	
	public void d(String logtag, String logMsg){
		Log.d(logtag, logMsg);
		fileLogger("DEBUG: " + logMsg);
		return;
	}
	
	public void e(String logMsg){
		Log.e(TAG, logMsg);
		fileLogger("ERROR: " + logMsg);
		return;
	}
	
	public void e(String logtag, String logMsg){
		Log.e(logtag, logMsg);
		fileLogger("ERROR: " + logMsg);
		return;
	}
	
	public void e(String logMsg, StackTraceElement[] stackTrace){
		e(TAG, logMsg, stackTrace);
	}
	
	/**
	 * Stack frames go only to the file, one per line, indented by three spaces; logcat gets just
	 * the message.
	 */
	public void e(String logTag, String logMsg, StackTraceElement[] stackTrace){
		Log.e(logTag, logMsg);
		fileLogger("ERROR: " + logMsg);
		for (StackTraceElement ste : stackTrace)fileLogger("   " + ste.toString());
	}
	
	public void w(String logMsg){
		Log.w(TAG, logMsg);
		fileLogger("WARNING: " + logMsg);
		return;
	}
	
	public void w(String logtag, String logMsg){
		Log.w(logtag, logMsg);
		fileLogger("WARNING: " + logMsg);
		return;
	}
	
	public void fileLogger(String log){
		if(logFile != null){
			try {
				// rotate the log into a single ".1" backup once it grows too large
				if (logFile.length() > 500000){
					File oldLog = new File(logFile + ".1");
					// Rotation happens only when the backup is absent or writable; otherwise the
					// main log keeps growing past the limit.
					if(!oldLog.exists() || oldLog.canWrite()){
						oldLog.delete();
						logFile.renameTo(oldLog);
					}
				}
				// The file is opened in append mode and closed after every message, so each line
				// reaches the file before the call returns.
				FileWriter fw = new FileWriter(logFile, true);
				try {
					Calendar now = Calendar.getInstance();
					fw.write(now.getTime().toLocaleString() + " - ");
					fw.write(log + "\n");
				} finally {
					fw.close();
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Error could not open Logfile: " + logFile);
			} catch (IOException e) {
				Log.e(TAG, "Error could not write to Logfile: " + logFile);
			}
		}else return;
	}
	
}
