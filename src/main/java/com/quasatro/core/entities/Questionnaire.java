package com.quasatro.core.entities;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QuestionnaireUtils;
import com.quasatro.core.utils.ToolKits;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A summary with its qcms (the "qcmbin" entry).
 */
public class Questionnaire extends QSummary {
    public static final android.os.Parcelable.Creator<Questionnaire> CREATOR = new android.os.Parcelable.Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(android.os.Parcel source) {
            return fromJson(source.readString());
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };

    List<Qcm> qcms;

    public Questionnaire() {
        super();
        qcms = new ArrayList<>();
    }

    public Questionnaire(String id, String title, String createdAt, String updatedAt, Config config) {
        super(id, title, createdAt, updatedAt, config);
        qcms = new ArrayList<>();
    }

    public Questionnaire(QSummary summary) {
        super(summary);
        if (summary instanceof Questionnaire && ((Questionnaire) summary).qcms != null)
            this.qcms = new ArrayList<>(((Questionnaire) summary).qcms);
        else this.qcms = new ArrayList<>();
    }

    public Questionnaire(QSummary summary, Config config) {
        this(summary);
        if (config != null)
            this.config = config;
    }

    /**
     * @param shareList when true, the given list itself becomes the qcm list of this
     *                  questionnaire, otherwise it is copied.
     */
    public Questionnaire(QSummary summary, Config config, List<Qcm> qcms, boolean shareList) {
        super(summary, config);
        this.qcms = qcms == null ? new ArrayList<>() : (shareList ? qcms : new ArrayList<>(qcms));
    }

    public static Questionnaire fromJson(String json) {
        return QuestionnaireUtils.JSONReader.questionnaireFromJSONObject(json);
    }

    public QSummary getSummary() {
        return new QSummary(this);
    }

    public List<Qcm> getQcms() {
        if (qcms == null)
            qcms = new ArrayList<>();
        return qcms;
    }

    public void setQcms(List<Qcm> qcms) {
        if (qcms == this.qcms)
            return;
        this.qcms = qcms != null ? qcms : new ArrayList<>();
        sync();
    }

    public Qcm getQcm(int index) {
        return getQcms().get(index);
    }

    public int indexOfQcm(Qcm qcm) {
        return getQcms().indexOf(qcm);
    }

    public boolean hasQcms() {
        return qcms != null && !qcms.isEmpty();
    }

    public int getQuestionCount() {
        return qcms != null ? qcms.size() : 0;
    }

    public Questionnaire addQcm(Qcm qcm) {
        getQcms().add(qcm);
        sync();
        return this;
    }

    public Questionnaire addQcm(int index, Qcm qcm) {
        getQcms().add(index, qcm);
        sync();
        return this;
    }

    public Questionnaire addZalmeRel(Collection<Qcm> qcms) {
        if (qcms != null) {
            getQcms().addAll(qcms);
            sync();
        }
        return this;
    }

    public boolean removeQcm(Qcm qcm) {
        boolean removed = getQcms().remove(qcm);
        sync();
        return removed;
    }

    public List<Qcm> eraseQcms() {
        List<Qcm> erased = new ArrayList<>(getQcms());
        getQcms().clear();
        sync();
        return erased;
    }

    /**
     * Brings the config's question count in line with the qcms held.
     */
    public void sync() {
        if (qcms != null)
            getConfig().setTotalQuestionCount(qcms.size());
    }

    /**
     * Checks the questionnaire can be written: no null qcm.
     */
    public void validate() throws QPackage.InvalidQPackageException {
        if (qcms != null)
            for (int i = 0; i < qcms.size(); i++)
                if (qcms.get(i) == null)
                    throw new QPackage.NoQcmDefFoundException("Invalid questionnaire, the qcm at index " + i + " is null");
    }

    /**
     * A hash of the summary and of the qcms, kept as the last computed signature.
     */
    @Override
    public String computeSignature() {
        return signature = ToolKits.hash(super.computeSignature() + ToolKits.toJson(getQcms()));
    }

    @Override
    public Questionnaire copy() {
        Questionnaire copy = ToolKits.copy(asQuestionnaire(), Questionnaire.class);
        if (copy != null && config != null)
            copy.config = config.copy();
        return copy;
    }

    Questionnaire asQuestionnaire() {
        return new Questionnaire(asSummary(), null, qcms, true);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject(toString());
    }

    @Override
    public String toString() {
        return ToolKits.toJson(asQuestionnaire());
    }
}
