/*
 * Works out which features a quiz package needs that the app cannot handle, and tells the user.
 * FEATURE_REFERENCES lists built-in references, and registerReference adds more at runtime to a
 * static list shared by all callers. createValidator builds a FeatureSet from the built-in list,
 * passes the registered references to exclude and diffs the set against the package.
 * checkAndReport shows dialogs when that diff is not empty; otherwise it calls the listener
 * directly with code -1. collectUsedFeatures works the other way round: it inspects a package's
 * content and marks on its summary each feature that content needs.
 */
package app.engine;

import tuple.Pair2;

import app.callback.Callback2;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.dialogs.MessageDialog;
import app.util.FeatureSet;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.SimpleRatingPolicy;

import java.util.ArrayList;
import java.util.List;

public abstract class FeatureChecker {

	/**
	 * Static and shared by every caller; registerReference never adds a duplicate and returns
	 * false for one.
	 */
	static final List registeredReferences = new ArrayList();
	/**
	 * Filled on the first getDefaultReferences call, then returned as is.
	 */
	static final List featureReferenceCache = new ArrayList<>();

	/**
	 * Each "$type" placeholder is replaced with a media or answer type name, e.g.
	 * "quasatro.software.handler.answer.type:open:1:1".
	 */
	static final String[] FEATURE_REFERENCES = new String[]{
			"quasatro.software.play.quiz:quizzer:1",
			"quasatro.software.play.exam:exam-simulator:1",
			"quasatro.hardware.audio.player:audio-player:1",
			"quasatro.software.audio.service:ambiance-sounds:1",
			"quasatro.software.rating:simple-rating-policy:2",
			"quasatro.software.handler.comment.media:$type-reader:1:1".replace("$type", "images"),
			"quasatro.software.handler.comment.media:$type-reader:1:1".replace("$type", "sounds"),
			"quasatro.software.handler.proposal.media:$type-reader:1:1".replace("$type", "images"),
			"quasatro.software.handler.proposal.media:$type-reader:1:1".replace("$type", "sounds"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "select_each"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "open"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "select_all"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "enumerate_all"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "enumerate_each"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "match_all_column"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "match_each_column"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "put_in_order"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "fill_in_all_blank"),
			"quasatro.software.handler.answer.type:$type:1:1".replace("$type", "fill_in_each_blank")
        };

	/**
	 * This is the same array object, so both branches of the entry mode test in createValidator
	 * use identical references.
	 */
	static final String[] DEFAULT_FEATURE_REFERENCES = FEATURE_REFERENCES;

    /**
     * Only the feature's reference string is registered.
     */
    public static boolean registerFeature(QSummary.Feature feature){
		return registerReference(feature.getReference());
	}
	public static boolean registerReference(String reference){
        if(!registeredReferences.contains(reference)){
            registeredReferences.add(reference);
            return true;
        }
        return false;
    }

	/**
	 * Returns the diff in both cases. An empty diff sends Pair2(-1, diff) to the listener at once;
	 * otherwise the listener hears from the dialog flow. With a null context no dialog appears and
	 * the listener is never called.
	 */
	public static FeatureSet.FeatureDiff checkAndReport(FragmentActivity context, QcmMaker.EntryMode entryMode, QPackage qPackage, Callback2 listener){
		FeatureSet.FeatureDiff diff = createValidator(entryMode, qPackage);
		if(!diff.isEmpty()){
			showFeatureDialog(context, entryMode, qPackage, diff, listener);
		}else if(listener != null){
			listener.onComplete(new Pair2<Integer, Object>(-1, diff));
		}
		return diff;
	}

	public static FeatureSet.FeatureDiff createValidator(QcmMaker.EntryMode entryMode, QPackage qPackage){
		FeatureSet.FeatureDiff validatorResult;
		FeatureSet set = FeatureSet.of(entryMode == QcmMaker.EntryMode.READER ? FEATURE_REFERENCES : DEFAULT_FEATURE_REFERENCES);
		// exclude is skipped when nothing has been registered.
		if(!registeredReferences.isEmpty())
			set.exclude(registeredReferences);
		validatorResult = set.diff(qPackage);
		return validatorResult;
	}
	/**
	 * Each default string is passed through QSummary.Feature.create and getReference, so the cache
	 * holds references in the form Feature produces.
	 */
	private static List getDefaultReferences(){
		if(!featureReferenceCache.isEmpty())
			return featureReferenceCache;
		for(String string:DEFAULT_FEATURE_REFERENCES){
			featureReferenceCache.add(QSummary.Feature.create(string, null).getReference());
		}
		return featureReferenceCache;
	}

