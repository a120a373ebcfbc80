/*
 * Queues image file downloads, fetches them one at a time over HTTP into local storage, and hands
 * the decoded bitmaps to waiting ImageViews. After each change, the pending list is serialized to
 * a file named downloadFileList, and the constructor reloads it, so unfinished downloads resume on
 * the next start. setImage and addFileRequest run on a single worker thread, and each download
 * runs on a new thread of its own; they touch the shared list and the current download under the
 * manager's monitor. When a download ends, its entry leaves the list, each waiting view gets its
 * bitmap on the UI thread, and the next entry starts.
 */
package com.brasavia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.http.AndroidHttpClient;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brasavia.utils.FCFileProxy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;

public class FCResourceManager
{

    /**
     * One waiting request for a file. The view and listener are held weakly, so a queued request
     * does not keep them alive. The size, when set with both sides positive, is the box to
     * downscale toward, and it is overwritten with the scaled dimensions.
     */
    public class FCResourceListenerAndView
    {

        public WeakReference<FCResourceManagerListener> listener;
        public WeakReference<ImageView> view;
        public Point size;

        public FCResourceListenerAndView()
        {

        }
    }

    /**
     * A queued file, matched by moduleId, directory and filename; url is where it is fetched from.
     */
    public class FCDownload implements Serializable
    {

        private static final long serialVersionUID = -3650806732731076478L;
        public String moduleId = null;
        public String filename = null;
        public String url = null;
        public String directory = null;
        public ArrayList<FCResourceListenerAndView> listeners = new ArrayList<FCResourceListenerAndView>();

        public FCDownload()
        {
        }

        /**
         * Only the four strings are written; the listeners refer to live views and callbacks, so
         * they are left out of the saved queue.
         */
        private void writeObject(java.io.ObjectOutputStream out)
                throws IOException
        {
            out.writeObject(moduleId);
            out.writeObject(filename);
            out.writeObject(url);
            out.writeObject(directory);
        }

        private void readObject(java.io.ObjectInputStream in)
                throws IOException, ClassNotFoundException
        {
            moduleId = (String) in.readObject();
            filename = (String) in.readObject();
            url = (String) in.readObject();
            directory = (String) in.readObject();
            // Deserialization does not run field initializers for this class, so the listener list
            // must be recreated here, or later add calls would hit null.
            listeners = new ArrayList<FCResourceListenerAndView>();
        }
    }

    /**
     * Shared manager; the constructor does not assign it.
     */
    public static FCResourceManager instance = null;
    /**
     * A single thread, so setImage and addFileRequest tasks run one after another in the order
     * they were submitted.
     */
    public ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Once true, no new download starts, and a download thread that has not yet begun its work
     * skips it.
     */
    public volatile boolean stop = false;
    /**
     * True from the moment a download thread is launched until that thread has finished its
     * bookkeeping.
     */
    private volatile boolean running = false;
    /**
     * Pending entries in order; while a download runs, the head is the entry being fetched, and it
     * stays in the list until it completes.
     */
    private ArrayList<FCDownload> downloads = new ArrayList<FCDownload>();
    private FCDownload currentDownload = null;

    /**
     * Restores the saved queue; any read or class error falls back to an empty list.
     */
    FCResourceManager()
    {
        if (FCFileProxy.fileExists("downloadFileList", null))
        {
            try
            {
                FileInputStream fis = FCFileProxy.getFileInputStream("downloadFileList", null);
                ObjectInputStream ois = new ObjectInputStream(fis);
                downloads = (ArrayList<FCDownload>) ois.readObject();
            }
            catch (FileNotFoundException e)
            {
                downloads = new ArrayList<FCDownload>();
            }
            catch (StreamCorruptedException e)
            {
                downloads = new ArrayList<FCDownload>();
            }
            catch (IOException e)
            {
                downloads = new ArrayList<FCDownload>();
            }
            catch (ClassNotFoundException e)
            {
                downloads = new ArrayList<FCDownload>();
            }
        }
        // A missing save file leaves the initial empty list, so nothing starts; a restored
        // non-empty queue resumes at once.
        if (downloads.size() > 0)
        {
            nextDownload();
        }
    }

    /**
     * Callbacks run on the UI thread: imageHasBeenSet after the bitmap is placed,
     * errorSettingImage when decoding gave nothing or the file is missing.
     */
    public interface FCResourceManagerListener
    {

        public void imageHasBeenSet(String filename);

        public void errorSettingImage(String filename, View view);
    }

