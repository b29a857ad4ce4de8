package com.quasatro.core.engines;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.Callback;
import com.quasatro.core.interfaces.Evaluator;
import com.quasatro.core.interfaces.PropositionRandomizationTypeHandler;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.interfaces.RatingTypeHandler;
import com.quasatro.core.interfaces.RunnableDispatcher;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.PropositionEvaluators;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.RatingPolicyCompat;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.SimpleURLIOInterface;
import com.quasatro.core.utils.ZipFileIoInterface;
import com.quasatro.core.utils.ZipURLIoInterface;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;
import app.util2.StringUtils;

/**
 * Static entry point. It routes URIs to a QSystem through the registered providers and keeps
 * name-keyed registries for rating types, proposition evaluators, qcm types, randomization types
 * and rating policy factories.
 */
public final class Quasatro {
    public static final float BUILD_TOOLS_VERSION = 8.1f; //the version of quasatro build-tools
    /**
     * <pre>
     * The default Provider: Quasatro.DEFAULT_QSYSTEM_PROVIDER supports:
     * <ul>
     *     <li>URIs without scheme or with the "file" scheme: a path ending with "/" is handled as a directory,
     *          any other path as a zip file.
     *     </li>
     *     <li>URIs whose scheme starts with "http": a path ending with "/" is handled as a simple remote location,
     *          any other path as a remote zip file.
     *     </li>
     * </ul>
     * Any other scheme is not handled (null is returned).
     */
    static final QSystemProvider DEFAULT_QSYSTEM_PROVIDER = new QSystemProvider() {
        // Each QSystem kind is created on its first request and then reused, so all URIs routed to
        // the same kind share one QSystem and its IO interface.
        QSystem fileQSystem, zipFileQSystem, simpleURLQSystem, zipURLQSystem;

        @Override
        public QSystem getQSystem(String uri) {
            URI parsedUri = QFileUtils.createURI(uri);
            // Scheme checks are case-sensitive. "FILE:" or "HTTP:" fall through to null, which
            // lets a later provider try them.
            if (parsedUri.getScheme() == null ||  parsedUri.getScheme().equals("file")){
                // Only the trailing "/" separates a directory from an archive. "/tmp/quiz/" gets
                // the directory system, while "/tmp/quiz" or "/tmp/quiz.qcm" get the zip system.
                if (parsedUri.getPath().endsWith("/")){
                    if (fileQSystem == null) fileQSystem = new QSystem(new DirectoryFileIoInterface());
                    return fileQSystem;
                }else{
                    if (zipFileQSystem==null) zipFileQSystem = new QSystem(new ZipFileIoInterface());
                    return zipFileQSystem;
                }
            }else if (parsedUri.getScheme() != null && parsedUri.getScheme().startsWith("http")) {
                if (parsedUri.getPath().endsWith("/")) {
                    if (simpleURLQSystem == null) simpleURLQSystem = new QSystem(new SimpleURLIOInterface());
                    return simpleURLQSystem;
                }else{
                    if (zipURLQSystem == null) zipURLQSystem = new QSystem(new ZipURLIoInterface());
                    return zipURLQSystem;
                }
            }else{
                return null;
            }
        }
    };
    /**
     * The default provider is the only initial entry. Providers are asked in list order and the
     * first non-null QSystem wins. A provider placed before the default can take over file and
     * http URIs; one placed after it only sees the URIs the default rejects.
     */
    static final List<QSystemProvider> qSystemProviders = Collections.synchronizedList(new ArrayList<QSystemProvider>(){{add(DEFAULT_QSYSTEM_PROVIDER);}});

    public static final RunnableDispatcher DEFAULT_RUNNABLE_DISPATCHER = new RunnableDispatcher() {
        @Override
        public void dispatch(Runnable r, int delay) {
            if (r != null) {
                // Sleeping blocks the caller's thread for the delay in milliseconds. An
                // interrupted sleep is printed and the runnable still runs.
                if (delay > 0)
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                // The runnable runs synchronously on the calling thread, so post() returns only
                // after it has finished.
                r.run();
            }
        }
        // Nothing is ever queued by this dispatcher, so cancel and release have nothing to undo.
        @Override
        public void cancel(Runnable r) {
        }
        @Override
        public void release() {
        }

    };
    static RunnableDispatcher defaultRunnableDispatcher = DEFAULT_RUNNABLE_DISPATCHER;

    static final HashMap<String, RatingTypeHandler> nameRatingTypeHandles = new HashMap<>();
    static final HashMap<String, Evaluator<Qcm.Proposition>> namePropositionEvaluators = new HashMap<>();
    static final HashMap<String, QcmTypeHandler> qcmTypeHandlers = new HashMap<>();
    static final HashMap<String, PropositionRandomizationTypeHandler> propositionRandomizationTypes = new HashMap<>();

