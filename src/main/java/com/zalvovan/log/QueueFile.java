/*
 * Keeps failed log entries as JSON objects in a tape FileObjectQueue file under the app's files
 * directory, so they persist until read back. A lazily created singleton owns the queue, and every
 * public call runs init first to open the file once an application context exists. The inner
 * converter writes each object as UTF-8 bytes and parses the bytes back on read.
 */
package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.squareup.tape.FileObjectQueue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

//파일 큐에 Fail Log 저장
public class QueueFile {

	private final String TAG = "QueueFile";

	/**
	 * Stays null until init succeeds; add, size and peek check it and log instead of throwing.
	 */
	FileObjectQueue<JSONObject> fileObjectQueue;
	
	/**
	 * Holder idiom: the instance is built when getInstance first loads this class, and class
	 * initialisation runs only once.
	 */
	private static class QueueFileHolder{
		static final QueueFile instance = new QueueFile();
	}
	
	private QueueFile(){
	}
	
	private void init() {
		// Returns once opened so the file is never reopened; after a failed attempt the field is
		// still null and the next call retries.
		if(fileObjectQueue != null) return;
		
		Context context = ActivityManager.getInstance().getApplicationContext();
		if(context == null){
			Log.e(TAG, "context is null");
			return;
		}

		try {
			JSONConverter jsonConverter = new JSONConverter();
			File file = new File(context.getFilesDir(), "Zalvovan_Fail_Log");
			fileObjectQueue = new FileObjectQueue<JSONObject>(file, jsonConverter);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}
	
	public void add(JSONObject json) throws Exception{
		init();

		if(json == null) {
			Log.e(TAG, "jsonObject is null");
			return;
		}
		
		if(fileObjectQueue == null){
			Log.e(TAG, "fileObjectQueue is null");
			return;
		}
		
 		fileObjectQueue.add(json);
	}	

	public int size(){
		init();

		if(fileObjectQueue == null){
			Log.e(TAG, "fileObjectQueue is null");
			return 0;
		}
		
		return fileObjectQueue.size();
	}
	
	/**
	 * Reads the oldest entry and then removes it, so two calls return two different entries; an
	 * empty queue returns null and removes nothing.
	 */
	public JSONObject peek() throws Exception{
		init();

		if(fileObjectQueue == null){
			Log.e(TAG, "fileObjectQueue is null");
			return null;
		}
		
		int nSize = fileObjectQueue.size();
		Log.v(TAG, "fileObjectQueue.size() " + nSize);
		
		if(nSize == 0) return null;

		JSONObject json =  fileObjectQueue.peek();
		fileObjectQueue.remove();
		
		return json;			
	}

	public static QueueFile getInstance(){
		return QueueFileHolder.instance;
	}
	
	 public class JSONConverter implements FileObjectQueue.Converter<JSONObject> {

		@Override
		public JSONObject from(byte[] bytes) throws IOException {
			
			if (bytes == null){
				Log.e(TAG, "bytes is null");
				return null;
			}
			
			JSONObject jsonObject = null;

			try {
			     // Malformed JSON is printed and null is handed back in place of an object.
			     jsonObject = new JSONObject(new String(bytes));
			} catch (JSONException e) {
			     e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public void toStream(JSONObject jsonObject, OutputStream out)
				throws IOException {

			if(jsonObject == null) {
				Log.e(TAG, "jsonObject is null");
				return;			
			}
			
			if(out == null) {
				Log.e(TAG, "outputStream is null");
				return;
			}
			
			try {
				// A null object or stream writes nothing; otherwise the stream is closed right
				// after the bytes are written.
				byte[] msgbyte = jsonObject.toString().getBytes("UTF-8");
				out.write(msgbyte);
				out.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}	

}
