/*
 * Computes SHA-256 fingerprints of the running app and offers small file helpers. collectHashes
 * runs three checks in a fixed order: the signing certificates, the libil2cpp.so native library,
 * and the classes.dex entry of the installed APK. It returns each result as Base64 text in a
 * String array. Most failures inside a check become an empty string or an error message cut to 44
 * characters instead of a hash, so the other checks still run. The file helpers do not depend on
 * the hash methods and share only the stored Context with them.
 */
package app.signature;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Every method reads package data, files or the content resolver through the stored context, so it
 * must be set before any call.
 */
public class AppIntegrityChecker {

    // 클래스 생성자 정의
    public AppIntegrityChecker(Context context) {
        this.context = context;
    }

    // 멤버 변수 정의
    public Context context;

    /**
     * APP integrity checking method
     *
     * @param nonce value passed on to each hash method
     * @return String array of checking results
     */
    public String[] collectHashes(String nonce) {
        // Declared outside the try so that both the catch and the finally can reach it.
        List<String> checkingResult = null;

        try {
            checkingResult = new ArrayList<>();

            // The entries carry no label, so only position tells them apart: index 0 is the
            // signature, 1 the native library and 2 classes.dex.
            checkingResult.add(signatureHash(nonce)); // APP 서명인증
            checkingResult.add(nativeLibHash(nonce)); // APP 라이브러리(libil2cpp.so) 무결성
            checkingResult.add(apkHash(nonce)); // APP(classes.dex) 차분 변경점 검출

            // The three adds above mean the list is not empty here; toArray returns a new array,
            // so clearing the list in finally does not empty the result.
            return checkingResult.isEmpty() ? new String[0] : checkingResult.toArray(new String[checkingResult.size()]);
        } catch (Exception e) {
            // Return whatever was collected before the failure
            return checkingResult != null && !checkingResult.isEmpty() ? checkingResult.toArray(new String[checkingResult.size()]) : new String[0];
        } finally {
            if (checkingResult != null)
                checkingResult.clear();
        }
    }

