/*
 * Runs one two-way sync of the local forms database with the server on the calling thread.
 * upload() gathers pending rows from nine tables into one POST and writes back the hashes the
 * server returns. download() then fetches the whole tree with a GET and stores it in a single
 * database transaction, parents before children, so that links can be resolved by uuid or code.
 * Both steps share the injected DaoSession and call request(), which blocks for up to sixty
 * seconds per call. An exception from either step ends the sync as a failure.
 */
package com.tordevio.sdk.messaging.forms.internal;

import android.database.Cursor;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.messaging.event.ConversationsChangedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeEndedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.forms.Contact;
import com.tordevio.sdk.messaging.forms.ContactDao;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.messaging.forms.ConversationDao;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.Field;
import com.tordevio.sdk.messaging.forms.FieldDao;
import com.tordevio.sdk.messaging.forms.Form;
import com.tordevio.sdk.messaging.forms.FormDao;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.messaging.forms.FormVersionDao;
import com.tordevio.sdk.messaging.forms.MotionAgreementDao;
import com.tordevio.sdk.messaging.forms.NavigationAgreementDao;
import com.tordevio.sdk.messaging.forms.NewsFeed;
import com.tordevio.sdk.messaging.forms.NewsFeedDao;
import com.tordevio.sdk.messaging.forms.NewsItem;
import com.tordevio.sdk.messaging.forms.NewsItemDao;
import com.tordevio.sdk.messaging.forms.RouteActivityDao;
import com.tordevio.sdk.messaging.forms.RoutePreferenceDao;
import com.tordevio.sdk.messaging.forms.Screen;
import com.tordevio.sdk.messaging.forms.ScreenDao;
import com.tordevio.sdk.messaging.forms.TodoCompletionDao;
import com.tordevio.sdk.messaging.forms.TransactionResponseForm;
import com.tordevio.sdk.messaging.forms.TransactionResponseFormDao;
import com.tordevio.sdk.messaging.forms.Tx;
import com.tordevio.sdk.messaging.forms.TxDao;
import com.tordevio.sdk.messaging.forms.Video;
import com.tordevio.sdk.messaging.forms.VideoDao;
import com.tordevio.sdk.messaging.forms.VideoEventDao;
import com.tordevio.sdk.messaging.forms.VideoLibrary;
import com.tordevio.sdk.messaging.forms.VideoLibraryDao;
import com.tordevio.sdk.util.GsonRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.Iso8601DateAdapter;
import com.tordevio.sdk.util.UserAgent;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dagger.ObjectGraph;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.Property;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * One sync of the forms database with the server: first every row whose hash is null (changed on
 * the device) is uploaded and gets the hash the server answers, then the driver's tree of forms,
 * contacts, conversations, news, videos and screens is downloaded and stored by uuid. Rows changed
 * on the device since the upload keep their local state. Posts SynchronizeSucceededEvent or
 * SynchronizeFailedEvent, then always SynchronizeEndedEvent.
 */
public class TreeSync implements Runnable {
    private static final String LOG_TAG = TreeSync.class.getName();

    public static final String UPLOAD_PATH = "/messaging/uploads";
    public static final String TREE_PATH = "/messaging/tree";
    /**
     * Upper bound for each blocking request; once it passes, future.get throws a TimeoutException,
     * and run() treats that as a failure.
     */
    protected static final int TIMEOUT_SECONDS = 60;

    /**
     * A synced row: stored by its uuid, uploaded while its hash is null.
     */
    public interface Entity {
        Long getId();
        void setId(Long id);
        String getUuid();
        /**
         * A null hash marks a row as pending upload; store() writes an empty string rather than
         * null for downloaded rows, so they are not taken as pending.
         */
        String getHash();
        void setHash(String hash);
    }

