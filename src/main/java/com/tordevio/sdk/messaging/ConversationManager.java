package com.tordevio.sdk.messaging;

import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;
import androidx.test.espresso.IdlingResource;

import com.tordevio.sdk.messaging.event.MarkedAsDeletedCompletedEvent;
import com.tordevio.sdk.messaging.event.MarkedAsReadCompletedEvent;
import com.tordevio.sdk.messaging.event.MarkedAsReadNewsCompletedEvent;
import com.tordevio.sdk.messaging.event.MotionAgreementSavedEvent;
import com.tordevio.sdk.messaging.event.NewTransactionSavedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeEndedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.event.TodoCompletedEvent;
import com.tordevio.sdk.messaging.event.UnreadCountLoadedEvent;
import com.tordevio.sdk.messaging.event.UnreadNewsCountLoadedEvent;
import com.tordevio.sdk.messaging.event.VideoEventSavedEvent;
import com.tordevio.sdk.messaging.forms.Contact;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.messaging.forms.DaoMaster;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.Form;
import com.tordevio.sdk.messaging.forms.FormDao;
import com.tordevio.sdk.messaging.forms.FormFragment;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.messaging.forms.MotionAgreement;
import com.tordevio.sdk.messaging.forms.MotionAgreementDao;
import com.tordevio.sdk.messaging.forms.NavigationAgreement;
import com.tordevio.sdk.messaging.forms.NewsFeed;
import com.tordevio.sdk.messaging.forms.NewsItem;
import com.tordevio.sdk.messaging.forms.NewsItemDao;
import com.tordevio.sdk.messaging.forms.RouteActivity;
import com.tordevio.sdk.messaging.forms.RoutePreference;
import com.tordevio.sdk.messaging.forms.RoutePreferenceDao;
import com.tordevio.sdk.messaging.forms.Screen;
import com.tordevio.sdk.messaging.forms.TodoCompletion;
import com.tordevio.sdk.messaging.forms.TransactionResponseForm;
import com.tordevio.sdk.messaging.forms.Tx;
import com.tordevio.sdk.messaging.forms.TxDao;
import com.tordevio.sdk.messaging.forms.Video;
import com.tordevio.sdk.messaging.forms.VideoEvent;
import com.tordevio.sdk.messaging.forms.VideoLibrary;
import com.tordevio.sdk.messaging.forms.internal.TreeSync;
import com.tordevio.sdk.messaging.forms.loader.ContactsLoader;
import com.tordevio.sdk.messaging.forms.loader.ConversationLoader;
import com.tordevio.sdk.messaging.forms.loader.ConversationsLoader;
import com.tordevio.sdk.messaging.forms.loader.FormVersionLoader;
import com.tordevio.sdk.messaging.forms.loader.FormVersionsLoader;
import com.tordevio.sdk.messaging.forms.loader.NewsFeedLoader;
import com.tordevio.sdk.messaging.forms.loader.NewsItemLoader;
import com.tordevio.sdk.messaging.forms.loader.RoutePreferencesLoader;
import com.tordevio.sdk.messaging.forms.loader.ScreenLoader;
import com.tordevio.sdk.messaging.forms.loader.TodoCompletionsLoader;
import com.tordevio.sdk.messaging.forms.loader.VideoLibraryLoader;
import com.tordevio.sdk.messaging.forms.loader.VideoLoader;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.google.gson.JsonObject;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

public class ConversationManager implements IdlingResource {

	/**
	 * The fully qualified class name, used for sync and transaction logging; several background
	 * tasks log under mConfig.getTag() instead.
	 */
	private static final String LOG_TAG = ConversationManager.class.getName();

	/**
	 * Filled by the generated members injector when the constructor calls inject; null before that
	 * call.
	 */
	@Inject protected EventBus mEventBus;
	/**
	 * The session bound under the name "messaging-session"; every DAO used here comes from it.
	 */
	@Inject @Named("messaging-session") protected DaoSession mSession;
	@Inject protected IConfig mConfig;

	/**
	 * Supplies the object graph, and is passed to every loader and to the ConversationService
	 * preference helpers.
	 */
	protected InjectingApplication mApplication;
	/**
	 * A Runnable shared by all sync runs; sync() wraps this same instance in a fresh Thread each
	 * time.
	 */
	protected TreeSync mController;
	protected ConversationServiceConnection mServiceConnection = null;
	/**
	 * Set by registerIdleTransitionCallback and called from isIdleNow whenever idle is reported.
	 */
	protected IdlingResource.ResourceCallback mCallback;
	/**
	 * Human-readable time of the last sync; stays "Never" until updateLastSynced finds a stored
	 * date.
	 */
	protected String mLastSynced = "Never";