    private String signatureHash(String hashData) {
        String hashInfo = "";

        try {
            // From API 28 certificates come from SigningInfo; older versions use the
            // GET_SIGNATURES flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pakageInfo2 = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);

                if (pakageInfo2.signingInfo == null)
                    return "";

                // With several signers, the current APK signers are hashed; with one signer, the
                // whole rotation history is hashed, so a rotated key gives one hash per past
                // certificate.
                if (pakageInfo2.signingInfo.hasMultipleSigners()) { //다중 sign인지 판단함
                    if (pakageInfo2.signingInfo.getApkContentsSigners() == null)
                        return "";

                    for (Signature signature : pakageInfo2.signingInfo.getApkContentsSigners()) { // Hash 키 생성
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(signature.toByteArray());
                        // Hashes are appended with no separator; flag 0 is Base64.DEFAULT, which
                        // ends each 44-character digest with a newline, so the pieces stay apart.
                        hashInfo += new String(Base64.encode(md.digest(), 0));
                    }
                } else {
                    if (pakageInfo2.signingInfo.getSigningCertificateHistory() == null)
                        return "";

                    for (Signature signature : pakageInfo2.signingInfo.getSigningCertificateHistory()) {
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(signature.toByteArray());
                        hashInfo += new String(Base64.encode(md.digest(), 0));
                    }
                }
            } else {
                @SuppressLint("PackageManagerGetSignatures") PackageInfo pakageInfo1 = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (pakageInfo1.signatures == null)
                    return "";

                for (Signature signature : pakageInfo1.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(signature.toByteArray());
                    // encodeToString with DEFAULT produces the same text as the encode call used
                    // for newer versions.
                    hashInfo += new String(Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }

        // A lookup or digest failure returns whatever hashes were appended before it, which may be
        // an empty string.
        return hashInfo;
    }

    private String nativeLibHash(String hashData) {
        String hashInfo = "";

        try {
            // nativeLibraryDir is a plain path, so the Uri is used only to join the directory and
            // the file name with a slash.
            Uri il2cppUri = Uri.parse(context.getApplicationInfo().nativeLibraryDir);
            File libil2cppFileName = new File(Uri.withAppendedPath(il2cppUri, "libil2cpp.so").toString());
            // File.length() is 0 for a missing file. A zero length starts a fallback chain: swap
            // x86 and x64 in the path, then try dataDir/lib, then /data/data/<package>/lib.
            if (0 >= libil2cppFileName.length()) {
                if (libil2cppFileName.getPath().contains("x86"))
                    libil2cppFileName = new File(Uri.withAppendedPath(il2cppUri, "libil2cpp.so").toString().replace("x86", "x64"));
                else if (libil2cppFileName.getPath().contains("x64"))
                    libil2cppFileName = new File(Uri.withAppendedPath(il2cppUri, "libil2cpp.so").toString().replace("x64", "x86"));
            }

            if (0 >= libil2cppFileName.length()) {
                Uri il2cppUriX1 = Uri.parse(context.getApplicationInfo().dataDir + "/lib");
                libil2cppFileName = new File(Uri.withAppendedPath(il2cppUriX1, "libil2cpp.so").toString());
            }

            if (0 >= libil2cppFileName.length()) {
                Uri il2cppUriX2 = Uri.parse("/data/data/" + context.getPackageName() + "/lib");
                libil2cppFileName = new File(Uri.withAppendedPath(il2cppUriX2, "libil2cpp.so").toString());
            }

            // File read for hash
            int totalFileSize = (int) libil2cppFileName.length();
            byte[] buffer = new byte[totalFileSize];
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(libil2cppFileName))) {
                bis.read(buffer, 0, totalFileSize);
            }

            // An existing but empty library produces no hash and leaves the result as an empty
            // string.
            if (0 < totalFileSize) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(buffer);
                // The 32 digest bytes encode to 44 Base64 characters plus a trailing newline.
                hashInfo = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (FileNotFoundException e) {
            hashInfo = e.getMessage();
            // Messages are cut to 44 characters, the length of the digest text without its
            // newline; a 90-character message keeps only its first 44.
            if (!hashInfo.isEmpty() && 44 < hashInfo.length())
                hashInfo = hashInfo.substring(0, 44);
        } catch (IOException e) {
            hashInfo = e.getMessage();
            if (!hashInfo.isEmpty() && 44 < hashInfo.length())
                hashInfo = hashInfo.substring(0, 44);
        } catch (NoSuchAlgorithmException e) {
            hashInfo = e.getMessage();
            if (!hashInfo.isEmpty() && 44 < hashInfo.length())
                hashInfo = hashInfo.substring(0, 44);
        } catch (Exception e) {
            hashInfo = e.getMessage();
            if (!hashInfo.isEmpty() && 44 < hashInfo.length())
                hashInfo = hashInfo.substring(0, 44);
        }

        return hashInfo;
    }

    private String apkHash(String hashData) {
        String hashInfo = "";
        JarFile jarFile = null;

        try {
            // sourceDir is the path of the installed base APK, opened as a zip so that classes.dex
            // can be read directly.
            jarFile = new JarFile(context.getApplicationInfo().sourceDir);
            // Only the entry named classes.dex is hashed, and a missing entry leaves the result
            // empty.
            ZipEntry jarEntry = jarFile.getEntry("classes.dex");
            if (jarEntry != null) {
                // File read for hash
                int totalFileSize = (int) jarEntry.getSize();
                byte[] buffer = new byte[totalFileSize];
                try (BufferedInputStream bis = new BufferedInputStream(jarFile.getInputStream(jarEntry))) {
                    bis.read(buffer, 0, totalFileSize);
                }

                if (0 < totalFileSize) {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(buffer);
                    hashInfo = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                }
            }
            // Closed here on success and again in finally; a second close of a JarFile does
            // nothing.
            jarFile.close();
        } catch (IOException e) {
            hashInfo = e.getMessage();
            if (!hashInfo.isEmpty() && 44 < hashInfo.length())
                hashInfo = hashInfo.substring(0, 44);
        } catch (NoSuchAlgorithmException e) {
            hashInfo = e.getMessage();
            if (!hashInfo.isEmpty() && 44 < hashInfo.length())
                hashInfo = hashInfo.substring(0, 44);
        } catch (Exception e) {
            hashInfo = e.getMessage();
            if (!hashInfo.isEmpty() && 44 < hashInfo.length())
                hashInfo = hashInfo.substring(0, 44);
        } finally {
            try {
                if (jarFile != null) jarFile.close();
            } catch (IOException ignored) {
            }
        }

        return hashInfo;
    }

    /**
     * True only for a non-empty file that exists; an existing empty file, a null path or an empty
     * path all give false.
     */
    public boolean fileExists(String filePath) {
        boolean existCheck = false;

        try {
            if (null != filePath && !filePath.isEmpty()) {
                File existFile = new File(filePath);
                existCheck = existFile.exists() && 0 < existFile.length();
            }
        } catch (Exception e) {
        }

        return existCheck;
    }

    /**
     * The same chunked copy as FileCopyTask, but run on the caller's thread with this context's
     * resolver. It returns false for schemes other than content and file and on any exception, and
     * a partly written target is left as it is.
     */
    public boolean copyFile(Uri src, Uri target) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if (ContentResolver.SCHEME_CONTENT.equals(src.getScheme())) {
                fis = (FileInputStream) context.getContentResolver().openInputStream(src);
            } else if (ContentResolver.SCHEME_FILE.equals(src.getScheme())) {
                fis = new FileInputStream(src.getPath());
            } else {
                return false;
            }

            // Only the path of target is used, so it must name a local file.
            fos = new FileOutputStream(target.getPath());
            // 버퍼 생성
            byte[] buffer = new byte[1024];
            int read;
            // 파일을 복사하는 메인 로직
            while ((read = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }

            if (null != fis)
                fis.close();
            fos.close();

            return true;
        } catch (Exception e) {
            Log.w("#BgD", "Failed to copy file. : " + e.getMessage());
        } finally {
            try {
                if (null != fis) fis.close();
                if (null != fos) fos.close();
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * Returns true for any non-empty path, whether or not the file existed or was removed. It
     * returns false only for null or empty input or when an exception is thrown.
     */
    public boolean deleteFile(String filePath) {
        try {
            if (null != filePath && !filePath.isEmpty()) {
                File deleteFile = new File(filePath);
                if (deleteFile.exists())
                    deleteFile.delete();

                return true;
            }
        } catch (Exception e) {
            Log.w("#BgD", "Failed to delete file : " + e.getMessage());
        }

        return false;
    }
}