    static final HashMap<String, RatingPolicy.Factory> RatingPolicyFactories = new HashMap<>();

    static RatingPolicy defaultRatingPolicy = RatingPolicy.DEFAULT;

    static {
        // Built-in names are registered at class load. Registering the same name later replaces
        // the built-in entry, because the registries are plain maps.
        registerRatingTypeHandler("found_all", RatingTypeHandler.FOUND_ALL);
        registerRatingTypeHandler("found_each", RatingTypeHandler.FOUND_EACH);
        registerRatingTypeHandler("found_one", RatingTypeHandler.FOUND_ONE);
        registerRatingTypeHandler("match_all", RatingTypeHandler.MATCH_ALL);
        registerRatingTypeHandler("match_each", RatingTypeHandler.MATCH_EACH);

        registerPropositionEvaluator("equals", PropositionEvaluators.EQUALS);
        registerPropositionEvaluator("math_label_equals", PropositionEvaluators.LABEL_MATH_EQUALS);
        registerPropositionEvaluator("label_equals", PropositionEvaluators.LABEL_EQUALS);
        registerPropositionEvaluator("label_contains", PropositionEvaluators.LABEL_CONTAINS);
        registerPropositionEvaluator("label_levenshtein_distance", PropositionEvaluators.LABEL_LEVENSHTEIN_DISTANCE);
        registerPropositionEvaluator("label_match_pattern", PropositionEvaluators.LABEL_MATCH);

        registerQcmTypeHandler("auto", QcmTypeHandler.DEFAULT);
        registerQcmTypeHandler("select_each", QcmTypeHandler.SELECT_EACH);
        registerQcmTypeHandler("select_all", QcmTypeHandler.SELECT_ALL);
        registerQcmTypeHandler("open", QcmTypeHandler.OPEN_ENDED);
        registerQcmTypeHandler("put_in_order", QcmTypeHandler.PUT_IN_ORDER);
        registerQcmTypeHandler("match_each_column", QcmTypeHandler.TYPE_MATCH_EACH_COLUMN);
        registerQcmTypeHandler("match_all_column", QcmTypeHandler.TYPE_MATCH_ALL_COLUMN);
        registerQcmTypeHandler("fill_in_each_blank", QcmTypeHandler.FILL_IN_EACH_BLANK);
        registerQcmTypeHandler("fill_in_all_blank", QcmTypeHandler.FILL_IN_ALL_BLANK);
        registerQcmTypeHandler("enumerate_each", QcmTypeHandler.ENUMERATE_EACH);
        registerQcmTypeHandler("enumerate_all", QcmTypeHandler.ENUMERATE_ALL);

        registerPropositionRandomizationType(Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER, PropositionRandomizationTypeHandler.NEVER);
        registerPropositionRandomizationType(Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS, PropositionRandomizationTypeHandler.ALWAYS);
        registerPropositionRandomizationType(Qcm.PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED, PropositionRandomizationTypeHandler.IF_NEEDED);

        registerRatingPolicyFactory("marks_policy_compat", RatingPolicyCompat.FACTORY_COMPAT_V2);
        registerRatingPolicyFactory(SimpleRatingPolicy.TYPE_NAME, SimpleRatingPolicy.FACTORY);
    }

    /**
     * Create a new QcmFile for the given path
     *
     * @param path path of the QcmFile to create
     * @return the new QcmFile
     * @throws IOException if an error occurred
     */
    public static QcmFile newQcmFile(String path) throws IOException {
        return newQcmFile(path, null);
    }

    public static QcmFile newQcmFile(String path, Author author) throws IOException {
        return newQcmFile(path, author, null);
    }

    public static QcmFile newQcmFile(String path, Author author, String userPassword) throws IOException {
        return newQcmFile(path, author, userPassword, null);
    }

    public static QcmFile newQcmFile(String path, Author author, String userPassword, QSummary.Config config) throws IOException {
        return newQcmFile(path, author, userPassword, config, null);
    }

    public static QcmFile newQcmFile(String path, Author author, String userPassword, QSummary.Config config, Bundle properties) throws IOException {
        return newQcmFile(path, author, userPassword, config, properties, null);
    }

    /**
     * Create a new QcmFile with given properties and configuration attached to a given QSystem matched by the provided QSystemProviders
     * @param path the path of the new file
     * @param author the Author of this file
     * @param userPassword the encryption-Password of this file
     * @param config The config of this Qcm
     * @param properties the additional properties config
     * @param description the file description
     * @return a new QcmFile
     * @throws IOException in case of Error
     */
    public static QcmFile newQcmFile(String path, Author author, String userPassword, QSummary.Config config, Bundle properties, String description) throws IOException {
        // The first provider that returns a QSystem decides. Later providers are not consulted,
        // even if the chosen system then fails to create the file.
        for (QSystemProvider provider : qSystemProviders) {
            QSystem qSystem = provider.getQSystem(path);
            if (qSystem != null) {
                return qSystem.newFile(path, author, userPassword, config, properties, description);
            }
        }
        throw new QException("No suitable QSystem found to handle given uri: " + path);
    }