	/**
	 * Non-null while a sync thread runs; set in sync() and reset to null in the
	 * SynchronizeEndedEvent handler, both under syncThreadLock.
	 */
	protected Thread syncThread;
	protected Object syncThreadLock = new Object();
	/**
	 * Set by sync(true) while a sync is running, and read and cleared once by the end handler, so
	 * several requests during one run collapse into a single follow-up sync.
	 */
	protected boolean changeToSync;
	protected Object changeToSyncLock = new Object();

	/**
	 * Injection has to come first: mEventBus and mSession are null until inject runs, and both
	 * TreeSync and register depend on the same graph and fields.
	 */
	public ConversationManager(InjectingApplication app) {
		mApplication = app;
		mApplication.getObjectGraph().inject(this);
		mController = new TreeSync(mApplication.getObjectGraph());

		mEventBus.register(this);
	}

	/**
	 * Loads every Form row in a single unfiltered DAO query.
	 */
	public List<Form> getForms() {
		return mSession.getFormDao().loadAll();
	}

	/**
	 * Returns the first form version, in the order of getResponseFormVersions, that is both a chat
	 * form and supported; returns null when the list is empty or none qualifies.
	 */
	public FormVersion getResponseChatForm(Conversation conv) {
		List<FormVersion> responseForms = getResponseFormVersions(conv);

		for (FormVersion response : responseForms) {
			if (response.isChatForm() && response.isSupported()) {
				return response;
			}
		}

		return null;
	}

	/**
	 * The outbound case wins even when an inbound transaction also exists. With only an inbound
	 * transaction, the reply form is that transaction's own form version, in a one-element list.
	 * With neither, the forms offered for a new conversation are used.
	 */
	public List<FormVersion> getResponseFormVersions(Conversation conv) {
		Tx lOutbound = conv.getLastOutboundTransaction();
		Tx lInbound = conv.getLastInboundTransaction();

		if (lOutbound != null) { // we've answered the configured form.
			return getResponseForms(lOutbound);
		} else if (lInbound != null) { // they've responded but we haven't yet
			LinkedList<FormVersion> list = new LinkedList<>();
			list.add(lInbound.getFormVersion());
			return list;
		} else { // none
			return getNewConversationForms();
		}
	}

	/**
	 * Filters out unsupported versions, groups the rest by isChatForm, and returns the false group
	 * as an immutable list. For example, [chat+supported A, non-chat+supported B,
	 * non-chat+unsupported C] gives [B]; if every supported form is a chat form, the result is
	 * empty.
	 */
	public List<FormVersion> getResponseFormsIgnoreChat(Conversation conv) {
		List<FormVersion> fvs = getResponseFormVersions(conv);
		// Filter non-supported forms
		Collection<FormVersion> supported = Collections2.filter(fvs, new Predicate<FormVersion>() {

			@Override
			public boolean apply(FormVersion formVersion) {
				return formVersion.isSupported();
			}
		});

		// Split out chat forms
		ImmutableListMultimap<Boolean, FormVersion> indexed = Multimaps.index(supported, new Function<FormVersion, Boolean>() {

			@Override
			public Boolean apply(FormVersion formVersion) {
				return formVersion.isChatForm();
			}
		});

		return indexed.get(false);
	}

	/**
	 * limit(1) together with unique() yields the single match, or null when no form has that code.
	 */
	public Form getFormByCode(String formCode) {
		return mSession.getFormDao().queryBuilder()
				.where(FormDao.Properties.Code.eq(formCode))
				.limit(1).unique();
	}

	/**
	 * Same lookup by primary key; returns null when no transaction has this id.
	 */
	public Tx getTxById(long id) {
		return mSession.getTxDao().queryBuilder()
				.where(TxDao.Properties.Id.eq(id))
				.limit(1).unique();
	}

	/**
	 * Maps each response-form link of the transaction to its form version, keeping the link order.
	 */
	public List<FormVersion> getResponseForms(Tx tx) {
		List<TransactionResponseForm> forms = tx.getTransactionResponseForms();

		LinkedList<FormVersion> formVersions = new LinkedList<>();
		for (TransactionResponseForm fvf : forms) {
			formVersions.add(fvf.getFormVersion());
		}

		return formVersions;
	}

	/**
	 * The raw clause is appended to the DAO's own select, where T aliases the form version table.
	 * Only versions that are a form's current version and whose form is flagged for the
	 * send-message list are returned.
	 */
	public List<FormVersion> getNewConversationForms() {
		return mSession.getFormVersionDao().queryRawCreate(" INNER JOIN FORM F ON F.CURRENT_FORM_VERSION_ID = T._ID" + " WHERE F.DISPLAY_IN_SEND_MESSAGE_LIST = 1").list();
	}

