/*
 * Loads, off the main thread, the form versions a user may pick, using greenDAO raw queries whose
 * SQL text follows the DAO's own select on table alias T. loadInBackground chooses between forms
 * for starting a new conversation and forms allowed as a reply to a given conversation, and both
 * paths drop versions that report themselves unsupported. deliverResult caches the list, and
 * onStartLoading re-delivers that cache and forces a fresh load when content has changed or
 * nothing is cached yet. Each constructor injects fields first and only then takes the DAO from
 * the session.
 */
package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.messaging.forms.FormVersionDao;
import com.tordevio.sdk.messaging.forms.Tx;
import com.tordevio.sdk.messaging.forms.internal.TreeSync;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.Strings;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Inner join is used with the FORM version's related FORM table to only show
 * the current version of each form.
 */
public class FormVersionsLoader extends AsyncTaskLoader<List<FormVersion>> {
  @Inject
  @Named("messaging-session")
  protected DaoSession mSession;

  @Inject
  protected IConfig mConfig;

  protected List<FormVersion> mFormVersions;
  protected FormVersionDao mDao;
  protected Conversation mRespondToConversation;
  /**
   * Defaults to true. Only the boolean constructor can turn it off.
   */
  protected boolean mExcludeDisplayInMessageList = true;

  public FormVersionsLoader(InjectingApplication app, Conversation respondToConversation) {
    super(app);
    // Injection must come before the next line, because mSession is null until the object graph
    // fills it.
    app.getObjectGraph().inject(this);
    mDao = mSession.getFormVersionDao();

    mRespondToConversation = respondToConversation;
  }

  public FormVersionsLoader(InjectingApplication app) {
    this(app, null);
  }

  public FormVersionsLoader(InjectingApplication app, boolean excludeDisplayInMessageList) {
      this(app, null);
      // Set after the delegated constructor so it overrides the default. The conversation stays
      // null, so this loader always takes the new-conversation path.
      this.mExcludeDisplayInMessageList = excludeDisplayInMessageList;
  }

  @Override
  public List<FormVersion> loadInBackground() {
    Log.d("eleos-mob-sdk.messaging", "Reading saved formVersions from the database...");
    // A null conversation selects the new-conversation query. Otherwise the reply forms come from
    // that conversation's transactions.
    return mRespondToConversation == null
        ? getNewConversationForms()
        : getResponseForms(mRespondToConversation);
  }

  @SuppressWarnings("deprecation")
  public List<FormVersion> getNewConversationForms() {
    // Joining on CURRENT_FORM_VERSION_ID keeps only the version each form currently points to. The
    // first variant also requires the form to be flagged for the send-message list, and both
    // require the form and the version to be active, sorted by name.
    String filter = mExcludeDisplayInMessageList
        ? " INNER JOIN FORM F ON F.CURRENT_FORM_VERSION_ID = T._ID WHERE F.DISPLAY_IN_SEND_MESSAGE_LIST = 1 AND F.ACTIVE = 1 AND T.ACTIVE = 1 ORDER BY T.NAME"
        : " INNER JOIN FORM F ON F.CURRENT_FORM_VERSION_ID = T._ID WHERE F.ACTIVE = 1 AND T.ACTIVE = 1 ORDER BY T.NAME";
    return filterSupported(mDao.queryRawCreate(filter).list());
  }

  @SuppressWarnings("deprecation")
  public List<FormVersion> getResponseForms(Conversation conversation) {
    Tx lastTransaction = conversation.getLastTransaction();

    // Parses the last transaction's JSON array of allowed response form versions. Gson yields null
    // when that value is null, and that leads to the empty list below.
    List formIds = TreeSync.getGson().fromJson(lastTransaction.getResponseFormVersions(),
        new TypeToken<List<Integer>>() {
        }.getType());

    if (formIds != null) {
      for (int i=0; i<formIds.size(); i++) {
        // Each id is quoted for SQL, so 12 becomes '12', because the list is matched against the
        // text UUID column.
        formIds.set(i, String.format("'%s'", formIds.get(i)));
      }

      List alreadyUsedFormIds = new ArrayList<>();
      // Collects the form id of every transaction already in the conversation, so single-use forms
      // can be excluded.
      for (Tx transaction : conversation.getTransactions()) {
        alreadyUsedFormIds.add(transaction.getFormVersion().getFormId());
      }

      // Keeps allowed versions whose form either permits repeat use or is not yet used. Because
      // F.ACTIVE = 1 sits in the WHERE clause, a version with no matching form row is dropped
      // despite the LEFT JOIN.
      String filter = " LEFT JOIN FORM F ON T.FORM_ID = F._ID WHERE T.UUID IN (" + Strings.join(formIds) +
              ") AND (F.ALLOWED_MULTIPLE_TIMES = 1 OR F._ID NOT IN (" + Strings.join(alreadyUsedFormIds) + "))" +
              "  AND T.ACTIVE = 1 " +
              " AND F.ACTIVE = 1 ";

      return filterSupported(mDao.queryRawCreate(filter)
          .list());
    } else {
      return new ArrayList<FormVersion>();
    }
  }

  @Override
  public void deliverResult(List<FormVersion> formVersions) {
    Log.d("eleos-mob-sdk.messaging", "Read " + formVersions.size() + " formVersions.");
    // The result is cached even when the loader is stopped, so onStartLoading can hand it out
    // later without querying again.
    mFormVersions = formVersions;

    if (isStarted()) {
      super.deliverResult(mFormVersions);
    }
  }

  @Override
  protected void onStartLoading() {
    if (mFormVersions != null) {
      deliverResult(mFormVersions);
    }

    // takeContentChanged also clears the changed flag, so a reload is forced only once per change
    // or while the cache is empty.
    if (takeContentChanged() || mFormVersions == null) {
      forceLoad();
    }
  }

  protected List<FormVersion> filterSupported(List<FormVersion> formVersions) {
    // Iterables.filter returns a lazy view, so it is copied into a new ArrayList that callers can
    // keep and modify.
    return Lists.newArrayList(Iterables.filter(formVersions, new Predicate<FormVersion>() {

      @Override
      public boolean apply(FormVersion fv) {
        return fv.isSupported();
      }
    }));
  }
}