    public static QcmFile newQcmFile(File file) throws IOException{
        // No trailing "/" is added here. With the default provider, a directory File is therefore
        // still routed to the zip system; compare read(File).
        return newQcmFile("file://"+ file.getAbsolutePath());
    }

    /**
     * Read pre-created QcmFile
     *
     * @param path : path of the QcmFile
     * @return a new instance of QcmFile
     */
    @SneakyThrows
    public static QcmFile read(String path) {
        for (QSystemProvider provider : qSystemProviders) {
            QSystem qSystem = provider.getQSystem(path);
            if (qSystem != null) {
                return qSystem.read(path);
            }
        }
        throw new QException("No suitable QSystem found to handle given uri: " + path);
    }

    /**
     * Read an existing QcmFile located at the given file
     * @param file a File lead to an existing QcmFile
     * @return the intended QcmFile
     */
    public static QcmFile read(File file) {
        if (file==null){
            throw new IllegalArgumentException("The given file to read can't be Null");
        }
        return read("file://"+ file.getAbsolutePath() + (file.isDirectory() ? "/" : ""));
    }


    /**
     * Read an existing QcmFile located at the given url
     * @param uri a URL lead to an existing QcmFile
     * @return the intended QcmFile
     */
    public static QcmFile read(URL uri) {
        // URL.toString keeps the scheme, so http and https URLs reach the http branch of the
        // default provider.
        return read(uri.toString());
    }

    /**
     * An alias of {@link #edit(String, Author)} with provided author equals to null
     *
     * @param path the path of qcm-directory or qcm-file
     * @return the Qcm file at given path
     * @throws QException in case of path is not suitable for any of the provided QSystemProviders
     */
    public static QcmFile edit(String path) throws QException{
        return edit(path, null);
    }

    /**
     * Edit the QcmFile at the given path using the first QSystem able to handle it
     *
     * @param path the path of qcm-directory or qcm-file
     * @return the Qcm file at given path
     * @throws QException in case of path is not suitable for any of the provided QSystemProviders
     */
    public static QcmFile edit(String path, Author author) throws QException{
        for (QSystemProvider provider : qSystemProviders) {
            QSystem qSystem = provider.getQSystem(path);
            if (qSystem != null) {
                return qSystem.edit(path, author);
            }
        }
        throw new QException("No suitable QSystem found to handle given uri: " + path);
    }

    /**
     * An alias of {@link #edit(String, Author, String, int)} with permission flags 63
     *
     * @param path the path of qcm-directory or qcm-file
     * @return the Qcm file at given path
     * @throws QException in case of path is not suitable for any of the provided QSystemProviders
     */
    public static QcmFile edit(String path, Author author, String userPassword) throws QException {
        // The value 63 is forwarded unchanged as permissionFlags.
        return edit(path, author, userPassword, QSummary.Config.PERMISSION_ALL);
    }

    /**
     * Edit the QcmFile at the given path using the first QSystem able to handle it
     *
     * @param path : path of the QcmFile
     * @param activeUserPassword user password to use if the file is protected by password and encrypted
     * @return a new instance of QcmFile
     */
    public static QcmFile edit(String path, Author author, String activeUserPassword, int permissionFlags) throws QException{
        for (QSystemProvider provider : qSystemProviders) {
            QSystem qSystem = provider.getQSystem(path);
            if (qSystem != null) {
                return qSystem.edit(path, author, activeUserPassword, permissionFlags);
            }
        }
        throw new QException("No suitable QSystem found to handle given uri: " + path);

    }

    /**
     * An alias of {@link #edit(File, Author)} with provided author equals to null
     *
     * @param path path where are data
     * @return a new instance of QcmFile
     */
    public static QcmFile edit(File path)  throws QException{
        return edit(path, null);
    }

    public static QcmFile edit(File path, Author author)  throws QException{
        return edit(path.getAbsolutePath()+ ((path.isDirectory())? "/" : ""), author);
    }

    /**
     * Edit the QcmFile at the given path using the first QSystem able to handle it
     *
     * @param path   path where are data
     * @param doSync sync flag forwarded to the QSystem
     * @return a new instance of QcmFile
     */
    public static QcmFile edit(String path, boolean doSync) throws QException {
        for (QSystemProvider provider : qSystemProviders) {
            QSystem qSystem = provider.getQSystem(path);
            if (qSystem != null) {
                return qSystem.edit(path, doSync);
            }
        }
        throw new QException("No suitable QSystem found to handle given uri: " + path);
    }

