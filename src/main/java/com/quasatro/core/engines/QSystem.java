package com.quasatro.core.engines;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.StreamReader;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util2.StringUtils;

@SuppressWarnings("all")
public final class QSystem {
   public static interface EventListener {
       /**
        * Event and state codes share values (EVENT_REMOVE and STATE_COMPLETED are both 2), so
        * compare each only within its own group.
        */
       int EVENT_REMOVE = QSystem.EVENT_REMOVE;
       int EVENT_CREATE = QSystem.EVENT_CREATE;
       int EVENT_MODIFY = QSystem.EVENT_MODIFY;
       int STATE_STARTING = QSystem.STATE_STARTING;
       int STATE_SUCCESS = QSystem.STATE_SUCCESS;
       int STATE_FAILURE = QSystem.STATE_FAILURE;
       int STATE_COMPLETED = QSystem.STATE_COMPLETED;

       void onEvent(QSystem qSystem, int event, String path, int state, PayLoad data);
    }

    private final static int STATE_STARTING = 1;
    private final static int STATE_COMPLETED = 2;
    private final static int STATE_SUCCESS = 10;
    private final static int STATE_FAILURE = 6;
    private final static int EVENT_REMOVE = 2;
    private final static int EVENT_CREATE = 4;
    private final static int EVENT_MODIFY = 3;

    public QSystem(IOInterface ioInterface) {
        this.ioInterface = ioInterface;
        ioHandler = new IOHandler(this);
    }

    private QcmFile editUsingSameAuthoring(String uri){
        return new QcmFile(uri, ioHandler,true);
    }

    public static List<QSummary> summaryList(List<QPackage> packages){
        List<QSummary> summaries = new ArrayList<>();
        // An empty list gives an empty result.
        for (QPackage item : packages)
            summaries.add(item.getSummary());

        return summaries;
    }

    /**
     * Begin package writing changes, to optimize the writing
     * The consecutive following modifications will be fast, but they will not be written physically until the {@link QSystem#endTransactionalChanges(QPackage, boolean)}
     * have been called
     * @param qPackage the source to use
     */
    public void beginTransactionalChanges(QPackage qPackage) throws QException, FileNotFoundException {
        ioHandler.getWriter(qPackage).beginTransaction();
    }
    /**
     * After cancel the handler is null, so any later call that uses it throws
     * NullPointerException.
     */
    public void cancel(){
       ioHandler = null;
       listeners.clear();
    }
    /**
     * @param qPackage the QPackage to commit changes
     */
    public void commitChanges(QPackage qPackage) throws IOException {
        String uri = qPackage.getUriString();
        // Decide create or modify before committing. Once the commit writes the package, exists
        // would always report modify.
        final int action = exists(qPackage) ? EVENT_MODIFY : EVENT_CREATE;
        try{
            ioHandler.getWriter(qPackage).commitChanges();
            notifyEventHappened(action, uri, STATE_SUCCESS, qPackage);
        } catch (Exception exp) {
            notifyEventHappened(action, uri, STATE_FAILURE, qPackage, exp);
            // The catch takes Exception, but the try body throws only IOException or unchecked
            // ones, so the rethrow still fits the throws clause.
            throw exp;
        }
    }

    QSummary decodeQSummary(InputStream stream){
        // Decoding uses the reader current at call time, so useStreamReader affects later reads.
        return IOHandler.decodeQSummary(stream, streamReader);
    }
    Questionnaire decodeQuestionnaire(InputStream stream) {
        return IOHandler.decodeQuestionnaire(stream, streamReader);
    }
    Questionnaire decodeQuestionnaire(String version, String uri, InputStream in) throws UnsupportedEncodingException {
        return IOHandler.decodeQuestionnaire(version, uri,  in, streamReader);
    }

