/*
 * Decides where quiz projects live and how the app reaches them: either through a plain directory,
 * when storage permission allows it, or through document trees the user granted persistently. One
 * instance per process is created lazily. It saves the chosen workspace uri in the preference
 * store and, on legacy storage, hands the matching directory to the user, build or app-dir
 * engines. getWorkspaceUri uses the saved uri while its grant persists, then the first persisted
 * tree, then a default directory. resolveUriAlternatives collects document, tree, file and
 * authorized variants of an incoming uri.
 */
package app.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.lifecycle.LifecycleOwner;

import com.quasatro.core.interfaces.Callback;
import app.callback.Callback2;
import app.callback.Operation;
import app.core.QuasatroApp;
import app.document.DocumentInfo;
import com.android.quasatro.core.memories.FileCache;
import app.storage.PreferenceStore;
import app.util.DefaultPromise;
import app.util.DocumentFileUtils;
import app.util.FileUtils2;
import app.util.PermissionUtils;
import app.util.Triplet;

import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Objects;

 public class WorkspaceStorage
{

	Context context;
	static WorkspaceStorage instance;
	/**
	 * Set through setForceSaf or setFlag. While true, shouldUseSaf returns true whatever the API
	 * level or permissions.
	 */
	boolean forceSaf=false;

	/**
	 * Mapper for the shallow document scan. Column 0 is the first column requested, the document
	 * id. A row ending in .qcm yields the uri string that the scanner passes in, and other rows
	 * yield null.
	 */
	private static Object toQcmUri(Cursor cursor,Uri treeUri){
		if(cursor.getString(0).endsWith(".qcm")){
			return treeUri.toString();
		}
		return null;
	}

	/**
	 * Restores the saved SAF-only override into PermissionUtils, and stamps the permission time if
	 * storage permission is already held.
	 */
	WorkspaceStorage(Context context)
	{
		this.context=context;
		PermissionUtils.setLegacyOverride(getPreferences().getBoolean("saf_only_enforced", false));
		recordPermissionTime();
	}

	/**
	 * An existing QcmMaker folder at the external storage root is used first. Otherwise, with
	 * storage permission or on Android 11 and newer, it takes a projects subfolder of the app file
	 * cache when shouldPromptStorage is true, and the cache's default directory when it is not.
	 * Below Android 11, with no permission and no legacy folder, it returns null.
	 */
	private static File defaultWorkspaceDir(Context context,boolean mkdir){

		File legacyDir=new File(Environment.getExternalStorageDirectory(),"QcmMaker/");
		File dir = null;
		if(legacyDir.exists()){
			dir=legacyDir;
		}
		if(dir ==null &&(PermissionUtils.hasStoragePermission(context)|| Build.VERSION.SDK_INT >=Build.VERSION_CODES.R)){
			if(PermissionUtils.shouldPromptStorage(context)){
				dir= FileCache.forSubdirectory(context,"projects").getDirectory(mkdir);
			}
			else{
				FileCache dataDir= FileCache.forDefaultDirectory(context);
				dir= dataDir.getDirectory(mkdir);
			}
		}

		return dir;
	}