    /**
     * Save the given QPackage through its QSystem.
     */
    public static void save(QPackage file) throws IOException {
        // A QPackage must already be attached to a QSystem; otherwise this throws
        // IllegalArgumentException instead of resolving a system from a path.
        if (file.getSystem() == null) {
            throw new IllegalArgumentException("not QSystem actually ached o the given QPackage");
        } else file.getSystem().save(file);
    }

    /**
     * Delete the QcmFile denoted by the given path
     * @param path the path of the QcmFile
     * @return false if no QSystem handles the path, else the result of the deletion
     */
    public static boolean delete(String path){
        // A false result covers both "no QSystem handles this path" and a deletion that returned
        // false.
        QSystem qSyste = getQSystem(path);
        if (qSyste == null) return false;
        return qSyste.delete(path);
    }

    public static boolean exist(String path){
        // As with delete, false also means that no provider accepted the path.
        QSystem qSyste = getQSystem(path);
        if (qSyste == null) return false;
        return qSyste.exists(path);
    }

    /**
     *  Register the provided RatingTypeHandler with the given name; neither of them may be null or empty
     */
    public static RatingTypeHandler registerRatingTypeHandler(String name, RatingTypeHandler handler) {
        // Unlike the other register methods, this one throws on a null handler or an empty name
        // instead of returning null. It returns the handler previously stored under that name, or
        // null.
        if (handler == null || StringUtils.isEmpty(name))
            throw new IllegalArgumentException("neither type, nor handler can be null");
        return nameRatingTypeHandles.put(name,handler);
    }

    public static RatingTypeHandler unregisterRatingTypeHandler(String name) {
        return nameRatingTypeHandles.remove(name);
    }

    static RatingTypeHandler retrieveRatingTypeHandler(String name) {
        // A null name gets no default here. It throws TypeNotSupportedException, just like an
        // unregistered name.
        if (name != null) {
            RatingTypeHandler handler = retrieveRatingTypeHandler(name, null);
            if (handler != null)
                return handler;
        }
        throw new TypeNotSupportedException("The exercise rating type with name =" + name + " is not yet supported and is not a default QcmTypeHandler, you should first create a QcmTypeHandler implementation with this name and register it using Quasatro.registerQcmTypeHandler");
    }

    static RatingTypeHandler retrieveRatingTypeHandler(String name, RatingTypeHandler defaultValue) {
        RatingTypeHandler type = (nameRatingTypeHandles.get(name));
        if (type == null) return defaultValue;
        return type;
    }

    public static RatingTypeHandler retrieveRatingTypeHandler(Exercise exercise, RatingTypeHandler defaultValue) {
        // Uses the two-argument lookup, so an unknown or null rating type yields defaultValue
        // instead of throwing.
        return retrieveRatingTypeHandler(exercise.getRatingType(), defaultValue);
    }

    public static RatingTypeHandler retrieveRatingTypeHandler(Exercise exercise) {
        return retrieveRatingTypeHandler(exercise.getRatingType());
    }

    public static Evaluator<Qcm.Proposition> registerPropositionEvaluator(
            String evalType, Evaluator<Qcm.Proposition> propositionEvaluator) {
        // A null evaluator or an empty name is ignored silently and returns null; nothing is
        // registered.
        if (propositionEvaluator != null && !StringUtils.isEmpty(evalType))
            return namePropositionEvaluators.put(evalType, propositionEvaluator);
        return null;
    }

    public static Evaluator<Qcm.Proposition> unregisterPropositionEvaluator(String evalType) {
        return namePropositionEvaluators.remove(evalType);
    }

    static Evaluator<Qcm.Proposition> retrievePropositionEvaluator(String evalType) {
        // A null evalType falls back to PropositionEvaluators.DEFAULT. A non-null name that is not
        // registered throws.
        Evaluator<Qcm.Proposition> propositionEvaluator = retrievePropositionEvaluator(evalType,
                ((evalType == null) ? PropositionEvaluators.DEFAULT : null));
        if (propositionEvaluator != null)
            return propositionEvaluator;

        throw new TypeNotSupportedException("The proposition evaluator with name=" + evalType + " is not yet supported and is not a default QcmTypeHandler, you should first create a QcmTypeHandler implementation with this name and register it using Quasatro.registerQcmTypeHandler");
    }

    static Evaluator<Qcm.Proposition> retrievePropositionEvaluator(String evalType, Evaluator<Qcm.Proposition> defaultValue) {
        Evaluator<Qcm.Proposition> eval = namePropositionEvaluators.get(evalType);
        if (eval == null)
            return defaultValue;
        return eval;
    }

