/*
 * Imports a package into the editor through a chain of asynchronous gates. importProject first
 * runs a certificate check, then a fresh instance holding the callback, activity and id asks for
 * package access or an unlock through dialogs when needed, prompts for a new name when the title
 * already exists, and lets EventBus subscribers hold the import on a promise. In dual workspace
 * mode, packages flagged as built with old tools first get a compatibility dialog. The final step
 * opens the package behind a progress dialog with locked orientation, imports its metadata and
 * passes the project to the callback, while failures show a notice dialog. Each gate continues by
 * calling the next method, so the instance fields must be set before checkPermissionsAndImport
 * runs.
 */
package com.solrozo.qcm.utils;

import app.core.QuasatroApp;

import app.callback.Callback2;
import promise.Promise;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.resid.LayoutIds;
import app.resid.ResourceIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;

import app.dialogs.NoticeDialog;
import app.dialogs.PackageNameDialog;
import app.dialogs.QcmDialogs;

import app.util.DefaultPromise;

import tuple.Pair2;

import java.util.Arrays;

import app.licence.SaveTask;

import tasks.PromiseTask;

import app.util2.OrientationLock;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import app.events2.EventBus;
import app.events2.LinkHandler;

public class ProjectImporter {
	/**
	 * Tag published before each import; subscribers receive the continuation promise followed by
	 * the package, name, password and certificate-check value.
	 */
	public static String importToEditorTag = "import_to_editor";
	/**
	 * Per-import state set once in createAndStart and read later from dialog and promise
	 * callbacks.
	 */
	Callback2 callback;
	FragmentActivity activity;
	String projectId;

	/**
	 * Instances come only from createAndStart, one per import.
	 */
	private ProjectImporter(){
		super();
	}

	/**
	 * Last gate before opening: only in DUAL workspace mode are compat flags read, and a package
	 * carrying compat_bt_3_and_lower goes to askCompatImport, which runs the import itself with a
	 * chosen save mode.
	 */
	private void importChecked(final QPackage pkg, final String title, final String passwd, final int certificateCheck) {
		if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
			String[] flags = CompatFlags.getCompatFlags(pkg);
			if (flags.length != 0 && Arrays.asList(flags).contains("compat_bt_3_and_lower")) {
				askCompatImport(pkg, title, passwd, certificateCheck);
				return;
			}
		}