    /**
     * Ends transactional changes {@link QSystem#beginTransactionalChanges(QPackage)}
     * @param qPackage the QPackage to end content changes
     * @param write true to ask the framework to synchronize the changes now, false otherwise
     * @throws IOException if anything goes wrong
     */
    public void endTransactionalChanges(QPackage qPackage, boolean write) throws IOException {
        ioHandler.getWriter(qPackage).endTransaction(write);
    }
    public long getContentLength(String uri){
        try {
            // -1 means the lookup failed with an IOException.
            return  ioHandler.getContentLength(QFileUtils.createURI(uri));
        } catch (IOException e) {
           return -1;
        }
    }
    public String getEncoding() {
        return encoding;
    }
    public IOInterface getIoInterface() {
        return ioInterface;
    }
    public long getLastModifiedAt(String uri){
        try {
            // -1 means the lookup failed with an IOException.
            return ioHandler.getLastModifiedAt(QFileUtils.createURI(uri));
        } catch (IOException e) {
           return -1;
        }
    }
    public StreamReader getStreamReader() {
        return streamReader;
    }

    public int getSupportedOperationFlags(String uri){
        return ioHandler.getSupportedOperationFlags(uri);
    }
    /**
     * Notify all the registered listener about the event
     */
    protected void notifyEventHappened(int event, String uri, int state, Object... data) {
        final List<EventListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (EventListener listener : snapshot) {
            // Listeners run synchronously on the calling thread, each with its own PayLoad. An
            // exception from one listener stops the rest. Registrations made during the loop
            // take effect from the next notification.
            listener.onEvent(QSystem.this, event, uri, state, new PayLoad(data));
        }
    }

    public QPackage.Builder packageBuilder(){
        return  new QPackage.Builder(ioHandler);
    }
    /**
     * Basically to create the link {@link QcmFile} between the project in the given uri
     * @param uri the qpackage location
     */
    public QcmFile read(String uri){
        return new QcmFile(uri, ioHandler, true);
    }

    /**
     * Basically to create the link {@link com.quasatro.core.io.QProject} between the project in the given uri
     * @param uri the qpackage location
     */
    @Deprecated
    public QProject readProject(String uri, Author author){
        QProject project = new QProject(uri, ioHandler, true);
        // Check for an existing author before setAsAuthor, since afterwards the author is no
        // longer null.
        if (project.getAuthor() == null && author != null && (author.id != null))
            project.putExtra("quasatro_base_author_id", author.getId());
        project.setAsAuthor(author);
        return  project;
    }

    /**
     * Register All the currently registered listeners of another system to this one
     *
     */
    public int registerAllRegisteredEventListeners(QSystem source){
        int counter = 0;
        // Counts only the listeners newly added here, keeping the source's order. Ones already
        // registered are skipped.
        for (EventListener l : source.listeners)
            if (registerEventListener(l))
                counter++;
        return counter;
    }

    /**
     * Register a listener that will receive information (Events) related to the operation applied
     * the actual implementation notify the listener in a immediate way
     * @param listener to register
     * @return a boolean that indicate if the events have successfully added, this implementation
     * don't target to fail in the case of \gt{}success\lt{} but can fail if the listener is already registered
     * whatever the use-case
     */
    public boolean registerEventListener(final EventListener listener){
        // Null and already registered listeners, matched with equals, are rejected and return
        // false.
        synchronized (listeners) {
            boolean flag = (listener != null && !listeners.contains(listener));
            if (flag)
                listeners.add(listener);
            return flag;
        }
    }
    /**
     * Basically to create a QPackage by reading an existing file
     * @param sourceModel the model package to use
     * @return A {@link QPackage} instance
     */
    public QPackage acquires(QPackage sourceModel){
       return packageBuilder().useModel(sourceModel).create();
    }

    /**
     * Basically to create a QPackage by reading an existing file
     * @param sourcePackage the model package to use for create the new One
     * @param uri the path to the file
     * @return A {@link QPackage} instance
     */

    public QPackage acquires(QPackage sourcePackage, String uri){
        return acquires(sourcePackage, uri, false);
    }