    public static Evaluator<Qcm.Proposition> retrievePropositionEvaluator(Qcm.Proposition proposition, Evaluator<Qcm.Proposition> fallback) {
        return retrievePropositionEvaluator(proposition.getEvalType(), fallback);
    }

    public static Evaluator<Qcm.Proposition> retrievePropositionEvaluator(Qcm.Proposition proposition) {
        return retrievePropositionEvaluator(proposition.getEvalType());
    }

    public static QcmTypeHandler registerQcmTypeHandler(String name, QcmTypeHandler handler) {
        // A null handler or an empty name is ignored and returns null. Otherwise this returns the
        // handler previously stored under the name.
        if (handler != null && !StringUtils.isEmpty(name))
            return qcmTypeHandlers.put(name, handler);
        return null;
    }

    public static QcmTypeHandler unregisterQcmType(String name) {
        return qcmTypeHandlers.remove(name);
    }

    static QcmTypeHandler retrieveQcmTypeHandler(String type) {
        // The same rule applies to qcm types. A null type gives QcmTypeHandler.DEFAULT, and an
        // unregistered name throws.
        QcmTypeHandler typeHandler = retrieveQcmTypeHandler(type, ((type == null)? QcmTypeHandler.DEFAULT : null));
        if (typeHandler == null)
            throw new TypeNotSupportedException("The qcmType with name="+type+" is not yet supported and is not a default QcmTypeHandler, you should first create a QcmTypeHandler implementation with this name and register it using Quasatro.registerQcmTypeHandler");
        return typeHandler;
    }

    static QcmTypeHandler retrieveQcmTypeHandler(String type, QcmTypeHandler defaultValue) {
        QcmTypeHandler handler = qcmTypeHandlers.get(type);
        if (handler == null)
            return defaultValue;
        return handler;
    }

    public static QcmTypeHandler retrieveTypeHandler(Qcm qcm, QcmTypeHandler defaultValue) {
        // The lookup tolerates unknown types here: defaultValue is returned instead of an
        // exception.
        return retrieveQcmTypeHandler(qcm.getType(), defaultValue);
    }

    public static QcmTypeHandler retrieveTypeHandler(Qcm qcm) {
        return retrieveQcmTypeHandler(qcm.getType());
    }

    public static PropositionRandomizationTypeHandler registerPropositionRandomizationType(String name, PropositionRandomizationTypeHandler handler) {
        if ( handler != null && !StringUtils.isEmpty(name))
            return propositionRandomizationTypes.put(name, handler);
        return null;
    }

    public static PropositionRandomizationTypeHandler unregisterPropositionRandomizationType(String name) {
        return propositionRandomizationTypes.remove(name);
    }

    public static PropositionRandomizationTypeHandler retrievePropositionRandomizationTypeHandler(String name, PropositionRandomizationTypeHandler fallback) {
        // A null name always yields IF_NEEDED and ignores the fallback. Only unknown non-null
        // names receive the fallback.
        if (name == null)
            return PropositionRandomizationTypeHandler.IF_NEEDED;
        PropositionRandomizationTypeHandler handler = propositionRandomizationTypes.get(name);
        if (handler == null)
            return fallback;
        return handler;
    }

    public static PropositionRandomizationTypeHandler retrievePropositionRandomizationTypeHandler(String name) {
        // A null name resolves to IF_NEEDED. An unknown non-null name throws
        // TypeNotSupportedException.
        PropositionRandomizationTypeHandler handler = retrievePropositionRandomizationTypeHandler(name, ((name == null) ? PropositionRandomizationTypeHandler.IF_NEEDED : null));
        if (handler == null)
            throw new TypeNotSupportedException("The randomisation strategy with name="+name+" is not yet supported and is not a default PropositionRandomizationTypeHandler, you should first create a PropositionRandomizationTypeHandler implementation with this name and register it using Quasatro.registerPropositionRandomizationTypeHandler");
        return handler;
    }

    public static PropositionRandomizationTypeHandler retrievePropositionRandomizationTypeHandler(Qcm qcm, PropositionRandomizationTypeHandler fallback) {
        return retrievePropositionRandomizationTypeHandler(qcm.getPropositionRandomizationType(), fallback);
    }

    public static PropositionRandomizationTypeHandler retrievePropositionRandomizationTypeHandler(Qcm qcm) {
        return retrievePropositionRandomizationTypeHandler(qcm.getPropositionRandomizationType());
    }
    /**
     * This exception is unchecked, so the retrieve methods throw it without declaring it.
     */
    public static class TypeNotSupportedException extends RuntimeException{

        public TypeNotSupportedException(String message, Throwable cause) {
            super(message, cause);
        }

        public TypeNotSupportedException(String message) {
            super(message);
        }
    }