	/**
	 * Keeps the context from the first call; contexts passed in later calls are ignored.
	 */
	public static WorkspaceStorage getInstance(Context context){
		if(WorkspaceStorage.instance ==null){
			instance =new WorkspaceStorage(context);
		}
		return instance;
	}
	/**
	 * Maps the uri to a local file through its document form. With no uri, or one that cannot be
	 * mapped, it falls back to the default directory without creating it.
	 */
	private File toWorkspaceFile(Uri workspaceUri){
		File file = null;
		if(workspaceUri !=null){
			file = FileUtils2.getFileFromUri(context, DocumentFileUtils.asDocumentUri(workspaceUri));

		}
		if(file ==null){
			file = defaultWorkspaceDir(context,false);
		}
		return file;
	}
	private FileCache toWorkspaceFolder(File file){
		if(file ==null){
			return null;
		}
		return FileCache.forDirectory(context,file);
	}
	/**
	 * Returns (uri, directory, created). It tries the default directory first and creates it only
	 * when it is missing and mkdir is set; created is true only when mkdirs succeeded in this
	 * call. If that gives no uri, it tries QcmMaker at the storage root, building an
	 * external-storage document uri directly, and then Documents/QcmMaker.
	 */
	public static Triplet<Uri,File,Boolean> resolveWorkspace(boolean mkdir){
		Context context= QcmMaker.getDataStorage().context;
		File file =defaultWorkspaceDir(context,false);
		Uri workspaceUri = null;
		boolean status =false;
		if(file!=null){
			if(!file.exists() && mkdir){
				status=file.mkdirs();
				if(status){
					workspaceUri = FileUtils2.getDocumentUriForFile(context, file);
				}
			}
			else {
				workspaceUri = FileUtils2.getDocumentUriForFile(context, file);
			}
		}
		if(workspaceUri ==null){
			file=new File(Environment.getExternalStorageDirectory()+"/QcmMaker/");
			if(file.exists()) {
				workspaceUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:QcmMaker");
			}
			else{
				file=new File(Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOCUMENTS+"/QcmMaker/");
				if(!file.exists() && mkdir){
					status=file.mkdirs();
					if(status ){
						workspaceUri = FileUtils2.getDocumentUriForFile(context,file);
					}
				}
				else {
					workspaceUri = FileUtils2.getDocumentUriForFile(context, file);
				}
			}
		}
		return Triplet.of(workspaceUri,file,status);
	}
	public static Uri getDefaultWorkspaceUri(){
		Triplet<Uri,File,Boolean> triplet =resolveWorkspace(false);
		if(triplet !=null){
			return triplet.first;
		}
		return null;
	}

	public static Triplet<Uri,File,Boolean> resolveAuthorizedWorkspace(boolean mkdir){
		Triplet<Uri,File,Boolean> triplet =resolveWorkspace(mkdir);
		if(triplet !=null && triplet.first !=null){
			triplet=new Triplet<>(DocumentFileUtils.toDocumentUri(triplet.first),triplet.second,triplet.third);
		}
		return triplet;
	}

	public static Uri getDefaultWorkspaceUriIfAny(){
		Triplet<Uri,File,Boolean> triplet=resolveAuthorizedWorkspace(false);
		if(triplet !=null){
			return triplet.first;
		}
		return null;
	}
	private PreferenceStore getPreferences(){
		return QcmMaker.getInstance2().getPreferenceStore();
	}
	public boolean hasSavedWorkspace(){
		return getPreferences().contains("workspace_directory_uri");
	}