	/**
	 * Changes the package's own summary: it first tells it to ignore the default references, then
	 * adds features for quiz support, sound entries, question types, a non-default rating policy
	 * and an ambiance sound URI. Descriptions are resolved only when context is non-null.
	 */
	public static List collectUsedFeatures(Context context, QPackage project){
		QSummary summary = project.getSummary();
		summary.ignoreFeatures(getDefaultReferences());
		if("quiz".equals(summary.getStringExtra("supports"))){
			summary.useFeature(QSummary.Feature.create("quasatro.software.play.quiz:quizzer:1:1", context!=null? context.getString(ResourceIds.defaultFeatureDescription) : null));
		}
		List<QPackage.Section.Entry> entries = project.getResource().getEntries("sounds");
		if(entries != null && !entries.isEmpty()) {
			//if it use audio, use audio player feature
			summary.useFeature(QSummary.Feature.create("quasatro.hardware.audio.player:audio-player:1:1", context!=null? context.getString(ResourceIds.audioPlayerFeatureDescription) : null));
		}

		// Questions are scanned only when the config reports at least one.
		if(summary.getConfig().getTotalQuestionCount()>0)
			for(Qcm qcm : project.getQuestionnaire().getQcms()){
				String questionType = qcm.getType();
				// Empty and "auto" types add nothing; type "open" adds
				// "quasatro.software.handler.answer.type:open:1:1".
				if(!TextUtils.isEmpty(questionType) && !"auto".equals(questionType))
					summary.useFeature(QSummary.Feature.create("quasatro.software.handler.answer.type:$type:1:1".replace("$type", qcm.getType()), context!=null? context.getString(ResourceIds.answerTypeFeatureDescription, questionType) : null));
			}

		RatingPolicyDefinition definition = summary.getConfig().getRatingPolicyDefinition();
		if(definition!=null && SimpleRatingPolicy.TYPE_NAME.equals(definition.getType())){
			SimpleRatingPolicy policy = new SimpleRatingPolicy(definition);
			// Triggers on nonzero marks for an empty answer, success marks other than exactly 1,
			// or a failure deduction above 0 and not exactly 1. With +1, -1 and 0 nothing is
			// added; a deduction of 0.5 adds the feature.
			if(policy.getMarksToApplyOnEmptyAnswer()!=0 || policy.getMarksToAddPerSuccess()>1 || policy.getMarksToAddPerSuccess()<1
					|| (policy.getMarksToDeducePerFailure()>0 && policy.getMarksToDeducePerFailure()<1)
					|| policy.getMarksToDeducePerFailure()>1 || policy.getMarksToApplyOnEmptyAnswer()!=0) {
				summary.useFeature(QSummary.Feature.create("quasatro.software.rating:simple-rating-policy:2:1", context !=null? context.getString(ResourceIds.defaultFeatureDescription) : null));
			}
		}

		if(!TextUtils.isEmpty(summary.getSoundUri())){
			summary.useFeature(QSummary.Feature.create("quasatro.software.audio.service:ambiance-sounds:1:0", context !=null? context.getString(ResourceIds.ambianceSoundsFeatureDescription) : null));

		}

		return summary.getUsedFeatures();
	}