    public static ComponentManager getComponentManager() {
        return ComponentManager.getInstance();
    }

    public static RunnableDispatcher getDefaultRunnableDispatcher() {
        return defaultRunnableDispatcher;
    }

    public static QRunner getRunner() {
        return QRunner.getInstance();
    }

    public static void setDefaultRunnableDispatcher(RunnableDispatcher dispatcher) {
        // Passing null restores the built-in dispatcher, so this setter never stores null.
        Quasatro.defaultRunnableDispatcher = dispatcher == null ? DEFAULT_RUNNABLE_DISPATCHER : dispatcher;
    }

    /**
     * With the built-in dispatcher this blocks the caller for the delay and then runs r on the
     * same thread.
     */
    public static void postDaley(Runnable r, int delay) {
        getDefaultRunnableDispatcher().dispatch(r, delay);
    }

    public static void post(Runnable r) {
        getDefaultRunnableDispatcher().dispatch(r, 0);
    }

    /**
     * Simple utils methods that Synchronize the given QcmFile on a new thread and call the given callback on completion if not null
     * @param file a QcmFile to synchronize onto its system
     * @param callback a callback notified on QcmFile synchronization is done
     * @param sync the flag forwarded to {@code QcmFile.sync(boolean)}
     * @return the started thread
     */
    public static Thread syncAsync(QcmFile file, boolean sync, Callback<QcmFile> callback) {
        // The sync runs on the new thread. The callback goes through the default dispatcher, which
        // with the built-in one runs it on this same worker thread right after the sync. If sync
        // throws, the thread ends and the callback is not called.
        Thread thread = new Thread(()->{
            file.sync(sync);
            if( callback!=null){
                post(()->callback.onComplete(file));
            }
        });
        thread.start();
        return thread;
    }

    public static Thread syncAsync(QcmFile file, boolean sync) {
        return syncAsync(file, sync, null);
    }

    /**
     * Synchronize the given QcmFile and call the given callback on completion if not null.
     * This is a convenient method over
     * {@link #syncAsync(QcmFile, boolean, Callback)}
     * with suitable defaults : sync = true and callback = null
     */
    public static Thread syncAsync(QcmFile file){
        return syncAsync(file, true, null);
    }

    @Deprecated
    public static boolean addQSystemProvider(QSystemProvider QSystemProvider) {
        // Index 0 puts the provider ahead of every registered one, including the default.
        return registerQSystemProvider(0, QSystemProvider);
    }

    @Deprecated
    public static boolean addQSystemProvider(int index, QSystemProvider QSystemProvider) {
        synchronized (qSystemProviders) {
            if (!qSystemProviders.contains(QSystemProvider)) {
                // A negative index, or one equal to or beyond size, appends. On an empty list,
                // index 0 also appends. A provider already present (by equals) is left in place
                // and false is returned.
                if (index >= 0 && index <= qSystemProviders.size() - 1)
                    qSystemProviders.add(index, QSystemProvider);
                else qSystemProviders.add(QSystemProvider);
                return true;
            }
            return false;
        }
    }

    @Deprecated
    public static void addQSystemProviders(QSystemProvider... providers) {
        for (QSystemProvider provider : providers) {
            // This appends after the existing providers and does not check for duplicates.
            if (provider != null)
                qSystemProviders.add(provider);
        }
    }

    public static void registerQSystemProviders(QSystemProvider... providers) {
        // Appended providers come after the default. They only see URIs the default returns null
        // for, such as non-file, non-http schemes. There is no duplicate check, so the same
        // provider can be listed twice.
        for (QSystemProvider provider : providers) {
            if (provider != null)
                qSystemProviders.add(provider);
        }
    }

    /**
     * Register the given QSystemProvider at the first position (appended if no provider is registered yet).
     * Internally, each time a QPackage is requested Quasatro will try to resolve a system for
     * the requested uri with each registered QSystemProvider, in their list order.
     * @param QSystemProvider the system provider to register
     * @return true if the list did not already contain the specified QSystemProvider, false otherwise
     * @see #registerQSystemProvider(int, QSystemProvider)
     */
    public static boolean registerQSystemProvider(QSystemProvider QSystemProvider) {
        // Index 0 gives the new provider priority over the default provider for file and http
        // URIs.
        return registerQSystemProvider(0, QSystemProvider);
    }

    /**
     * Register the given QSystemProvider at the given index, or at the end if the index is out of range
     * @param index the index at which to register the specified QSystemProvider
     *  the system provider to register
     * @return true if the list did not already contain the specified QSystemProvider, false otherwise
     * @see #registerQSystemProvider(QSystemProvider)
     */
    public static boolean registerQSystemProvider(int index, QSystemProvider QSystemProvider) {
        synchronized (qSystemProviders) {
            if (!qSystemProviders.contains(QSystemProvider)) {
                // The index rules match addQSystemProvider. Out-of-range or negative values
                // append, and an existing provider returns false without moving.
                if (index >= 0 && index <= qSystemProviders.size() - 1)
                    qSystemProviders.add(index, QSystemProvider);
                else qSystemProviders.add(QSystemProvider);
                return true;
            }
            return false;
        }
    }

