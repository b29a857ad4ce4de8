/*
 * Gives file access to zip archives named by URIs: the URI path is the archive file and the
 * URL-encoded fragment, when present, is the name of an entry inside it. Queries open the archive,
 * look up the decoded entry and close the archive again; with no fragment they use the plain file
 * instead. Most public methods wrap a private helper and turn any exception into false or zero.
 * Writing goes through ZipFileWriter, whose onBeginTransaction must run before openOutputStream
 * because it creates the shared ZipOutputStream that every entry is appended to.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.util2.StringUtils;

public class ZipFileIoInterface implements IOInterface {
    /**
     * Works on the whole archive and ignores any fragment, so a single entry cannot be removed
     * this way; a missing file gives false.
     */
    private boolean _delete(String uri) {
        String archivePath = QFileUtils.createURI(uri).getPath();
        File f = new File(archivePath);
        if (f.exists())
            return f.delete();
        return false;
    }

    private boolean _exists(String uriString) {
        ZipFile stream = null;
        boolean found=false;
        URI uri=QFileUtils.createURI(uriString);

        String archivePath=uri.getPath();
        try {
           // With no fragment the question is about the archive itself, so only the file is
           // checked and the archive is not opened.
           if(StringUtils.isEmpty(uri.getFragment()))
               return new File(archivePath).exists();
          stream=new ZipFile(archivePath);
          // The fragment is URL-decoded to match stored entry names, so "a%20b.txt" finds the
          // entry "a b.txt".
          found= stream.getEntry(URLDecoder.decode(uri.getFragment()))!=null;
        } catch (IOException error) {
            // An archive that cannot be opened or read leaves found as false.
            error.printStackTrace();
        }finally {
            if(stream!=null)
                try {
                    stream.close();
                } catch (IOException error) {
                    error.printStackTrace();
                }
        }

        return found;
    }

    /**
     * Flags depend only on whether the archive file is writable; a missing file is not writable,
     * so it reports FLAG_READ.
     */
    private int _getSupportedOperationFlags(String uri) {
        String path=QFileUtils.createURI(uri).getPath();
        File f=new File(path);
        if(f.canWrite()){
           return FLAGS_ALL;
        }
        return FLAG_READ;
    }

    /**
     * op is never consulted: every operation is reported supported exactly when the archive file
     * is writable.
     */
    private boolean _isOperationSupported(String entryUri, Operation op) {
        URI uri=QFileUtils.createURI(entryUri);
        String path=uri.getPath();
        File f=new File(path);
        if(f.canWrite())
           return true;
        return  false;
    }

   /**
    * Only whole archives can be renamed, so a source with a fragment is refused, as is a
    * destination with a non-file scheme.
    */
   private boolean _moveTo(String from, String to) {
       URI uriFrom=QFileUtils.createURI(from);

       if(uriFrom.getFragment()!=null)
           return false;

       String fromPath=uriFrom.getPath();

       File sourceFile=new File(fromPath);

       URI uriTo=QFileUtils.createURI(to);

       if(uriTo.getScheme()!=null&&!uriTo.getScheme().equals("file"))
           return false;

       final File destFile;

       // A schemeless relative destination resolves against the source's directory, so moving
       // /data/a.zip to "b.zip" gives /data/b.zip.
       if(uriTo.getScheme()==null&&!to.startsWith("/")){
           destFile=new File(sourceFile.getParentFile(),to);
       }else destFile=new File(uriTo.getPath());

       return sourceFile.renameTo(destFile);
    }

    @Override
    public boolean delete(String path) {
        try {
            return _delete(path);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean exists(String path) {
        try {
            return _exists(path);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        // Lengths are only known for local files; -1 stands for an unknown length.
        if(uri.getScheme()!=null&&!uri.getScheme().equals("file"))
            return -1;

        String path=uri.getPath();

        if(uri.getFragment()!=null) {
            String entryUri= URLDecoder.decode(uri.getFragment());

            ZipFile file=new ZipFile(path);
            try {
             ZipEntry entry=file.getEntry(entryUri);
             if(entry==null)
                 throw new FileNotFoundException(entryUri);
             // ZipEntry.getSize is itself -1 when the archive does not record the size.
             return entry.getSize();
            } finally {
             // Closing in finally releases the archive even when a missing entry throws
             // FileNotFoundException.
             file.close();
            }
        }

        File f=new File(path);
        return  f.length();
    }

    @Override
    public long getLastModifiedAt(URI uri) throws IOException {
        // Non-file URIs report 0 as an unknown time.
        if(uri.getScheme()!=null&&!uri.getScheme().equals("file"))
            return 0;

        String path=uri.getPath();

        if(uri.getFragment()!=null) {
            String entryUri= URLDecoder.decode(uri.getFragment());

            ZipFile file=new ZipFile(path);
            try {
            ZipEntry entry=file.getEntry(entryUri);
            if(entry==null)
                throw new FileNotFoundException(entryUri);
            return entry.getTime();
            } finally {
            file.close();
            }
        }

        File f=new File(path);
        return  f.lastModified();
    }

    @Override
    public int getSupportedOperationFlags(String path) {
        try{
            return _getSupportedOperationFlags(path);
        }catch (Exception e){
            return 0;
        }
    }

    @Override
    public IOHandler.QWriter getWriter(final QPackage qPackage) {
        // The anonymous writer sends its callbacks to this instance's hooks, so subclasses
        // override onEntryWritten and onWriteCompleted here rather than in the writer.
        return new ZipFileWriter(qPackage){
            @Override
            protected boolean onEntryWritten(IOHandler.QEntry qEntry, boolean isHeader) {
                return ZipFileIoInterface.this.onEntryWritten(qEntry);
            }

            @Override
            protected void onTransactionEnded(QPackage qPackage, URI dest, boolean isIncomplete) {
                // The stream is null if onBeginTransaction did not create it; closing it finishes
                // the archive before onWriteCompleted runs, whether or not the write was
                // incomplete.
                if(zipOutputStream!=null)
                    try {
                        zipOutputStream.close();
                    } catch (IOException error) {
                        error.printStackTrace();
                    }
                ZipFileIoInterface.this.onWriteCompleted(qPackage,dest,isIncomplete);
            }
        };
    }

    @Deprecated
    @Override
    public boolean isEditable(String path) {
        // Unlike the other queries, this is not wrapped, so exceptions from the helper reach the
        // caller.
        return (_getSupportedOperationFlags(path)&FLAG_WRITE)==FLAG_WRITE;
    }

    @Override
    public boolean isOperationSupported(String path, Operation op) {
        try {
            return _isOperationSupported(path,op);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean moveTo(String fromPath, String toPath) {
        try{
            return _moveTo(fromPath,toPath);
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Default hooks do nothing; subclasses override them to observe writes.
     */
    protected boolean onEntryWritten(IOHandler.QEntry entry){
        return false;
    }
    protected void onWriteCompleted(QPackage qPackage, URI dest, boolean isIncomplete) {

    }


    @Override
    public InputStream openInputStream(URI uri)  {
        String path=uri.getPath();
        String entryUri=URLDecoder.decode(uri.getFragment());

        final ZipFile file;
        try {
            file = new ZipFile(path);
        } catch (IOException error) {
            throw rethrow(error);
        }
       // A missing entry gives no stream; the archive is then closed and null is returned.
       final ZipEntry entry=file.getEntry(entryUri);
       final  InputStream stream;
        try {
            stream = entry!=null?file.getInputStream(entry):null;
        } catch (IOException error) {
            throw rethrow(error);
        }

       if(stream!=null)
        return new InputStream() {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return stream.read(b,off,len);
            }

            @Override
            public int read(byte[] b) throws IOException {
                return stream.read(b);
            }

            @Override
            public int read() throws IOException {
                return stream.read();
            }

            @Override
            public void close() throws IOException {
                stream.close();
                file.close();
            }

            @Override
            public synchronized void reset() throws IOException {
                stream.reset();
            }
        };
       else {
           try {
               file.close();
           } catch (IOException error) {
               throw rethrow(error);
           }
       }

        return null;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, so the checked IOException passes
        // unchecked; the method never returns, and callers write "throw rethrow(...)" only to end
        // the statement.
        throw (T) thrown;
    }

    /**
     * Writes every entry of one transaction into a single zip file at the destination.
     */
    public static class ZipFileWriter extends IOHandler.QWriter {
        ZipOutputStream zipOutputStream;
        public ZipFileWriter(QPackage qPackage) {
            super(qPackage);
        }

        @Override
        protected void onBeginTransaction(QPackage qPackage, URI dest) throws FileNotFoundException {
            // Missing parent directories are created; FileOutputStream replaces any existing file
            // at the destination.
            File f=DirectoryFileIoInterface.resolveFile(dest);
            if(!f.getParentFile().exists()){
                f.getParentFile().mkdirs();
            }
            FileOutputStream outputStream=new FileOutputStream(f);
            zipOutputStream=new ZipOutputStream(outputStream);
        }
        @Override
        protected OutputStream openOutputStream(URI target) throws IOException {
            // Each call starts a new entry, and putNextEntry closes the previous one. The shared
            // stream itself is returned, so closing it would finish the whole archive.
            String entryUri=URLDecoder.decode(target.getFragment());
                ZipEntry zipEntry=new ZipEntry(entryUri);
                zipOutputStream.putNextEntry(zipEntry);
                return zipOutputStream;
            }
    }
}