    /**
     * Queues a file unless it is already on disk or an entry with the same module, directory and
     * filename is current or pending.
     */
    public void addFile(String filename, String directory, String url,
            String moduleId)
    {
        synchronized (this)
        {
            if (!FCFileProxy.fileExists(filename, directory))
            {
                boolean alreadyInList = false;
                if (currentDownload != null)
                {
                    if (currentDownload.moduleId.equals(moduleId))
                    {
                        if (currentDownload.directory.equals(directory))
                        {
                            if (currentDownload.filename.equals(filename))
                            {
                                alreadyInList = true;
                            }
                        }
                    }
                }

                if (alreadyInList == false)
                {
                    for (FCDownload download : downloads)
                    {
                        if (download != null)
                        {
                            if (download.moduleId.equals(moduleId))
                            {
                                if (download.directory.equals(directory))
                                {
                                    if (download.filename.equals(filename))
                                    {
                                        alreadyInList = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (alreadyInList == false)
                {
                    FCDownload toAdd = new FCDownload();
                    toAdd.moduleId = moduleId;
                    toAdd.filename = filename;
                    toAdd.url = url;
                    toAdd.directory = directory;
                    downloads.add(toAdd);
                    // Saved after each addition, so a queued file survives a restart.
                    updateFile(); // ToDo:Ici on peut faire par lot
                }
            }
        }
        // Read outside the lock; nextDownload tests running again under the lock, so an extra call
        // here does nothing.
        if (!running)
        {
            nextDownload();
        }
    }

    /**
     * Rewrites the whole saved queue; write errors are swallowed, leaving the in-memory list as
     * the only up-to-date copy.
     */
    private void updateFile()
    {
        try
        {
            FileOutputStream fos = FCFileProxy.getFileOutputStream("downloadFileList", null);
            if (fos != null)
            {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(downloads);
                oos.close();
                fos.close();
            }

        }
        catch (FileNotFoundException e)
        {

        }
        catch (IOException e)
        {

        }

    }

    /**
     * Starts a download only when not stopped, not already running and the list is non-empty; it
     * takes the head without removing it and fetches it on a new thread.
     */
    final private void nextDownload()
    {
        synchronized (this)
        {
            if (stop == false)
            {
                if (running == false)
                {
                    if (downloads.size() > 0)
                    {
                        running = true;
                        currentDownload = downloads.get(0);
                        // A final copy, so the runnable keeps this entry even after
                        // currentDownload is cleared or replaced.
                        final FCDownload toDownload = currentDownload;
                        Thread downloadThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                downloadInBackground(toDownload);
                            }
                        });

                        downloadThread.start();
                    }
                }
            }
        }
    }

    /**
     * Fetches one entry, then under the lock removes it, saves the list and notifies its
     * listeners, and finally clears running and starts the next entry.
     */
    final private void downloadInBackground(FCDownload toDownload)
    {
        boolean launchNextDownload = true;
        if (stop == false)
        {
            AndroidHttpClient client = null;
            FileOutputStream fos = null;
            try
            {
                client = AndroidHttpClient.newInstance("Android");
                // Redirects are followed, so a moved URL still yields the file.
                HttpClientParams.setRedirecting(client.getParams(), true);

                HttpGet getUrl = new HttpGet(toDownload.url);
                HttpResponse response = client.execute(getUrl);
                // An error status carries an error page, not the file.
                if (response.getStatusLine().getStatusCode() != 200)
                {
                    throw new IOException();
                }
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                byte[] buffer = new byte[1024];
                int bytesRead;

                fos = FCFileProxy.getFileOutputStream(toDownload.filename, toDownload.directory);
                if (fos != null)
                {
                    // Copies in 1 KB chunks until read returns -1; a read of zero bytes writes
                    // nothing and loops again.
                    while ((bytesRead = is.read(buffer, 0, buffer.length)) >= 0)
                    {
                        fos.write(buffer, 0, bytesRead);
                    }
                }
                else
                {
                    // Having no output stream counts as a failed write and takes the same cleanup
                    // path as a network error.
                    throw new IOException();
                }
                is.close();
                fos.close();
            }
            catch (MalformedURLException e)
            {
            }
            catch (IOException e)
            {
                // A copy cut short would otherwise stay on disk and pass for the whole file.
                if (fos != null)
                {
                    FCFileProxy.deleteFile(toDownload.filename, toDownload.directory);
                }
            }
            catch (Exception e)
            {
                // Any other exception only logs the URL; whatever was written to the file is left
                // in place.
                Log.e("FOLOBOX", "toDownload " + toDownload.url);
            }
            finally
            {
                if (client != null)
                {
                    // The client is closed on every path, failures included.
                    client.close();
                }
            }

            if (running == false)
            {
                launchNextDownload = false;
            }
            synchronized (this)
            {
                final FCDownload download = toDownload;
                // The entry is dropped whether or not the fetch succeeded, so a failed file is
                // fetched again only if it is requested again.
                downloads.remove(toDownload);
                currentDownload = null;
                updateFile();// ToDo: on peut faire mieux
                if (download != null)
                {
                    if (download.listeners.size() > 0)
                    {
                        final Iterator<FCResourceListenerAndView> i = download.listeners.iterator();
                        while (i.hasNext())
                        {
                            final FCResourceListenerAndView currentListener = i.next();

                            // Each waiting listener decodes the file separately, inside the lock,
                            // so each view gets its own bitmap.
                            if (FCFileProxy.fileExists(download.filename, download.directory))
                            {

                                BitmapFactory.Options opts;
                                opts = new BitmapFactory.Options();
                                // A density of 1 to 1 decodes at the file's pixel size with no
                                // density scaling; RGB_565 uses 2 bytes per pixel and drops alpha.
                                opts.inScaled = true;
                                opts.inDensity = 1;
                                opts.inTargetDensity = 1;
                                opts.inPurgeable = true;
                                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                                Bitmap readBmp = BitmapFactory.decodeFile(FCFileProxy.getPath(download.filename, download.directory), opts);

                                if (currentListener != null)
                                {
                                    if (currentListener.size != null)
                                    {
                                        if (currentListener.size.x > 0 && currentListener.size.y > 0)
                                        {
                                            if (readBmp != null)
                                            {
                                                // Downscales only when both sides exceed the box,
                                                // keeping the aspect ratio so the result covers the
                                                // box: an 800x600 file for a 200x200 box has ratio
                                                // 1.33, wider than 1.0, so x becomes 266 and the
                                                // bitmap is 266x200.
                                                if (readBmp.getWidth() > currentListener.size.x && readBmp.getHeight() > currentListener.size.y)
                                                {

                                                    Bitmap nonScaledBmp = null;
                                                    float bmpRatio = (float) readBmp.getWidth() / readBmp.getHeight();

                                                    if (bmpRatio > ((float) currentListener.size.x) / currentListener.size.y)
                                                    {
                                                        currentListener.size.x = (int) (currentListener.size.y * bmpRatio);
                                                    }
                                                    else
                                                    {
                                                        currentListener.size.y = (int) (currentListener.size.x / bmpRatio);
                                                    }
                                                    nonScaledBmp = readBmp;

                                                    readBmp = Bitmap.createScaledBitmap(nonScaledBmp, currentListener.size.x, currentListener.size.y, true);
                                                    // The full-size bitmap is recycled, since only the
                                                    // scaled copy is passed on.
                                                    nonScaledBmp.recycle();
                                                }
                                            }
                                        }
                                    }
                                }

                                final Bitmap bmp = readBmp;

                                // With no controller there is no activity to post to, so this
                                // listener is skipped without a callback.
                                if (FCFoloBoxController.instance != null)
                                {
//ToDo only if wifi
                                    FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // A view that has been collected gets no callback; a
                                            // null bitmap with a live view reports
                                            // errorSettingImage.
                                            if (currentListener.view.get() != null && bmp != null)
                                            {
                                                currentListener.view.get().setImageBitmap(bmp);
                                                if (currentListener.listener != null)
                                                {
                                                    if (currentListener.listener.get() != null)
                                                    {
                                                        currentListener.listener.get().imageHasBeenSet(download.filename);
                                                    }
                                                }
                                            }
                                            else if (currentListener.view.get() != null && currentListener.listener != null)
                                            {
                                                if (currentListener.listener.get() != null)
                                                {
                                                    currentListener.listener.get().errorSettingImage(download.filename, currentListener.view.get());
                                                }
                                            }
                                        }

                                    });
                                }

                            }
                            else//ToDo: on peut ajouter un retry ciblée
                            {
                                // The file is still absent after the fetch, so each live view's
                                // listener is told the image could not be set.
                                if (FCFoloBoxController.instance != null)
                                {
                                    FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            if (currentListener.view.get() != null)
                                            {
                                                if (currentListener.listener != null)
                                                {
                                                    if (currentListener.listener.get() != null)
                                                    {
                                                        currentListener.listener.get().errorSettingImage(download.filename, currentListener.view.get());
                                                    }
                                                }
                                            }

                                        }

                                    });

                                }
                            }
                        }
                    }
                }

            }
            // Cleared outside the lock, after notification, so that nextDownload can start the new
            // head.
            running = false;
            if (launchNextDownload)
            {
                nextDownload();
            }
        }

    }

    /**
     * Runs on the worker thread. It attaches the request to the current or a queued download of
     * the same file, or decodes an existing file right away; otherwise it queues the file and
     * resubmits itself. Matching here uses only the filename and directory, not moduleId.
     */
    public void setImage(final String filename, final String directory, final WeakReference<ImageView> view,
            final WeakReference<FCResourceManagerListener> listener, final String url, final String moduleId, final Point size)
    {
        worker.execute(new Runnable()
        {

            @Override
            public void run()
            {
                boolean resourceIsAvailable = false;

                synchronized (FCResourceManager.this)
                {
                    if (FCResourceManager.this.currentDownload != null)
                    {
                        boolean dataOK = true;

                        if (FCResourceManager.this.currentDownload.filename.equals(filename) == false)
                        {
                            dataOK = false;
                        }

                        if (FCResourceManager.this.currentDownload.directory.equals(directory) == false)
                        {
                            dataOK = false;
                        }

                        if (dataOK)
                        {
                            FCResourceListenerAndView listenerAndView = new FCResourceListenerAndView();
                            listenerAndView.listener = listener;
                            listenerAndView.view = view;
                            listenerAndView.size = size;
                            // The listener joins the running download and is told when it
                            // completes.
                            FCResourceManager.this.currentDownload.listeners.add(listenerAndView);
                            resourceIsAvailable = true;
                        }
                    }
                    if (resourceIsAvailable == false)
                    {
                        if (!FCFileProxy.fileExists(filename, directory))
                        {
                            for (FCDownload download : FCResourceManager.this.downloads)
                            {
                                boolean dataOK = true;
                                if (download.filename.equals(filename) == false)
                                {
                                    dataOK = false;
                                }
                                if (download.directory.equals(directory) == false)
                                {
                                    dataOK = false;
                                }
                                if (dataOK)
                                {
                                    resourceIsAvailable = true;
                                    FCResourceListenerAndView listenerAndView = new FCResourceListenerAndView();
                                    listenerAndView.listener = listener;
                                    listenerAndView.view = view;
                                    listenerAndView.size = size;
                                    download.listeners.add(listenerAndView);
                                    // Moving the match to the front makes it the next to run after
                                    // the current one; the loop breaks right after, so the list
                                    // change ends the iteration.
                                    FCResourceManager.this.downloads.remove(download);
                                    FCResourceManager.this.downloads.add(0, download); //change priority
                                    break;
                                }
                            }
                        }
                        else
                        {

                            BitmapFactory.Options opts;
                            opts = new BitmapFactory.Options();
                            opts.inScaled = true;
                            opts.inDensity = 1;
                            opts.inTargetDensity = 1;
                            opts.inPurgeable = true;
                            opts.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap readBmp = BitmapFactory.decodeFile(FCFileProxy.getPath(filename, directory),opts);
                            // Same scaling rule as after a download; the caller's Point is changed
                            // in place to the scaled size.
                            if (size != null && readBmp != null)
                            {
                                if (size.x > 0 && size.y > 0)
                                {
                                    if (readBmp.getWidth() > size.x && readBmp.getHeight() > size.y)
                                    {

                                        Bitmap nonScaledBmp = null;
                                        float bmpRatio = (float) readBmp.getWidth() / readBmp.getHeight();

                                        if (bmpRatio > ((float) size.x) / size.y)
                                        {
                                            size.x = (int) (size.y * bmpRatio);
                                        }
                                        else
                                        {
                                            // Otherwise the box is relatively wider, so the height
                                            // follows the width: a 600x800 file for a 200x200 box
                                            // becomes 200x266.
                                            size.y = (int) (size.x / bmpRatio);
                                        }
                                        nonScaledBmp = readBmp;

                                        readBmp = Bitmap.createScaledBitmap(nonScaledBmp, size.x, size.y, true);
                                        nonScaledBmp.recycle();
                                    }
                                }
                            }
                            final Bitmap bmp = readBmp;
                            //ToDo if wifi
                            FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Either the image is set and imageHasBeenSet follows, or,
                                    // when the bitmap is null and the view still exists,
                                    // errorSettingImage is called.
                                    if (bmp != null && view.get() != null)
                                    {
                                        view.get().setImageBitmap(bmp);
                                        if (listener != null)
                                        {
                                            if (listener.get() != null)
                                            {
                                                listener.get().imageHasBeenSet(filename);
                                            }
                                        }
                                    }
                                    else if (listener != null)
                                    {
                                        if (listener.get() != null)
                                        {
                                            if (view.get() != null)
                                            {
                                                listener.get().errorSettingImage(filename, view.get());
                                            }

                                        }
                                    }
                                }
                            });

                            resourceIsAvailable = true;
                        }
                    }
                }

                // For an unknown file that has a URL and module, this queues it and resubmits, so
                // the second pass finds the new entry, the running download or the finished file,
                // and attaches the listener. Without a URL or module nothing is queued, and the
                // request ends with no callback.
                if (resourceIsAvailable == false && url != null && moduleId != null)
                {
                    FCResourceManager.this.addFile(filename, directory, url, moduleId);
                    FCResourceManager.this.setImage(filename, directory, view, listener, url, moduleId, size);
                }
                else
                {
                    // Requests that were handled or could not be queued still start the downloader
                    // if it is idle, which also picks up entries added by addFileRequest.
                    if (running == false)
                    {
                        nextDownload(); // ToDo ne devraitl pas etre uniquement si url = null
                    }
                }
            }

        });

    }

    /**
     * For the current download and each queued one, removes the first request whose view is this
     * ImageView; the downloads stay queued, and further requests for the same view remain.
     */
    public void unsetImageRequestForView(ImageView thumbnail)
    {
        synchronized (this)
        {
            if (currentDownload != null)
            {
                if (currentDownload.listeners != null)
                {
                    Iterator<FCResourceListenerAndView> i = currentDownload.listeners.iterator();
                    while (i.hasNext())
                    {
                        FCResourceListenerAndView currentListener = i.next();
                        // Compares identity; a collected reference never matches a live view.
                        if (currentListener.view.get() == thumbnail)
                        {
                            currentDownload.listeners.remove(currentListener);
                            break;
                        }
                    }
                }
            }
            Iterator<FCDownload> downloadIterator = downloads.iterator();
            while (downloadIterator.hasNext())
            {
                FCDownload current = downloadIterator.next();
                if (current.listeners != null)
                {
                    Iterator<FCResourceListenerAndView> i = current.listeners.iterator();
                    while (i.hasNext())
                    {
                        FCResourceListenerAndView currentListener = i.next();
                        if (currentListener.view.get() == thumbnail)
                        {
                            current.listeners.remove(currentListener);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Batch form of addFile. Duplicates are skipped by the same test, the list is saved once at
     * the end, and no download is started here.
     */
    public void addFileRequest(final ArrayList<String[]> requests)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (FCResourceManager.this)
                {
                    Iterator<String[]> i = requests.iterator();
                    while (i.hasNext())
                    {
                        String[] currentRequest = i.next();
                        // Each array holds filename, url, directory and moduleId in that order; an
                        // array with fewer than four elements throws on the worker thread.
                        String filename = currentRequest[0];
                        String url = currentRequest[1];
                        String cache = currentRequest[2];
                        String moduleId = currentRequest[3];

                        if (!FCFileProxy.fileExists(filename, cache))
                        {
                            boolean alreadyInList = false;
                            if (currentDownload != null)
                            {
                                if (currentDownload.filename.equals(filename))
                                {
                                    if (currentDownload.directory.equals(cache))
                                    {
                                        if (currentDownload.moduleId.equals(moduleId))
                                        {
                                            alreadyInList = true;
                                        }
                                    }
                                }
                            }
                            if (alreadyInList == false)
                            {
                                for (FCDownload download : downloads)
                                {
                                    if (download.filename.equals(filename))
                                    {
                                        if (download.directory.equals(cache))
                                        {
                                            if (download.moduleId.equals(moduleId))
                                            {
                                                alreadyInList = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (alreadyInList == false)
                            {
                                FCDownload toAdd = new FCDownload();
                                toAdd.filename = filename;
                                toAdd.directory = cache;
                                toAdd.moduleId = moduleId;
                                toAdd.url = url;

                                downloads.add(toAdd);
                            }
                        }
                    }
                    updateFile();// ToDo: on peut faire mieux
                }
            }

        });

    }

    /**
     * Drops every pending entry for the module and saves the list; collecting first and removing
     * afterwards keeps the list unchanged while it is iterated. A download in progress leaves the
     * list too, but its thread runs to the end, and its later remove finds nothing.
     */
    public void removeFileDownloadForModule(String id)
    {
        synchronized (this)
        {
            ArrayList<FCDownload> toRemove = new ArrayList<FCDownload>();
            Iterator<FCDownload> i = downloads.iterator();
            while (i.hasNext())
            {
                FCDownload current = i.next();
                if (current.moduleId.equals(id))
                {
                    toRemove.add(current);
                }
            }
            i = toRemove.iterator();
            while (i.hasNext())
            {
                downloads.remove(i.next());
            }
            updateFile(); // ToDo: on peut faire mieux
        }
    }
}
