/*
 * Extracts a zip archive, read from a file path or from a stream, into a target directory, and can
 * count the entries of a file-based archive. Each constructor stores the source and creates the
 * target directory at once. unzip walks the entries in order and skips any whose canonical path
 * falls outside the target. It creates parent folders, writes each file entry and reports a
 * running count of files to an optional listener. The stream given to the second constructor is
 * closed and set to null after one unzip, so a second call on that instance has no stream to read.
 */
package com.selribex.common.core;

import com.selribex.common.MyLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Decompress {

	private String zipPath;
	private String targetDir;
	
	private InputStream inputStream;
	
	private static String TAG = "Decompress";
   
	public Decompress (String zipPath, String targetDir) {
		this.zipPath = zipPath;
		this.targetDir = targetDir;
       
		this.createDir("");
	}
	
	public Decompress (InputStream inputStream, String targetDir) {
		
		this.inputStream = inputStream;
		this.targetDir = targetDir;
       
		this.createDir("");
	}
    
    /**
     * Paths are joined by plain concatenation, so targetDir must end with a separator for entries
     * to land inside it; the empty string creates targetDir itself, and mkdirs also creates any
     * missing parents.
     */
    private void createDir (String dir) {
        
    	File f = new File(targetDir + dir);
        
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
    
    @SuppressWarnings("resource")
	public int getEntriesCount () {
        
    	int count = 0;
        
        try {
            
        	// Only the path-based source can be counted; an IOException while opening or closing
        	// the archive reports 0 entries.
        	ZipFile zip = new ZipFile(zipPath);
            count = zip.size();
            zip.close();
            
        } catch (IOException e) {
            count = 0;
        }
        
        return count;
    }

    /**
     * Returns true once every entry is extracted, false when reading or writing fails.
     */
    public boolean unzip (DecompressInterface decompressInterface) {
        
    	BufferedInputStream bufferedInputStream = null;
    	ZipInputStream zipinputstream = null;
        String fileName;
        int currentEntry = 0;
        
        try {
            
        	if (zipPath != null) {
        		FileInputStream fileinputstream = new FileInputStream(zipPath);
        		zipinputstream = new ZipInputStream(fileinputstream);
        	} else {
        		zipinputstream = new ZipInputStream(inputStream);
        	}
            
            ZipEntry entryZip;
            
            while ((entryZip = zipinputstream.getNextEntry()) != null) {
                
            	fileName = entryZip.getName();
                
                // Backslash separators are normalised, so an entry named a\b.txt is written as
                // a/b.txt under targetDir.
                fileName = fileName.replace("\\", "/");
                
                // Example: with targetDir /data/out/, an entry ../x.txt resolves to /data/x.txt,
                // fails the prefix test and is skipped without writing anything.
                if (!isInsideTargetDir(new File(targetDir + fileName))) {
                	MyLog.d(TAG, "Skipping entry outside target dir " + fileName);
                	continue;
                }
                
                // All parent directories of the entry are created here, so a file such as
                // "a/b/c.txt" does not need earlier directory entries.
                if (fileName.contains("/")) {
                    createDir(fileName.substring(0, fileName.lastIndexOf("/")));
                }
                
                if (entryZip.isDirectory()) {
                    
                	createDir(entryZip.getName());
                    continue;
                }
                
                // ZipInputStream reports end of data at the end of the current entry, so the copy
                // loop below reads only this entry's bytes.
                bufferedInputStream = new BufferedInputStream(zipinputstream);

                MyLog.d(TAG, "File " + targetDir + fileName);
                
                // Counts only files that are written, so directories and skipped entries do not
                // advance the progress value.
                currentEntry++;
                
                if (decompressInterface != null) {
                	decompressInterface.unzipProgress(currentEntry); // update GUI
                }
                        
                int size;
                byte[] buffer = new byte[1024];
                FileOutputStream fileoutputstream = new FileOutputStream(new File(targetDir + fileName));
                
                while ((size = bufferedInputStream.read(buffer, 0, buffer.length)) >= 0) {
                    fileoutputstream.write(buffer, 0, size);
                }
                
                fileoutputstream.close();
            }
            return true;
            
        } catch (Exception e) {
        	// Any failure ends extraction after logging and is reported to the caller. Files
        	// already written are left in place.
        	MyLog.d(TAG, "unzip", e);
        	return false;
        } finally {
            
        	try {
        		if (bufferedInputStream != null) {
        			bufferedInputStream.close();
        		}
        		
        		if (inputStream != null) {
        			inputStream.close();
        		}
        		
        		if (zipinputstream != null) {
        			zipinputstream.close();
        		}
                inputStream = null;
                
            } catch (Exception e) {
                MyLog.d(TAG, "unzip", e);
            }
        }
    }
    
    private boolean isInsideTargetDir (File file) throws IOException {
        
    	String base = new File(targetDir).getCanonicalPath();
    	String path = file.getCanonicalPath();
    	
    	// Canonical paths drop a trailing separator, so one is appended before the prefix test:
    	// base /data/out rejects /data/outside/f but accepts /data/out/f, and a path equal to base
    	// is accepted too.
    	return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
    
    /**
     * Progress callback for unzip; position is the 1-based count of files, sent just before each
     * file is written.
     */
    public interface DecompressInterface {
		
		public void unzipProgress (int position);
	}
}