	/**
	 * Builds one header block for each non-empty list. Each feature is shown as a "*name
	 * (V->version)" line and a ">description" line, with a blank line between features and between
	 * the two blocks.
	 */
	private static BaseDialog buildFeatureDialog(FragmentActivity context, FeatureSet.FeatureDiff diff, Callback2 listener){
		List<QSummary.Feature> requiredFeatures = diff.getRequired();
		List<QSummary.Feature> optionalFeatures = diff.getOptional();
		String message = "";


		if(requiredFeatures!=null && !requiredFeatures.isEmpty()){
			message+="---------------------------\n";
			message+="## "+context.getString(ResourceIds.requiredFeaturesHeader)+"##";
			message+="\n---------------------------";


			int i = 0;
			for(QSummary.Feature feature : requiredFeatures){
				message+="\n*"+feature.getName()+" (V->"+feature.getVersion()+")";
				message+="\n>"+feature.getDescription();
				if(i<requiredFeatures.size()-1){
					message+="\n";
				}
				i++;
			}
		}

		if(optionalFeatures!=null && !optionalFeatures.isEmpty()){
			if(!TextUtils.isEmpty(message)) message+="\n\n";
			message+="---------------------------\n";
			message+="## "+context.getString(ResourceIds.optionalFeaturesHeader)+"##";
			message+="\n---------------------------";


			int i = 0;
			for(QSummary.Feature feature : optionalFeatures){
				message+="\n*"+feature.getName()+" (V->"+feature.getVersion()+")";
				message+="\n>"+feature.getDescription();
				if(i<optionalFeatures.size()-1){
					message+="\n";
				}
				i++;
			}
		}
		// With required features missing, the only button is close; otherwise positive and
		// negative buttons are offered.
		return MessageDialog.create(context, LayoutIds.featureInfoLayout, context.getString(ResourceIds.featureDetailsTitle), message,  diff.hasRequired() ? new String[]{context.getString(ResourceIds.closeLabel)} : new String[]{context.getString(ResourceIds.positiveLabel), context.getString(ResourceIds.negativeLabel)}, listener).setForceStackButtons(true);

	}
	private static void showFeatureDialog(final FragmentActivity context, final QcmMaker.EntryMode entryMode, final QPackage project, final FeatureSet.FeatureDiff diff, final Callback2 listener) {
		if (diff == null || context == null) {
			return;
		}
		Callback2<Integer> featureDialogListener = new Callback2<Integer>() {
			@Override
			public void onComplete(Integer result) {
				{
					// Event name example: entry mode READER, required features missing, result -2
					// gives "feature_missing_reader_e_2".
					String prefix = "feature_missing_";
					if(entryMode!=null){
						prefix+=entryMode.name().toLowerCase();
					}
					if(diff.hasRequired()){
						prefix+="_e";
					}else if(diff.hasOptional()){
						prefix+="_w";
					}

					QcmMaker.getAnalytics().logSystemEventName(prefix+"_"+Math.abs(result));
				}

				// -3, or -2 while required features are missing, opens the feature details
				if (result != -3 && (diff == null || !diff.hasRequired() || result != -2)) {
					if (listener != null) {
						listener.onComplete(new Pair2<Integer, Object>(result, diff));
					}
				} else {
					// The details dialog reuses this listener, so its button result goes through
					// the same logging and routing.
					buildFeatureDialog(context, diff, this);
				}
			}
		};
		// EDITOR and IMPORT offer positive, negative and details buttons; other modes offer
		// negative and details only.
		if (diff.hasRequired()) {
			AnalyticsTracker.getInstance(context).logFeatureNfd("error", project, entryMode);
			String title = context.getString(ResourceIds.missingFeaturesTitle);
			if(entryMode== QcmMaker.EntryMode.IMPORT) {
				title = context.getString(ResourceIds.importMissingFeaturesTitle);
			}else if(entryMode== QcmMaker.EntryMode.EDITOR) {
				title = context.getString(ResourceIds.editorMissingFeaturesTitle);
			}

			MessageDialog.create(context, LayoutIds.featureErrorLayout, title, context.getString(entryMode==QcmMaker.EntryMode.EDITOR || entryMode== QcmMaker.EntryMode.IMPORT ?ResourceIds.editorMissingFeaturesMessage:ResourceIds.readerMissingFeaturesMessage), entryMode==QcmMaker.EntryMode.EDITOR || entryMode== QcmMaker.EntryMode.IMPORT ? new String[]{context.getString(ResourceIds.positiveLabel), context.getString(ResourceIds.negativeLabel), context.getString(ResourceIds.detailsLabel)}: new String[]{context.getString(ResourceIds.negativeLabel), context.getString(ResourceIds.detailsLabel)}, featureDialogListener);
		}else if(diff.hasOptional()){
			AnalyticsTracker.getInstance(context).logFeatureNfd("warning", project, entryMode);
			// The key joins the entry mode and the package URI; a null project gives a key ending
			// in ":unknown_uri".
			final BaseDialog result =  DialogHelper.showCheckableDialogWithOptions(false,
					entryMode+":warning_features_unavailable:"+(project!=null?project.getUriString():"unknown_uri"),
					new int[]{-1},
				context,
				LayoutIds.featureInfoLayout,
				context.getString(ResourceIds.optionalFeaturesTitle),
				context.getString(ResourceIds.optionalFeaturesMessage),
				context.getString(ResourceIds.optionalFeaturesCheckboxLabel),
				new String[]{context.getString(ResourceIds.positiveLabel), context.getString(ResourceIds.negativeLabel), context.getString(ResourceIds.detailsLabel)},
					featureDialogListener);

			// no dialog shown: continue as if accepted
			if(result == null) {
				featureDialogListener.onComplete(-1);
			}
		}
	}

}