	public boolean hasWorkspaces(){
		return !getWorkspaceUris().isEmpty();
	}
	public boolean hasStoragePermission(){
		return PermissionUtils.hasStoragePermission(context);
	}
	/**
	 * A non-tree uri is converted first. Suppose the tree holds more than one entry and its uri
	 * names neither QcmMaker nor QuizMaker, ignoring case. Then, if a shallow scan finds no .qcm
	 * file, a QcmMaker child folder is found or created and saved instead; a crowded Documents
	 * tree with no quizzes becomes Documents/QcmMaker. Smaller trees are saved through their
	 * document uri, so the uri returned can differ from the one saved.
	 */
	public Uri normalizeWorkspaceUri(Uri treeUri){
		if(!DocumentFileUtils.isTreeUri( treeUri)){
			treeUri=DocumentFileUtils.toDocumentUri(treeUri);
		}
		QcmMaker maker = QcmMaker.getInstance2();
		DocumentInfo f = DocumentInfo.fromTreeUri(maker, treeUri);
		if(f.listFiles().length > 1){
			DocumentInfo documentFile =f,workspaceFile =null;
			if(!treeUri.toString().toLowerCase().contains("QcmMaker".toLowerCase()) && !treeUri.toString().toLowerCase().contains("QuizMaker".toLowerCase())){
				// without any .qcm file in the tree, use a dedicated QcmMaker folder
				List<Object> files= com.android.quasatro.core.utils.DocumentScanner.newBuilder(context)
						.setColumns(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
						.setRecursive(false)
						.setMapper((cursor, documentUri) -> toQcmUri(cursor, documentUri))
						.scan(treeUri);
				if(files.isEmpty()){
					if((workspaceFile=f.findFile("QcmMaker"))==null){
						workspaceFile =documentFile.createDirectory("QcmMaker");
						// If createDirectory returns null, the lookup is run once more. If both
						// fail, the original tree uri is kept.
						if(workspaceFile==null){
							workspaceFile=documentFile.findFile("QcmMaker");
						}
					}
					if(workspaceFile !=null){
						treeUri=DocumentFileUtils.asDocumentUri(workspaceFile.getUri());
					}
				}
			}
			setWorkspaceUri(treeUri);
		}
		else{
			setWorkspaceUri(f.getUri());
		}
		return treeUri;
	}
	public boolean hasWorkspaceFile(){
		return getWorkspaceDocumentFile() !=null;
	}
	/**
	 * File and scheme-less uris are judged only by storage permission. A content uri counts as
	 * inside only when the workspace is a tree uri and the provider reports the resolved uri as
	 * its child. Any exception gives false.
	 */
	public boolean isInsideWorkspace(Uri uri){
		if(uri.getScheme() ==null ||Objects.equals(uri.getScheme(),"file")) {
			return PermissionUtils.hasStoragePermission(context);
		}
		else{
			try {
				ContentResolver contentResolver = context.getContentResolver();
				Uri workspaceUri = getWorkspaceUri();
				if (DocumentFileUtils.isTreeUri(workspaceUri)) {
					workspaceUri = DocumentInfo.fromTreeUri(context, workspaceUri).getUri();
					uri = DocumentFileUtils.resolveUri(context, uri);
					if (DocumentsContract.isChildDocument(contentResolver, workspaceUri, uri)) {
						return true;
					}
				}
				return false;
			}catch (Exception e){
				e.printStackTrace();
				return false;
			}

		}

	}
	public boolean lacksAllFilesAccess() {
		return !PermissionUtils.shouldPromptStorage(context);
	}
	public boolean hasManageStorage(){
		return PermissionUtils.getLegacyOverride();
	}

	public boolean isSafAvailable() {
		return PermissionUtils.supportsScopedStorage();
	}

	/**
	 * True on Android 11 and newer, and below that when forced or when all-files access is
	 * lacking. Many boolean aliases further down return this same value.
	 */
	public boolean shouldUseSaf() {
		return forceSaf || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || lacksAllFilesAccess();
	}

	public boolean hasWorkspaceUri(){
		return getWorkspaceUri() !=null;
	}
	public boolean isDualMode(QcmMaker.WorkspaceMode mode){
		switch (mode){
			case SINGLE:
			case DUAL:
				return true;
		}
		return false;
	}
	/**
	 * With all-files access, the answer is the storage access check. Without it, the only test is
	 * whether a workspace document can be obtained from the workspace uri.
	 */
	public boolean canWriteWorkspace(){
		if(!lacksAllFilesAccess()){
			return PermissionUtils.checkStorageAccess(context);
		}
		else if(!hasWorkspaceFile()){
			return false;
		}
		return true;
	}
	public boolean canAccessUri(Uri uri){
		if(uri.getScheme() ==null ||Objects.equals(uri.getScheme(),"file")){
			return PermissionUtils.hasStoragePermission(context);
		}
		else{
			return PermissionUtils.hasPersistedPermission(context,uri);
		}
	}
	/**
	 * Goes through each persisted grant, skipping grants that are not trees, and tests whether the
	 * resolved target is a child of that grant's root document. An exception from one grant is
	 * swallowed, and the loop goes on to the next.
	 */
	public boolean hasPersistedPermission(Uri uri){
		if(uri.getScheme() ==null ||Objects.equals(uri.getScheme(),"file")) {
			return PermissionUtils.hasStoragePermission(context);
		}
		else{
			ContentResolver resolver = context.getContentResolver();
			for(UriPermission permission:  resolver.getPersistedUriPermissions()){
				try{
					Uri persistedUri = (permission.getUri());
					if(!DocumentFileUtils.isTreeUri(persistedUri)){
						continue;
					}
					persistedUri=DocumentInfo.fromTreeUri(context,persistedUri).getUri();
					Uri targetUri = DocumentFileUtils.resolveUri(context,uri);
					if(DocumentFileUtils.isChildDocument(resolver,persistedUri,targetUri)){
						return true;
					}
				}
				catch (Exception e) {}
			}
			return false;
		}
	}
	/**
	 * Needs an exact match with a write grant. A grant on a parent tree does not count, unlike in
	 * hasPersistedPermission.
	 */
	public boolean hasUriWritePermission(Uri uri){
		if(uri ==null){
			return false;
		}
		for(UriPermission permission: context.getContentResolver().getPersistedUriPermissions()){
			if(permission.isWritePermission() && uri.equals(permission.getUri())){
				return true;
			}
		}
		return false;
	}

	public Operation requestPermission(LifecycleOwner activity, Callback callback){
		return requestPermissionWithCode(activity,callback,34);
	}
	/**
	 * The result is read as a Boolean and its negation goes to setSafOnlyEnforced, so a refusal
	 * turns SAF-only mode on. Then true resolves the returned operation and false cancels it. The
	 * caller's callback runs last.
	 */
	public Operation requestPermissionWithCode(LifecycleOwner activity, Callback callback,int code){
		DefaultPromise promise=new DefaultPromise();
		PermissionUtils.requestStorageAccessWithCallback(activity,code,new Callback2() {
			@Override
			public void onComplete(Object o) {
				boolean isSafMode = !((boolean)o);
				QcmMaker.getDataStorage().setSafOnlyEnforced(isSafMode);
				if((boolean)o){
					promise.resolveNull();
				}
				else{
					promise.cancel();
				}
				if(callback !=null){
					callback.onComplete(o);
				}
			}
		});
		return promise;
	}
	public Uri getAuthorizedUri(Uri uri){
		return resolveUriAlternatives(uri).getAuthorizedUri();
	}
	/**
	 * A writable file or scheme-less uri is authorized as it is, and other non-content schemes
	 * return with only the source set. For content uris, the steps sit in a finally block so they
	 * run even if mapping to a file throws: document uri, tree document, a matching persisted
	 * grant, then the uri's own grant. Each step fills authorizedUri only if it is still empty.
	 */
	public UriAlternatives resolveUriAlternatives(Uri uri) {
		UriAlternatives uriAlternatives =new UriAlternatives();
		uriAlternatives.sourceUri=uri;
		if((uri.getScheme() ==null ||"file".equals(uri .getScheme())) && new File(uri.getPath()).canWrite()){
			uriAlternatives.authorizedUri=uri;
		}
		else if(!"content".equals(uri.getScheme())){
			return uriAlternatives;
		}
		else{
			File fileUriTarget=null;
			try {
				if("content".equals(uri.getScheme()) && !FileUtils2.isDownloadsOrExternalUri(uri)){
					//try resolve document uri
					fileUriTarget = FileUtils2.getFileFromUri(QcmMaker.getInstance2(), uri);
					if(fileUriTarget !=null){
						Uri documentUri=FileUtils2.getDocumentUri(QcmMaker.getInstance2(), uri);
						if(documentUri !=null){
							uriAlternatives.documentUri=documentUri;
						}
					}
				}
			}
			finally {
				Uri resolvedUri;
				// If the uri is resolvable and a document uri was found, that document uri is
				// checked and feeds the tree step. Otherwise the original uri is used there.
				if(FileUtils2.isResolvableUri(context,uri) && (resolvedUri=uriAlternatives.documentUri)!=null) {
					if(uriAlternatives.authorizedUri == null && PermissionUtils.hasUriPermission(context,resolvedUri)){
						uriAlternatives.authorizedUri=resolvedUri;
					}
				}
				else{
					resolvedUri=uri;
				}
				if(FileUtils2.isDownloadsOrExternalUri(resolvedUri) && FileUtils2.isExternalStorageDocument(resolvedUri)){
					if(!DocumentFileUtils.isTreeUri(resolvedUri)){
						// A non-tree document is placed under its closest persisted parent tree so
						// that it carries that tree's grant. With no such parent, it is only
						// converted to document form.
						Uri treeUri=PermissionUtils.findPersistedParent(context,resolvedUri);

						uriAlternatives.treeDocumentUri= (treeUri == null ) ?DocumentFileUtils.toDocumentUri(resolvedUri) : DocumentsContract.buildDocumentUriUsingTree(treeUri,
								DocumentFileUtils.getDocumentId(resolvedUri));
					}
					else{
						uriAlternatives.treeDocumentUri=resolvedUri;
					}
					if(uriAlternatives.authorizedUri == null && PermissionUtils.hasPersistedPermission(context,uriAlternatives.treeDocumentUri)){
						uriAlternatives.authorizedUri=uriAlternatives.treeDocumentUri;
					}
				}

				if(uriAlternatives.authorizedUri ==null){
					uriAlternatives.authorizedUri = PermissionUtils.findMatchingPersisted(context, uriAlternatives.documentUri ==null? uriAlternatives.sourceUri:uriAlternatives.documentUri);
					if(uriAlternatives.authorizedUri==null){
						if(PermissionUtils.hasPersistedPermission(context, uri)) {
							uriAlternatives.authorizedUri = uri;
						}
					}
				}

				// try resolving a writable native file
				boolean isFileFs=false;
				// Mapping through the file descriptor is tried only with storage permission, and a
				// file that cannot be written is dropped. Any file found sets fileUri. It replaces
				// authorizedUri, overriding earlier picks, only when this descriptor path produced
				// it and all-files access is held.
				if(fileUriTarget ==null){
					if((isFileFs=PermissionUtils.hasStoragePermission(context))){
						try{
							fileUriTarget =FileUtils2.getFileFromDescriptorUri(context, uri);
							if(fileUriTarget !=null && !fileUriTarget.canWrite()){
								fileUriTarget =null;
							}
						}catch (FileNotFoundException e){
							e.printStackTrace();
						}
					}
				}
				if(fileUriTarget !=null){
					uriAlternatives.fileUri =Uri.parse("file://"+ fileUriTarget.getAbsoluteFile());
					if(isFileFs ){
						if(!lacksAllFilesAccess()){
							//native file resolved and access can be granted
							uriAlternatives.authorizedUri=uriAlternatives.fileUri;
						}
					}
				}
			}
		}
		return uriAlternatives;
	}
	/**
	 * A null uri is ignored. Otherwise the uri is saved, and on legacy storage its directory
	 * becomes the user engine's root and the storage of the build engine in DUAL mode, or of the
	 * app-dir engine otherwise. If no directory can be mapped, only the preference changes.
	 */
	public void setWorkspaceUri(Uri workspaceUri){
		if(workspaceUri ==null){
			return;
		}
		getPreferences().putString("workspace_directory_uri", workspaceUri.toString());
		if(PermissionUtils.isLegacyStorage(context)){
			File workspaceFile = toWorkspaceFile(workspaceUri);
			FileCache workspaceFolder = toWorkspaceFolder(workspaceFile);
			if(workspaceFile !=null){
				QuasatroApp.getUserEngine().setRootPath(workspaceFile.getAbsolutePath());
				if(getWorkspaceMode()== QcmMaker.WorkspaceMode.DUAL){
					QuasatroApp.getBuildEngine().setStorage(workspaceFolder);
				}
				else{
					QuasatroApp.getAppDirEngine().setStorage(workspaceFolder);
				}
			}
		}

	}
	/**
	 * Records the permission time first. If the override is already on, which is what
	 * hasManageStorage reads, asking for SAF-only returns true and changes nothing else. Otherwise
	 * the override and the preference are updated, the user engine reloads and rescans, and the
	 * build engine is reinitialized.
	 */
	public boolean setSafOnlyEnforced(boolean safOnly){
		recordPermissionTime();
		if(hasManageStorage() && safOnly){
			return true;
		}
		PermissionUtils.setLegacyOverride(safOnly);
		getPreferences().putBoolean("saf_only_enforced", safOnly);

		QuasatroApp.getUserEngine().reload();
		QuasatroApp.getUserEngine().scanAllPackages(false);

		QuasatroApp.getBuildEngine().init();
		return safOnly || PermissionUtils.isLegacyStorage(context);
	}
	/**
	 * Reads the saved SAF-only override again and records the grant time, as the constructor
	 * does, since grants may have changed outside the app.
	 */
	public void reload(){
		PermissionUtils.setLegacyOverride(getPreferences().getBoolean("saf_only_enforced", false));
		recordPermissionTime();
	}
	public void setForceSaf(boolean forceSaf){
		this.forceSaf=forceSaf;
	}
	public void recordPermissionTime(){
		if(PermissionUtils.hasStoragePermission(context)){
			getPreferences().putLong("last_known_time_storage_permission_granted", System.currentTimeMillis());
		}
	}
	public boolean clearWorkspaceUri(){
		boolean status=hasSavedWorkspace();
		getPreferences().remove("workspace_directory_uri");
		return status;
	}
	/**
	 * Returns -1 when no grant time was ever recorded.
	 */
	public long getPermissionGrantedTime(){
		return getPreferences().getLong("last_known_time_storage_permission_granted",-1L);
	}
	public DocumentInfo getWorkspaceDocumentFile(){
		Uri uri=getWorkspaceTreeUri();
		if(uri ==null){
			return null;
		}
		return DocumentInfo.fromSingleUri(context,uri);
	}

	public Uri getWorkspaceTreeUri() {
		Uri uri = getWorkspaceUri();
		if (uri == null) {
			return null;
		}
		return DocumentFileUtils.asDocumentUri(uri);
	}
	public File getWorkspaceFile(){
		return toWorkspaceFile(getWorkspaceUri());
	}
	public FileCache getWorkspaceFolder(){
		return toWorkspaceFolder(getWorkspaceFile());
	}
	/**
	 * Returns null when there is no persisted tree grant, even if a uri is saved. A missing saved
	 * uri, or one whose grant is gone, is replaced by the first persisted tree, which is also
	 * saved.
	 */
	private Uri resolveWorkspaceUri(){
		QcmMaker context =QcmMaker.getInstance2();
		PreferenceStore store=getPreferences();
		String uriStr=store.getString("workspace_directory_uri");
		Uri uri =null,workspaceUri=null;
		List<Uri> persisted=getWorkspaceUris();
		if(persisted.isEmpty()){
			return null;
		}
		if(uriStr ==null || !PermissionUtils.hasPersistedPermission(context,uri = Uri.parse(uriStr))){
			setWorkspaceUri(workspaceUri=persisted.get(0));
		}
		else{
			workspaceUri=uri;
		}
		return workspaceUri;
	}
	/**
	 * Besides storage permission, this fallback also needs the SAF-only override to be off. A
	 * default uri that is found gets saved. Because resolveWorkspaceUri ignores the saved value
	 * when no tree is persisted, the fallback can run again on each call.
	 */
	public Uri getWorkspaceUri(){
		// fall back to the default workspace directory when storage permission is granted
		Uri uri = resolveWorkspaceUri();

		if(uri ==null && PermissionUtils.hasStoragePermission(context) && !hasManageStorage() ){
			uri= getDefaultWorkspaceUriIfAny();
			if(uri !=null){
				setWorkspaceUri(uri);
			}
		}
		return uri;
	}
	/**
	 * Joins the file name to the workspace document id with a slash; primary:QcmMaker and Demo.qcm
	 * give primary:QcmMaker/Demo.qcm. A workspace uri must exist, because its authority is read.
	 */
	public Uri buildChildDocumentUri(String filename){
		Uri workspaceUri=getWorkspaceUri();
		String documentId=DocumentFileUtils.getDocumentId(workspaceUri)+"/"+filename;
		return DocumentsContract.buildDocumentUri(workspaceUri.getAuthority(),documentId);
	}
	public Uri buildChildUri(String filename){
		Uri workspaceUri=getWorkspaceUri();
		String documentId=DocumentFileUtils.getDocumentId(workspaceUri)+"/"+filename;
		return DocumentFileUtils.toDocumentUri(DocumentsContract.buildDocumentUri(workspaceUri.getAuthority(),documentId));
	}
	public File getChildFile(String filename){
		File file=getWorkspaceFile();
		if(file==null){
			return null;
		}
		return new File(file,filename);
	}
	public Uri getChildUriPath(String child){
		Uri workspaceUri=getWorkspaceUri();
		return DocumentFileUtils.childDocumentUri(workspaceUri,child);
	}
	public List<Uri> getWorkspaceUris(){
		return PermissionUtils.getPersistedTreeUris(context);
	}
	public List<Uri> getAllWorkspaceUris(){
		return PermissionUtils.getPersistedAccessibleUris(context);
	}
	public QcmMaker.WorkspaceMode getWorkspaceMode(){
		return QcmMaker.getWorkspaceMode();
	}
	public boolean hasPermissionTime(){
		return getPreferences().hasKey("last_known_time_storage_permission_granted") ;
	}

	/**
	 * The persisted tree that holds the given uri, or null when no persisted tree holds it.
	 */
	public Uri findTreeUri(Uri uri){
		ContentResolver resolver = context.getContentResolver();
		for(Uri treeUri: getWorkspaceUris()){
			// A tree whose root cannot be read throws, is skipped, and the search goes on to the
			// next tree.
			try{
				Uri treeDocument=DocumentInfo.fromTreeUri(context,treeUri).getUri();
				if(DocumentFileUtils.isChildDocument(resolver,treeDocument,DocumentFileUtils.resolveUri(context,uri))){
					return treeUri;
				}
			}
			catch (Exception e) {}
		}
		return null;
	}
	/**
	 * Forgets the saved workspace if it is the uri being released, then drops both read and write
	 * grants. Returns false for null input or when the release throws.
	 */
	public boolean removeWorkingDir(Uri uri){
		if(uri ==null){
			return false;
		}
		if(Objects.equals(uri,getWorkspaceUri())){
			clearWorkspaceUri();
		}
		try{
			context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			return true;
		}
		catch (Exception e){
			return false;
		}
	}
	/**
	 * Compares File objects, so this holds only when the workspace maps exactly to QcmMaker at the
	 * external storage root.
	 */
	public boolean isLegacyPath(){
		return Objects.equals(new File(Environment.getExternalStorageDirectory(),"QcmMaker"),getWorkspaceFile());
	}
	public void setLegacyMode(boolean legacyMode){
		getPreferences().putBoolean("legacy_storage_mode", legacyMode);
	}
	public boolean isLegacyStorageMode(){
		return getPreferences().getBoolean("legacy_storage_mode", false);
	}
	public void setLegacyStorageMode(boolean legacyMode){
		setLegacyMode(legacyMode);
	}
	public void setApi29(boolean api29){
		this.api29=api29;
	}
	boolean api29;
	public Uri getMainWorkingDir(){
		return getWorkspaceUri();
	}
	public void setMainWorkingDir(Uri uri){
		setWorkspaceUri(uri);
	}
	public Uri getDefaultWorkingDir(){
		return getDefaultWorkspaceUri();
	}
	public List<Uri> getWorkingDirs(){
		return getWorkspaceUris();
	}
	public Uri getChildUri(String filename){
		return buildChildUri(filename);
	}
	public File getRootDirectory(){
		return getWorkspaceFile();
	}
	public FileCache getCache(){
		return getWorkspaceFolder();
	}
	public FileCache getFileCache(){
		return getWorkspaceFolder();
	}
	public boolean hasCache(){
		return getCache() !=null;
	}
	public boolean supports(QcmMaker.WorkspaceMode mode){
		return isDualMode(mode);
	}
	public boolean supportsLegacyStorage(){
		return PermissionUtils.isLegacyStorage(context);
	}
	public boolean hasProject(Uri uri){
		return isInsideWorkspace(uri);
	}
	public boolean isSafBased(){
		return shouldUseSaf();
	}
	public boolean isUriBased(){
		return shouldUseSaf();
	}
	public boolean isSafEnabled(){
		return shouldUseSaf();
	}
	public boolean isEnabled(){
		return shouldUseSaf();
	}
	public boolean isDocumentBucketRequired(){
		return shouldUseSaf();
	}
	public void setSafEnabled(boolean safEnabled){
		setSafOnlyEnforced(safEnabled);
	}
	public void setActive(boolean safOnly){
		setSafOnlyEnforced(safOnly);
	}
	public void setFlag(boolean forceSaf){
		setForceSaf(forceSaf);
	}
	public boolean isSafOnly(){
		return hasManageStorage();
	}
	public boolean isStrict(){
		return hasManageStorage();
	}
	public boolean isAccessible(){
		return canWriteWorkspace();
	}
	public boolean isAvailable(){
		return canWriteWorkspace();
	}
	public boolean hasWorkspaceAccess(){
		return canWriteWorkspace();
	}
	public boolean hasStorageAccess(){
		return canWriteWorkspace();
	}
	public boolean isExternalWorkspace(){
		return hasWorkspaceUri();
	}
	public boolean hasLegacyAccess(){
		return hasPermissionTime();
	}
	public long getLegacyAccessTime(){
		return getPermissionGrantedTime();
	}


	// URI alternatives holder for resolved URI variants during resolution

	public class UriAlternatives{
		/**
		 * sourceUri is the input. authorizedUri is the variant found to have access, and stays
		 * null when none has.
		 */
		Uri documentUri,treeDocumentUri,fileUri,sourceUri,authorizedUri;

		public Uri getAuthorizedUri() {
			return authorizedUri;
		}
		public Uri getDocumentOrTreeUri() {
			return documentUri ==null?treeDocumentUri:documentUri;
		}

		public Uri getDocumentUri() {
			return documentUri;
		}

		public Uri getFileUri() {
			return fileUri;
		}

		/**
		 * The order is authorized, tree document, document, then source. fileUri is never returned
		 * here.
		 */
		public Uri getBestUri() {
			// Return the most reliable URI for operations
			if (authorizedUri != null) return authorizedUri;
			if (treeDocumentUri != null) return treeDocumentUri;
			if (documentUri != null) return documentUri;
			return sourceUri;
		}

		public boolean hasAlternatives() {
			return treeDocumentUri != null || documentUri != null;
		}

		public boolean hasFileUri() {
			return fileUri != null;
		}

		/**
		 * True only when the input itself was authorized, not when only one of its variants was.
		 */
		public boolean isAuthorized() {
			return Objects.equals(sourceUri,authorizedUri);
		}
		@Override
		public String toString() {
			return "UriAlternatives{" +
					"sourceUri=" + sourceUri +
					", documentUri=" + documentUri +
					", treeDocumentUri=" + treeDocumentUri +
					", authorizedUri=" + authorizedUri +
					", fileUri=" + fileUri +
					'}';
		}
	}
}
