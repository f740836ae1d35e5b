/*
 * Queries the contact table on a background thread through the DAO taken from the injected
 * session, keeping only active contacts sorted by name. Each result goes through deliverResult,
 * which caches it in mContacts. onStartLoading hands that cache back at once and starts a fresh
 * query when content changed or nothing is cached.
 */
package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.Contact;
import com.tordevio.sdk.messaging.forms.ContactDao;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Loads the active contacts a new message can be sent to, by name.
 */
public class ContactsLoader extends AsyncTaskLoader<List<Contact>> {
    protected List<Contact> mContacts;
    protected ContactDao mDao;

    @Inject @Named("messaging-session")
    protected DaoSession mSession;

    @Inject protected IConfig mConfig;

    public ContactsLoader(InjectingApplication context) {
        super(context);
        // Injection fills mSession and mConfig, and the next line reads mSession, so this call has
        // to come first.
        context.getObjectGraph().inject(this);
        mDao = mSession.getContactDao();
    }

    @Override
    public List<Contact> loadInBackground() {
        // Runs off the main thread; the returned list then arrives at deliverResult.
        return mDao.queryBuilder()
                .where(ContactDao.Properties.Active.eq(true))
                .orderAsc(ContactDao.Properties.Name)
                .list();
    }

    @Override
    public void deliverResult(List<Contact> contacts) {
        Log.d("eleos-mob-sdk.messaging", "Read " + contacts.size() + " contacts.");
        // An empty list before the first sync is held back as null, which forces a reload on the
        // next start.
        if (ConversationService.hasEverSynced(getContext(), mConfig) || !contacts.isEmpty()) {
            mContacts = contacts;
        } else {
            mContacts = null;
        }

        // When the loader is stopped, the result stays cached for the next start but is not passed
        // to the listener.
        if (isStarted()) {
            super.deliverResult(mContacts);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mContacts != null) {
            deliverResult(mContacts);
        }

        // A null cache covers both "never loaded" and "empty list held back before the first
        // sync", so each of them forces a query.
        if (takeContentChanged() || mContacts == null) {
            forceLoad();
        }
    }
}
