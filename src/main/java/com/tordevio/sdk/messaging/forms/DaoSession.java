/*
 * Gives one place to reach each of the eighteen DAOs over a single database. The constructor
 * copies each DaoConfig from DaoMaster's map, gives the copy its own identity scope of the
 * requested type, builds the DAO with this session and registers it under its entity class, so the
 * generic methods of AbstractDaoSession find the right DAO for an entity. Because the configs are
 * clones, two sessions from one DaoMaster keep separate entity caches, and clear() empties only
 * this session's caches. MessagingModule provides one such session as a singleton.
 */
package com.tordevio.sdk.messaging.forms;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Configs are kept as fields so that clear() can reach the identity scope of each one after
     * construction.
     */
    private final DaoConfig formDaoConfig;
    private final DaoConfig formVersionDaoConfig;
    private final DaoConfig fieldDaoConfig;
    private final DaoConfig contactDaoConfig;
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig txDaoConfig;
    private final DaoConfig transactionResponseFormDaoConfig;
    private final DaoConfig newsFeedDaoConfig;
    private final DaoConfig newsItemDaoConfig;
    private final DaoConfig videoLibraryDaoConfig;
    private final DaoConfig videoDaoConfig;
    private final DaoConfig videoEventDaoConfig;
    private final DaoConfig screenDaoConfig;
    private final DaoConfig motionAgreementDaoConfig;
    private final DaoConfig navigationAgreementDaoConfig;
    private final DaoConfig routeActivityDaoConfig;
    private final DaoConfig routePreferenceDaoConfig;
    private final DaoConfig todoCompletionDaoConfig;

    /**
     * One DAO per entity, created once in the constructor; every caller of the getters below
     * shares these instances.
     */
    private final FormDao formDao;
    private final FormVersionDao formVersionDao;
    private final FieldDao fieldDao;
    private final ContactDao contactDao;
    private final ConversationDao conversationDao;
    private final TxDao txDao;
    private final TransactionResponseFormDao transactionResponseFormDao;
    private final NewsFeedDao newsFeedDao;
    private final NewsItemDao newsItemDao;
    private final VideoLibraryDao videoLibraryDao;
    private final VideoDao videoDao;
    private final VideoEventDao videoEventDao;
    private final ScreenDao screenDao;
    private final MotionAgreementDao motionAgreementDao;
    private final NavigationAgreementDao navigationAgreementDao;
    private final RouteActivityDao routeActivityDao;
    private final RoutePreferenceDao routePreferenceDao;
    private final TodoCompletionDao todoCompletionDao;

    /**
     * daoConfigMap needs an entry for each of the eighteen DAO classes, keyed by class; a missing
     * key gives null and the clone call below throws a NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // AbstractDaoSession keeps the database for its own generic operations.
        super(db);

        // Cloned so this session's identity scope lives in its own config, not in the template
        // held by DaoMaster or in another session's copy.
        formDaoConfig = daoConfigMap.get(FormDao.class).clone();
        // Creates the cache of the given type; with the Session type, entities loaded through this
        // DAO are cached by key until clear() runs.
        formDaoConfig.initIdentityScope(type);

        formVersionDaoConfig = daoConfigMap.get(FormVersionDao.class).clone();
        formVersionDaoConfig.initIdentityScope(type);

        fieldDaoConfig = daoConfigMap.get(FieldDao.class).clone();
        fieldDaoConfig.initIdentityScope(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        txDaoConfig = daoConfigMap.get(TxDao.class).clone();
        txDaoConfig.initIdentityScope(type);

        transactionResponseFormDaoConfig = daoConfigMap.get(TransactionResponseFormDao.class).clone();
        transactionResponseFormDaoConfig.initIdentityScope(type);

        newsFeedDaoConfig = daoConfigMap.get(NewsFeedDao.class).clone();
        newsFeedDaoConfig.initIdentityScope(type);

        newsItemDaoConfig = daoConfigMap.get(NewsItemDao.class).clone();
        newsItemDaoConfig.initIdentityScope(type);

        videoLibraryDaoConfig = daoConfigMap.get(VideoLibraryDao.class).clone();
        videoLibraryDaoConfig.initIdentityScope(type);

        videoDaoConfig = daoConfigMap.get(VideoDao.class).clone();
        videoDaoConfig.initIdentityScope(type);

        videoEventDaoConfig = daoConfigMap.get(VideoEventDao.class).clone();
        videoEventDaoConfig.initIdentityScope(type);

        screenDaoConfig = daoConfigMap.get(ScreenDao.class).clone();
        screenDaoConfig.initIdentityScope(type);

        motionAgreementDaoConfig = daoConfigMap.get(MotionAgreementDao.class).clone();
        motionAgreementDaoConfig.initIdentityScope(type);

        navigationAgreementDaoConfig = daoConfigMap.get(NavigationAgreementDao.class).clone();
        navigationAgreementDaoConfig.initIdentityScope(type);

        routeActivityDaoConfig = daoConfigMap.get(RouteActivityDao.class).clone();
        routeActivityDaoConfig.initIdentityScope(type);

        routePreferenceDaoConfig = daoConfigMap.get(RoutePreferenceDao.class).clone();
        routePreferenceDaoConfig.initIdentityScope(type);

        todoCompletionDaoConfig = daoConfigMap.get(TodoCompletionDao.class).clone();
        // Same clone-then-scope pair as above, done for each of the eighteen configs before any
        // DAO exists.
        todoCompletionDaoConfig.initIdentityScope(type);


        // DAOs are built only after all configs are ready, and each receives this session;
        // ConversationDao keeps it to attach to the entities it handles.
        formDao = new FormDao(formDaoConfig, this);
        formVersionDao = new FormVersionDao(formVersionDaoConfig, this);
        fieldDao = new FieldDao(fieldDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        // Passes the conversation config with its own scope, so conversations are cached apart
        // from the other tables.
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        txDao = new TxDao(txDaoConfig, this);
        transactionResponseFormDao = new TransactionResponseFormDao(transactionResponseFormDaoConfig, this);
        newsFeedDao = new NewsFeedDao(newsFeedDaoConfig, this);
        newsItemDao = new NewsItemDao(newsItemDaoConfig, this);
        videoLibraryDao = new VideoLibraryDao(videoLibraryDaoConfig, this);
        videoDao = new VideoDao(videoDaoConfig, this);
        videoEventDao = new VideoEventDao(videoEventDaoConfig, this);
        screenDao = new ScreenDao(screenDaoConfig, this);
        motionAgreementDao = new MotionAgreementDao(motionAgreementDaoConfig, this);
        navigationAgreementDao = new NavigationAgreementDao(navigationAgreementDaoConfig, this);
        routeActivityDao = new RouteActivityDao(routeActivityDaoConfig, this);
        routePreferenceDao = new RoutePreferenceDao(routePreferenceDaoConfig, this);
        todoCompletionDao = new TodoCompletionDao(todoCompletionDaoConfig, this);

        // Maps each entity class to its DAO, so AbstractDaoSession's methods taking an entity,
        // such as insert or update, resolve the DAO from the entity's class.
        registerDao(Form.class, formDao);
        registerDao(FormVersion.class, formVersionDao);
        registerDao(Field.class, fieldDao);
        registerDao(Contact.class, contactDao);
        registerDao(Conversation.class, conversationDao);
        registerDao(Tx.class, txDao);
        registerDao(TransactionResponseForm.class, transactionResponseFormDao);
        registerDao(NewsFeed.class, newsFeedDao);
        registerDao(NewsItem.class, newsItemDao);
        registerDao(VideoLibrary.class, videoLibraryDao);
        registerDao(Video.class, videoDao);
        registerDao(VideoEvent.class, videoEventDao);
        registerDao(Screen.class, screenDao);
        registerDao(MotionAgreement.class, motionAgreementDao);
        registerDao(NavigationAgreement.class, navigationAgreementDao);
        registerDao(RouteActivity.class, routeActivityDao);
        registerDao(RoutePreference.class, routePreferenceDao);
        registerDao(TodoCompletion.class, todoCompletionDao);
    }
    
    /**
     * Empties the entity cache of every DAO in this session; database rows are not touched, and
     * the next load of a key reads a fresh object from the table.
     */
    public void clear() {
        // Rows changed by raw SQL do not pass through these caches, so clearing makes later loads
        // see such changes.
        formDaoConfig.getIdentityScope().clear();
        formVersionDaoConfig.getIdentityScope().clear();
        fieldDaoConfig.getIdentityScope().clear();
        contactDaoConfig.getIdentityScope().clear();
        conversationDaoConfig.getIdentityScope().clear();
        txDaoConfig.getIdentityScope().clear();
        transactionResponseFormDaoConfig.getIdentityScope().clear();
        newsFeedDaoConfig.getIdentityScope().clear();
        newsItemDaoConfig.getIdentityScope().clear();
        videoLibraryDaoConfig.getIdentityScope().clear();
        videoDaoConfig.getIdentityScope().clear();
        videoEventDaoConfig.getIdentityScope().clear();
        screenDaoConfig.getIdentityScope().clear();
        motionAgreementDaoConfig.getIdentityScope().clear();
        navigationAgreementDaoConfig.getIdentityScope().clear();
        routeActivityDaoConfig.getIdentityScope().clear();
        routePreferenceDaoConfig.getIdentityScope().clear();
        todoCompletionDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the one FormDao built in the constructor; the same instance comes back on every
     * call.
     */
    public FormDao getFormDao() {
        return formDao;
    }

    public FormVersionDao getFormVersionDao() {
        return formVersionDao;
    }

    public FieldDao getFieldDao() {
        return fieldDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    /**
     * Returns the single ConversationDao, whose entities carry this session through attachEntity.
     */
    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public TxDao getTxDao() {
        return txDao;
    }

    public TransactionResponseFormDao getTransactionResponseFormDao() {
        return transactionResponseFormDao;
    }

    public NewsFeedDao getNewsFeedDao() {
        return newsFeedDao;
    }

    public NewsItemDao getNewsItemDao() {
        return newsItemDao;
    }

    public VideoLibraryDao getVideoLibraryDao() {
        return videoLibraryDao;
    }

    public VideoDao getVideoDao() {
        return videoDao;
    }

    public VideoEventDao getVideoEventDao() {
        return videoEventDao;
    }

    public ScreenDao getScreenDao() {
        return screenDao;
    }

    public MotionAgreementDao getMotionAgreementDao() {
        return motionAgreementDao;
    }

    public NavigationAgreementDao getNavigationAgreementDao() {
        return navigationAgreementDao;
    }

    public RouteActivityDao getRouteActivityDao() {
        return routeActivityDao;
    }

    public RoutePreferenceDao getRoutePreferenceDao() {
        return routePreferenceDao;
    }

    /**
     * Like the getters above, returns the instance created in the constructor, bound to this
     * session's database and cache.
     */
    public TodoCompletionDao getTodoCompletionDao() {
        return todoCompletionDao;
    }

}
