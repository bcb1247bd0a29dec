/*
 * Watches one path with Android's FileObserver and logs each event, then forwards it to one
 * optional FileEventListener. When write permission is held, the constructor first creates the
 * watched path if it is missing. With recursive set, it is made as a file together with its parent
 * directories. Otherwise it is made as a directory, along with a sibling ".observer" file.
 */
package com.transsion.fantasyfont.fonts.observer;

import android.Manifest;
import android.os.FileObserver;

import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;
import com.transsion.fantasyfont.fonts.util.TextLogger;

import java.io.File;
import java.io.IOException;

public class FontFileObserver extends FileObserver {
	private String path = "";
	private boolean recursive = false;
	private FileEventListener listener;

	public FontFileObserver ( String path, int mask, boolean recursive ) {
		super( path, mask );
		this.path = path;
		this.recursive = recursive;
		PermissionManager permissionManager=PermissionManager.getInstance();
		if(permissionManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ensurePathExists();
		}
	}

	private void ensurePathExists () {
		File file = new File(path);
		if ( !file.exists() ) {
			try{
				if (recursive) {
					// Cuts path back to its parent directory, so after construction the field
					// names the parent rather than the watched path passed to super.
					path = path.substring(0, path.lastIndexOf("/"));
					if (!DefaultFontHelper.exists(path)) {
						new File(path).mkdirs();
					}
					file.createNewFile();
				} else {
					file.mkdirs();
					if (!DefaultFontHelper.exists (path + ".observer")) {
						new File(path + ".observer").createNewFile();
					}
				}}catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	public void setListener ( FileEventListener listener ) {
		this.listener = listener;
	}

	@Override
	public void onEvent ( int event, String path ) {
		TextLogger.logError ("mFileObserver onEvent:"+event+" path: "+path);
		if ( listener != null )
			listener.onFileEvent ( event, path );
	}
}
