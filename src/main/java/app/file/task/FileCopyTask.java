package app.file.task;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

// File copy task
public class FileCopyTask extends Thread {
    public Uri sourceUri;
    public String destinationPath;

    public final int bufferSize = 1024;
    /**
     * Held weakly, so the task does not keep the resolver alive; if it was collected before run()
     * opens a content URI, get() yields null, the exception is caught and no file is written.
     */
    public WeakReference<ContentResolver> resolverRef;

    public FileCopyTask(String sourceUriPath, String destinationFilePath, ContentResolver resolver) {
        sourceUri = Uri.parse(sourceUriPath);
        destinationPath = destinationFilePath;
        resolverRef = new WeakReference<>(resolver);
    }

    @Override
    public void run() {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if (ContentResolver.SCHEME_CONTENT.equals(sourceUri.getScheme())) {
                fis = (FileInputStream) resolverRef.get().openInputStream(sourceUri);
            } else if (ContentResolver.SCHEME_FILE.equals(sourceUri.getScheme())) {
                fis = new FileInputStream(sourceUri.getPath());
            } else {
                return;
            }

            fos = new FileOutputStream(destinationPath);
            // 버퍼 생성
            byte[] buffer = new byte[bufferSize];
            int read;

            // 파일을 복사하는 메인 로직
            while ((read = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }

            if (null != fis)
                fis.close();
            fos.close();
        } catch (Exception e) {
            // The failure is logged and the partial copy removed, so callers of the thread find no
            // destination file when the copy failed.
            Log.w("#BgD", "Failed to copy file. : " + e.getMessage() + "( " + e.getStackTrace() + " )");
            // Only deletes when the output stream was opened, so a destination that existed before
            // and failed to open is left untouched.
            if (null != fos) new File(destinationPath).delete();
        } finally {
            // Covers the error path; closing a stream that was already closed above has no effect.
            try {
                if (null != fis) fis.close();
                if (null != fos) fos.close();
            } catch (Exception ignored) {
            }
        }
    }
}