    @Deprecated
    public static boolean removeQSystemProvider(QSystemProvider QSystemProvider) {
        synchronized (qSystemProviders){
            return qSystemProviders.remove(QSystemProvider);
        }
    }

    /**
     * Unregister the specified QSystemProvider from Quasatro consideration. This can be an
     * added provider or the default pre-registered one
     * @param QSystemProvider the system provider to remove
     * @return true if the list contained the specified QSystemProvider
     * @see #DEFAULT_QSYSTEM_PROVIDER
     */
    public static boolean unregisterQSystemProvider(QSystemProvider QSystemProvider) {
        synchronized (qSystemProviders){
            // Removing the default provider leaves only explicitly registered providers. If none
            // remain, read, edit and newQcmFile throw QException for every URI.
            return qSystemProviders.remove(QSystemProvider);
        }
    }

    /**
     * Resolve the QSystem, for the given uri, inferring a suitable QSystem in the registered for
     * this uri, null if no suitable QSystem found
     * @param uri the uri of the QPackage we are looking QSystem for
     * @return a suitable QSystem or null if none
     * @see #resolveIoInterface(String)
     */
    public static QSystem resolveQSystem(String uri){
        // This returns null instead of throwing, unlike read, edit and newQcmFile.
        for (QSystemProvider provider : qSystemProviders) {
            QSystem qSystem = provider.getQSystem(uri);
            if (qSystem != null) {
                return qSystem;
            }
        }
        return null;
    }
    /**
     * Convenient method that extract IoInterface form the Resolved QSystem for the given uri
     * @param uri the uri of the QPackage we are looking IoInterface for
     * @return the IoInterface resolved via the {@link #resolveQSystem(String)} or null
     */
    public static IOInterface resolveIoInterface(String uri){
        QSystem qSystem = resolveQSystem(uri);
        return qSystem != null? qSystem.getIoInterface() : null;
    }

    /**
     * @param uri : uri of QcmFile
     * @return QSystem instance responsible to handle given uri
     * @deprecated use {@link #resolveQSystem(String)} in stead
     */
    @Deprecated
    public static QSystem getQSystem(String uri) {
        for (QSystemProvider provider : qSystemProviders) {
            QSystem qSystem = provider.getQSystem(uri);
            if (qSystem != null) {
                return qSystem;
            }
        }
        return null;
    }

    /**
     * New QSystem project instance for the given path
     *
     * @param newPath the path where to create the project
     * @return a new instance of QProject
     * @throws IOException in case of Error
     */
    @Deprecated
    public static QProject newProject(Author author, String newPath) throws IOException {
        for (QSystemProvider provider : qSystemProviders) {
            QSystem qSystem = provider.getQSystem(newPath);
            if (qSystem != null) {
                return qSystem.newProject(newPath, author);
            }
        }
        throw new QException("No suitable QSystem found to handle given uri: " + newPath);
    }

    @Deprecated
    public static QProject newProject(String newPath) throws IOException {
        return newProject(null, newPath);
    }
    public static Configuration getConfiguration() {
        // The default configuration is built lazily. After configure(null), the next call builds a
        // fresh default Configuration.
        if (configuration == null){
            applyDefaultConfiguration();
        }
        return configuration;
    }

    public static void applyDefaultConfiguration(){
        configuration = new ConfigurationBuilder().build();
    }

    public static void configure(Quasatro.Configuration configuration) {
        Quasatro.configuration = configuration;
    }

    static Configuration configuration;

    public static class ConfigurationBuilder {
        public boolean forceSyncWithLatestBuildToolVersion = false;

        public Configuration build() {
            // The Configuration keeps this builder itself, not a copy. Later setter calls on the
            // same builder change an already built Configuration.
            return new Configuration(this);
        }

        public ConfigurationBuilder setForceSyncWithLatestBuildToolVersion(boolean forceSyncWithLatestBuildToolVersion) {
            this.forceSyncWithLatestBuildToolVersion = forceSyncWithLatestBuildToolVersion;
            return this;
        }
    }

    public static boolean requestPermission(QPackage qPackage, String user, int permission){
        QSummary qSummary = qPackage.getSummary();
        // A package without a summary yields false. The permission helpers below call getSummary()
        // without this check.
        if (qSummary != null){
            return qSummary.requestPermission(user, permission);
        }
        return false;
    }
    public static boolean isPermissionProtected(QPackage qPackage){
        return qPackage.getSummary().isPermissionProtected();
    }