    /**
     * Basically to create a QPackage by reading an existing file
     * @param sourcePackage the model package to use for create the new One
     * @param uri the path to the file
     * @return A {@link QPackage} instance
     */
    public QPackage acquires(QPackage sourcePackage, String uri, boolean full){
        return packageBuilder().useModel(sourcePackage, full).setUri(uri).create();
    }

    /**
     * Basically to create a QPackage by reading an existing file
     * @param sourcePackage the model package to use for create the new One
     * @param uri the path to the file
     * @return A {@link QPackage} instance
     */

    public QPackage acquires(QPackage sourcePackage, String type, String uri){
        return packageBuilder().useModel(sourcePackage).setType(type).setUri(uri).create();
    }

    /**
     * Writes the given package again, whole, at the given location of this system, and returns
     * the package read there.
     */
    public QPackage repack(QPackage qPackage, String uri) throws IOException {
        saveAs(qPackage, uri, true);
        return acquires(qPackage, uri, true);
    }

    public QPackage repack(QPackage qPackage, String type, String uri) throws IOException {
        saveAs(qPackage, uri, true);
        return acquires(qPackage, type, uri);
    }

    /**
     * Delete the given resource
     * @param qPackage the QPackage to remove
     * @return a boolean that indicates the status of the operation
     */
    public boolean delete(final QFile qPackage){
        // An exception from the handler propagates with no FAILURE event. Only a false result
        // reports failure.
        notifyEventHappened(EVENT_REMOVE, qPackage.getUriString(), STATE_STARTING, qPackage);
        boolean flag = ioHandler.delete(qPackage);
        if(flag)
            notifyEventHappened(EVENT_REMOVE, qPackage.getUriString(), STATE_SUCCESS, qPackage);
        else
            notifyEventHappened(EVENT_REMOVE, qPackage.getUriString(), STATE_FAILURE, qPackage);
        return flag;
    }



    /**
     * Delete the given resource
     * @param uri the QPackage uri to remove
     * @return a boolean that indicates the status of the operation
     */
    public boolean delete(final String uri){
        // The uri-only events carry an empty payload.
        notifyEventHappened(EVENT_REMOVE, uri, STATE_STARTING);
        boolean flag = ioHandler.delete(uri);
        if(flag)
            notifyEventHappened(EVENT_REMOVE, uri, STATE_SUCCESS);
        else
            notifyEventHappened(EVENT_REMOVE, uri, STATE_FAILURE);
        return flag;
    }

    /**
     * Read The Qpackage and set it as modifiable
     * @param uri the Qpackage location
     * @return a {@link QcmFile} instance
     */
    public QcmFile edit(String uri) {
        return edit(uri, (Author)null);
    }

    /**
     * Read The Qpackage and set it as modifiable, if it is not already
     * @param uri the Qpackage location
     * @return a {@link QcmFile} instance
     */
    public QcmFile edit(String uri, final boolean trustedAuthor) {
       // A trusted author skips setting the author and requesting permission. Passing false
       // behaves like edit(uri).
       if(trustedAuthor) return editUsingSameAuthoring(uri);

        return edit(uri, null);
    }
    /**
     * Read The Qpackage and set it as modifiable, if it is not already
     * @param uri the Qpackage location
     * @return a {@link QcmFile} instance
     */
    public QcmFile edit(String uri, final Author author) {
        return edit(uri, author, null, QSummary.Config.PERMISSION_ALL);
    }

    /**
     * Read The Qpackage and set it as modifiable, if it is not already
     * @param uri the Qpackage location
     * @param pass the password submitted for the edit permission
     * @return a {@link QcmFile} instance
     */
    public QcmFile edit(String uri, final Author author, String pass) {
        return edit(uri, author, pass, QSummary.Config.PERMISSION_ALL);
    }