    /**
     * Maps the column fields of the form entities to snake_case JSON; ids, foreign keys and cached
     * relations stay out, since rows refer to each other by uuid on the wire.
     */
    public static Gson sGson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Date.class, new Iso8601DateAdapter())
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Classes outside the package of Tx are serialized in full; only classes in
                    // that package are filtered.
                    if (f.getDeclaringClass().getPackage() != Tx.class.getPackage()) {
                        return false;
                    }
                    Class<?> type = f.getDeclaredClass();
                    // Long is not in this list, so id and every Long foreign key are skipped in
                    // both directions; fromJson leaves them null, which is why storeTree sets each
                    // parent id after store().
                    boolean column = type == String.class || type == Date.class || type == Boolean.class
                            || type == boolean.class || type == Integer.class || type == Float.class;
                    // Fields whose names contain a double underscore are skipped even when they
                    // have a column type.
                    return !column || f.getName().contains("__");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    @Inject protected EventBus mEventBus;
    @Inject @Named("messaging-session") protected DaoSession mSession;
    @Inject protected IConfig mConfig;
    @Inject protected SessionManager mSessionManager;
    @Inject protected RequestQueue mRequestQueue;

    public TreeSync(ObjectGraph graph) {
        // Injection happens here, so every field is set before run() can be called.
        graph.inject(this);
    }

    public static Gson getGson() {
        return sGson;
    }

    @Override
    public void run() {
        boolean success = false;
        try {
            // Upload runs first, so rows that were sent successfully carry a hash and can then be
            // overwritten by the tree; rows still pending are kept by store().
            upload();
            download();
            success = true;
        } catch (Exception e) {
            // Timeouts, request errors and a missing sign-in all land here; a download failure
            // rolls back its own transaction, while hashes written by a finished upload stay.
            Log.w(LOG_TAG, "Sync failed: " + e);
        }
        if (success) {
            mEventBus.post(new SynchronizeSucceededEvent());
            // Counted after the downloaded tree has been committed, so the event reflects the new
            // data.
            Integer unread = getUnreadCount(mSession);
            mEventBus.post(new ConversationsChangedEvent(unread == null ? 0 : unread));
        } else {
            mEventBus.post(new SynchronizeFailedEvent());
        }
        // Posted on both paths, after the success or failure event.
        mEventBus.post(new SynchronizeEndedEvent());
    }

    /**
     * Conversations with at least one active transaction that is neither read nor deleted.
     */
    public static Integer getUnreadCount(DaoSession session) {
        // Counts conversations, not transactions: two unread transactions in one conversation add
        // 1, and both the transaction and its conversation must be active.
        return count(session, "SELECT COUNT(DISTINCT T.CONVERSATION_ID) FROM TX T"
                + " INNER JOIN CONVERSATION C ON C._id = T.CONVERSATION_ID"
                + " WHERE T.READ_AT IS NULL AND T.DELETED_AT IS NULL AND T.ACTIVE = 1 AND C.ACTIVE = 1");
    }

    /**
     * Unread active items of the feed with this slug, or of no feed for a null slug.
     */
    public static Integer getUnreadNewsCount(DaoSession session, String slug) {
        // A null slug counts items with no feed, which are the top-level news_items that
        // storeNewsItems stores with a null feed id.
        if (slug == null) {
            return count(session, "SELECT COUNT(*) FROM NEWS_ITEM T WHERE T.NEWS_FEED_ID IS NULL"
                    + " AND T.READ_AT IS NULL AND T.ACTIVE = 1");
        }
        return count(session, "SELECT COUNT(*) FROM NEWS_ITEM T INNER JOIN NEWS_FEED NF ON NF._id = T.NEWS_FEED_ID"
                + " WHERE NF.SLUG = ? AND NF.ACTIVE = 1 AND T.READ_AT IS NULL AND T.ACTIVE = 1", slug);
    }

    protected static Integer count(DaoSession session, String sql, String... args) {
        Cursor cursor = session.getDatabase().rawQuery(sql, args);
        try {
            // An empty result gives 0, and the cursor is closed in every case.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // Upload

    protected void upload() throws Exception {
        // body maps each table key to an array of row JSON; sent holds the same rows in the same
        // order.
        JsonObject body = new JsonObject();
        List<Entity> sent = new ArrayList<>();
        addPending(body, sent, "conversations", mSession.getConversationDao(), ConversationDao.Properties.Hash);
        addPending(body, sent, "transactions", mSession.getTxDao(), TxDao.Properties.Hash);
        addPending(body, sent, "news_items", mSession.getNewsItemDao(), NewsItemDao.Properties.Hash);
        addPending(body, sent, "video_events", mSession.getVideoEventDao(), VideoEventDao.Properties.Hash);
        addPending(body, sent, "motion_agreements", mSession.getMotionAgreementDao(), MotionAgreementDao.Properties.Hash);
        addPending(body, sent, "navigation_agreements", mSession.getNavigationAgreementDao(), NavigationAgreementDao.Properties.Hash);
        addPending(body, sent, "route_preferences", mSession.getRoutePreferenceDao(), RoutePreferenceDao.Properties.Hash);
        addPending(body, sent, "route_activities", mSession.getRouteActivityDao(), RouteActivityDao.Properties.Hash);
        addPending(body, sent, "todo_completions", mSession.getTodoCompletionDao(), TodoCompletionDao.Properties.Hash);
        // With no pending rows no request is made, and the sync goes on to download.
        if (sent.isEmpty()) {
            return;
        }

        // The "hashes" object maps each uuid to its new hash; if it is missing, every row stays
        // pending.
        JsonObject hashes = request(Request.Method.POST, UPLOAD_PATH, body).getAsJsonObject("hashes");
        Log.d(LOG_TAG, "Uploaded " + sent.size() + " rows.");
        List<JsonObject> snapshots = new ArrayList<>();
        // JsonObject keeps insertion order, and addPending appends to body and sent together, so
        // the i-th snapshot is the JSON sent for sent.get(i). For example, two conversations and
        // one transaction give snapshots [c1, c2, t1] against sent [c1, c2, t1].
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            for (JsonElement json : entry.getValue().getAsJsonArray()) {
                snapshots.add(json.getAsJsonObject());
            }
        }
        // All hash writes commit together or not at all.
        mSession.getDatabase().beginTransaction();
        try {
            for (int i = 0; i < sent.size(); i++) {
                Entity entity = sent.get(i);
                JsonElement hash = hashes == null ? null : hashes.get(entity.getUuid());
                // A row is stamped only if the server returned a non-null hash for its uuid and
                // the in-memory row still serializes to what was sent.
                if (hash != null && !hash.isJsonNull() && unchanged(entity, snapshots.get(i))) {
                    try {
                        // Reloads the stored values, which may have changed since the snapshot; a
                        // DaoException, as when the row is gone, skips that row.
                        mSession.refresh(entity);
                    } catch (DaoException e) {
                        continue;
                    }
                    // Checked again on the reloaded values: a row edited after the upload keeps
                    // its null hash and is sent again on the next sync.
                    if (entity.getHash() == null && unchanged(entity, snapshots.get(i))) {
                        entity.setHash(hash.getAsString());
                        mSession.update(entity);
                    }
                }
            }
            mSession.getDatabase().setTransactionSuccessful();
        } finally {
            mSession.getDatabase().endTransaction();
        }
    }

    private static boolean unchanged(Entity entity, JsonObject sentJson) {
        // Compares whole JSON trees, so any changed column, or for a transaction any changed
        // referenced uuid or code, counts as a change.
        return toJson(entity).equals(sentJson);
    }

    /**
     * A row as the upload sends it: its columns, and for a transaction the uuids or code of the
     * rows it refers to.
     */
    private static JsonObject toJson(Entity entity) {
        JsonObject json = sGson.toJsonTree(entity).getAsJsonObject();
        if (entity instanceof Tx) {
            Tx tx = (Tx) entity;
            // Referenced rows are named by uuid, and the contact by code, because ids are
            // excluded; a missing relation is sent as JSON null.
            json.addProperty("conversation_uuid", tx.getConversation() == null ? null : tx.getConversation().getUuid());
            json.addProperty("form_version_uuid", tx.getFormVersion() == null ? null : tx.getFormVersion().getUuid());
            json.addProperty("contact_code", tx.getContact() == null ? null : tx.getContact().getCode());
        }
        return json;
    }

    protected <T extends Entity> void addPending(JsonObject body, List<Entity> sent, String key, AbstractDao<T, Long> dao, Property hash) {
        List<T> rows = dao.queryBuilder().where(hash.isNull()).list();
        // A table with nothing pending adds no key to the body.
        if (rows.isEmpty()) {
            return;
        }
        JsonArray array = new JsonArray();
        for (T row : rows) {
            array.add(toJson(row));
            sent.add(row);
        }
        body.add(key, array);
    }

    // Download

    protected void download() throws Exception {
        // The tree is fetched before the transaction begins, so the network wait does not hold the
        // database transaction open.
        JsonObject tree = request(Request.Method.GET, TREE_PATH, null);
        Log.d(LOG_TAG, "Storing the downloaded tree.");
        // The whole tree goes into one transaction: an exception anywhere rolls all of it back, so
        // no partial tree is kept.
        mSession.getDatabase().beginTransaction();
        try {
            storeTree(tree);
            mSession.getDatabase().setTransactionSuccessful();
        } finally {
            mSession.getDatabase().endTransaction();
        }
    }

    protected void storeTree(JsonObject tree) {
        // Forms and their versions are stored first, then contacts, then conversations, because
        // transactions look up form versions by uuid and contacts by code.
        for (JsonObject formJson : list(tree, "forms")) {
            Form form = store(mSession.getFormDao(), FormDao.Properties.Uuid, Form.class, formJson);
            for (JsonObject versionJson : list(formJson, "form_versions")) {
                FormVersion version = store(mSession.getFormVersionDao(), FormVersionDao.Properties.Uuid, FormVersion.class, versionJson);
                // store() leaves Long foreign keys null, so the parent link is set and saved here.
                version.setFormId(form.getId());
                mSession.update(version);
                for (JsonObject fieldJson : list(versionJson, "fields")) {
                    Field field = store(mSession.getFieldDao(), FieldDao.Properties.Uuid, Field.class, fieldJson);
                    field.setFormVersionId(version.getId());
                    mSession.update(field);
                }
            }
            // Resolved after all of this form's versions are stored; an absent or unknown uuid
            // clears the link.
            FormVersion current = byUuid(mSession.getFormVersionDao(), FormVersionDao.Properties.Uuid, string(formJson, "current_form_version_uuid"));
            form.setCurrentFormVersionId(current == null ? null : current.getId());
            mSession.update(form);
        }

        for (JsonObject contactJson : list(tree, "contacts")) {
            store(mSession.getContactDao(), ContactDao.Properties.Uuid, Contact.class, contactJson);
        }

        for (JsonObject conversationJson : list(tree, "conversations")) {
            storeConversation(conversationJson);
        }

        for (JsonObject feedJson : list(tree, "news_feeds")) {
            NewsFeed feed = store(mSession.getNewsFeedDao(), NewsFeedDao.Properties.Uuid, NewsFeed.class, feedJson);
            storeNewsItems(list(feedJson, "news_items"), feed.getId());
        }
        // Top-level news items belong to no feed, so they get a null feed id.
        storeNewsItems(list(tree, "news_items"), null);

        for (JsonObject libraryJson : list(tree, "video_libraries")) {
            VideoLibrary library = store(mSession.getVideoLibraryDao(), VideoLibraryDao.Properties.Uuid, VideoLibrary.class, libraryJson);
            for (JsonObject videoJson : list(libraryJson, "videos")) {
                Video video = store(mSession.getVideoDao(), VideoDao.Properties.Uuid, Video.class, videoJson);
                // Same foreign-key step as for form versions: the library id is set after store().
                video.setVideoLibraryId(library.getId());
                mSession.update(video);
            }
        }

        for (JsonObject screenJson : list(tree, "screens")) {
            store(mSession.getScreenDao(), ScreenDao.Properties.Uuid, Screen.class, screenJson);
        }
    }

    /**
     * Stores the conversation and its transactions, each transaction's response forms, and points
     * the conversation at its first and last transaction.
     */
    protected void storeConversation(JsonObject conversationJson) {
        Conversation conversation = store(mSession.getConversationDao(), ConversationDao.Properties.Uuid, Conversation.class, conversationJson);
        TransactionResponseFormDao responseFormDao = mSession.getTransactionResponseFormDao();
        for (JsonObject txJson : list(conversationJson, "transactions")) {
            Tx tx = store(mSession.getTxDao(), TxDao.Properties.Uuid, Tx.class, txJson);
            // A null hash means store() kept a pending local transaction, so it is not relinked
            // and its response forms stay untouched.
            if (tx.getHash() == null) {
                continue;
            }
            tx.setConversationId(conversation.getId());
            FormVersion version = byUuid(mSession.getFormVersionDao(), FormVersionDao.Properties.Uuid, string(txJson, "form_version_uuid"));
            tx.setFormVersionId(version == null ? null : version.getId());
            // The contact is matched on its code column, not its uuid, using the same contact_code
            // key that the upload sends.
            Contact contact = byUuid(mSession.getContactDao(), ContactDao.Properties.Code, string(txJson, "contact_code"));
            tx.setContactId(contact == null ? null : contact.getId());
            mSession.update(tx);

            // Existing links are removed and rebuilt from the server's list, so the stored set
            // matches it; uuids with no stored form version are dropped.
            responseFormDao.queryBuilder().where(TransactionResponseFormDao.Properties.TxId.eq(tx.getId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            JsonElement responses = txJson.get("response_form_versions");
            if (responses != null && responses.isJsonArray()) {
                for (JsonElement uuid : responses.getAsJsonArray()) {
                    FormVersion response = byUuid(mSession.getFormVersionDao(), FormVersionDao.Properties.Uuid, uuid.getAsString());
                    if (response != null) {
                        TransactionResponseForm responseForm = new TransactionResponseForm();
                        responseForm.setTxId(tx.getId());
                        responseForm.setFormVersionId(response.getId());
                        responseFormDao.insert(responseForm);
                    }
                }
            }
            // Clears the cached to-many list so that the next read sees the rows just inserted.
            tx.resetTransactionResponseForms();
        }

        // Reset so that getTransactions reloads from the database, including rows just stored;
        // first and last are taken in the order that relation returns them.
        conversation.resetTransactions();
        List<Tx> transactions = conversation.getTransactions();
        // A conversation with no transactions keeps its previous first and last links.
        if (!transactions.isEmpty()) {
            Tx last = transactions.get(transactions.size() - 1);
            conversation.setFirstTransaction(transactions.get(0));
            conversation.setLastTransaction(last);
            conversation.setLastTransactionAt(last.getComposedAt());
            mSession.update(conversation);
        }
    }

    protected void storeNewsItems(List<JsonObject> items, Long feedId) {
        for (JsonObject itemJson : items) {
            NewsItem item = store(mSession.getNewsItemDao(), NewsItemDao.Properties.Uuid, NewsItem.class, itemJson);
            item.setNewsFeedId(feedId);
            mSession.update(item);
        }
    }

    /**
     * Inserts or replaces the row with the uuid of the JSON object, keeping its local id. A row
     * changed on the device (null hash) is left as it is.
     */
    protected <T extends Entity> T store(AbstractDao<T, Long> dao, Property uuid, Class<T> type, JsonObject json) {
        // A missing uuid makes byUuid return null, so the object is inserted as a new row.
        T local = byUuid(dao, uuid, string(json, "uuid"));
        // Local edits win over the server copy until they have been uploaded and hashed.
        if (local != null && local.getHash() == null) {
            return local;
        }
        // Nested objects and arrays are kept as JSON text (metadata, data archives, definitions).
        JsonObject columns = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            // For example, {"meta": {"a": 1}} becomes the string column "{\"a\":1}"; primitives
            // and JSON nulls pass through unchanged.
            columns.add(entry.getKey(), value.isJsonObject() || value.isJsonArray() ? new JsonPrimitive(value.toString()) : value);
        }
        // Snake_case keys map to camelCase fields, so "created_at" fills createdAt.
        T entity = sGson.fromJson(columns, type);
        if (local != null) {
            // Keeping the local id makes insertOrReplace overwrite the same row, so other rows'
            // foreign keys to it stay valid; a new row gets its id from the insert.
            entity.setId(local.getId());
        }
        if (entity.getHash() == null) {
            // An empty string instead of null keeps the row from being taken as pending and
            // uploaded on the next sync.
            entity.setHash("");
        }
        dao.insertOrReplace(entity);
        return entity;
    }

    protected static <T> T byUuid(AbstractDao<T, Long> dao, Property property, String value) {
        if (value == null) {
            return null;
        }
        // limit(1) keeps unique() from failing on duplicate values; it returns null when no row
        // matches.
        return dao.queryBuilder().where(property.eq(value)).limit(1).unique();
    }

    protected static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A missing key and a JSON null both give null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    protected static List<JsonObject> list(JsonObject json, String key) {
        List<JsonObject> result = new ArrayList<>();
        JsonElement value = json.get(key);
        // A missing key or a non-array value gives an empty list; each element must be an object,
        // or getAsJsonObject throws and the sync fails.
        if (value != null && value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    /**
     * A blocking request on Volley's queue, with the headers of the other managers. The sync runs
     * on its own thread, so waiting here blocks nothing else.
     */
    protected JsonObject request(int method, String path, JsonObject body) throws Exception {
        Authentication authentication = mSessionManager.getAuthentication();
        // Checked before anything is sent; the exception makes run() report a failure.
        if (authentication == null) {
            throw new IllegalStateException("Not signed in.");
        }
        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        headers.put("Authorization", "Token token=" + authentication.getToken());
        headers.put("Accept", "application/json");

        RequestFuture<JsonObject> future = RequestFuture.newFuture();
        // The future serves as both the success listener and the error listener; the body is sent
        // as JSON text, and GET sends none.
        GsonRequest<JsonObject> request = new GsonRequest<>(sGson, method, mConfig.getBaseUrl() + path, JsonObject.class,
                headers, body == null ? null : body.toString(), future, future);
        // Lets a cancelled future cancel the queued request too.
        future.setRequest(request);
        mRequestQueue.add(request);
        // Blocks the calling thread until Volley delivers the response or an error, or until the
        // timeout passes; a request error arrives as an ExecutionException.
        return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