	public void saveNewConversation(FormFragment formFragment) { saveNewConversation(formFragment, null); }
	/**
	 * The conversation row is inserted synchronously on the calling thread so its id exists; the
	 * transaction is then saved in the background with newConversation true, so that it also
	 * becomes the conversation's first transaction.
	 */
	public void saveNewConversation(FormFragment formFragment, String loadReference) {
		FormVersion formVersion = formFragment.getFormVersion();
		JsonObject vals = formFragment.getValues();

		Conversation c = new Conversation();
		c.setUuid(UUID.randomUUID().toString());
		c.setActive(true);
		long conversationId = mSession.getConversationDao().insert(c);
		saveNewTx(conversationId, formVersion, vals, loadReference, null, true);
	}

	public void saveNewChat(String messageText, FormVersion formVersion) {
		saveNewChat(messageText, formVersion, null, null);
	}
	/**
	 * The message becomes a one-property JSON object keyed by the chat field's code. From there it
	 * follows the same flow as saveNewConversation.
	 */
	public void saveNewChat(String messageText, FormVersion formVersion, String loadReference, Contact contact) {
		JsonObject vals = new JsonObject();
		vals.addProperty(formVersion.getChatField().getCode(), messageText);

		Conversation c = new Conversation();
		c.setUuid(UUID.randomUUID().toString());
		c.setActive(true);
		long conversationId = mSession.getConversationDao().insert(c);
		saveNewTx(conversationId, formVersion, vals, loadReference, contact, true);
	}

	public void saveReply(FormFragment formFragment, long conversationId, long formVersionId) {
		saveReply(formFragment, conversationId, formVersionId, null);
	}

	public void saveReply(JsonObject vals, long conversationId, long formVersionId) {
		saveReply(vals, conversationId, formVersionId, null);
	}

	public void saveReply(FormFragment formFragment, long conversationId, long formVersionId, String loadReference) {
		JsonObject vals = formFragment.getValues();
		saveReply(vals, conversationId, formVersionId, loadReference);
	}

	/**
	 * The form version is loaded on the calling thread. If no row has that id, null is passed on,
	 * and createTx then leaves the form version unset.
	 */
	public void saveReply(JsonObject vals, long conversationId, long formVersionId, String loadReference) {
		FormVersion version = mSession.getFormVersionDao().load(formVersionId);
		saveNewTx(conversationId, version, vals, loadReference, null, false);
	}

	public void saveChatReply(String messageText, FormVersion formVersion, long conversationId) {
		saveChatReply(messageText, formVersion, conversationId, null);
	}

	/**
	 * Builds the same one-property chat JSON as saveNewChat, but appends it to an existing
	 * conversation.
	 */
	public void saveChatReply(String messageText, FormVersion formVersion, long conversationId, String loadReference) {
		JsonObject vals = new JsonObject();
		vals.addProperty(formVersion.getChatField().getCode(), messageText);
		saveNewTx(conversationId, formVersion, vals, loadReference, null, false);
	}

	/**
	 * The insert runs off the main thread. Only after it finishes does onPostExecute start a sync,
	 * so the new row is in the database before syncing begins, and then post the saved transaction
	 * to subscribers.
	 */
	protected void saveNewTx(final long conversationId, final FormVersion formVersion, final JsonObject vals, final String loadReference, final Contact contact, final boolean newConversation) {
		new AsyncTask<Void, Void, Tx>() {
			@Override
			protected Tx doInBackground(Void... params) {
				return saveNewTxSync(conversationId, formVersion, vals, loadReference, contact, newConversation);
			}

			@Override
			protected void onPostExecute(Tx tx) {
				super.onPostExecute(tx);
				// Kick off a sync
				sync(true);
				// Notify subscribers of the new transaction
				mEventBus.post(new NewTransactionSavedEvent(tx));
			}
		}.execute();
	}