    public QcmFile edit(String uri, final Author author, String pass, int allow) {
        QcmFile qcm = new QcmFile(uri, ioHandler, true);
        // The author id extra is added only for a file that had no author yet. It has to happen
        // before setAsAuthor changes that.
        if (qcm.getAuthor() == null && author != null && (author.id != null))
            qcm.putExtra("quasatro_base_author_id", author.getId());
        qcm.setAsAuthor(author);
        // An unchecked SecurityException is thrown when permission is refused, after the file has
        // been opened and its author set.
        if (!qcm.requestPermission(allow, pass))
            throw new com.quasatro.core.security.SecurityManager.SecurityException("Can't get edit permission, check the submitted password and tray again.");
        return qcm;
    }
    /**
     * check if the given QPackage is reachable
     * @param qPackage to check if exists
     * @return boolean
     */
    public boolean exists(final QPackage qPackage){
        return exists(qPackage.getUriString());
    }

    /**
     * check if the given QPackage is reachable
     * @param uri the qpackage location to check if exists
     * @return true if the qpackage reachable, false otherwise
     */
    public boolean exists(final String uri){
        return ioHandler.exists(uri);
    }

    /**
     * Create a new File at the given uri, replacing any existing content
     * @param uri where to create a QPackage
     */
    public QcmFile newFile(String uri) throws IOException {
        return newFile(uri, (Author) null);
    }

    /**
     * Create a new File at the given uri, replacing any existing content
     * @param uri where to create a QPackage
     */
    public QcmFile newFile(String uri, Author author) throws IOException {
        return newFile(uri, author, null, null);
    }

    /**
     * Create a new File at the given uri, replacing any existing content
     * @param uri where to create a Qpackage
     */
    public QcmFile newFile(String uri, Author author, QSummary.Config config) throws IOException {
        return newFile(uri, author, null, config);
    }

    /**
     * Create a new File at the given uri, replacing any existing content
     * @param uri where to create a Qpackage
     */
    public QcmFile newFile(String uri, final Author author, String name, QSummary.Config config) throws IOException {
        // The id is generated here, and the full overload regenerates it anyway if it is null or
        // empty.
        return newFile(uri, author, name, config, null, ToolKits.generateID(author));
    }

    /**
     * Create a new File at the given uri, replacing any existing content
     * @param uri where to create a Qpackage
     */
    public QcmFile newFile(String uri, final Author author, String name, QSummary.Config config, Bundle extras) throws IOException {
        return newFile(uri, author, name, config, extras, ToolKits.generateID(author));
    }

    /**
     * Create a new Qpackage at the given uri, replacing any existing content
     * @param uri where to create a Qpackage
     * @param name qpackage display name, derived from the file name when empty
     * @param author the original creator for this package
     * @param config the summary creation configuration to apply
     * @param extras a map of extra configurations to apply
     * @param id a package base identifier
     * @throws IOException if anything goes wrong
     */
    public QcmFile newFile(String uri, final Author author, String name, QSummary.Config config, Bundle extras, String id)
            throws IOException {
        try {
            QcmFile file = new QcmFile(uri, ioHandler);
            // Existing content is removed only when its length is above zero. Since
            // getContentLength gives -1 on an IOException, an unreadable target is not deleted
            // first. The delete sends its own EVENT_REMOVE events before EVENT_CREATE starts.
            if (getContentLength(uri) > 0)
                delete(uri);

            notifyEventHappened(EVENT_CREATE, uri, STATE_STARTING);
            // An empty or null name comes from the file name with a trailing ".qcm" cut off, so
            // "quiz.qcm" becomes "quiz".
            name = StringUtils.isEmpty(name) ? file.getName().replaceFirst(".qcm$", "") : name;
            QSummary summary = new QSummary(name, config);
            // A null or empty id is replaced by a fresh generated one.
            summary.setId(id == null || id.length() <= 0 ? ToolKits.generateID(author) : id);
            summary.setAuthor(author, false);
            // The base author id is stored only for an author whose id is set.
            if (author != null && (author.id != null))
                summary.putExtra("quasatro_base_author_id", author.getId());

            file.setSummary(summary);
            ComponentManager.getInstance().applySupportAll(file);
            if (extras != null && !extras.isEmpty())
                summary.putExtras(extras);

            // Uses the same allow value as the default edit overloads, with no password, before
            // the first save.
            file.requestPermission(QSummary.Config.PERMISSION_ALL, null);
            file.save();
            notifyEventHappened(EVENT_CREATE, uri, STATE_SUCCESS);
            return file;
        } catch (Exception e) {
            // Every failure, including one from the delete or save above, sends a FAILURE event
            // and is then rethrown.
            notifyEventHappened(EVENT_CREATE, uri, STATE_FAILURE);
            throw e;
        }
    }
    /**
     * Create new Project at the given uri
     * @param uri where to create a Project
     * @deprecated use {@link #newFile(String)} instead
     */
    @Deprecated
    public QProject newProject(String uri) throws IOException {
        return newProject(uri, (Author) null);
    }

