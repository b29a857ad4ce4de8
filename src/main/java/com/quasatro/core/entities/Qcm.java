package com.quasatro.core.entities;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.JSONable;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.interfaces.SignatureHolder;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.ToolKits;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One question of a questionnaire: the question, its propositions, its comments and the type
 * naming the rule that turns it into an exercise and rates it.
 */
public class Qcm implements IDHolder, SignatureHolder, JSONable, Parcelable, Serializable, Cloneable {
    public static final String PROPOSITION_RANDOMIZATION_TYPE_NEVER = "never";
    public static final String PROPOSITION_RANDOMIZATION_TYPE_ALWAYS = "always";
    public static final String PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED = "if_needed";

    public static final String TYPE_AUTO = "auto",
            TYPE_SELECT_EACH = "select_each",
            TYPE_SELECT_ALL = "select_all",
            TYPE_OPEN = "open",
            TYPE_PUT_IN_ORDER = "put_in_order",
            TYPE_MATCH_EACH_COLUMN = "match_each_column",
            TYPE_MATCH_ALL_COLUMN = "match_all_column",
            TYPE_FILL_IN_EACH_BLANK = "fill_in_each_blank",
            TYPE_FILL_IN_ALL_BLANK = "fill_in_all_blank",
            TYPE_ENUMERATE_EACH = "enumerate_each",
            TYPE_ENUMERATE_ALL = "enumerate_all";

    public static final Parcelable.Creator<Qcm> CREATOR = new Parcelable.Creator<Qcm>() {
        @Override
        public Qcm createFromParcel(Parcel source) {
            return ToolKits.fromJson(source.readString(), Qcm.class);
        }

        @Override
        public Qcm[] newArray(int size) {
            return new Qcm[size];
        }
    };

    String id;
    String type = TYPE_AUTO;
    Question question;
    List<Proposition> propositions = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    String propositionRandomizationType;
    int maxPropositionPerExercise = -1;
    int maxTruePropositionPerExercise = -1;
    Bundle extras;

    public Qcm() {
    }

    public Qcm(Question question) {
        this.question = question;
    }

    public Qcm(Question question, List<Proposition> propositions) {
        this(question);
        setPropositions(propositions);
    }

