/*
 * Copies a database bundled as a raw resource to the app's database path and records in
 * preferences whether that copy worked. create builds the installer and runs the existence check
 * at once, so a caller only gets an instance after that check. The integrity flag goes to the
 * shared preference store, and a success also writes a formatted time into a private preferences
 * file of its own.
 */
package app.engine;

import android.content.Context;
import android.content.SharedPreferences;

import app.resid.ArrayIds;
import app.util2.DateUtils;
import app.util2.StreamUtils;

import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

 /**
  * Installs the bundled database on first use only. An existing "quasatro.db" file is never
  * overwritten.
  */
 public class DatabaseInstaller
{
	QcmMaker maker;
	private DatabaseInstaller(QcmMaker instance){
		this.maker=instance;
	}
	/**
	 * Missing parent folders are created first, because FileOutputStream cannot create them. Both
	 * streams are closed by try-with-resources. An IOException is printed and then falls through
	 * to store a false integrity flag.
	 */
	private boolean copyRawDatabase(File file){
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		try (InputStream inputStream = this.maker.getResources().openRawResource(ArrayIds.database);
			FileOutputStream outputStream = new FileOutputStream(file)) {
			StreamUtils.copyStream(inputStream, outputStream);
			setDatabaseIntegrity(true);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setDatabaseIntegrity(false);
		return false;
	}
	public static final DatabaseInstaller create(QcmMaker instance){
		DatabaseInstaller installer = new DatabaseInstaller(instance);
		installer.ensureDatabase();
		return installer;
	}
	private void ensureDatabase(){
		File database=this.maker.getDatabasePath("quasatro.db");
		if(!database.exists()){
			copyRawDatabase(database);
		}
	}

	public void setDatabaseIntegrity(boolean ok){
		this.maker.getPreferenceStore().putBoolean("db_integrity_state", ok);
		if(ok) {
			// Only a successful install stamps creation_time. It goes into a separate preferences
			// file named "quasatro.dbdb_file".
			SharedPreferences.Editor editor = this.maker.getSharedPreferences("quasatro.db".replace("/", "") + "db_file", Context.MODE_PRIVATE).edit();
			editor.putString("creation_time", DateUtils.formatDateTime(System.currentTimeMillis()));
			editor.apply();
		}

	}
}