    /**
     * Create new Project at the given uri
     * @param uri where to create a Project
     * @param author to signed
     * @deprecated use {@link #newFile(String, Author)} instead
     */
    @Deprecated
    public QProject newProject(String uri, Author author) throws IOException {
        return newProject(uri, null, author, null);
    }

    /**
     * Create new Project at the given uri
     * @param uri where to create a Project
     * @deprecated use {@link #newFile(String, Author, QSummary.Config)}  instead
     */
    @Deprecated
    public QProject newProject(String uri, Author author, QSummary.Config config) throws IOException {
        return newProject(uri, null, author, config);
    }

    /**
     * Create new Project at the given uri
     * @param uri where to create a Project
     * @deprecated use {@link #newFile(String, Author, String, QSummary.Config)} instead
     */
    @Deprecated
    public QProject newProject(String uri, String name, final Author author, QSummary.Config config) throws IOException {
        return newProject(uri, name, author, config, null, ToolKits.generateID(author));
    }

    /**
     * Create new Project at the given uri
     * @param uri where to create a Project
     * @deprecated use {@link #newFile(String, Author, String, QSummary.Config, Bundle)} instead
     */
    @Deprecated
    public QProject newProject(String uri, String name, final Author author, QSummary.Config config, Bundle extras) throws IOException {
        return newProject(uri, name, author, config, extras,ToolKits.generateID(author));
    }

    /**
     * Create new Project at the given uri
     * @param uri where to create a Project
     * @param name of the Project
     * @param author the author of the Project
     * @deprecated use {@link #newFile(String, Author, String, QSummary.Config, Bundle, String)} instead
     */
    @Deprecated
    public QProject newProject(String uri, String name, final Author author, QSummary.Config config, Bundle extras, String baseId)
            throws IOException {
        // The project wraps the newly created file. All events come from newFile.
        return new QProject(newFile(uri, author, name, config, extras, baseId));
    }

    /**
     * Rename the QPackage model, a very handy way for changing the original model path for {@link QcmFile} and {@link QProject}
     * @param qPackage the applied model
     * @param to the new last name segment replacing the current name
     */
    public void renameTo(final QPackage qPackage, final String to){
        final String from = qPackage.getUriString();
        // Only a trailing occurrence of the current name is replaced. Quoting makes regex
        // characters in the name, and '$' or '\' in the new name, count literally. If the uri does
        // not end with the name, the target equals the current uri.
        moveTo(qPackage, from.replaceFirst(Pattern.quote(qPackage.getName())+"$", Matcher.quoteReplacement(to)), null);
    }

    /**
     * Move the given Qpackage to another uri
     * @param qPackage to move
     * @param uri the qpackage uri to set
     */

