package elnevo.zennebex.de.apppublishing;

import android.os.RemoteException;

/**
 * What the binder of {@link ContentService} offers to the activity that binds it.
 */
public interface ContentServiceInterface {

    /** Downloads the app's config, stores it and broadcasts CONFIG_DOWNLOAD_INTENT with the result. */
    void getConfigFromRemote() throws RemoteException;

    /** Drops stored references to local files that no longer exist. */
    void collectGarbage() throws RemoteException;

    /** Runs the e-paper auto download for the user's region. */
    void startAutoDownload() throws RemoteException;

    /** Refreshes the user's permissions from the server. */
    void fetchPermissions() throws RemoteException;
}