	/**
	 * Runs on the background thread and returns the inserted transaction; the field values are
	 * serialized to JSON with TreeSync's shared Gson instance.
	 */
	protected Tx saveNewTxSync(long conversationId, FormVersion formVersion, JsonObject vals, String loadReference, Contact contact, boolean newConversation) {
		Conversation conversation = mSession.getConversationDao().load(conversationId);

	// Create the new transaction.  Save the field values into JSON as the
	// transaction data.
	Tx tx = createTx(formVersion, TreeSync.sGson.toJson(vals), conversation);
	tx.setLoadReference(loadReference);
	if (contact != null) {
		tx.setContact(contact);
	}
	// Inserted before it is linked to the conversation, so the transaction has a row id when it is
	// set as the first or last transaction.
	mSession.getTxDao().insert(tx);

	// Update the conversation to point to the new (and last) transaction
	if (conversation != null) {
		if (newConversation) {
			conversation.setFirstTransaction(tx);
		}
		// The conversation's last-transaction time is taken from the transaction's composedAt,
		// which createTx sets to the current time.
		conversation.setLastTransaction(tx);
		conversation.setLastTransactionAt(tx.getComposedAt());
		mSession.getConversationDao().update(conversation);

		// Refresh the DAO connection since it got cached and something in the
		// DAO stack reads values through the DAO caching layer.
		if (newConversation) {
			try {
				conversation.refresh();
			} catch (Exception e) {
				Log.w(LOG_TAG, "Error refreshing conversation: " + e.getMessage());
			}
		} else {
			// Make sure not to refresh the transaction if we don't have to,
			// or we'll blow away the latest transaction changes.
			conversation.getTransactions().add(tx);
		}
	} else {
		// With no conversation row, the transaction is still inserted and returned, just without
		// conversation links.
		Log.i(LOG_TAG, "Conversation is null, whats up?");
	}

	return tx;
	}

	public void markAsRead(final Conversation conversation) {
		// A null conversation is ignored; no task runs and no event is posted.
		if (conversation == null) { return; }
		List<Conversation> conversationList = new ArrayList<>();
		conversationList.add(conversation);
		markAsRead(conversationList);
	}