    public void moveTo(QPackage qPackage, String uri){
        moveTo(qPackage, uri, null);
    }
    /**
     * Move the given Qpackage to another uri
     * @param qPackage model to use, this model will be used if {@code uriHolder} is null
     * @param uri the target location for move
     * @param uriHolder a method that return an {@link QPackage} on success (the returned model must be at {@code uri} location)
     */
    public boolean moveTo(QPackage qPackage, String uri, Callable<QPackage> uriHolder){
        return moveTo(qPackage, uri, uriHolder, null);
    }

    /**
     * Move the given Qpackage to another uri
     * @param qPackage model to use, this model will be used if {@code uriHolder} is null
     * @param uri the target location for move
     * @param task the runnable that will be triggered before a successfully notification got out
     * @return a boolean that indicates the status of the operation
     */
    public boolean moveTo(QPackage qPackage, String uri, Callable<QPackage> uriHolder, Runnable task){
        // STARTING is sent for the target uri before anything is touched.
        notifyEventHappened(EVENT_MODIFY, uri, STATE_STARTING, qPackage);
        try {
            String from = qPackage.getUriString();
            boolean moved = ioHandler.moveTo(from, uri);
            QPackage dest = null;
            if(uriHolder != null ){
                try {
                    // Exceptions from the holder are printed and swallowed, leaving dest null, and
                    // a null dest is accepted.
                    dest = uriHolder.call();

                } catch (Exception e) {e.printStackTrace();}
                // Only a non-null dest at a different uri is rejected. The move has already been
                // attempted by then, and the outer catch turns this into a FAILURE event. On this
                // branch the events carry dest, or the old model when dest is null.
                if(!(dest == null || Objects.equals(dest.getUriString(),uri)))
                    throw  new IllegalArgumentException("Failure to update the QSystem state, The new Qpackage uri is invalid because not equal to the renamed new Uri");
                if (dest != null)
                    qPackage = dest;
            }
            else {
                // Without a holder, a new model pointing at the target uri is built and sent with
                // the events.
                qPackage = qPackage instanceof QcmFile ? new QcmFile((QcmFile) qPackage, uri) :
                        packageBuilder().useModel(qPackage).setUri(uri).create();
            }
            if (moved) {
                // The task runs only when the move succeeded, before SUCCESS goes out. The success
                // payload also carries the old uri.
                if(task != null) task.run();
                notifyEventHappened(EVENT_MODIFY, uri, STATE_SUCCESS, qPackage, from);
            }else
                notifyEventHappened(EVENT_MODIFY, uri, STATE_FAILURE, qPackage);
            return  moved;

        }catch (Exception e) {
            notifyEventHappened(EVENT_MODIFY, uri, STATE_FAILURE, qPackage);
           // moveTo declares no checked exceptions. The rethrow compiles because the holder's
           // checked exception is caught inside.
           throw  e;
        }
    }
    /**
     * Save Changes where qpackage programmatically exists
     * @throws IOException if anything goes wrong
     */
    public void save(QPackage qPackage) throws IOException {
        saveAs(qPackage, qPackage.getUriString(), true);
    }

    /**
     * Save the current QPackage at the path qpackage uri
     * @throws IOException if anything goes wrong
     * @param qPackage the model to save, may return an error if this method does not support the used model
     * @param summaryIncluded true to indicate that the summary got changes and written too
     */
    public void save(QPackage qPackage, boolean summaryIncluded) throws IOException {
        saveAs(qPackage, qPackage.getUriString(), summaryIncluded);
    }

    /**
     * Save the current Qpackage at the given uri, summary included
     * @throws IOException if anything goes wrong
     */
    public void save(QPackage qPackage, String destination) throws IOException {
        saveAs(qPackage, destination, true);
    }

    /**
     * Save the current Qpackage at the path
     * @throws IOException if anything goes wrong
     * @param qPackage the model to save
     * @param destination the uri to use
     */
    public void saveAs(QPackage qPackage, String destination) throws IOException {
        saveAs(qPackage, destination, true);
    }