    public Qcm(Qcm source) {
        Qcm copy = source.copy();
        this.id = copy.id;
        this.type = copy.type;
        this.question = copy.question;
        this.propositions = copy.propositions;
        this.comments = copy.comments;
        this.propositionRandomizationType = copy.propositionRandomizationType;
        this.maxPropositionPerExercise = copy.maxPropositionPerExercise;
        this.maxTruePropositionPerExercise = copy.maxTruePropositionPerExercise;
        this.extras = copy.extras;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public QcmTypeHandler getTypeHandler() {
        return Quasatro.retrieveTypeHandler(this, QcmTypeHandler.DEFAULT);
    }

    public boolean isTypeOpen() {
        return TYPE_OPEN.equals(type);
    }

    public boolean isTypeMultiple() {
        return TYPE_AUTO.equals(type) || type == null || TYPE_SELECT_EACH.equals(type) || TYPE_SELECT_ALL.equals(type);
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public String getLabel() {
        return question != null ? question.getLabel() : null;
    }

    public List<Proposition> getPropositions() {
        if (propositions == null)
            propositions = new ArrayList<>();
        return propositions;
    }

    public void setPropositions(List<Proposition> propositions) {
        List<Proposition> items = propositions != null ? new ArrayList<>(propositions) : new ArrayList<>();
        getPropositions().clear();
        getPropositions().addAll(items);
    }

    public void setPropositions(Proposition... propositions) {
        setPropositions(Arrays.asList(propositions));
    }

    public Proposition getProposition(int index) {
        return getPropositions().get(index);
    }

    public int getPropositionCount() {
        return propositions != null ? propositions.size() : 0;
    }

    public boolean hasProposition() {
        return getPropositionCount() > 0;
    }

    public boolean hasProposition(Proposition proposition) {
        return getPropositions().contains(proposition);
    }

    public int indexOfProposition(Proposition proposition) {
        return getPropositions().indexOf(proposition);
    }

    public Qcm addProposition(Proposition proposition) {
        getPropositions().add(proposition);
        return this;
    }

    public Qcm addProposition(int index, Proposition proposition) {
        getPropositions().add(index, proposition);
        return this;
    }

    public Qcm addPropositions(Collection<Proposition> propositions) {
        getPropositions().addAll(propositions);
        return this;
    }

    public boolean removeProposition(Proposition proposition) {
        return getPropositions().remove(proposition);
    }

    public Proposition removeProposition(int index) {
        return getPropositions().remove(index);
    }

    public void clearPropositions() {
        getPropositions().clear();
    }

    public List<Proposition> getTruePropositions() {
        List<Proposition> list = new ArrayList<>();
        for (Proposition proposition : getPropositions())
            if (proposition.getTruth())
                list.add(proposition);
        return list;
    }

    public List<Proposition> getFalsePropositions() {
        List<Proposition> list = new ArrayList<>();
        for (Proposition proposition : getPropositions())
            if (!proposition.getTruth())
                list.add(proposition);
        return list;
    }

    public int getTruePropositionCount() {
        return getTruePropositions().size();
    }

    public List<Comment> getComments() {
        if (comments == null)
            comments = new ArrayList<>();
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments != null ? new ArrayList<>(comments) : new ArrayList<>();
    }

    public Comment getComment(int index) {
        return getComments().get(index);
    }

    public Comment getFirstComment() {
        return hasComment() ? getComments().get(0) : null;
    }

    public boolean hasComment() {
        return comments != null && !comments.isEmpty();
    }

    public int indexOfComment(Comment comment) {
        return getComments().indexOf(comment);
    }

    public Qcm addComment(Comment comment) {
        getComments().add(comment);
        return this;
    }

    public Qcm addComment(String comment) {
        return addComment(new Comment(comment));
    }

    public boolean removeComment(Comment comment) {
        return getComments().remove(comment);
    }

    public void clearComments() {
        getComments().clear();
    }

    public String getPropositionRandomizationType() {
        return propositionRandomizationType;
    }

    public void setPropositionRandomizationType(String propositionRandomizationType) {
        this.propositionRandomizationType = propositionRandomizationType;
    }

    public int getMaxPropositionPerExercise() {
        return maxPropositionPerExercise;
    }

    public void setMaxPropositionPerExercise(int maxPropositionPerExercise) {
        this.maxPropositionPerExercise = maxPropositionPerExercise;
    }

    public int getMaxTruePropositionPerExercise() {
        return maxTruePropositionPerExercise;
    }

    public void setMaxTruePropositionPerExercise(int maxTruePropositionPerExercise) {
        this.maxTruePropositionPerExercise = maxTruePropositionPerExercise;
    }

    public Bundle getExtras() {
        if (extras == null)
            extras = new Bundle();
        return extras;
    }

    public Object getExtra(String key) {
        return extras != null ? extras.get(key) : null;
    }

    public Object putExtra(String key, Object value) {
        return getExtras().put(key, value);
    }

    public void putExtras(Map<String, ?> values) {
        if (values != null)
            getExtras().putAll(values);
    }

    /**
     * Every entity of this qcm: the question, then the propositions, then the comments.
     */
    public List<QcmEntity> getEntities() {
        List<QcmEntity> entities = new ArrayList<>();
        if (question != null)
            entities.add(question);
        entities.addAll(getPropositions());
        entities.addAll(getComments());
        return entities;
    }

    List<String> collectUris(String type) {
        List<String> uris = new ArrayList<>();
        for (QcmEntity entity : getEntities()) {
            String uri = entity.getUriMap().get(type);
            if (uri != null && !uri.isEmpty())
                uris.add(uri);
        }
        return uris;
    }

    public List<String> getImageURIList() {
        return collectUris(QPackage.Resource.TYPE_IMAGES);
    }

    public List<String> getSoundURIList() {
        return collectUris(QPackage.Resource.TYPE_SOUNDS);
    }

    public List<String> getVideoUris() {
        return collectUris(QPackage.Resource.TYPE_VIDEOS);
    }

    public List<String> getFontUris() {
        return collectUris(QPackage.Resource.TYPE_FONTS);
    }

    public List<String> getAnimationUris() {
        return collectUris(QPackage.Resource.TYPE_ANIMATIONS);
    }

    public List<String> getResourceUris() {
        List<String> uris = new ArrayList<>();
        for (QcmEntity entity : getEntities())
            uris.addAll(entity.getUriMap().values());
        return uris;
    }

    public boolean isEmpty() {
        return (question == null || question.isBlank()) && getPropositionCount() == 0;
    }

    /**
     * The hash of the JSON of this qcm, empty extras left out: getExtras() creates them when they
     * are read, and copy sheets find their qcms by this signature.
     */
    @Override
    public String getSignature() {
        return ToolKits.hash(ToolKits.toJson(withoutEmptyExtras(ToolKits.gson().toJsonTree(this))));
    }

    static JsonElement withoutEmptyExtras(JsonElement json) {
        if (json.isJsonArray())
            for (JsonElement item : json.getAsJsonArray())
                withoutEmptyExtras(item);
        else if (json.isJsonObject()) {
            JsonElement extras = json.getAsJsonObject().get("extras");
            if (extras != null && extras.isJsonObject() && extras.getAsJsonObject().size() == 0)
                json.getAsJsonObject().remove("extras");
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet())
                withoutEmptyExtras(entry.getValue());
        }
        return json;
    }

    public String getPropositionSignature() {
        return ToolKits.hash(ToolKits.toJson(getPropositions()));
    }

    public Qcm copy() {
        return ToolKits.copy(this, Qcm.class);
    }

    public static Qcm copy(Qcm qcm) {
        return qcm != null ? qcm.copy() : null;
    }

    public Proposition optProposition(int index) {
        return index >= 0 && index < getPropositionCount() ? propositions.get(index) : null;
    }

    public Comment optComment(int index) {
        return index >= 0 && comments != null && index < comments.size() ? comments.get(index) : null;
    }

    /**
     * Adds a comment per non blank line of the text.
     */
    public Qcm appendComments(String text) {
        if (text != null)
            for (String line : text.split("\r?\n"))
                if (!line.trim().isEmpty())
                    addComment(line.trim());
        return this;
    }

    public boolean isBlank() {
        if (question != null && !question.isBlank())
            return false;
        for (Proposition proposition : getPropositions())
            if (!proposition.isBlank())
                return false;
        return true;
    }

    /**
     * True once the question or a proposition holds something.
     */
    public boolean hasBeenEdited() {
        return !isBlank();
    }

    public boolean isCaseSensitive() {
        for (Proposition proposition : getPropositions())
            if (proposition.isCaseSensitive())
                return true;
        return false;
    }

    /**
     * Takes the type, settings and extras of the model, and its propositions' truth, evaluation
     * and case settings where this qcm has a proposition at the same index; media are dropped
     * when resetMedia.
     */
    public void fillAsModel(Qcm model, boolean resetMedia) {
        if (model == null)
            return;
        this.type = model.type;
        this.propositionRandomizationType = model.propositionRandomizationType;
        this.maxPropositionPerExercise = model.maxPropositionPerExercise;
        this.maxTruePropositionPerExercise = model.maxTruePropositionPerExercise;
        if (model.extras != null)
            getExtras().putAll(model.extras);
        for (int i = 0; i < getPropositionCount() && i < model.getPropositionCount(); i++)
            getProposition(i).fillAsModel(model.getProposition(i));
        if (resetMedia) {
            for (QcmEntity entity : getEntities())
                entity.clearUriMap();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject(toString());
    }

    @Override
    public String toString() {
        return ToolKits.toJson(this);
    }

    /**
     * A qcm or one of its derived forms (an exercise) that editors and players target.
     */
    public interface Instance {
        Question getQuestion();

        List<Proposition> getPropositions();

        String getType();
    }

    /**
     * A labelled item of a qcm with its media, mapped by resource type in its uri map.
     */
    public static abstract class QcmEntity implements SignatureHolder, Serializable, Cloneable {
        String label;
        QPackage.UriMap uriMap;
        Bundle extras;

        protected QcmEntity() {
        }

        protected QcmEntity(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isBlank() {
            return (label == null || label.trim().isEmpty()) && isUriMapEmpty();
        }

        public QPackage.UriMap getUriMap() {
            if (uriMap == null)
                uriMap = new QPackage.UriMap();
            return uriMap;
        }

        public void setUriMap(QPackage.UriMap uriMap) {
            this.uriMap = uriMap;
        }

        public boolean isUriMapEmpty() {
            return uriMap == null || uriMap.isEmpty();
        }

        @SuppressWarnings("unchecked")
        public static <T extends QcmEntity> T copy(T entity) {
            return entity != null ? (T) ToolKits.copy(entity, entity.getClass()) : null;
        }

        public void clearUriMap() {
            if (uriMap != null)
                uriMap.clear();
        }

        public java.util.Collection<String> getUris() {
            return uriMap != null ? new ArrayList<>(uriMap.values()) : new ArrayList<>();
        }

        /**
         * Takes the label, media and extras of the source.
         */
        public void fillFrom(QcmEntity source) {
            if (source == null)
                return;
            this.label = source.label;
            this.uriMap = source.uriMap != null ? new QPackage.UriMap(source.uriMap) : null;
            this.extras = source.extras != null ? new Bundle(source.extras) : null;
        }

        /**
         * Takes the settings of the model (its extras), not its content.
         */
        public void fillAsModel(QcmEntity model) {
            if (model != null && model.extras != null)
                getExtras().putAll(model.extras);
        }

        public void notifyUpdated() {
            getExtras().put("quasatro_updated_at", System.currentTimeMillis());
        }

        public String getImageUri() {
            return uriMap != null ? uriMap.getImageUri() : null;
        }

        public void setImageUri(String uri) {
            getUriMap().setImageUri(uri);
        }

        public String getSoundUri() {
            return uriMap != null ? uriMap.getSoundUri() : null;
        }

        public void setSoundUri(String uri) {
            getUriMap().setSoundUri(uri);
        }

        public String getVideoUri() {
            return uriMap != null ? uriMap.getVideoUri() : null;
        }

        public void setVideoUri(String uri) {
            getUriMap().setVideoUri(uri);
        }

        public String getFontUri() {
            return uriMap != null ? uriMap.getFontUri() : null;
        }

        public void setFontUri(String uri) {
            getUriMap().setFontUri(uri);
        }

        public String getAnimationUri() {
            return uriMap != null ? uriMap.getAnimationUri() : null;
        }

        public void setAnimationUri(String uri) {
            getUriMap().setAnimationUri(uri);
        }

        public String getXUri(String type) {
            return uriMap != null ? uriMap.get(type) : null;
        }

        public void setXUri(String type, String uri) {
            getUriMap().put(type, uri);
        }

        public Bundle getExtras() {
            if (extras == null)
                extras = new Bundle();
            return extras;
        }

        public Object putExtra(String key, Object value) {
            return getExtras().put(key, value);
        }

        @Override
        public String getSignature() {
            return ToolKits.hash(getClass().getSimpleName() + ":" + ToolKits.toJson(this));
        }

        @Override
        public String toString() {
            return label != null ? label : "";
        }
    }

    public static class Question extends QcmEntity {
        String comment;

        public Question() {
        }

        public Question(String label) {
            super(label);
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public Question copy() {
            return ToolKits.copy(this, Question.class);
        }
    }

    public static class Comment extends QcmEntity {
        public Comment() {
        }

        public Comment(String label) {
            super(label);
        }

        public Comment(Comment source) {
            fillFrom(source);
        }

        public Comment copy() {
            return ToolKits.copy(this, Comment.class);
        }
    }

    public static class Proposition extends QcmEntity {
        public static final String EVAL_TYPE_EQUALS = "equals",
                EVAL_TYPE_MATH_LABEL_EQUALS = "math_label_equals",
                EVAL_TYPE_LABEL_EQUALS = "label_equals",
                EVAL_TYPE_LABEL_CONTAINS = "label_contains",
                EVAL_TYPE_LABEL_LEVENSHTEIN_DISTANCE = "label_levenshtein_distance",
                EVAL_TYPE_LABEL_MATCH_PATTERN = "label_match_pattern";
        boolean truth;
        String evalType;
        boolean caseSensitive;

        public Proposition() {
        }

        public Proposition(String label) {
            super(label);
        }

        public Proposition(String label, boolean truth) {
            super(label);
            this.truth = truth;
        }

        public boolean getTruth() {
            return truth;
        }

        public boolean isTruth() {
            return truth;
        }

        public void setTruth(boolean truth) {
            this.truth = truth;
        }

        public String getEvalType() {
            return evalType;
        }

        public void setEvalType(String evalType) {
            this.evalType = evalType;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        /**
         * Same label (case as this proposition requires) and same media.
         */
        public boolean sameAs(Proposition other) {
            if (other == null)
                return false;
            boolean sameLabel = label == null ? other.label == null
                    : (other.label != null && (caseSensitive ? label.equals(other.label) : label.equalsIgnoreCase(other.label)));
            return sameLabel && Objects.equals(isUriMapEmpty() ? null : uriMap, other.isUriMapEmpty() ? null : other.uriMap);
        }

        public Proposition copy() {
            return ToolKits.copy(this, Proposition.class);
        }

        @Override
        public void fillFrom(QcmEntity source) {
            super.fillFrom(source);
            if (source instanceof Proposition) {
                Proposition proposition = (Proposition) source;
                this.truth = proposition.truth;
                this.evalType = proposition.evalType;
                this.caseSensitive = proposition.caseSensitive;
            }
        }

        public void fillFrom(Proposition source) {
            fillFrom((QcmEntity) source);
        }

        @Override
        public void fillAsModel(QcmEntity model) {
            super.fillAsModel(model);
            if (model instanceof Proposition) {
                Proposition proposition = (Proposition) model;
                this.truth = proposition.truth;
                this.evalType = proposition.evalType;
                this.caseSensitive = proposition.caseSensitive;
            }
        }

        public void fillAsModel(Proposition model) {
            fillAsModel((QcmEntity) model);
        }
    }
}
