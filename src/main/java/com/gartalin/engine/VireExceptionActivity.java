/*
 * Shows an error screen after a crash or deadlock and saves the current system log for the user.
 * onCreate waits one second, labels the subject from the deadlock flag bits in the intent extras,
 * and dumps "logcat -d" output into a temporary file under the external storage ".vire_data/logs/"
 * directory. It then wires four buttons to listeners that receive this activity and the storage
 * paths. onDestroy deletes that temporary logcat file and a thread traces temporary file from the
 * same directory. copyFile is a standalone static helper that copies one file to a path after
 * creating the destination's directories.
 */
package com.gartalin.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.vire.ApplicationsListener;
import app.vire.CloseExceptionClickListener;
import app.vire.EmailReportClickListener;
import app.vire.LogcatClickListener;
import app.vire.ShortcutsListener;
import app.vire.ThreadTracesClickListener;

public class VireExceptionActivity extends Activity
{
	/**
	 * Copies source to dest, creating the directories of dest first.
	 * 
	 * @return the length of the file name part of dest
	 */
	public static int copyFile(String source, String dest) {
        // Any exception during the copy is caught inside copyFileCreatingDirs, so the returned
        // count says nothing about whether the copy happened.
        return copyFileCreatingDirs(source, dest);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * readLine strips line endings, so one "\n" is appended before each line is written as bytes
	 * in the platform default charset. f is flushed and closed here, but the reader is left open.
	 */
	private static void writeLines( FileOutputStream f, BufferedReader b ) throws IOException
	{
		String line;
		while( ( line = b.readLine () ) != null )
		{
		    line = line + "\n";
			f.write(line.getBytes());
		}
		
		f.flush();
		f.close();
	}
	
    private static void copyStream( final FileInputStream fis, final FileOutputStream fos ) throws IOException
    {
        // Each pass writes only the i bytes just read, since the last read usually fills only part
        // of the 1024-byte buffer.
        final byte[] buf = new byte[1024];
        int i = 0;
        while ((i = fis.read(buf)) != -1) {
            fos.write(buf, 0, i);
        }
    }
	
	private static int copyFileCreatingDirs(String source, String dest) {
	    // strip the file name off dest to get the directory to create, eg /path/to/dirname/filename => /path/to/dirname
	    String dir = dest;
	    // stripLen counts the characters trimmed off dest. For example, "/a/b/log.txt" loses
	    // "log.txt", giving dir "/a/b/" and stripLen 7. A dest with no slash trims to "" and
	    // stripLen equals its length.
	    int stripLen = 0;
	    while(dir.length() > 0 && !dir.endsWith("/")) {
	        dir = dir.substring(0, dir.length() - 1);
	        stripLen++;
	    }
	       
	    // The source is opened before any directory is made, so a missing source skips both mkdirs
	    // and the copy and still returns stripLen.
	    try (final FileInputStream fis = new FileInputStream(new File(source))) {
	        // Drops the trailing slash, so "/a/b/" becomes "/a/b" before mkdirs.
	        dir = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
	        new File(dir).mkdirs();
	        try (final FileOutputStream fos = new FileOutputStream(dest)) {
	            copyStream(fis, fos);
	            fos.flush();
	        }
	    }
	    catch(Exception e) {
	    }
	    return stripLen;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// Waits one second before setting up the screen. An interrupt only cuts the wait
			// short.
			Thread.sleep(1000);
		}
		catch( InterruptedException e1 ) 
		{

		}

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// getExtras is dereferenced without a check, so the launching intent must carry extras. A
		// missing int key reads as 0.
		int pidToKill = extras.getInt("processID");
		int deadlockFlags = extras.getInt("deadlockParams");

		int callerID = android.os.Process.myPid(); 

		setContentView(ShortcutsListener.vire_exception);
		TextView subject = (TextView) findViewById(ApplicationsListener.exceptionSubject);

		{
		    // Bits are tested in the order 1, 2, 4, and the first set bit picks the text. For
		    // example, flags 6 has bits 2 and 4 set and shows "RENDER_THREAD". With none of the
		    // three bits set, the subject keeps its layout text.
		    if ( ( ( deadlockFlags & 1 ) == 1 ) ) // ui thread.
		    {
		        subject.setText("Deadlock : UI_THREAD"); 
		    }
		    else
    	    if ( ( ( deadlockFlags & 2 ) == 2 ) ) // render thread.
            {
                subject.setText("Deadlock : RENDER_THREAD"); 
            }	
		    else
            if ( ( ( deadlockFlags & 4 ) == 4 ) ) // render thread, egl init.
            {
                subject.setText("Deadlock : RENDER_THREAD (EGL init?)"); 
            }	
		}

		String path1 = Environment.getExternalStorageDirectory().toString();
		// The trailing slash lets file names be appended directly. onDestroy rebuilds the same
		// string, so both places must change together.
		String path = path1 + "/.vire_data/logs/";

		{
			try 
			{
				// "-d" makes logcat dump the current buffer and exit, so the reader reaches end of
				// stream.
				Process process = Runtime.getRuntime().exec("logcat -d");

				BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(process.getInputStream()));

				// Declared outside the inner try so the finally block can still close the stream
				// if writeLines fails before its own close.
				FileOutputStream f = null;
				try
				{
					try
					{
						File entirePath = new File(path);
						entirePath.mkdirs();

						// onDestroy deletes this exact file name.
						f = new FileOutputStream(new File( entirePath, "logcat_#vire#temporary.txt" ));

						writeLines(f, bufferedReader);
					} 
					catch (IOException e)
					{ 
						e.printStackTrace(); 
					}
				}
				finally { if (f != null) try {  f.close(); } catch( IOException e ) { e.printStackTrace(); }}
			} 
			catch ( IOException e ) 
			{

			}
		}

		TextView statusText = (TextView) findViewById(ApplicationsListener.sdcardFile);
		statusText.setText(path1 + "/...");

		Button logCatButton = (Button) findViewById(ApplicationsListener.logCatButton);
		// The logcat and thread traces listeners get both the storage root and the log directory.
		// The email listener gets only the log directory.
		logCatButton.setOnClickListener(new LogcatClickListener(this, path1, path));

		Button stackTraceButton = (Button) findViewById(ApplicationsListener.stackTraceButton);
		stackTraceButton.setOnClickListener(new ThreadTracesClickListener(this, path1, path));

		Button emailButton = (Button) findViewById(ApplicationsListener.emailButton);
		emailButton.setOnClickListener(new EmailReportClickListener (this, path));

		Button exit = (Button) findViewById(ApplicationsListener.exceptionExit);
		exit.setOnClickListener(new CloseExceptionClickListener(this));
	}


	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// File.delete returns false without throwing when a file is absent, for example when no
		// thread traces file was ever written.
		String path1 = Environment.getExternalStorageDirectory().toString();
		String path = path1 + "/.vire_data/logs/";
		String logcat_temp_path = path + "logcat_#vire#temporary.txt";
		String tt_temp_path = path + "thread_traces_#vire#temporary.txt";

		new File(logcat_temp_path).delete();
		new File(tt_temp_path).delete();

		super.onDestroy();
	}

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void startActivityForResult (Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
	}


}