    /**
     * Save the current Qpackage at the path
     * @throws IOException if anything goes wrong
     * @param qPackage the model to save
     * @param destination the uri to use
     * @param sumaryAndThumb true to indicate that the summary got changes and written too
     */

    public void saveAs(QPackage qPackage, String destination, boolean sumaryAndThumb) throws IOException {
        //In case of moving request
        if(destination != null && !Objects.equals(qPackage.getUriString(),destination)) {
            // Moving to another destination works on a full copy bound to that uri, so the
            // caller's package keeps its own uri.
            qPackage = packageBuilder().useModel(qPackage, true).setUri(destination).create();
        }
        // Checked before saving, so the action reflects the state before the write. With a null
        // destination the package is not copied, and the events carry a null uri.
        final int action = exists(qPackage) ? EVENT_MODIFY : EVENT_CREATE;
        notifyEventHappened(action, destination, STATE_STARTING, qPackage);
        try{
            ioHandler.save(qPackage, destination, sumaryAndThumb);
            // STARTING is always sent, but SUCCESS and FAILURE only when the summary and thumbnail
            // are written too.
            if(sumaryAndThumb)
                notifyEventHappened(action, destination, STATE_SUCCESS, qPackage);

        } catch(Exception e){
            if(sumaryAndThumb)
                notifyEventHappened(action, destination, STATE_FAILURE, qPackage, e);
            throw e;
        }
    }
    /**
     * Save Changes as a new Qpackage at the given uri
     * @throws IOException if anything goes wrong
     */
    public void saveAs(QPackage qp, File path) throws IOException {
        saveAs(qp, "file://"+path.getAbsolutePath(), true);
    }
    /**
     * Save Changes as a new Qpackage at the given uri
     * @throws IOException if anything goes wrong
     */
    public  void saveAs(QPackage qp, File path, boolean sumaryAndThumb) throws IOException {
        saveAs(qp, "file://"+path.getAbsolutePath(), sumaryAndThumb);
    }

    public QSystem useEncoding(String encoding){
        this.encoding = encoding;
        return  this;
    }
    public QSystem useStreamReader(StreamReader reader){
        this.streamReader = reader;
        return  this;
    }
    /**
     * Unregister the given listener
     * @param listener the registered listener
     * @return boolean true if unregistered, false otherwise
     */
    public boolean unRegisterEventListener(EventListener listener){
        return listeners.remove(listener);
    }

    /**
     * A concurrent queue lets notification loops run while other threads register or unregister.
     */
    final ConcurrentLinkedQueue<EventListener> listeners = new ConcurrentLinkedQueue<>();

    StreamReader streamReader = StreamReader.DEFAULT;

    IOInterface ioInterface;

    /**
     * Not final, because cancel sets it to null.
     */
    IOHandler ioHandler;

    String encoding = "UTF-8";

    /**
     * Unlike the one-argument overload, this returns true for any non-null listener, even when it
     * was already registered and nothing moved. A null listener leaves the queue untouched and
     * returns false.
     */
    public boolean registerEventListener(final EventListener listener, final int position)
    {
        boolean flag = (listener != null);
        if (flag)
        synchronized (this.listeners)
        {
            // Work on a list copy because ConcurrentLinkedQueue has no positional insert; the
            // queue is rebuilt from this copy afterwards.
            final List<EventListener> listeners = new ArrayList<>(this.listeners);
            if (!this.listeners.contains(listener))
            {
                // A position at or past the end appends, so with two listeners a position of 5
                // puts the new one last.
                if (position < listeners.size())
                    listeners.add(position, listener);
                else
                    listeners.add(listener);
            }
            else if (position < listeners.size() && listeners.indexOf(listener) != position)
            {
                // move the already registered listener to the requested position
                listeners.remove(listener);
                listeners.add(position, listener);
            }
            // Clear and refill so the queue's iteration order, and so the notification order,
            // follows the list.
            this.listeners.clear();
            this.listeners.addAll(listeners);
        }
        return flag;
    }
}
