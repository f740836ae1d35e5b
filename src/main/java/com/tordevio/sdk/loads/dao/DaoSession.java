/*
 * Gives one unit of work its own DAO instances over the shared database, each with a private
 * identity scope of the requested type. The constructor clones each config that DaoMaster
 * registered, so each session gets its own cache. It then builds the four DAOs and maps each
 * entity class to its DAO. clear empties all four caches at once.
 */
package com.tordevio.sdk.loads.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig loadDaoConfig;
    private final DaoConfig todoDaoConfig;
    private final DaoConfig lineItemDaoConfig;
    private final DaoConfig truckDaoConfig;

    private final LoadDao loadDao;
    private final TodoDao todoDao;
    private final LineItemDao lineItemDao;
    private final TruckDao truckDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config must already be registered by DaoMaster; cloning it keeps this session's
        // scope separate from any other session's.
        loadDaoConfig = daoConfigMap.get(LoadDao.class).clone();
        loadDaoConfig.initIdentityScope(type);

        todoDaoConfig = daoConfigMap.get(TodoDao.class).clone();
        todoDaoConfig.initIdentityScope(type);

        lineItemDaoConfig = daoConfigMap.get(LineItemDao.class).clone();
        lineItemDaoConfig.initIdentityScope(type);
        
        truckDaoConfig = daoConfigMap.get(TruckDao.class).clone();
        truckDaoConfig.initIdentityScope(type);

        loadDao = new LoadDao(loadDaoConfig, this);
        todoDao = new TodoDao(todoDaoConfig, this);
        lineItemDao = new LineItemDao(lineItemDaoConfig, this);
        truckDao = new TruckDao(truckDaoConfig, this);

        // Lets the session's generic entity calls find the right DAO from an entity's class.
        registerDao(Load.class, loadDao);
        registerDao(Todo.class, todoDao);
        registerDao(LineItem.class, lineItemDao);
        registerDao(Truck.class, truckDao);
    }
    
    public void clear() {
        // Drops cached entities so later reads reload rows from the database; the stored rows
        // themselves are untouched.
        loadDaoConfig.getIdentityScope().clear();
        todoDaoConfig.getIdentityScope().clear();
        lineItemDaoConfig.getIdentityScope().clear();
        truckDaoConfig.getIdentityScope().clear();
    }

    public LoadDao getLoadDao() {
        return loadDao;
    }

    public TodoDao getTodoDao() {
        return todoDao;
    }

    public LineItemDao getLineItemDao() {
        return lineItemDao;
    }
    
    public TruckDao getTruckDao() {
        return truckDao;
    }

}