		importWithProgress(pkg, title, passwd, certificateCheck);
	}

	/**
	 * When a project with the package's title exists, the name dialog's text is capitalized and
	 * used as the import name; otherwise the name is null, which the analytics call later records
	 * as an empty name.
	 */
	private void checkTitleAndImport(final QPackage pkg, final String passwd, final int certificateCheck) {
		String title = pkg.getSummary().getTitle();
		if (QuasatroApp.getAppDirEngine().projectExists(title)) {
			PackageNameDialog.newInstance(activity, pkg, new PackageNameDialog.TextCallback() {
				@Override
				public void onTextResult(final String transformedText) {
					String capitalized = StringUtils2.capitalize(transformedText);
					ensureImportAllowed(pkg, capitalized, passwd, certificateCheck);
				}
			});
		}
		else
			ensureImportAllowed(pkg, null, passwd, certificateCheck);
	}

	/**
	 * Shows a non-cancelable progress dialog and locks orientation before the open task starts;
	 * the settled callback undoes both. The task is returned so askCompatImport can attach a
	 * further resolve handler.
	 */
	private PromiseTask importWithProgress(final QPackage pkg, final String name,
									   final String passwd, final int certificateCheck) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(ResourceIds.importProgressMessage));
		dialog.setCancelable(false);
		dialog.show();

		OrientationLock.lockOrientation(activity);
		PromiseTask importResultpromise = QuasatroApp.getContentResolverEngine().newOpenTask(pkg, name, passwd, certificateCheck)
				.onResolved(new PromiseTask.PromiseCallback() {
			public void onProject(final QProject project) {
				// Analytics is logged even when the activity is finishing; metadata import and the
				// callback run only while the activity is alive.
				AnalyticsTracker.getInstance(activity).logProjectImport(projectId, pkg, StringUtils.isEmpty(name));
				if(activity != null && !activity.isFinishing()) {
					((QcmMaker) QuasatroApp.getInstance(QcmMaker.class)).importPackageMetadata(pkg);
					if(callback != null)
						callback.onComplete(project);
				}
			}

			@Override
			public void onPromise(Object result) {
				onProject((QProject) result);
			}
		}).onRejected(new PromiseTask.PromiseCallback() {
			public void onError(final Throwable error) {
				if (activity != null && !activity.isFinishing()) {
					// The error message is formatted with the package's own title, not with any
					// name chosen in the rename dialog.
					NoticeDialog.show(activity, LayoutIds.importError, activity.getString(ResourceIds.importErrorTitle),
							String.format(activity.getString(ResourceIds.importErrorMessageFormat),
									pkg.getSummary().getTitle()));
				}
			}

			@Override
			public void onPromise(Object result) {
				onError((Throwable) result);
			}
		}).onSettled(new PromiseTask.PromiseCallback() {
			public void onDone(final PromiseTask promise) {
				// Cleanup runs only while the activity is alive; if it is finishing, the progress
				// dialog is not cancelled and orientation is not restored here.
				if (activity != null && !activity.isFinishing()) {
					if (dialog != null && dialog.isShowing())
						dialog.cancel();

					if (activity != null)
						OrientationLock.restoreOrientation(activity);
				}
			}

			@Override
			public void onPromise(Object result) {
				onDone((PromiseTask) result);
			}
		});

		return importResultpromise;
	}

	/**
	 * Builds the single-use importer, stores the state its callbacks read, and starts the gate
	 * chain at the permission check.
	 */
	private static void createAndStart(final Callback2 callback, final FragmentActivity activity,
									   final String projectId, final QPackage pkg, QcmCertificateUtils.CertificateCheck check){

		ProjectImporter importer = new ProjectImporter();
		importer.callback = callback;
		importer.activity = activity;
		importer.projectId = projectId;

		importer.checkPermissionsAndImport(pkg);
	}

	private void ensureImportAllowed(final QPackage pkg, final String name, final String passwd, final int certificateCheck) {
		// Subscribers get this promise and can resolve it later to let the import continue.
		final DefaultPromise continuation = new DefaultPromise();
		// When publishing returns false, the import waits for the promise to resolve
		if(EventBus.getInstance().publish(importToEditorTag, continuation, pkg, name, passwd, certificateCheck))
			importChecked(pkg, name, passwd, certificateCheck);
		else
			continuation.onResolved(new Promise.PromiseCallback() {
				// The import continues only when the continuation resolves; nothing here rejects
				// it or gives up waiting.
				public void onResult(Void data) {
					importChecked(pkg, name, passwd, certificateCheck);
				}

				@Override
				public void onPromise(Object result) {
					onResult((Void) result);
				}
			});
	}

	/**
	 * Once the open task resolves, the project is stored in the engine registry under the given
	 * save mode.
	 */
	private void applyResult(PromiseTask promise, final int mode) {
		if(promise == null)
			return;

		promise.onResolved(new PromiseTask.PromiseCallback() {
			public void onProject(final QProject project) {
				QcmMaker.getEngineRegistry().putProject(mode, project);
			}

			@Override
			public void onPromise(Object result) {
				onProject((QProject) result);
			}
		});
	}

	/**
	 * Links in the dialog: an extra containing build_tools opens a notice showing the package's
	 * build-tools version, and any other link is passed to the Uri router.
	 */
	private void askCompatImport(final QPackage pkg, final String title, final String passwd, final int certificateCheck){
		DialogHelper.buildDialog(activity, LayoutIds.compatImport, activity.getString(ResourceIds.compatImportTitle),
				activity.getString(ResourceIds.compatImportMessage)+"<br/><br/>"+activity.getString(ResourceIds.compatImportDetails),
				new String[]{activity.getString(ResourceIds.compatImportPositiveButton), activity.getString(ResourceIds.compatImportNegativeButton)},
				new MessageDialog.ButtonClickListener() {
					@Override
					public void onClick(MessageDialog dialog, int which) {
						// Either button imports: the positive button registers the project under
						// MODE_LEGACY, any other under MODE_PLAIN. Only the registry mode differs.
						applyResult(importWithProgress(pkg, title, passwd, certificateCheck),
								which == DialogInterface.BUTTON_POSITIVE?
										SaveTask.MODE_LEGACY: SaveTask.MODE_PLAIN);
					}
				}).setLinkListener(new LinkHandler.LinkClickListener() {
			@Override
			public void onLinkClicked(String href, LinkHandler.LinkInfo linkInfo, String extra) {
				if (extra != null && extra.contains("build_tools")) {

					String title = activity.getString(ResourceIds.buildToolsTitle)+" : ("+pkg.getSummary().getConfig().getBuildToolsVersion()+")";
					String message = activity.getString(ResourceIds.buildToolsMessage);

					NoticeDialog.create(activity, LayoutIds.buildTools, title, message, new String[]{activity.getString(ResourceIds.dismissButton)}, null);
				}
				else
					QcmMaker
							.buildUriRouter().openLink(activity, extra);
			}

			@Override
			public void onLongClick(String extra) {
			}
		});
	}

	/**
	 * Entry point: the certificate check runs first, and its result callback creates the importer
	 * and starts the chain.
	 */
	static public final void importProject(final String id, final FragmentActivity activity, final QPackage pkg, final Callback2 callback) {
		QcmCertificateUtils.checkCertificate(activity, QcmMaker.EntryMode.IMPORT, pkg, check->createAndStart(callback, activity, id, pkg, (QcmCertificateUtils.CertificateCheck) check));
	}

	/**
	 * Whatever choice the notice reports, the permission gate runs again for the same package, so
	 * the user is asked once more.
	 */
	private void showAccessDenied(final FragmentActivity activity, final QPackage pkg) {
		NoticeDialog.create(activity, LayoutIds.accessDenied,
				activity.getString(ResourceIds.accessDeniedTitle), activity.getString(ResourceIds.accessDeniedMessage),
				new String[]{activity.getString(ResourceIds.dismissButton)},
				new Callback2() {
					public void onChoice(Integer choice) {
						checkPermissionsAndImport(pkg);
					}

					@Override
					public void onComplete(Object result) {
						onChoice((Integer) result);
					}
				});
	}

	private void checkPermissionsAndImport(final QPackage pkg) {
		// First gate: when the summary reports no permission for the value 63, the package dialog
		// asks; accepting continues with certificate-check value 3.
		if (!pkg.getSummary().isUserHasPermission(63)) {
			QcmDialogs.openPackageDialog(activity, pkg, new Callback2() {
				public void onChoice(Pair2 result) {
					// result.second is the accept flag and result.first is passed on as the
					// password.
					if ((Boolean) result.second) {
						// Only exceptions thrown synchronously by the following gates land here;
						// failures of the later open task are handled by its rejection callback.
						try {
							checkTitleAndImport(pkg, (String) result.first, 3);
						} catch (Exception e) {
							e.printStackTrace();
							showAccessDenied(activity, pkg);
						}
					} else
						showAccessDenied(activity, pkg);
				}

				@Override
				public void onComplete(Object result) {
					onChoice((Pair2) result);
				}
			});
		} else if (!Quasatro.isEncryptionProtectionOpened(pkg)) {
			QcmDialogs.createUnlockDialog(activity, pkg, new Callback2() {
				public void onChoice(Pair2 result) {
					if ((Boolean) result.second) {
						try {
							checkTitleAndImport(pkg, (String) result.first, 2);
						} catch (Exception e) {
							e.printStackTrace();
							showAccessDenied(activity, pkg);
						}
					} else
						showAccessDenied(activity, pkg);
				}

				@Override
				public void onComplete(Object result) {
					onChoice((Pair2) result);
				}
			});
		} else
			checkTitleAndImport(pkg, null, 0);
	}

	/**
	 * Same as importProject with the same arguments.
	 */
	static public final void createProject(final String id, final FragmentActivity activity, final QPackage pkg, final Callback2 callback) {
		importProject(id, activity, pkg, callback);
	}
}
