/*
 * Describes the forms schema as one unit: static methods create or drop all eighteen tables,
 * OpenHelper creates them in a new database file, and an instance registers each DAO class so
 * newSession can build a DaoSession over one open database. The usual order, as in
 * MessagingModule, is to open a writable database through an OpenHelper subclass, wrap it in new
 * DaoMaster(db), then call newSession(). An entity added to the schema has to appear in
 * createAllTables, dropAllTables, the constructor and DaoSession.
 */
package com.tordevio.sdk.messaging.forms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given to SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when the file's
     * stored version is lower than this.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Each table gets the same flag; onCreate passes false, since a new database holds no
        // tables yet.
        FormDao.createTable(db, ifNotExists);
        FormVersionDao.createTable(db, ifNotExists);
        FieldDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        ConversationDao.createTable(db, ifNotExists);
        TxDao.createTable(db, ifNotExists);
        TransactionResponseFormDao.createTable(db, ifNotExists);
        NewsFeedDao.createTable(db, ifNotExists);
        NewsItemDao.createTable(db, ifNotExists);
        VideoLibraryDao.createTable(db, ifNotExists);
        VideoDao.createTable(db, ifNotExists);
        VideoEventDao.createTable(db, ifNotExists);
        ScreenDao.createTable(db, ifNotExists);
        MotionAgreementDao.createTable(db, ifNotExists);
        NavigationAgreementDao.createTable(db, ifNotExists);
        RouteActivityDao.createTable(db, ifNotExists);
        RoutePreferenceDao.createTable(db, ifNotExists);
        TodoCompletionDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, as DevOpenHelper passes, a table missing from an older file does not
        // stop the remaining drops.
        FormDao.dropTable(db, ifExists);
        FormVersionDao.dropTable(db, ifExists);
        FieldDao.dropTable(db, ifExists);
        ContactDao.dropTable(db, ifExists);
        ConversationDao.dropTable(db, ifExists);
        TxDao.dropTable(db, ifExists);
        TransactionResponseFormDao.dropTable(db, ifExists);
        NewsFeedDao.dropTable(db, ifExists);
        NewsItemDao.dropTable(db, ifExists);
        VideoLibraryDao.dropTable(db, ifExists);
        VideoDao.dropTable(db, ifExists);
        VideoEventDao.dropTable(db, ifExists);
        ScreenDao.dropTable(db, ifExists);
        MotionAgreementDao.dropTable(db, ifExists);
        NavigationAgreementDao.dropTable(db, ifExists);
        RouteActivityDao.dropTable(db, ifExists);
        RoutePreferenceDao.dropTable(db, ifExists);
        TodoCompletionDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Passes SCHEMA_VERSION, so Android compares it with the version stored in the file
            // when the database is first opened.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Runs only when the database file is new, so false is safe here.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Any upgrade loses every row, whatever the versions: going from 1 to 2 drops all
            // eighteen tables and onCreate recreates them empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // registerDaoClass puts a DaoConfig for each class into daoConfigMap, which DaoSession's
        // constructor looks up by class; a class left out here would make that lookup return null
        // there.
        registerDaoClass(FormDao.class);
        registerDaoClass(FormVersionDao.class);
        registerDaoClass(FieldDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(TxDao.class);
        registerDaoClass(TransactionResponseFormDao.class);
        registerDaoClass(NewsFeedDao.class);
        registerDaoClass(NewsItemDao.class);
        registerDaoClass(VideoLibraryDao.class);
        registerDaoClass(VideoDao.class);
        registerDaoClass(VideoEventDao.class);
        registerDaoClass(ScreenDao.class);
        registerDaoClass(MotionAgreementDao.class);
        registerDaoClass(NavigationAgreementDao.class);
        registerDaoClass(RouteActivityDao.class);
        registerDaoClass(RoutePreferenceDao.class);
        registerDaoClass(TodoCompletionDao.class);
    }
    
    public DaoSession newSession() {
        // Uses the Session identity scope, under which loading the same key twice within one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        // Lets a caller choose an identity scope type other than the default Session.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