    public static boolean isEncryptionProtected(QPackage pack){
        return pack.getSummary().isEncryptionProtected();
    }

    public static boolean isUserHasPermission(QPackage pack, int permission){
        return pack.getSummary().isUserHasPermission(permission);
    }

    public static boolean isEncryptionProtectionOpened(QPackage pack){
        // A QcmFile answers for itself. Other packages are judged from their summary config.
        if (pack instanceof QcmFile)
            return ((QcmFile)pack).isEncryptionProtectionOpened();
        else {
            QSummary summary = pack.getSummary();
            // True when the package is not encryption protected, or when it is protected and the
            // config holds a non-empty user password.
            return (!StringUtils.isEmpty(summary.getConfig().getUserPassword()) && summary.isEncryptionProtected() || !summary.isEncryptionProtected());
        }
    }

    public static boolean isProtectionOpened(QPackage pack) {
        return isEncryptionProtectionOpened(pack);
    }

    public static void setUpPermission(QPackage pack, String account, int permission) throws UnsupportedEncodingException {
        if (pack instanceof QcmFile)
            ((QcmFile)pack).setUpPermission(account,permission);
        else {
            // For packages other than QcmFile, the permission is written straight into the summary
            // config.
            pack.getSummary().getConfig().setUpPermission(account,permission);
        }
    }
    public static void setUpPermission(QPackage pack, String account, String administratorPassword, int permission) throws UnsupportedEncodingException {
        if (pack instanceof QcmFile)
            ((QcmFile)pack).setUpPermission(account, administratorPassword, permission);
        else {
            // The non-QcmFile branch passes the literal "hash_code" to the config together with
            // the administrator password.
            pack.getSummary().getConfig().setUpPermission(account, administratorPassword, "hash_code", permission);
        }
    }
    /**
     * Set the system wide default RatingPolicy to the given <code>ratingPolicy</code> ratingPolicy
     */
    public static void setDefaultRatingPolicy(RatingPolicy ratingPolicy){
        Quasatro.defaultRatingPolicy = ratingPolicy;
    }
    /**
     * Get the system wide default rating-policy
     */
    public static RatingPolicy getDefaultRatingPolicy(){
        return Quasatro.defaultRatingPolicy;
    }

    /**
     * Register a RatingPolicyFactory with the given typeName to policyFactory. If it already has another value,
     * this value is replaced and returned
     * @param typeName the RatingPolicy type Name
     * @return the previous value of the typeName, or null
     */
    public static RatingPolicy.Factory registerRatingPolicyFactory(String typeName, RatingPolicy.Factory policyFactory){
        if (policyFactory !=null && !StringUtils.isEmpty(typeName)){
            return RatingPolicyFactories.put(typeName, policyFactory);
        }
        return null;
    }

    public static RatingPolicy.Factory unregisterRatingPolicyFactory(String typeName){
        return RatingPolicyFactories.remove(typeName);
    }

    /**
     * Seek a RatingPolicy.Factory registered with the given typeName
     * @param typeName the name of searched RatingPolicy.Factory
     * @param defaultValue the value returned if no value found
     */
    public static RatingPolicy.Factory retrieveRatingPolicyFactory(String typeName, RatingPolicy.Factory defaultValue) {
        // A null typeName returns defaultValue without a map lookup.
        if (typeName == null)
            return defaultValue;
        RatingPolicy.Factory factory = RatingPolicyFactories.get(typeName);
        if (factory == null)
            return defaultValue;
        return factory;
    }
    public static RatingPolicy.Factory retrieveRatingPolicyFactory(String typeName) {
        // Both null and unregistered names end in TypeNotSupportedException.
        RatingPolicy.Factory factory = retrieveRatingPolicyFactory(typeName, null);
        if (factory == null)
            throw new TypeNotSupportedException("unable to handle RatingPolicy with name : <"+typeName+">, please register a RatingPolicyFactory with this name first using Quasatro.registerRatingPolicyFactory()");
        return factory;
    }

    public static class Configuration {
        ConfigurationBuilder builder;

        Configuration(ConfigurationBuilder builder) {
            this.builder = builder;
        }
        public boolean shouldForceSyncWithLatestBuildToolVersion() {
            // This reads the builder's current field on every call, not a value captured at
            // build().
            return builder.forceSyncWithLatestBuildToolVersion;
        }
    }

    /**
     * Disable the use of QPackage/Summary Permission system over the given user.
     */
    public static void disablePermissionProtection(QPackage qPackage, String user){
        // This acts on the summary config directly and assumes getSummary() is non-null.
        qPackage.getSummary().getConfig().disablePermission(user);
    }
}
