/*
 * Builds randomized mock data for the questionnaire engine: packages, questionnaires, summaries,
 * authors, subjects, knowledge levels, questions, propositions and in-progress tests. The
 * factories stack on each other: questionnaire5 builds the base, questionnaire6 and questionnaire7
 * each push one more qcm to the front, questionnaireAllType and the qPackage7 variants build on
 * questionnaire7, and copySheet goes through test. The only shared state is the two mutable count
 * bounds and the two label arrays below. Most calls create their own Random, so two calls almost
 * never give the same data.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.util2.StringUtils;
import app.util2.StringUtils2;

public final class MockUps {
    /**
     * Exclusive bound for the proposition count drawn in qcm(String). A draw of 0 is raised to 1,
     * so with 10 a qcm gets 1 to 9 propositions. It must stay positive or Random.nextInt throws.
     */
    static int MAX_QCM_ANSWER = 10;
    /**
     * Exclusive bound for the keyword and qcm counts drawn by the questionnaire builders. Draws
     * below 4 are raised to 4, so with 50 each count falls in 4..49. It must stay positive.
     */
    static int MAX_QCM_QUETION = 50;
    /**
     * knowledgeLevel() uses the array index as both the id and the second constructor argument, so
     * reordering these entries changes those values. For example, index 6 gives id "6" and title
     * "Collège 6e".
     */
    static final String[] knowledgeLevel = new String[]{"Primaire CP1",
                                                        "Primaire CP2",
                                                        "Primaire CE1",
                                                        "Primaire CE2",
                                                        "Primaire CM1",
                                                        "Primaire CM2",
                                                        "Collège 6e",
                                                        "Collège 5e",
                                                        "Collège 4e",
                                                        "Collège 3e",
                                                        "Lycée 2e",
                                                        "Lycée 1e",
                                                        "Lycée Tle",
                                                        "Licence 1",
                                                        "Licence 2",
                                                        "Licence 3",
                                                        "Master 1",
                                                        "Master 2",
                                                        "Doctora",};
    /**
     * subject() builds ids from the entry text ("id:Biologie"), while subjects() builds them from
     * the position ("id:1"). The same subject therefore gets a different id depending on which
     * factory made it.
     */
    static final String[] subjects = new String[]{"Anatomie",
                                                  "Biologie",
                                                  "Physique Mécanique",
                                                  "Electronique",
                                                  "Cardiologie",
                                                  "Neurologie",
                                                  "Techtonique des plaque",};

    /**
     * Creates a fresh in-memory QSystem, so nothing is written outside this process. It then wraps
     * questionnaireAllType in a new file. Any exception is printed and turned into a null return,
     * so callers must check for null.
     */
    public static QPackage qPackageAllQuestionType() {
        try {
            MemoryIoInterface memoryIo = new MemoryIoInterface();
            QSystem qSystem = new QSystem(memoryIo);
            QcmFile file = qSystem.newFile("mockup:///virtual/memory/all-question-type.qcm");
            file.setQuestionnaire(questionnaireAllType());
            file.setTitle("All-type");
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts from a questionnaire7 package on an in-memory system, replaces its title and author,
     * and registers a permission for "mockcorpeditor" with 0 in the questionnaire config. Like the
     * method above, it returns null on any exception.
     */
    public static QPackage qPackageEditLocked() {
        try {
            MemoryIoInterface memoryIo = new MemoryIoInterface();
            QSystem qSystem = new QSystem(memoryIo);
            QPackage file = qPackage7("mockup:///virtual/memory/mockupQuiz.qcm", qSystem);
            file.getQuestionnaire().setTitle("Mockup");
            file.getQuestionnaire().setAuthor(author());
            Questionnaire questionnaire = file.getQuestionnaire();
            questionnaire.getConfig().setUpPermission("mockcorpeditor", 0);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static CopySheet copySheet(Questionnaire questionnaire) {
        // A state of -1 makes test() keep its randomly chosen state. With complete false, each
        // exercise is only randomly answered.
        return copySheet(questionnaire, false, -1);
    }

    public static CopySheet copySheet(Questionnaire questionnaire, boolean complete, int state) {

        // Builds a whole Test only to return its copy sheet, so the sheet carries the test's
        // random answers.
        return test(questionnaire, complete, state).getCopySheet();
    }

    public static QPackage qPackage(String id) {
        // The QSystem is resolved from the id itself. The package then holds a fully random
        // questionnaire().
        QSystem qSystem = Quasatro.resolveQSystem(id);
        return qPackage(id, qSystem);
    }

    public static QPackage qPackage7(String id) {
        // Same resolution as qPackage(String), but the content is the fixed questionnaire7.
        QSystem qSystem = Quasatro.resolveQSystem(id);
        return qPackage7(id, qSystem);
    }

    public static QPackage qPackage(String id, QSystem qSystem) {
        QPackage.Builder builder = qSystem.packageBuilder();
        // The questionnaire is set before the uri on the builder, and create() finishes the
        // package.
        builder.setQuestionnaire(questionnaire()).setUri(id);
        return builder.create();
    }

    public static QPackage qPackage7(String id, QSystem qSystem) {
        QPackage.Builder builder = qSystem.packageBuilder();
        builder.setQuestionnaire(questionnaire7()).setUri(id);
        return builder.create();
    }
    /**
     * Same as qPackage(String, QSystem) with the arguments swapped, and it delegates there.
     */
    @Deprecated
    public static QPackage qPackage(QSystem qSystem, String id) {
        return qPackage(id,qSystem);
    }

    public static QPackage qPackage7(QSystem qSystem, String id, String category) {
        QPackage.Builder builder = qSystem.packageBuilder();
        // The category is stored as the package type, and qPackages also puts it into the uri.
        builder.setQuestionnaire(questionnaire7()).setType(category).setUri(id);
        return builder.create();
    }

    public static List<QPackage> qPackages(QSystem qSystem, String category, int qpackageCount) {
        List<QPackage> packages = new ArrayList<>();
        for (int i = 0; i < qpackageCount; i++) {
            packages.add(qPackage7(qSystem, "file:///" + category + "/qpackage" + i, category));
        }
        return packages;
    }

    /**
     * Fixed id "1" with fully random content: 4..49 keywords and 4..49 qcms, each from qcm(). The
     * config's total question count stays 8 whatever number of qcms is added.
     */
    public static Questionnaire questionnaire() {

        List<String> keywords = new ArrayList<>();
        Author author = new Author("1", "MOCKCORP");
        QSummary.Config config = new QSummary.Config(false)
                .setLanguage("FR").setDuration(60 * 1000)
                .setTotalQuestionCount(8);
        QPackage.UriMap uriMap;
        uriMap = new QPackage.UriMap();
        uriMap.setImageUri("https://unsplash.it/300/200/?random");
        uriMap.setSoundUri("qcmSoundUri");
        uriMap.put("qcmbin", "binaryUri");
        // nextInt returns 0..MAX_QCM_QUETION-1, and the clamp maps 0..3 to 4. That makes 4 more
        // likely than any other count.
        int max = new Random().nextInt(MAX_QCM_QUETION);
        if (max < 4) {
            max = 4;
        }
        for (int i = 0; i < max; i++) {
            keywords.add("KeyWord::" + Math.random());
        }
        Questionnaire questionnaire = new Questionnaire("1", "QTitle", "2014/03/12 21:07:09", "2014/12/06 06:17:09", config);
        questionnaire.setDescription("desciption");
        questionnaire.setKeyWords(keywords);
        questionnaire.setAuthor(author);
        questionnaire.setUriMap(uriMap);
        questionnaire.setSubject(subject());
        // This is a separate draw, so the qcm count does not follow the keyword count.
        int qcmCount = new Random().nextInt(MAX_QCM_QUETION);
        if (qcmCount < 4) {
            qcmCount = 4;
        }
        for (int i = 0; i < qcmCount; i++) {
            questionnaire.addQcm(qcm());
        }
        // Every questionnaire builder in this class calls sync() only after its last qcm is added
        // or inserted.
        questionnaire.sync();
        return questionnaire;
    }

    /**
     * Takes questionnaire7 and overrides its per-session limit. It then replaces the id with the
     * text of a random double, so repeated calls get distinct ids rather than one of the thirty
     * "package:N" ids.
     */
    public static Questionnaire questionnaire(int maxQuestionCountPerappeal) {
        Questionnaire questionnaire = questionnaire7();
        questionnaire.getConfig().setMaxQuestionCountPerSession(maxQuestionCountPerappeal);
        questionnaire.setId(Math.random() + "");
        questionnaire.sync();
        return questionnaire;
    }

    /**
     * Fixed id and a single qcm in which two of the three propositions are true. Unlike
     * questionnaire(), it also sets a knowledge level, an icon and a sound.
     */
    public static Questionnaire questionnaire1() {

        List<String> keywords = new ArrayList<>();
        Author author = new Author("1", "MOCKCORP");
        QSummary.Config config = new QSummary.Config(false)
                .setLanguage("FR").setDuration(60 * 1000)
                .setTotalQuestionCount(8).setSmartChoiceEnable(true);
        QPackage.UriMap uriMap;
        uriMap = new QPackage.UriMap();
        uriMap.setImageUri("qcmIconUri");
        uriMap.setSoundUri("qcmSoundUri");
        int max = new Random().nextInt(MAX_QCM_QUETION);
        if (max < 4) {
            max = 4;
        }
        for (int i = 0; i < max; i++) {
            keywords.add("KeyWord::" + Math.random());
        }
        Questionnaire questionnaire = new Questionnaire("com.mockcorp.qcm.test.1", "QTitle", "2014/03/12 21:07:09", "2014/12/06 06:17:09", config);
        questionnaire.setDescription("desciption");
        questionnaire.setKeyWords(keywords);
        questionnaire.setAuthor(author);
        questionnaire.setUriMap(uriMap);
        questionnaire.setSubject(subject());
        questionnaire.setKnowledgeLevel(knowledgeLevel());
        questionnaire.setIconUri("https://unsplash.it/300/200/?random");
        questionnaire.setSoundUri("http://www.opensound.com/sound.mp3");
        // The double-brace initializer creates an anonymous ArrayList subclass whose instance
        // block adds the qcms.
        questionnaire.setQcms(new ArrayList<Qcm>() {
            {
                this.add(basicQcm("Quel est la capital du cameroun",
                        basicPropositionInstance("Yaoundé", true),
                        basicPropositionInstance("Douala", true),
                        basicPropositionInstance("Abidjan", false))
                );
            }
        });
        questionnaire.sync();
        return questionnaire;
    }

    public static List<QSummary> qSummaries(int count) {
        List<QSummary> qSummaries = new ArrayList<>();
        // The post-decrement loop runs exactly count times, so 0 or a negative count yields an
        // empty list.
        while (count-- > 0) {
            qSummaries.add(qSummary());
        }

        return qSummaries;
    }

    public static QSummary qSummary() {
        // One random double is reused in the id, title, author and uri strings so they match
        // within a summary. For example, 0.42 gives id "id:0.42" and title "QTitle:0.42". The
        // summary gets keywords but no qcms.
        double rand = Math.random();

        List<String> keywords = new ArrayList<>();
        Author author = new Author("id:" + rand, "MOCKCORP:" + rand);
        QSummary.Config config = new QSummary.Config(false)
                .setLanguage("FR").setDuration(60 * 1000)
                .setTotalQuestionCount(8);
        QPackage.UriMap uriMap;
        uriMap = new QPackage.UriMap();
        uriMap.setImageUri("qcmIconUri" + rand);
        uriMap.setSoundUri("qcmSoundUri" + rand);
        int max = new Random().nextInt(MAX_QCM_QUETION);
        if (max < 4) {
            max = 4;
        }
        for (int i = 0; i < max; i++) {
            keywords.add("KeyWord::" + Math.random());
        }
        QSummary summary = new QSummary("id:" + rand, "QTitle:" + rand, "2014/03/12 21:07:09", "2014/12/06 06:17:09", config);
        summary.setDescription("Ceci est une bonne petite description de mon questionnaire mockup.\n\n" +
                "Je donne alors les bon côte de mon article afin de le promouvoir et amener le client a la choisir, a l'aimer et a l'acheter.\n\n" +
                "je peut parler de sa composition et de sa qualité.");
        summary.setKeyWords(keywords);
        summary.setAuthor(author);
        summary.setUriMap(uriMap);
        summary.setSubject(subject());
        summary.setKnowledgeLevel(knowledgeLevel());
        return summary;
    }

    public static Author author() {
        String[] sAuthorName = new String[]{"Martin Dupont", "Durand Lebrun", "BERNARD MOREAU"};
        String[] sAuthorFirstName = new String[]{"Jean", "Marc", "Luc"};
        // The same index picks from both name arrays, so names and first names stay paired. Only
        // three distinct ids (id0..id2) can come out, and two authors with the same index share an
        // id.
        int r = new Random().nextInt(3);
        Author author = new Author("id" + r, sAuthorName[r], sAuthorFirstName[r]);
        // bibliography and photoUri are assigned as fields directly rather than through setters.
        // The photo uri ends with the index so it matches the id.
        author.bibliography = "Ceci est la bibliographie de " + author.getDisplayName()
                + " qui explique qui il est.et ce qu'il fait.";
        author.photoUri = "https://unsplash.it/200/200/?random&" + r;
        return author;
    }

    /**
     * Each entry is an independent author() call, so with more than three entries duplicates are
     * certain.
     */
    public static List<Author> authors(int max) {
        List<Author> authors = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            authors.add(author());
        }
        return authors;
    }

    public static Qcm basicQcm(String label, Qcm.Proposition... propositions) {
        // Delegates with a null comment, and the propositions are added in argument order.
        return basicQcm(label, null, propositions);

    }

    /**
     * Uses the running index i for the id, so entries get "id:0" through "id:6" in array order.
     * Where subject() passes a URL as the third constructor argument, this passes null.
     */
    public static List<Subject> subjects() {
        List<Subject> subjects = new ArrayList<>();
        Subject subject;
        int i = 0;
        for (String s : MockUps.subjects) {
            subject = new Subject("id:" + i, MockUps.subjects[i], null, "Ceci est une description de ce sujet de questionnaire.");
            // s and MockUps.subjects[i] are the same element because i follows the loop, so this
            // just sets the title again.
            subject.setTitle(s);
            subject.setDescription("Ceci est une bonne petite description de mon study level: " + subject.getTitle());
            subjects.add(subject);
            i++;
        }
        return subjects;
    }

    public static Subject subject() {
        Random r = new Random();
        int index = r.nextInt(subjects.length);
        String item = subjects[index];

        // Both the id and the URL embed the subject text, so the same subject always gets the same
        // id from this method.
        return new Subject("id:" + item, item, "https://unsplash.it/110/110/?random&" + item, "Ceci est une description de ce sujet de questionnaire.");
    }

    public static KnowledgeLevel knowledgeLevel() {
        Random r = new Random();
        int index = r.nextInt(MockUps.knowledgeLevel.length);
        // The index becomes the id string and the second constructor argument. For example, index
        // 12 gives id "12" and title "Lycée Tle".
        KnowledgeLevel kl = new KnowledgeLevel(index + "", index);
        kl.setTitle(MockUps.knowledgeLevel[index]);
        kl.setDescription("Ceci est une bonne petite description de mon study level: " + kl.getTitle());
        return kl;
    }

    /**
     * Returns every level in array order with id "0", "1", and so on. Unlike knowledgeLevel(),
     * every entry here gets difficulty -1 instead of its index.
     */
    public static List<KnowledgeLevel> knowledgeLevels() {
        List<KnowledgeLevel> knowledgeLevels = new ArrayList<>();
        KnowledgeLevel kl;
        int i = 0;
        for (String s : MockUps.knowledgeLevel) {
            kl = new KnowledgeLevel();
            kl.setId(i + "");
            kl.setDifficulty(-1);
            kl.setTitle(s);
            kl.setDescription("Ceci est une bonne petite description de mon study level: " + kl.getTitle());
            i++;
            knowledgeLevels.add(kl);
        }
        return knowledgeLevels;
    }

    /**
     * The comment goes on the question before it is wrapped in the qcm. The id is then derived
     * from the label so that identical labels give identical ids.
     */
    public static Qcm basicQcm(String label, String comment, Qcm.Proposition... propositions) {

        Qcm.Question question = basicQuestion(label);
        question.setComment(comment);
        Qcm qcm = new Qcm(question);
        for (Qcm.Proposition proposition : propositions) {
            qcm.addProposition(proposition);
        }
        // The id is the decimal text of the label's String.hashCode(), for example
        // "1+2".hashCode(). When StringUtils.isEmpty reports the label empty, the qcm's toString()
        // is hashed instead.
        qcm.setId(((qcm.getQuestion() != null && !StringUtils.isEmpty(question.getLabel())) ? qcm.getQuestion().getLabel() : qcm.toString()).hashCode() + "");
        return qcm;

    }

    /**
     * Only the label is set, so every media uri on the question is left as the Qcm.Question
     * constructor leaves it.
     */
    public static Qcm.Question basicQuestion(String label) {
        Qcm.Question qcmQuestion = new Qcm.Question();
        qcmQuestion.setLabel(label);
        return qcmQuestion;
    }

    public static Qcm.Question QuestionInstance() {
        // The text of a random double goes through StringUtils2.truncate with 10. The one suffix
        // is reused in every field, so all uris of a question share it.
        String suffix = StringUtils2.truncate(Math.random() + "", 10);
        Qcm.Question qcmQuestion = new Qcm.Question();
        qcmQuestion.setAnimationUri("anim" + suffix);
        qcmQuestion.setComment("bibliography" + suffix);
        qcmQuestion.setFontUri("font" + suffix);
        qcmQuestion.setImageUri("https://unsplash.it/200/200/?random&" + suffix);
        qcmQuestion.setLabel("Qlabel::" + suffix);
        qcmQuestion.setSoundUri("sound" + suffix);
        qcmQuestion.setVideoUri("video" + suffix);
        return qcmQuestion;
    }

    /**
     * label.hashCode() is called here, so a null label throws NullPointerException. Distinct
     * labels usually give distinct image urls, while the sound url is the same for every
     * proposition.
     */
    public static Qcm.Proposition basicPropositionInstance(String label, boolean truth) {
        Qcm.Proposition proposition = new Qcm.Proposition();
        proposition.setTruth(truth);
        proposition.setLabel(label);
        proposition.setImageUri("https://unsplash.it/110/110/?random&" + label.hashCode());
        proposition.setSoundUri("https://www.animaux-nature.com/_media/elephant-3.wav");
        return proposition;
    }

    public static Qcm.Proposition propositionInstance() {
        // Truth is an independent coin flip per proposition, so a qcm built from these may have no
        // true or no false proposition.
        boolean truth = new Random().nextBoolean();
        String suffix = StringUtils2.truncate(Math.random() + "", 10);
        Qcm.Proposition proposition = new Qcm.Proposition();
        proposition.setAnimationUri("anim" + suffix);
        proposition.setTruth(truth);
        proposition.setFontUri("font" + suffix);
        proposition.setImageUri("https://unsplash.it/200/200/?random&" + suffix);
        proposition.setLabel("label::" + suffix);
        proposition.setSoundUri("sound" + suffix);
        proposition.setVideoUri("video" + suffix);
        return proposition;
    }

    /**
     * The question fields all carry the given suffix. Unlike basicQcm, no id is set on the qcm.
     * The proposition count is nextInt(MAX_QCM_ANSWER) with 0 raised to 1, so with 10 it ranges
     * 1..9 and 1 comes up twice as often as any other count.
     */
    public static Qcm qcm(String suffix) {
        Random r = new Random();
        Qcm.Question qcQuestion = new Qcm.Question();
        qcQuestion.setAnimationUri("anim" + suffix);
        qcQuestion.setComment("bibliography" + suffix);
        qcQuestion.setFontUri("font" + suffix);
        qcQuestion.setImageUri("https://unsplash.it/200/200/?random&" + suffix);
        qcQuestion.setLabel("Qlabel::" + suffix);
        qcQuestion.setSoundUri("sound" + suffix);
        qcQuestion.setVideoUri("video" + suffix);
        int acount = r.nextInt(MAX_QCM_ANSWER);
        if (acount == 0) {
            acount++;
        }
        Qcm qcm = new Qcm(qcQuestion);
        for (int i = 0; i < acount; i++) {
            qcm.addProposition(propositionInstance());
        }
        return qcm;
    }

    /**
     * Uses a suffix made the same way as QuestionInstance(), so the question fields of one qcm
     * share it.
     */
    public static Qcm qcm() {
        Random r = new Random();
        return qcm(StringUtils2.truncate(Math.random() + "", 10));
    }

    /**
     * The new qcm is inserted at index 0, so the final order is this qcm, then questionnaire6's,
     * then questionnaire5's five, seven in all.
     */
    public static Questionnaire questionnaire7() {
        Questionnaire questionnaire = questionnaire6();
        questionnaire.addQcm(0, basicQcm("Quel est le plus long mot français?",
                "En effet le plus long mot frances est anti constitutionnellement",
                basicPropositionInstance("anticonstitutionnellement", true)));
        questionnaire.sync();
        return questionnaire;

    }

    /**
     * Inserting at the front gives six qcms, with this one first and questionnaire5's five after
     * it.
     */
    public static Questionnaire questionnaire6() {
        Questionnaire questionnaire = questionnaire5();
        questionnaire.addQcm(0, basicQcm("Quel est la couleur du cheval blanc de Napoleon?",
                basicPropositionInstance("blanc", true)));
        questionnaire.sync();
        return questionnaire;

    }

    /**
     * Base builder of the questionnaire chain, with a random author, subject, level and keyword
     * count, plus a random-enable flag from a coin flip. It always has the same five qcms in the
     * same order, and several of them have more than one true proposition.
     */
    public static Questionnaire questionnaire5() {
        Random r = new Random();
        List<String> keywords = new ArrayList<>();
        Author author = author();
        boolean randomizable;
        QSummary.Config config = new QSummary.Config(false)
                .setLanguage("FR").setDuration(60 * 1000)
                .setTotalQuestionCount(8).setSmartChoiceEnable(true);
        randomizable = r.nextBoolean();
        config.setRandomEnable(randomizable);
        QPackage.UriMap uriMap;
        uriMap = new QPackage.UriMap();
        uriMap.setImageUri("https://unsplash.it/300/200/?random");
        uriMap.setSoundUri("qcmSoundUri");
        int max = new Random().nextInt(MAX_QCM_QUETION);
        if (max < 4) {
            max = 4;
        }
        for (int i = 0; i < max; i++) {
            keywords.add("KeyWord::" + Math.random());
        }
        // The id suffix comes from nextInt(30), so only thirty distinct ids
        // "package:0".."package:29" exist and separate calls can collide.
        Questionnaire questionnaire = new Questionnaire("package:" + r.nextInt(30), "QTitle " + Math.random(), "2014/03/12 21:07:09", "2014/12/06 06:17:09", config);
        // The one-element index into the two-entry array picks either an empty string or an extra
        // sentence, making the description short or long at random.
        questionnaire.setDescription("Je décri mon Questionnaire afin d'expliquer exactement sur quoi il porte et les raison pour lequel un utilisateur l'executerai. " +
                new String[]{"", "Ici j'ajoute des description extra afn d'alonger la taille de la description. dans l'espoire de voir apparaitre le bouton lire plus"}[r.nextInt(2)]);
        questionnaire.setKeyWords(keywords);
        questionnaire.setAuthor(author);
        questionnaire.setUriMap(uriMap);
        questionnaire.setSubject(subject());
        questionnaire.setKnowledgeLevel(knowledgeLevel());

        // The id is read back after construction, so the icon url carries the "package:N" suffix.
        questionnaire.setIconUri("https://unsplash.it/300/200/?random&" + questionnaire.getId());
        questionnaire.setSoundUri("http://www.opensound.com/sound.mp3");
        List<Qcm> answerableQcms = new ArrayList<Qcm>() {
            {
                this.add(basicQcm("Quel est la capital du cameroun",
                        basicPropositionInstance("Yaoundé", true),
                        basicPropositionInstance("Douala", true),
                        basicPropositionInstance("Abidjan", false))
                );
                this.add(basicQcm("Quel est la capital de la Cote d'ivoire",
                        basicPropositionInstance("Bata", false),
                        basicPropositionInstance("Paris", false),
                        basicPropositionInstance("Abidjan", true))
                );
                this.add(basicQcm("La voiture a",
                        basicPropositionInstance("4 roue", true),
                        basicPropositionInstance("1 volan", true),
                        basicPropositionInstance("6 toiture", false))
                );
                this.add(basicQcm("1+2",
                        basicPropositionInstance("3", true))
                );
                this.add(basicQcm("Cocody est situé a",
                        basicPropositionInstance("Abidjan", true),
                        basicPropositionInstance("San pedro", false),
                        basicPropositionInstance("Yolacity", false))
                );
            }
        };

        questionnaire.setQcms(answerableQcms);

        // This only happens when random mode is on and a second coin flip succeeds, so about a
        // quarter of calls. The bound size()+1 yields 0..5 for five qcms, so the limit can be 0.
        if (randomizable && r.nextBoolean()) {
            config.setMaxQuestionCountPerSession(r.nextInt(answerableQcms.size() + 1));
        }
        questionnaire.sync();
        return questionnaire;
    }

    /**
     * Rejection sampling: it draws from 0..top-1 until the value is at least base, so the result
     * lies in [base, top-1]. It requires 0 <= base < top, since otherwise no draw passes the loop
     * or nextInt throws.
     */
    private static int count(int base, int top) {
        Random r = new Random();
        int cout;
        do {
            cout = r.nextInt(top);
        } while (cout < base);

        return cout;
    }

    /**
     * Same content as questionnaire5, including the random author, id, subject, level and
     * description. However, it never calls setRandomEnable or setMaxQuestionCountPerSession, so
     * those config values stay as the Config constructor sets them.
     */
    public static Questionnaire questionnaire5NotRandom() {
        Random r = new Random();
        List<String> keywords = new ArrayList<>();
        Author author = author();
        QSummary.Config config = new QSummary.Config(false)
                .setLanguage("FR").setDuration(60 * 1000)
                .setTotalQuestionCount(8).setSmartChoiceEnable(true);
        QPackage.UriMap uriMap;
        uriMap = new QPackage.UriMap();
        uriMap.setImageUri("https://unsplash.it/300/200/?random");
        uriMap.setSoundUri("qcmSoundUri");
        int max = new Random().nextInt(MAX_QCM_QUETION);
        if (max < 4) {
            max = 4;
        }
        for (int i = 0; i < max; i++) {
            keywords.add("KeyWord::" + Math.random());
        }
        Questionnaire questionnaire = new Questionnaire("package:" + r.nextInt(30), "QTitle " + Math.random(), "2014/03/12 21:07:09", "2014/12/06 06:17:09", config);
        questionnaire.setDescription("Je décri mon Questionnaire afin d'expliquer exactement sur quoi il porte et les raison pour lequel un utilisateur l'executerai. " +
                new String[]{"", "Ici j'ajoute des description extra afn d'alonger la taille de la description. dans l'espoire de voir apparaitre le bouton lire plus"}[r.nextInt(2)]);
        questionnaire.setKeyWords(keywords);
        questionnaire.setAuthor(author);
        questionnaire.setUriMap(uriMap);
        questionnaire.setSubject(subject());
        questionnaire.setKnowledgeLevel(knowledgeLevel());

        questionnaire.setIconUri("https://unsplash.it/300/200/?random&" + questionnaire.getId());
        questionnaire.setSoundUri("http://www.opensound.com/sound.mp3");
        questionnaire.setQcms(new ArrayList<Qcm>() {
            {
                this.add(basicQcm("Quel est la capital du cameroun",
                        basicPropositionInstance("Yaoundé", true),
                        basicPropositionInstance("Douala", true),
                        basicPropositionInstance("Abidjan", false))
                );
                this.add(basicQcm("Quel est la capital de la Cote d'ivoire",
                        basicPropositionInstance("Bata", false),
                        basicPropositionInstance("Paris", false),
                        basicPropositionInstance("Abidjan", true))
                );
                this.add(basicQcm("La voiture a",
                        basicPropositionInstance("4 roue", true),
                        basicPropositionInstance("1 volan", true),
                        basicPropositionInstance("6 toiture", false))
                );
                this.add(basicQcm("1+2",
                        basicPropositionInstance("3", true))
                );
                this.add(basicQcm("Cocody est situé a",
                        basicPropositionInstance("Abidjan", true),
                        basicPropositionInstance("San pedro", false),
                        basicPropositionInstance("Yolacity", false)));
            }
        });
        questionnaire.sync();
        return questionnaire;
    }

    /**
     * Starts from questionnaire7's seven qcms and inserts five typed qcms, each at index 0. The
     * final order is therefore fill_in_each_blank, enumerate_each, open, match_each_column,
     * put_in_order, then the original seven, twelve in all. These typed qcms get no id, and all
     * their propositions are true.
     */
    public static Questionnaire questionnaireAllType() {
        Qcm qcm;
        Questionnaire questionnaire = questionnaire7();

        qcm = new Qcm();
        qcm.setQuestion(basicQuestion("Mettre en ordre les chiffre suivant"));
        // The propositions are given in their expected order, 1 to 4.
        qcm.setPropositions(basicPropositionInstance("1", true),basicPropositionInstance("2", true),
                            basicPropositionInstance("3", true),basicPropositionInstance("4", true));
        qcm.setType("put_in_order");
        questionnaire.addQcm(0, qcm);

        qcm = new Qcm();
        qcm.setQuestion(basicQuestion("Faire correspondre"));
        // The propositions alternate a country and then its capital, so each pair sits at
        // positions 2k and 2k+1.
        qcm.setPropositions(basicPropositionInstance("Cameroun", true),basicPropositionInstance("yaoundé", true),
                basicPropositionInstance("Côte d'ivoire", true),basicPropositionInstance("Abidjan", true),
                basicPropositionInstance("France", true),basicPropositionInstance("Paris", true),
                basicPropositionInstance("USA", true),basicPropositionInstance("Washington", true));
        qcm.setType("match_each_column");
        questionnaire.addQcm(0, qcm);

        qcm = new Qcm();
        qcm.setQuestion(basicQuestion("Donner le nom d'un outil permettant d'écrire"));
        qcm.setPropositions(basicPropositionInstance("papier", true),basicPropositionInstance("feuille", true),
                basicPropositionInstance("charbon", true),basicPropositionInstance("crayon", true),
                basicPropositionInstance("stylo", true));
        qcm.setType("open");
        questionnaire.addQcm(0, qcm);

        qcm = new Qcm();
        qcm.setQuestion(basicQuestion("Listez les nom des partie de l'estomac des herbivore."));
        qcm.setPropositions(basicPropositionInstance("pense", true),basicPropositionInstance("bonnet", true),
                basicPropositionInstance("caillet", true), basicPropositionInstance("feuillet", true));
        qcm.setType("enumerate_each");
        questionnaire.addQcm(0, qcm);
        qcm = new Qcm();
        qcm.setQuestion(basicQuestion("Celle qui donne naissance est la_____, celui qui la féconde et s'occupe de l'enfant est le_____"));
        // The two propositions follow the order of the two blanks in the label.
        qcm.setPropositions(basicPropositionInstance("maman", true), basicPropositionInstance("papa", true));
        qcm.setType("fill_in_each_blank");
        questionnaire.addQcm(0, qcm);
        questionnaire.sync();
        return questionnaire;
    }

    /**
     * A null or empty argument returns null, and a single element is returned without a draw.
     * Otherwise each element is equally likely. Primitive arguments such as test()'s states are
     * autoboxed.
     */
    public static <T> T randomSelect(T... list) {
        if (list == null || list.length <= 0) {
            return null;
        } else if(list.length == 1) {
            return list[0];
        }
        int index = new Random().nextInt(list.length);
        return list[index];
    }

    /**
     * Builds a Test whose remaining time, state and answers are random. Despite its name, the
     * third parameter is the state: a value of 0 or more overrides the random one, and -1 keeps
     * it.
     */
    public static Test test(Questionnaire questionnaire, boolean complete, int test) {
        Test appeal = new Test(questionnaire);
        Random r = new Random();
        // The duration is cast to int and must be positive for nextInt. With the 60 000 used by
        // these mocks, timeLeft falls in 0..59999.
        appeal.timeLeft = r.nextInt((int) questionnaire.getConfig().getDuration());
        // A draw of 0 sets timeLeft to 4 and skips the random state. In that case the state stays
        // as the Test constructor set it, unless the caller passes one.
        if (appeal.timeLeft <= 0) {
            appeal.timeLeft = 4;
        } else {
            appeal.state = randomSelect(2, 6, 8, 1);

        }
        if (test >= 0) {
            appeal.state = test;
        }
        // i pairs each qcm with the exercise at the same position, so this relies on the test's
        // exercises following the questionnaire's qcm order.
        int i = 0;
        for (Qcm qcm : appeal.getQuestionnaire().getQcms()) {
            Exercise exercise = appeal.getExercise(i);
            // With complete false, about half the exercises get every proposition, true and false
            // alike, as answers. About a quarter may get one partial mark, and the rest stay
            // untouched.
            if (complete || r.nextBoolean()) {
                exercise.setAnswers(qcm.getPropositions());
                exercise.setProspected(true);
            } else if (r.nextBoolean()) {
                // Only the select_all, select_each and auto types with more than one proposition
                // get a partial answer. Exercises of other types in this branch stay unanswered.
                if (("select_all".equals(exercise.getQcmType()) || "select_each".equals(exercise.getQcmType()) || "auto".equals(exercise.getQcmType()))
                        && exercise.getPropositionCount() > 1) {
                    // nextInt(count - 1) never picks the last answer. For example, with 3
                    // propositions only index 0 or 1 is marked true.
                    exercise.getAnswer(r.nextInt(exercise.getPropositionCount() - 1)).setTruth(true);
                    exercise.setProspected(true);

                }
            }
            i++;
        }
        return appeal;
    }
}