	/**
	 * Every transaction of each conversation gets readAt set to the current time and its hash
	 * cleared, so the next sync uploads it again. Afterwards the unread count is recomputed on the
	 * main thread; a null count or an exception results in 0 in the posted event.
	 */
	public void markAsRead(final List<Conversation> conversations) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				TxDao txdao = mSession.getTxDao();
				for (Conversation c : conversations) {
					// Go through all of the TXs and update each one individually.
					for (Tx t : c.getTransactions()) {
						t.setReadAt(new Date());
						t.setHash(null);
						txdao.update(t);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				int unreadCount = 0;
				try {
					Integer value = getUnreadCount();
					if (value != null) {
						unreadCount = value;
					}
				} catch (Exception e) {
					Log.i(mConfig.getTag(), "Error getting unread count: " + e.getMessage());
				}
				mEventBus.post(new MarkedAsReadCompletedEvent(unreadCount));
			}

		}.execute();
	}

	public void markAsDeleted(final List<Conversation> conversations) {
		// A null list is ignored, and null entries inside the list are skipped. Transactions get
		// deletedAt set rather than having their rows removed.
		if (conversations == null) { return; }
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				TxDao txdao = mSession.getTxDao();
				for (Conversation c : conversations) {
					if (c == null) { continue; }
					// Go through all of the TXs and update each one individually.
					for (Tx t : c.getTransactions()) {
						t.setDeletedAt(new Date());
						t.setHash(null);
						txdao.update(t);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The unread count is read on the main thread after the updates, and a null value
				// becomes 0.
				Integer unreadCount = getUnreadCount();
				unreadCount = (unreadCount == null) ? 0 : unreadCount;
				mEventBus.post(new MarkedAsDeletedCompletedEvent(unreadCount));
			}

		}.execute();
	}

	/**
	 * Wraps a single item in a list so both overloads share one code path.
	 */
	public void markNewsAsRead(final NewsItem newsItem, final String feedSlug) {
		List<NewsItem> newsItemList = new ArrayList<>();
		newsItemList.add(newsItem);
		markNewsAsRead(newsItemList, feedSlug);
	}

	/**
	 * Sets readAt and clears the hash on each item, then posts the unread count for the given
	 * feed, with null treated as 0.
	 */
	public void markNewsAsRead(final List<NewsItem> newsItems, final String feedSlug) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				NewsItemDao newsItemDao = mSession.getNewsItemDao();
				for (NewsItem n : newsItems) {
					n.setReadAt(new Date());
					n.setHash(null);
					newsItemDao.update(n);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Integer unreadCount = getUnreadNewsCount(feedSlug);
				unreadCount = (unreadCount == null) ? 0 : unreadCount;
				mEventBus.post(new MarkedAsReadNewsCompletedEvent(unreadCount));
				// The read times are stored only now, so a sync started beside this task may miss them.
				sync(true);
			}

		}.execute();
	}

	/**
	 * Progress rules: PARTIAL raises progress to at least 0.5 but never lowers it (null or 0.3
	 * becomes 0.5, while 0.8 stays 0.8); COMPLETE sets 1.0; any other type leaves progress
	 * unchanged. An unknown video id saves nothing, yet onPostExecute still runs and posts
	 * VideoEventSavedEvent.
	 */
	public void saveVideoEvent(final long pVideoId, final VideoEvent.Type pType) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Video video = mSession.getVideoDao().load(pVideoId);
				if (video == null) {
					return null;
				}

				if (pType == VideoEvent.Type.PARTIAL) {
					if (video.getProgress() == null || video.getProgress() < 0.5f) {
						video.setProgress(0.5f);
					}
				} else if (pType == VideoEvent.Type.COMPLETE) {
					video.setProgress(1.0f);
				}
				mSession.getVideoDao().update(video);

				VideoEvent videoEvent = createVideoEvent(video, pType);
				mSession.getVideoEventDao().insert(videoEvent);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				mEventBus.post(new VideoEventSavedEvent());
			}

		}.execute();
	}

	/**
	 * Inserts a new agreement row stamped with the current time; unlike several other writes, it
	 * does not request a sync.
	 */
	public void saveMotionAgreement(final String agreementText) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				MotionAgreement motionAgreement = createMotionAgreement(agreementText);
				mSession.getMotionAgreementDao().insert(motionAgreement);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				mEventBus.post(new MotionAgreementSavedEvent());
			}

		}.execute();
	}

	/**
	 * Only agreements whose clearedAt is still null are stamped, so agreements cleared earlier
	 * keep their original clear time.
	 */
	public void clearMotionAgreements() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				MotionAgreementDao agreementDao = mSession.getMotionAgreementDao();
				List<MotionAgreement> agreements = agreementDao.queryBuilder().where(MotionAgreementDao.Properties.ClearedAt.isNull()).list();
				for (MotionAgreement a : agreements) {
					a.setClearedAt(new Date());
					a.setHash(null);
					agreementDao.update(a);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Upserts on the pair of preference handle and load reference. When a match exists, only
	 * routeDecision and updatedAt change, and the other arguments are ignored; otherwise a new row
	 * is created with every argument. A sync follows either way.
	 */
	public void saveRoutePreference(final String loadReference, final String preferenceHandle, final String analysisResult, final String routeDecision, final String label, final String routeUuid) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				QueryBuilder<RoutePreference> rpQb = mSession.getRoutePreferenceDao().queryBuilder();
				List<RoutePreference> rps = rpQb.where(rpQb.and(RoutePreferenceDao.Properties.PreferenceHandle.eq(preferenceHandle), RoutePreferenceDao.Properties.LoadReference.eq(loadReference))).limit(1).list();
				if (rps != null && rps.size() > 0) {
					// If we already have a preference, simply update it
					RoutePreference rp = rps.get(0);
					Log.d(LOG_TAG, "Updating route preference...");
					rp.setUpdatedAt(new Date());
					rp.setRouteDecision(routeDecision);
					rp.setHash(null);
					mSession.getRoutePreferenceDao().update(rp);
				} else {
					// Otherwise, make a new one
					Log.d(LOG_TAG, "Creating route preference...");
					RoutePreference rp = createRoutePreference(loadReference, preferenceHandle, analysisResult, routeDecision, label, routeUuid);
					mSession.getRoutePreferenceDao().insert(rp);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				sync(true);
			}

		}.execute();
	}

	/**
	 * Soft-deletes every preference for the load by setting deletedAt and clearing the hash; the
	 * rows stay, and a sync then carries the change upstream.
	 */
	public void deleteRoutePreferences(final String loadReference) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				RoutePreferenceDao dao = mSession.getRoutePreferenceDao();
				List<RoutePreference> rps = dao.queryBuilder().where(RoutePreferenceDao.Properties.LoadReference.eq(loadReference)).list();
				if (rps != null) {
					// Mark every preference for this load as deleted
					for (RoutePreference rp : rps) {
						rp.setDeletedAt(new Date());
						rp.setHash(null);
						dao.update(rp);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				sync(true);
			}

		}.execute();
	}

	/**
	 * Each call inserts a new completion row, so marking the same handle twice creates two rows.
	 */
	public void markTodoAsComplete(final String todoClientHandle) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Log.d(mConfig.getTag(), "Creating TODO completion for: " + todoClientHandle);
			  TodoCompletion todo = createTodoCompletion(todoClientHandle);
				mSession.getTodoCompletionDao().insert(todo);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mEventBus.post(new TodoCompletedEvent());
			}

		}.execute();
	}

	/**
	 * Inserts an activity row stamped as completed now; no event is posted and no sync is
	 * requested.
	 */
	public void saveRouteActivity(final String activityType, final String options) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Log.d(mConfig.getTag(), "Creating RouteActivity type: " + activityType);
			  RouteActivity activity = createRouteActivity(activityType, options);
				mSession.getRouteActivityDao().insert(activity);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Inserts the agreement and then requests a sync from the main thread.
	 */
	public void saveNavigationAgreement(final String agreementText, final String logType, final String routeUuid) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				NavigationAgreement navAgreement = createNavigationAgreement(agreementText, logType, routeUuid);
				mSession.getNavigationAgreementDao().insert(navAgreement);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				sync(true);
			}

		}.execute();
	}


	/**
	 * At most one sync thread exists at a time. If none is running, a new one is started whatever
	 * the value of immediate. While one is running, immediate true queues a single follow-up and
	 * false does nothing. For example, sync(true) called three times during one run gives exactly
	 * one extra run.
	 */
	public void sync(boolean immediate) {
		synchronized (syncThreadLock) {
			if (syncThread == null) {
				Log.v(LOG_TAG, "Sync: starting");
				syncThread = new Thread(mController, "Sync thread");
				syncThread.start();
			} else {
				if (immediate) {
					changeToSync = true;
					Log.v(LOG_TAG, "Sync: already started, queuing up another sync");
				} else {
					Log.v(LOG_TAG, "Sync: already started");
				}
			}
		}
	}

	/**
	 * Delegates straight to sync, so it has the same single-thread behaviour.
	 */
	public void syncForeground(boolean immediate) {
		sync(immediate);
	}

	/**
	 * Runs synchronously on the calling thread. Dropping and then recreating every table leaves an
	 * empty schema, and the stored sync flags are removed, so hasEverSynced returns false
	 * afterwards.
	 */
	public void destroyEverything() {
		Log.v("eleos-mob-sdk.messaging", "Destroying conversation database");
		DaoMaster.dropAllTables(mSession.getDatabase(), true);
		DaoMaster.createAllTables(mSession.getDatabase(), true);
		// Cached entities of the dropped rows must not come back for new rows with the same keys.
		mSession.clear();

		ConversationService.deleteHasEverSynced(mApplication, mConfig);
		ConversationService.deleteLastSynced(mApplication, mConfig);
	}

	/**
	 * Returns the value computed by the last updateLastSynced call; nothing here recomputes it.
	 */
	public String getLastSynced() {
		return mLastSynced;
	}

	/**
	 * Each loader factory returns a new loader bound to the application; the caller owns starting
	 * it and managing it.
	 */
	public AsyncTaskLoader<List<Conversation>> createAllConversationsLoader() {
		return new ConversationsLoader(mApplication);
	}

	public AsyncTaskLoader<Conversation> createOneConversationLoader(long id) {
		return new ConversationLoader(mApplication, id);
	}

	public AsyncTaskLoader<Conversation> createOneConversationLoader(String transactionUuid) {
		return new ConversationLoader(mApplication, transactionUuid);
	}

	public AsyncTaskLoader<List<FormVersion>> createNewConversationFormVersionsLoader(boolean limitToMessageList) {
		return new FormVersionsLoader(mApplication, limitToMessageList);
	}

	public AsyncTaskLoader<FormVersion> createFormVersionLoader(long formVersionId) {
		return new FormVersionLoader(mApplication, formVersionId);
	}

	public AsyncTaskLoader<FormVersion> createFormVersionLoader(String formCode) {
		return new FormVersionLoader(mApplication, formCode);
	}

	public AsyncTaskLoader<List<Contact>> createContactsLoader() {
		return new ContactsLoader(mApplication);
	}

	public AsyncTaskLoader<List<NewsItem>> createNewsItemLoader(int limit) {
		return new NewsItemLoader(mApplication, limit);
	}

	public AsyncTaskLoader<List<NewsItem>> createNewsItemLoader(int limit, long newsItemId) {
		return new NewsItemLoader(mApplication, limit, newsItemId);
	}

	public AsyncTaskLoader<List<NewsItem>> createNewsItemLoader(int limit, String feedSlug) {
		return new NewsItemLoader(mApplication, limit, feedSlug);
	}

	public AsyncTaskLoader<NewsFeed> createNewsFeedLoader(String slug) {
		return new NewsFeedLoader(mApplication, slug);
	}

	public AsyncTaskLoader<VideoLibrary> createVideoLibraryLoader(String slug) {
		return new VideoLibraryLoader(mApplication, slug);
	}

	public AsyncTaskLoader<Video> createVideoLoader(String uuid) {
		return new VideoLoader(mApplication, uuid);
	}

	public AsyncTaskLoader<Screen> createScreenLoader(String code) {
		return new ScreenLoader(mApplication, code);
	}

	public AsyncTaskLoader<List<TodoCompletion>> createTodoCompletionsLoader() {
		return new TodoCompletionsLoader(mApplication);
	}

	public AsyncTaskLoader<List<RoutePreference>> createRoutePreferencesLoader(String loadReference) {
		return new RoutePreferencesLoader(mApplication, loadReference);
	}

	/**
	 * Any failure during counting results in 0. The count is posted sticky, so a subscriber that
	 * registers later still receives the latest value.
	 */
	public void loadUnreadCount() {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				Integer unreadCount = 0;
				try {
					unreadCount = TreeSync.getUnreadCount(mSession);
				} catch (Exception e) {
					Log.w(LOG_TAG, "Error getting unread count.");
				}
				return unreadCount;
			}

			@Override
			protected void onPostExecute(Integer unreadCount) {
				super.onPostExecute(unreadCount);

				mEventBus.postSticky(new UnreadCountLoadedEvent(unreadCount));
			}

		}.execute();
	}

	/**
	 * Unlike loadUnreadCount, no exception handling wraps the count here. The posted sticky event
	 * carries the slug so subscribers can tell feeds apart.
	 */
	public void loadUnreadNewsCount(final String slug) {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				Integer unreadCount = TreeSync.getUnreadNewsCount(mSession, slug);
				return unreadCount;
			}

			@Override
			protected void onPostExecute(Integer unreadCount) {
				super.onPostExecute(unreadCount);

				mEventBus.postSticky(new UnreadNewsCountLoadedEvent(unreadCount, slug));
			}

		}.execute();
	}

	/**
	 * Called from onPostExecute, so the count query runs on the main thread.
	 */
	protected Integer getUnreadCount() {
		return TreeSync.getUnreadCount(mSession);
	}

	protected Integer getUnreadNewsCount(String slug) {
		return TreeSync.getUnreadNewsCount(mSession, slug);
	}

	/**
	 * Builds an unsaved transaction with direction "inbound" and readAt set to now, so the user's
	 * own message is not counted as unread. Its response form versions start as an empty JSON
	 * array, and both entities and their ids are set so the links hold without reloading from the
	 * database.
	 */
	protected Tx createTx(FormVersion formVersion, String dataArchive, Conversation conversation) {
		Tx tx = new Tx();
		tx.setUuid(UUID.randomUUID().toString());
		tx.setDataArchive(dataArchive);
		tx.setComposedAt(new Date());
		tx.setReadAt(new Date());
		tx.setDirection("inbound");
		if (formVersion != null) {
			tx.setFormVersion(formVersion);
			// Set the id as well, since the entity may not be refetched from the DB
			tx.setFormVersionId(formVersion.getId());
		}
		if (conversation != null) {
			tx.setConversation(conversation);
			// Set the id as well, since the entity may not be refetched from the DB
			tx.setConversationId(conversation.getId());
		}
		tx.setResponseFormVersions("[]");

		tx.setActive(true);
		tx.setHash(null); // triggers re-upload
		return tx;
	}

	/**
	 * Stores both the video entity and its UUID on the event.
	 */
	protected VideoEvent createVideoEvent(Video pVideo, VideoEvent.Type pType) {
		VideoEvent ve = new VideoEvent();
		ve.setUuid(UUID.randomUUID().toString());
		ve.setCreatedAt(new Date());
		ve.setVideo(pVideo);
		ve.setVideoUuid(pVideo.getUuid());
		ve.setVideoEventType(pType.value());
		ve.setHash(null);	// trigger re-upload
		ve.setActive(true);
		return ve;
	}

	/**
	 * Builds an unsaved, active agreement with a fresh UUID; the null hash marks it for upload.
	 */
	protected MotionAgreement createMotionAgreement(String pAgreementText) {
		MotionAgreement motionAgreement = new MotionAgreement();
		motionAgreement.setUuid(UUID.randomUUID().toString());
		motionAgreement.setAgreedAt(new Date());
		motionAgreement.setAgreementText(pAgreementText);
		motionAgreement.setHash(null);
		motionAgreement.setActive(true);
		return motionAgreement;
	}

	/**
	 * Builds an unsaved agreement row for the given route and log type, with a fresh UUID and a
	 * null hash.
	 */
	protected NavigationAgreement createNavigationAgreement(String agreementText, String logType, String routeUuid) {
		NavigationAgreement agreement = new NavigationAgreement();
		agreement.setUuid(UUID.randomUUID().toString());
		agreement.setAgreedAt(new Date());
		agreement.setAgreementText(agreementText);
		agreement.setLogType(logType);
		agreement.setRouteUuid(routeUuid);
		agreement.setHash(null);
		return agreement;
	}

	/**
	 * Only used for new preferences; updates in saveRoutePreference change the existing row
	 * instead.
	 */
	protected RoutePreference createRoutePreference(String loadReference, String preferenceHandle, String analysisResult, String routeDecision, String label, String routeUuid) {
		RoutePreference rp = new RoutePreference();
		rp.setUuid(UUID.randomUUID().toString());
		rp.setCreatedAt(new Date());
		rp.setLoadReference(loadReference);
		rp.setPreferenceHandle(preferenceHandle);
		rp.setAnalysisResult(analysisResult);
		rp.setRouteDecision(routeDecision);
		rp.setLabel(label);
		rp.setRouteUuid(routeUuid);
		rp.setHash(null);	// trigger re-upload
		return rp;
	}

	/**
	 * The completion time is set here, at creation, on the thread that creates the row.
	 */
	protected TodoCompletion createTodoCompletion(String clientHandle) {
		TodoCompletion todoCompletion = new TodoCompletion();
		todoCompletion.setUuid(UUID.randomUUID().toString());
		todoCompletion.setClientHandle(clientHandle);
		todoCompletion.setCompletedAt(new Date());
		todoCompletion.setHash(null);	// trigger re-upload
		return todoCompletion;
	}

	/**
	 * Stores options unparsed, exactly as the caller passed them.
	 */
	protected RouteActivity createRouteActivity(String activityType, String options) {
		RouteActivity routeActivity = new RouteActivity();
		routeActivity.setUuid(UUID.randomUUID().toString());
		routeActivity.setActivityType(activityType);
		routeActivity.setCompletedAt(new Date());
		routeActivity.setOptions(options);
		routeActivity.setHash(null);	// trigger re-upload
		return routeActivity;
	}

	/**
	 * Reads the flag that onEvent(SynchronizeSucceededEvent) sets and destroyEverything removes.
	 */
	public boolean hasEverSynced()
	{
		return ConversationService.hasEverSynced(mApplication, mConfig);
	}

	/**
	 * Turns the stored date into relative text measured from now, with no minimum resolution;
	 * older dates use a numeric date format. When no date is stored, the text stays "Never".
	 */
	protected void updateLastSynced()
	{
		Date lastSyncedDate = ConversationService.getLastSynced(mApplication, mConfig);

		mLastSynced = "Never";

		if(lastSyncedDate != null)
		{
			CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
					lastSyncedDate.getTime(),
					(new Date()).getTime(), 0, DateUtils.FORMAT_NUMERIC_DATE);
			mLastSynced = relativeTime.toString();
		}
	}

	/**
	 * The thread is cleared before the flag is checked, so the sync(true) call below starts a new
	 * thread; otherwise it would only queue again.
	 */
	@SuppressWarnings("unused")
	public void onEvent(SynchronizeEndedEvent event) {
		// We're done.  Clear out the sync thread.
		synchronized (syncThreadLock) {
			syncThread = null;
		}
		synchronized (changeToSyncLock) {
			if (changeToSync) {
				changeToSync = false;
				Log.v("eleos-mob-sdk.messaging", "Syncing again -- change sync requested.");
				sync(true);
			}
		}
	}

	/**
	 * Only the stored preferences are updated here; mLastSynced changes only when updateLastSynced
	 * is called.
	 */
	@SuppressWarnings("unused")
	public void onEvent(SynchronizeSucceededEvent event) {

		ConversationService.setHasEverSynced(mApplication, mConfig, true);
		ConversationService.setLastSynced(mApplication, mConfig, new Date());
	}

	// IdlingResource implementation, allows the test to keep the UI thread busy while a
	// sync operation is happening
	public String getName() {
		return this.getClass().getName();
	}

	/**
	 * Idle when there is no service connection, no binder, or the binder reports that no sync is
	 * running. The callback fires on every call that finds the resource idle, not only on a change
	 * from busy to idle.
	 */
	public boolean isIdleNow() {
		boolean idle = (mServiceConnection == null || mServiceConnection.getBinder() == null || !mServiceConnection.getBinder().isSyncing());
		if (idle && mCallback != null) {
			mCallback.onTransitionToIdle();
		}
		return idle;
	}

	/**
	 * Replaces any earlier callback; only the most recent one is notified.
	 */
	public void registerIdleTransitionCallback(ResourceCallback callback) {
		mCallback = callback;
	}

}
